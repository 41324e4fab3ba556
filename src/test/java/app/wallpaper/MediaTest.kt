/*
 * Checks WallpaperUtils' image decoding and AVC decoder rating under Robolectric with native
 * graphics, so Bitmap encoding, decoding and pixel reads run through real image code. Test images
 * are made in memory, red on the left and blue on the right, and an EXIF orientation block is
 * spliced in by hand so the decoder meets a genuine APP1 segment. Decoder tests register fake
 * codecs through ShadowMediaCodecList and compare the level that queryAvcPerformanceLevel derives
 * from their performance points.
 */
package app.wallpaper

import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaCodecInfo
import android.media.MediaFormat
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaTest {
    // A width x height image, red on the left half and blue on the right, encoded as format.
    private fun image(width: Int, height: Int, format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG): ByteArray {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.RED)
        // Two colours let a test tell which side of the picture ended up where after a turn.
        for (x in width / 2 until width) for (y in 0 until height) bitmap.setPixel(x, y, Color.BLUE)
        // Quality 100 keeps JPEG colour drift small; PNG ignores the quality value.
        return ByteArrayOutputStream().also { bitmap.compress(format, 100, it) }.toByteArray()
    }

    // Splices an APP1 EXIF block with one IFD0 Orientation entry in after the JPEG's SOI marker.
    private fun withOrientation(jpeg: ByteArray, orientation: Int, order: ByteOrder): ByteArray {
        // 26 bytes: an 8-byte TIFF header, a 2-byte entry count, one 12-byte entry and a 4-byte
        // next-IFD offset.
        val tiff = ByteBuffer.allocate(26).order(order)
        tiff.put(if (order == ByteOrder.BIG_ENDIAN) "MM".toByteArray() else "II".toByteArray())
        // 42 is the TIFF magic number, and offset 8 points at the IFD directly after the header;
        // the IFD holds one entry.
        tiff.putShort(0x2A).putInt(8).putShort(1)
        // Tag 0x0112 is Orientation, type 3 is SHORT with count 1; the value fills the first two
        // of four value bytes, and a zero next-IFD offset ends the chain.
        tiff.putShort(0x0112).putShort(3).putInt(1).putShort(orientation.toShort()).putShort(0).putInt(0)
        // 2 marker bytes, 2 length bytes, the 6-byte Exif identifier and the TIFF block.
        val app1 = ByteBuffer.allocate(4 + 6 + 26)
        // The length field counts itself but not the marker: 2 + 6 + 26 = 34.
        app1.putShort(0xFFE1.toShort()).putShort((2 + 6 + 26).toShort())
        app1.put("Exif\u0000\u0000".toByteArray()).put(tiff.array())
        // Inserted right after the 2-byte SOI so the EXIF segment is the first one a parser reads.
        return jpeg.copyOfRange(0, 2) + app1.array() + jpeg.copyOfRange(2, jpeg.size)
    }

    @Test
    fun decodesUpright() {
        // Orientation 6 is a quarter turn, so the 40 x 20 source comes back 20 x 40; -1 applies no
        // size cap here.
        val bytes = withOrientation(image(40, 20), 6, ByteOrder.BIG_ENDIAN)
        val bitmap = WallpaperUtils.decodeBitmapWithOrientation(bytes, bytes.size, -1)
        assertEquals(20, bitmap.width)
        assertEquals(40, bitmap.height)
    }

    @Test
    fun turnsByEachOrientationInBothByteOrders() {
        // Orientation to the expected size and the colour that lands in the top-left corner.
        val cases = listOf(
            Triple(6, ByteOrder.LITTLE_ENDIAN, Triple(20, 40, Color.RED)),
            Triple(8, ByteOrder.BIG_ENDIAN, Triple(20, 40, Color.BLUE)),
            Triple(3, ByteOrder.LITTLE_ENDIAN, Triple(40, 20, Color.BLUE)),
            Triple(1, ByteOrder.BIG_ENDIAN, Triple(40, 20, Color.RED))
        )
        // For 6, the turned image's top-left comes from the source's bottom-left, which is red; 8
        // takes the top-right and 3 the bottom-right, both blue; 1 leaves red in place. Byte
        // orders alternate so both II and MM headers are parsed.
        cases.forEach { (orientation, order, expected) ->
            val bytes = withOrientation(image(40, 20), orientation, order)
            val bitmap = WallpaperUtils.decodeBitmapWithOrientation(bytes, bytes.size, -1)
            // Reads one pixel in from the corner and compares red against blue rather than exact
            // colours, because JPEG blurs edges and shifts colour values.
            val corner = bitmap.getPixel(1, 1)
            val dominant = if (Color.red(corner) > Color.blue(corner)) Color.RED else Color.BLUE
            assertEquals("orientation $orientation", expected, Triple(bitmap.width, bitmap.height, dominant))
        }
        // A PNG carries no EXIF block here, so it keeps its 40-pixel width.
        val png = image(40, 20, Bitmap.CompressFormat.PNG)
        assertEquals(40, WallpaperUtils.decodeBitmapWithOrientation(png, png.size, -1).width)
    }

    @Test
    fun downsamplesAndRejectsNonImages() {
        val large = image(4000, 3000)
        // With 1024 as the cap, 4000 x 3000 comes back a quarter of the size each way, 1000 x 750,
        // keeping the 4:3 shape with the longer side under the cap.
        val bitmap = WallpaperUtils.decodeBitmapWithOrientation(large, large.size, 1024)
        assertEquals(1000, bitmap.width)
        assertEquals(750, bitmap.height)
        val garbage = "no image".toByteArray()
        // Undecodable bytes throw an IllegalStateException with a fixed message rather than
        // returning null.
        val thrown = assertThrows(IllegalStateException::class.java) {
            WallpaperUtils.decodeBitmapWithOrientation(garbage, garbage.size, -1)
        }
        assertEquals("Could not decode image data", thrown.message)
    }

    // Registers an H.264 decoder whose performance points are the given ranges.
    private fun addAvcDecoder(name: String, points: Map<String, String>, secure: Boolean = false) {
        val format = MediaFormat()
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC)
        // Keys follow the platform's performance-point-WxH-range form; each value gives a minimum
        // and maximum frame rate, here equal.
        points.forEach { (size, range) -> format.setString("performance-point-$size-range", range) }
        // The secure flag sets FEATURE_SecurePlayback, which requiresSecureDecoderWhenAsked
        // switches on for one decoder.
        format.setFeatureEnabled(MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback, secure)
        val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(format)
            .setIsEncoder(false)
            .setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel().apply {
                profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh
                level = MediaCodecInfo.CodecProfileLevel.AVCLevel52
            }))
            .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible))
            .build()
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false).setCapabilities(capabilities).build()
        )
    }

    @Test
    fun ratesCoveringDecoder() {
        addAvcDecoder("avc.fast", mapOf("1280x720" to "60-60", "1920x1080" to "30-30"))
        // One decoder offering both 720p at 60 fps and 1080p at 30 fps rates 2.
        assertEquals(2, WallpaperUtils.queryAvcPerformanceLevel(false))
    }

    @Test
    fun ratesDecoderBelowTarget() {
        addAvcDecoder("avc.slow", mapOf("1920x1080" to "30-30"))
        addAvcDecoder("avc.fast", mapOf("1280x720" to "60-60"))
        // The same two points split across two decoders rate only 1.
        assertEquals(1, WallpaperUtils.queryAvcPerformanceLevel(false))
    }

    @Test
    fun ratesNoDecoderWithPoints() {
        // No codecs at all, and a codec with no performance points, both rate 0.
        assertEquals(0, WallpaperUtils.queryAvcPerformanceLevel(false))
        addAvcDecoder("avc.plain", emptyMap())
        assertEquals(0, WallpaperUtils.queryAvcPerformanceLevel(false))
    }

    @Test
    fun requiresSecureDecoderWhenAsked() {
        addAvcDecoder("avc.open", mapOf("1280x720" to "60-60"))
        addAvcDecoder("avc.secure", mapOf("1920x1080" to "30-30"), secure = true)
        // Requiring a secure decoder drops the rating to 1; without that requirement, the same
        // pair rates 2.
        assertEquals(1, WallpaperUtils.queryAvcPerformanceLevel(true))
        assertEquals(2, WallpaperUtils.queryAvcPerformanceLevel(false))
    }
}
