package collect

// An immutable list of codec entries, read by index.
class CodecList<out E>(items: List<E>) {
    private val items = items.toList()

    val length: Int
        get() = items.size

    operator fun get(index: Int): E = items[index]

    companion object {
        @JvmField
        val EMPTY = CodecList<Nothing>(emptyList())
    }
}
