// Stand-in for the engine's native bridge: the engine itself is not rebuilt here. It only keeps
// the display metrics it was last sent, so a caller can read them.
package engine

class EngineJni {
    var displayId = -1
        private set
    var width = 0f
        private set
    var height = 0f
        private set
    var density = 0f
        private set

    fun updateDisplayMetrics(displayId: Int, width: Float, height: Float, density: Float) {
        this.displayId = displayId
        this.width = width
        this.height = height
        this.density = density
    }
}
