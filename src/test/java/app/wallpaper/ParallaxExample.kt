/*
 * Loads the sample layered package from examples/parallax, resolved against the test's working
 * directory, and prints the canvas, the motion limits and each layer with its decoded bitmap. It
 * asserts nothing, so it fails only if loading throws.
 */
package app.wallpaper

import java.io.File
import manifest.WallpaperManifest
import model.StopRequest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

// The README's example: loads the sample package in examples/parallax and prints what came back.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ParallaxExample {
    @Test
    fun loadSample() {
        val manifest = WallpaperManifest(
            File("examples/parallax"), "LAYER_PARALLAX", listOf(
                WallpaperManifest.Entry("PARALLAX_CONFIG", 0, "config.json"),
                WallpaperManifest.Entry("FOREGROUND", 0, "foreground0.png"),
                WallpaperManifest.Entry("FOREGROUND", 1, "foreground1.png"),
                WallpaperManifest.Entry("BACKGROUND", 0, "background.png")
            )
        )
        // A fresh StopRequest is not set, so loading runs to the end.
        val result = WallpaperUtils.loadParallaxWallpaper(manifest, StopRequest())
        val config = result.config
        println("canvas ${config.width} x ${config.height}, max angles ${config.maxAngleX} / ${config.maxAngleY}")
        // zip pairs each config layer with the bitmap at the same position and stops at the
        // shorter list.
        config.layers.zip(result.bitmaps).forEach { (layer, bitmap) ->
            println("${layer.kind} ${layer.index}: ${bitmap.width} x ${bitmap.height}, ${layer.direction}, ${layer.blendMode}")
        }
    }
}
