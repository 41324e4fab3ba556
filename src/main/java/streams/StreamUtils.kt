package streams

import java.io.InputStream

object StreamUtils {
    // Reads every byte of input and closes it.
    @JvmStatic
    fun readBytes(input: InputStream): ByteArray = input.use { it.readBytes() }
}
