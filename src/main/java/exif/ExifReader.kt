package exif

import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

// Reads the IFD0 entries of a JPEG's EXIF block (APP1 "Exif\0\0", then a TIFF header). Input
// without EXIF, a PNG for one, has no attributes; a damaged EXIF block throws IOException.
class ExifReader @Throws(IOException::class) constructor(input: InputStream) {
    var byteOrder: ByteOrder = ByteOrder.BIG_ENDIAN
        private set

    private val attributes = HashMap<String, Attribute>()

    init {
        val buffer = ByteBuffer.wrap(input.readBytes())
        try {
            findExif(buffer)?.let { readTiff(it) }
        } catch (exception: RuntimeException) {
            // Offsets or lengths that point outside the data.
            throw IOException("Corrupt EXIF data", exception)
        }
    }

    fun getAttribute(name: String): Attribute? = attributes[name]

    // Walks the JPEG markers up to the start of scan and returns the TIFF data of the first APP1
    // segment that starts with "Exif\0\0", or null.
    private fun findExif(buffer: ByteBuffer): ByteBuffer? {
        if (buffer.remaining() < 2 || buffer.short != SOI) {
            return null
        }
        while (buffer.remaining() >= 4) {
            val marker = buffer.short.toInt() and 0xFFFF
            if (marker == SOS || marker == EOI) {
                return null
            }
            val length = (buffer.short.toInt() and 0xFFFF) - 2
            val segment = buffer.slice()
            segment.limit(length)
            buffer.position(buffer.position() + length)
            if (marker == APP1 && length >= 6) {
                val header = ByteArray(6)
                segment.get(header)
                if (header.contentEquals(EXIF_HEADER)) {
                    return segment.slice()
                }
            }
        }
        return null
    }

    private fun readTiff(tiff: ByteBuffer) {
        byteOrder = when (tiff.short.toInt()) {
            0x4949 -> ByteOrder.LITTLE_ENDIAN
            0x4D4D -> ByteOrder.BIG_ENDIAN
            else -> throw IOException("Invalid TIFF byte order")
        }
        tiff.order(byteOrder)
        if (tiff.short.toInt() != 0x2A) {
            throw IOException("Invalid TIFF header")
        }
        tiff.position(tiff.int)
        val entryCount = tiff.short.toInt() and 0xFFFF
        for (i in 0 until entryCount) {
            val tag = tiff.short.toInt() and 0xFFFF
            val format = tiff.short.toInt() and 0xFFFF
            val count = tiff.int
            val name = TAG_NAMES[tag]
            val size = FORMAT_SIZES.getOrElse(format) { 1 }.toLong() * count
            if (name == null || size < 0 || size > tiff.limit()) {
                tiff.int
                continue
            }
            // Values of up to four bytes stand in the entry itself; longer ones at an offset.
            val valueStart = if (size <= 4) tiff.position() else tiff.getInt(tiff.position())
            val bytes = ByteArray(size.toInt())
            tiff.duplicate().apply { position(valueStart) }.get(bytes)
            tiff.int
            attributes[name] = Attribute(format, bytes)
        }
    }

    // One IFD entry: its TIFF format and the raw bytes of its value.
    class Attribute(private val format: Int, private val bytes: ByteArray) {
        // Reads the first value in byteOrder; a format that is not BYTE, SHORT or LONG throws.
        fun getIntValue(byteOrder: ByteOrder): Int {
            val buffer = ByteBuffer.wrap(bytes).order(byteOrder)
            return when {
                format == FORMAT_BYTE && bytes.isNotEmpty() -> buffer.get().toInt() and 0xFF
                format == FORMAT_SHORT && bytes.size >= 2 -> buffer.short.toInt() and 0xFFFF
                format == FORMAT_LONG && bytes.size >= 4 -> buffer.int
                else -> throw NumberFormatException("Not a number: format $format")
            }
        }
    }

    companion object {
        private const val SOI: Short = 0xFFD8.toShort()
        private const val APP1 = 0xFFE1
        private const val SOS = 0xFFDA
        private const val EOI = 0xFFD9
        private const val FORMAT_BYTE = 1
        private const val FORMAT_SHORT = 3
        private const val FORMAT_LONG = 4
        private val EXIF_HEADER = byteArrayOf(0x45, 0x78, 0x69, 0x66, 0, 0)
        private val TAG_NAMES = mapOf(0x0112 to "Orientation")

        // Bytes per value of the TIFF formats 1 to 12, indexed by format.
        private val FORMAT_SIZES = intArrayOf(0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8)
    }
}
