package codec

import android.media.MediaCodecInfo.VideoCapabilities.PerformancePoint

// PerformancePoint exists from API 29, so the target is created in a separate step.
object PerformancePointTool {
    private var target: PerformancePoint? = null

    @JvmStatic
    fun initialize() {
        if (target == null) {
            target = PerformancePoint(1280, 720, 60)
        }
    }

    @JvmStatic
    fun targetPerformancePoint(): PerformancePoint = checkNotNull(target)
}
