package codec

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import collect.CodecList
import media.CodecDescriptor

object MediaCodecQuery {
    // Types whose decoders can also play the key type.
    private val alternativeMimeTypes = mapOf(
        "audio/eac3-joc" to "audio/eac3",
        "video/mv-hevc" to "video/hevc"
    )

    // Returns the platform's decoders for mimeType in the platform's order. When secure or
    // tunneling is asked, only decoders whose capabilities support that feature are kept.
    @JvmStatic
    @Throws(CodecLookupException::class)
    fun getDecoderInfos(mimeType: String, secure: Boolean, tunneling: Boolean): CodecList<CodecInfoEntry> {
        try {
            val entries = ArrayList<CodecInfoEntry>()
            for (info in MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos) {
                if (info.isEncoder) {
                    continue
                }
                val type = info.supportedTypes.firstOrNull { it.equals(mimeType, ignoreCase = true) } ?: continue
                val capabilities = info.getCapabilitiesForType(type)
                if (secure && !capabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback)) {
                    continue
                }
                if (tunneling && !capabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_TunneledPlayback)) {
                    continue
                }
                entries.add(CodecInfoEntry(capabilities))
            }
            return CodecList(entries)
        } catch (exception: Exception) {
            throw CodecLookupException(exception)
        }
    }

    @JvmStatic
    fun getAlternativeCodecMimeType(descriptor: CodecDescriptor): String? {
        return alternativeMimeTypes[descriptor.sampleMimeType]
    }
}
