/*
 * Exercises the layered parallax loader, its config parser and its JSON decoder against packages
 * written into a temporary folder. writePackage lays down a valid package: a config with three
 * layers on a 512 canvas, two half-transparent foreground PNGs and an opaque background. Tests
 * then damage a single file, manifest entry or config field and expect the load or parse to be
 * rejected. Native graphics mode lets the PNGs be encoded and decoded for real.
 */
package app.wallpaper

import android.graphics.Bitmap
import java.io.File
import java.nio.charset.CharacterCodingException
import manifest.WallpaperManifest
import model.StopRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ParallaxTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * A layer object with every field set; only the index varies.
     */
    private fun layer(index: Int) = """{"index":$index,"offsetXPercent":5,"offsetYPercent":0,
        "initialOffsetXPercent":-1.5,"initialOffsetYPercent":0,"direction":"follow","scale":1.2,
        "opacity":1,"blendMode":"normal"}"""

    /**
     * formatVersion 2, a 512 x 512 canvas and layers 1 to 3; rejectsConfigsThatBreakARule breaks
     * this text by string replacement, so the exact spelling and spacing here matter.
     */
    private val config = """{"formatVersion":2,"canvas":{"width":512,"height":512},
        "motion":{"maxAngleX":10,"maxAngleY":12.5},"layers":[${layer(1)},${layer(2)},${layer(3)}]}"""

    private fun png(name: String, size: Int = 512, alpha: Boolean = true) {
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        // Foregrounds are half-transparent red with alpha flagged, while the background is opaque
        // blue without alpha.
        bitmap.eraseColor(if (alpha) 0x80FF0000.toInt() else 0xFF0000FF.toInt())
        bitmap.setHasAlpha(alpha)
        File(folder.root, name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    // Writes a three-layer package; the files and entries can be changed afterwards.
    private fun writePackage(
        type: String = "LAYER_PARALLAX",
        entries: List<WallpaperManifest.Entry> = listOf(
            WallpaperManifest.Entry("PARALLAX_CONFIG", 0, "config.json"),
            WallpaperManifest.Entry("FOREGROUND", 0, "fg0.png"),
            WallpaperManifest.Entry("FOREGROUND", 1, "fg1.png"),
            WallpaperManifest.Entry("BACKGROUND", 0, "bg.png")
        )
    ): WallpaperManifest {
        File(folder.root, "config.json").writeText(config)
        png("fg0.png")
        png("fg1.png")
        png("bg.png", alpha = false)
        return WallpaperManifest(folder.root, type, entries)
    }

    @Test
    fun loadsLayersBackgroundFirst() {
        val result = WallpaperUtils.loadParallaxWallpaper(writePackage(), StopRequest())
        // Layers come back background first, then foreground 1 before foreground 0, each decoded
        // to 512 x 512 ARGB_8888.
        assertEquals(
            listOf("BACKGROUND" to 0, "FOREGROUND" to 1, "FOREGROUND" to 0),
            result.config.layers.map { it.kind to it.index }
        )
        assertEquals(3, result.bitmaps.size)
        result.bitmaps.forEach {
            assertEquals(512, it.width)
            assertEquals(512, it.height)
            assertEquals(Bitmap.Config.ARGB_8888, it.config)
        }
    }

    @Test
    fun rejectsBadPackages() {
        assertThrows(IllegalArgumentException::class.java) {
            WallpaperUtils.loadParallaxWallpaper(writePackage(type = "VIDEO"), StopRequest())
        }
        // Dropping the last entry removes the background.
        val missingLayer = writePackage().let { WallpaperManifest(it.directory, it.type, it.layers.dropLast(1)) }
        assertThrows(IllegalArgumentException::class.java) {
            WallpaperUtils.loadParallaxWallpaper(missingLayer, StopRequest())
        }
        val manifest = writePackage()
        // The manifest is reused while its files are rewritten, so each load reads the files as
        // they are now: a 256-pixel foreground no longer matches the 512 canvas.
        png("fg1.png", size = 256)
        assertThrows(IllegalArgumentException::class.java) {
            WallpaperUtils.loadParallaxWallpaper(manifest, StopRequest())
        }
        File(folder.root, "fg1.png").writeText("not an image")
        assertThrows(IllegalArgumentException::class.java) {
            WallpaperUtils.loadParallaxWallpaper(manifest, StopRequest())
        }
        // An opaque foreground is rejected, so foregrounds must carry alpha.
        png("fg1.png", alpha = false)
        assertThrows(IllegalArgumentException::class.java) {
            WallpaperUtils.loadParallaxWallpaper(manifest, StopRequest())
        }
        // A stop that is already requested aborts with IllegalStateException rather than
        // IllegalArgumentException.
        val stopped = StopRequest().apply { set(true) }
        assertThrows(IllegalStateException::class.java) {
            WallpaperUtils.loadParallaxWallpaper(writePackage(), stopped)
        }
    }

    @Test
    fun parsesConfig() {
        val parsed = WallpaperUtils.parseParallaxConfig(config.toByteArray())
        assertEquals(512, parsed.width)
        assertEquals(12.5f, parsed.maxAngleY)
        // After sorting, layer 0 is the background, and its negative fractional offset is kept.
        assertEquals(-1.5f, parsed.layers[0].initialOffsetXPercent)
        assertEquals(listOf("BACKGROUND", "FOREGROUND", "FOREGROUND"), parsed.layers.map { it.kind })
    }

    @Test
    fun rejectsConfigsThatBreakARule() {
        // Each text breaks one rule: an unknown key, a missing height, version 3, a version
        // written as 2.0, index 4, a blend mode other than normal, an unknown direction, scale
        // 1.6, negative opacity, width 511, maxAngleX 0.5, a single layer, trailing text and empty
        // input. The last pads with spaces to 65,537 bytes; that is still valid JSON, so only a
        // size limit rejects it.
        val broken = listOf(
            config.replace("{\"formatVersion\"", "{\"extra\":1,\"formatVersion\""),
            config.replace(",\"height\":512", ""),
            config.replace("\"formatVersion\":2", "\"formatVersion\":3"),
            config.replace("\"formatVersion\":2", "\"formatVersion\":2.0"),
            config.replace("\"index\":2", "\"index\":4"),
            config.replace("\"blendMode\":\"normal\"}]", "\"blendMode\":\"multiply\"}]"),
            config.replace("\"direction\":\"follow\"", "\"direction\":\"sideways\""),
            config.replace("\"scale\":1.2", "\"scale\":1.6"),
            config.replace("\"opacity\":1", "\"opacity\":-0.1"),
            config.replace("\"width\":512", "\"width\":511"),
            config.replace("\"maxAngleX\":10", "\"maxAngleX\":0.5"),
            config.replace(",${layer(2)},${layer(3)}", ""),
            "$config x",
            "",
            config + " ".repeat(65_537 - config.length)
        )
        broken.forEach { text ->
            val thrown = runCatching { WallpaperUtils.parseParallaxConfig(text.toByteArray()) }.exceptionOrNull()
            // Either exception type counts as a rejection; the text serves as the assertion
            // message.
            assertTrue(text, thrown is IllegalArgumentException || thrown is IllegalStateException)
        }
        // The first f, in formatVersion, becomes 0xC3, a UTF-8 lead byte followed by o, which is
        // not a continuation byte; the parser must report the malformed input rather than replace
        // it.
        val invalidUtf8 = config.toByteArray().also { it[it.indexOf('f'.code.toByte())] = 0xC3.toByte() }
        assertThrows(CharacterCodingException::class.java) { WallpaperUtils.parseParallaxConfig(invalidUtf8) }
    }

    @Test
    fun decodesJsonValues() {
        // Spaces around the value are skipped, and the string uses every escape JSON defines.
        val value = WallpaperUtils.decodeJsonBytes(
            """ {"a":[1,-2.5e1,{"b":"q\"\\\/\b\f\n\r\t\u00e9"}],"c":true,"d":null,"e":false,"f":{}} """.toByteArray()
        )
        // Integers come back as Long and numbers with a fraction or exponent as Double, so -2.5e1
        // becomes -25.0; \f becomes U+000C and an empty object an empty map.
        assertEquals(
            mapOf(
                "a" to listOf(1L, -25.0, mapOf("b" to "q\"\\/\b\u000c\n\r\t\u00e9")),
                "c" to true, "d" to null, "e" to false, "f" to emptyMap<String, Any>()
            ),
            value
        )
        // A missing value, trailing comma, unterminated string, leading zero, truncated literal,
        // missing colon, non-string key, unknown escape, bare decimal point and lone minus must
        // each throw.
        listOf("{\"a\":}", "[1,]", "\"abc", "01", "tru", "{\"a\" 1}", "{1:2}", "\"\\x\"", "1.", "-").forEach { text ->
            assertThrows(text, IllegalArgumentException::class.java) { WallpaperUtils.decodeJsonBytes(text.toByteArray()) }
        }
    }
}
