package model

import android.graphics.Bitmap

data class LayerSpec(
    val kind: String,
    val index: Int,
    val offsetXPercent: Float,
    val offsetYPercent: Float,
    val initialOffsetXPercent: Float,
    val initialOffsetYPercent: Float,
    val direction: String,
    val scale: Float,
    val opacity: Float,
    val blendMode: String
)

data class ParallaxConfig(
    val width: Int,
    val height: Int,
    val maxAngleX: Float,
    val maxAngleY: Float,
    val layers: List<LayerSpec>
)

// The config with one decoded bitmap per layer, in the config's layer order.
class ParallaxLayers(val config: ParallaxConfig, val bitmaps: List<Bitmap>)
