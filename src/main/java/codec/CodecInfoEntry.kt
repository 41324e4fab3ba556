package codec

import android.media.MediaCodecInfo

// One decoder of the platform's list: its capabilities for the queried MIME type.
class CodecInfoEntry(val codecInfo: MediaCodecInfo.CodecCapabilities)
