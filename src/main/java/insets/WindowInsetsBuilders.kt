/*
 * Each class makes empty WindowInsets with a newer platform call than its parent. The base
 * reflects on the Rect constructor. The API 29 class uses WindowInsets.Builder. The API 30 class
 * also sets the system-bar insets to zero explicitly.
 */
package insets

import android.graphics.Insets
import android.graphics.Rect
import android.view.WindowInsets

// Builds empty insets before API 29, through the constructor that the platform keeps hidden.
open class WindowInsetsBuilderBase {
    open fun build(): WindowInsets {
        return WindowInsets::class.java.getConstructor(Rect::class.java).newInstance(Rect())
    }
}

open class WindowInsetsBuilderApi29 : WindowInsetsBuilderBase() {
    override fun build(): WindowInsets = WindowInsets.Builder().build()
}

class WindowInsetsBuilderApi30 : WindowInsetsBuilderApi29() {
    override fun build(): WindowInsets {
        return WindowInsets.Builder().setInsets(WindowInsets.Type.systemBars(), Insets.NONE).build()
    }
}
