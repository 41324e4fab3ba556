/*
 * Reads the insets of an activity's current window metrics, taken from its WindowManager.
 */
package insetsapi

import android.app.Activity
import android.view.WindowInsets

// Calls that exist from API 30.
object InsetsApi30 {
    @JvmStatic
    fun currentWindowInsets(activity: Activity): WindowInsets {
        return activity.windowManager.currentWindowMetrics.windowInsets
    }
}
