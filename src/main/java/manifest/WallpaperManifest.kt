package manifest

import java.io.File
import java.io.FileInputStream
import java.io.InputStream

// A wallpaper package on disk: its type and its entries, each a file relative to directory.
class WallpaperManifest(val directory: File, val type: String, val layers: List<Entry>) {
    class Entry(val name: String, val index: Int, val path: String)

    // Opens the file of the single entry with this name.
    fun openEntry(name: String): InputStream {
        return FileInputStream(File(directory, layers.single { it.name == name }.path))
    }
}
