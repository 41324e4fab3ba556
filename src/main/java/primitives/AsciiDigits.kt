package primitives

object AsciiDigits {
    // The digit value of each ASCII character: '0'..'9' are 0..9, letters of either case 10..35,
    // anything else -1.
    @JvmField
    val digits = ByteArray(128)

    init {
        digits.fill(-1)
        for (i in 0 until 10) {
            digits['0'.code + i] = i.toByte()
        }
        for (i in 0 until 26) {
            digits['a'.code + i] = (10 + i).toByte()
            digits['A'.code + i] = (10 + i).toByte()
        }
    }
}
