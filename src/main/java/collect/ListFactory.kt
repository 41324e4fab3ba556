/*
 * Builds a CodecList by copying the entries of other CodecLists in order, then wrapping the
 * collected items.
 */
package collect

object ListFactory {
    @JvmStatic
    fun <E> builder(): Builder<E> = Builder()

    // Collects elements in the order they are added.
    class Builder<E> {
        private val items = ArrayList<E>()

        fun addAll(list: CodecList<E>): Builder<E> {
            for (index in 0 until list.length) {
                items.add(list[index])
            }
            return this
        }

        // CodecList copies the items, so adding more after build leaves the built list unchanged.
        fun build(): CodecList<E> = CodecList(items)
    }
}
