package media

import java.util.Locale

object CodecCapabilities {
    // MIME types are case-insensitive, so the normalized form is trimmed and lower case.
    @JvmStatic
    fun normalizeMimeType(mimeType: String): String? {
        return mimeType.trim().lowercase(Locale.ROOT)
    }
}
