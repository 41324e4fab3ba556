/*
 * Copies the config's sample MIME type once at construction, so later changes to the config are
 * not seen.
 */
package media

class CodecDescriptor(config: CodecConfig) {
    val sampleMimeType: String? = config.sampleMimeType
}
