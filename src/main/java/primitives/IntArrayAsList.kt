/*
 * Reads through to the shared array, so later writes to the array show in the list.
 */
package primitives

import app.wallpaper.WallpaperUtils
import java.util.RandomAccess

// A List<Int> view of array[start until end].
class IntArrayAsList(val array: IntArray, val start: Int, val end: Int) : AbstractList<Int>(), RandomAccess {
    override val size: Int
        get() = end - start

    override fun get(index: Int): Int {
        // The index is checked against the slice's size, not the whole array's.
        WallpaperUtils.checkElementIndex(index, size)
        return array[start + index]
    }
}
