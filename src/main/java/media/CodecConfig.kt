/*
 * A mutable holder of a sample MIME type, read by CodecDescriptor.
 */
package media

class CodecConfig {
    var sampleMimeType: String? = null
}
