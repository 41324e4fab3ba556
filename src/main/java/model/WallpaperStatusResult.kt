/*
 * A status and message pair with a flag saying whether it succeeded.
 */
package model

data class WallpaperStatusResult(val status: String, val message: String, val success: Boolean)
