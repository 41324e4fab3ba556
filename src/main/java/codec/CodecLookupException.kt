/*
 * Wraps whatever exception MediaCodecQuery hits while listing the platform's decoders.
 */
package codec

class CodecLookupException(cause: Throwable) : Exception(cause)
