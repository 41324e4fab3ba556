package com.qingjing.wallpaper_android.install

import android.app.Service
import android.content.Intent
import android.os.IBinder

// The download service; instance holds the running service, from onCreate to onDestroy.
class DownloadForegroundService : Service() {
    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        @JvmStatic
        var instance: DownloadForegroundService? = null
            private set
    }
}
