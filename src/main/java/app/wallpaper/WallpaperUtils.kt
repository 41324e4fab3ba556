/*
 * Provides static helpers, mostly for loading layered parallax wallpapers and reporting
 * wallpaper-setting outcomes, alongside argument and state checks, overflow-aware arithmetic,
 * ASCII case handling, subtitle cue emission and JSON conversion. The parallax path starts in
 * loadParallaxWallpaper. It reads PARALLAX_CONFIG through parseParallaxConfig, which builds on
 * decodeJsonBytes, requireMapWithKeys and the two range readers. It then checks the result against
 * the manifest and decodes each layer within a heap budget. emitRangeSegments drives emitPeriod to
 * turn a cue timeline into events for a seek position. None of the helpers touches the companion's
 * fields; each works only from its arguments and platform services.
 */
package app.wallpaper

import checks.Checks

import codec.CodecInfoEntry
import codec.CodecLookupException
import codec.MediaCodecQuery
import codec.PerformancePointTool

import collect.CodecList
import collect.ListFactory

import model.LayerSpec
import model.ParallaxConfig
import model.ParallaxLayers
import model.StopRequest
import model.WallpaperStatusResult

import android.app.Activity
import android.app.Service
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import com.qingjing.wallpaper_android.install.DownloadForegroundService

import display.DisplayListener
import display.ViewPredicate

import engine.EngineDisplayListener

import exif.ExifReader

import futures.FutureListener
import futures.FutureWaiter
import futures.PendingFuture

import insets.WindowInsetsBuilderApi29
import insets.WindowInsetsBuilderApi30
import insets.WindowInsetsBuilderBase

import insetsapi.InsetsApi30

import java.io.ByteArrayInputStream
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.Serializable
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.math.RoundingMode
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.Arrays
import java.util.Collections
import java.util.regex.Pattern

import json.JsonParser

import kotlin.jvm.internal.ClassReference
import kotlin.reflect.KClass

import manifest.WallpaperManifest

import media.ArgumentChecker
import media.CodecCapabilities
import media.CodecConfig
import media.CodecDescriptor

import org.json.JSONArray
import org.json.JSONObject

import primitives.AsciiDigits
import primitives.IntArrayAsList

import streams.StreamUtils

import subtitle.CueEvent
import subtitle.CueTimeline
import subtitle.SeekPosition

import surface.SurfaceHolderHelper

import util.CueConsumer
import util.TimeUtils

import version.VersionInfo

abstract class WallpaperUtils {
    abstract fun setNextWaiter(waiter: FutureWaiter, next: FutureWaiter?)

    abstract fun setWaiterThread(waiter: FutureWaiter, thread: Thread?)

    abstract fun setEnabled(enabled: Boolean)

    abstract fun compareAndSetListeners(
        future: PendingFuture,
        expect: FutureListener?,
        update: FutureListener?
    ): Boolean

    abstract fun setActive(active: Boolean)

    abstract fun compareAndSetValue(future: PendingFuture, expect: Any?, update: Any?): Boolean

    abstract fun compareAndSetWaiters(
        future: PendingFuture,
        expect: FutureWaiter?,
        update: FutureWaiter?
    ): Boolean

    abstract fun setItems(items: ArrayList<*>)

    companion object {
        @JvmField
        var lastElapsedOffset = 0L

        @JvmField
        var primaryReflectMethod: Method? = null

        @JvmField
        var secondaryReflectMethod: Method? = null

        @JvmField
        var fallbackReflectMethod: Method? = null

        // Decodes the first length bytes of an encoded image and turns it upright according to its
        // EXIF Orientation tag. A maxSize of -1 decodes at full size; any other value downsamples
        // in powers of two. A null decode result becomes an IllegalStateException from
        // ArgumentChecker.withMessage. Reading EXIF from the same bytes is declared to throw
        // IOException.
        @JvmStatic
        @Throws(IOException::class)
        fun decodeBitmapWithOrientation(
            bytes: ByteArray, length: Int, maxSize: Int
        ): Bitmap {
            // maxSize 为 -1 时按原尺寸解码，否则按 2 的幂降采样
            val options: BitmapFactory.Options? = if (maxSize != -1) {
                // The first pass decodes only the bounds, so outWidth and outHeight are known
                // without allocating pixels. The same options object is then reused for the real
                // decode.
                BitmapFactory.Options().apply {
                    inJustDecodeBounds = true
                }.also { opts ->
                    BitmapFactory.decodeByteArray(bytes, 0, length, opts)
                    var largerEdge = opts.outWidth.coerceAtLeast(opts.outHeight)
                    opts.inJustDecodeBounds = false
                    opts.inSampleSize = 1
                    // Doubles the sample size until the halved larger edge fits maxSize. Example:
                    // a 4000x3000 image with maxSize 1024 halves 4000 to 2000 and then 1000,
                    // giving inSampleSize 4 and a decode near 1000x750.
                    while (largerEdge > maxSize) {
                        opts.inSampleSize *= 2
                        largerEdge /= 2
                    }
                }
            } else {
                null
            }
            // With options null the decode is at full size; otherwise it uses the sample size
            // computed above.
            var bitmap: Bitmap? = BitmapFactory.decodeByteArray(bytes, 0, length, options)
            options?.inSampleSize = 1
            if (bitmap == null) {
                throw ArgumentChecker.withMessage(IllegalStateException(), "Could not decode image data")
            }
            val exif = ByteArrayInputStream(bytes).use { ExifReader(it) }
            val orientationTag = exif.getAttribute("Orientation")
            // A missing tag, or one whose value is not a number, falls back to 1, which maps to no
            // rotation below.
            val orientation = if (orientationTag != null) {
                try {
                    orientationTag.getIntValue(exif.byteOrder)
                } catch (ignored: NumberFormatException) {
                    1
                }
            } else {
                1
            }
            // 按 EXIF 方向换算旋转角度
            val rotation = when (orientation) {
                3, 4 -> 180
                5, 8 -> 270
                6, 7 -> 90
                else -> 0
            }
            if (rotation != 0) {
                // Only a rotation is built from the tag; no scale or mirror is added to the
                // matrix.
                val matrix = Matrix()
                matrix.postRotate(rotation.toFloat())
                // createBitmap with the rotation matrix returns a new bitmap whose width and
                // height swap for 90 and 270 degrees. Filtering is off because the turn is by
                // whole quarter turns.
                bitmap = Bitmap.createBitmap(
                    bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false
                )
            }
            return bitmap
        }

        // Divides with the given rounding mode. Kotlin's / gives the quotient rounded toward zero
        // and the matching remainder. A nonzero remainder then decides whether to step the
        // quotient one unit away from zero by signum. A zero denominator throws
        // ArithmeticException at the first division.
        @JvmStatic
        fun divide(numerator: Long, denominator: Long, mode: RoundingMode): Long {
            val quotient = numerator / denominator
            val remainder = numerator - denominator * quotient
            if (remainder == 0L) {
                return quotient
            }
            // 商的符号，取值为 1 或 -1
            val signum = ((numerator xor denominator) shr 63).toInt() or 1
            // Example: -7 / 2 gives quotient -3 and remainder -1. The operands differ in sign, so
            // the shifted xor is -1 and signum is -1; an increment therefore moves the quotient to
            // -4.
            val increment = when (mode) {
                RoundingMode.UNNECESSARY -> {
                    Checks.checkRoundingUnnecessary(remainder == 0L)
                    false
                }
                RoundingMode.DOWN -> false
                // FLOOR only moves a negative quotient, e.g. -7 / 2 goes from -3 to -4. CEILING
                // only moves a positive one, e.g. 7 / 2 goes from 3 to 4.
                RoundingMode.FLOOR -> signum < 0
                RoundingMode.UP -> true
                RoundingMode.CEILING -> signum > 0
                RoundingMode.HALF_DOWN, RoundingMode.HALF_UP, RoundingMode.HALF_EVEN -> {
                    val absRemainder = Math.abs(remainder)
                    // This equals 2|r| - |d|. Its sign tells whether the remainder is below, at or
                    // above half the divisor, without computing 2|r| directly, which could exceed
                    // Long.MAX_VALUE. Example: 7 / 2 has r = 1, giving 1 - (2 - 1) = 0, an exact
                    // tie.
                    val cmpRemToHalfDivisor = absRemainder - (Math.abs(denominator) - absRemainder)
                    // On the 7 / 2 tie, HALF_UP gives 4, HALF_DOWN keeps 3, and HALF_EVEN gives 4
                    // because quotient 3 is odd.
                    if (cmpRemToHalfDivisor == 0L) {
                        // 恰好位于一半处
                        mode == RoundingMode.HALF_UP ||
                                (mode == RoundingMode.HALF_EVEN && (quotient and 1L) != 0L)
                    } else {
                        cmpRemToHalfDivisor > 0L
                    }
                }
                else -> throw AssertionError()
            }
            return if (increment) quotient + signum else quotient
        }

        // Identical chars match at once. Otherwise, when case is ignored, the upper-case forms are
        // compared and then the lower-case forms of those. The second test catches characters
        // whose upper-case mappings differ but whose lower-case forms agree; for plain letters,
        // 'a' and 'A' already agree on 'A'.
        @JvmStatic
        fun charsEqualIgnoreCase(first: Char, second: Char, ignoreCase: Boolean): Boolean {
            if (first == second) {
                return true
            }
            if (!ignoreCase) {
                return false
            }
            val upperFirst = Character.toUpperCase(first)
            val upperSecond = Character.toUpperCase(second)
            return upperFirst == upperSecond ||
                    Character.toLowerCase(upperFirst) == Character.toLowerCase(upperSecond)
        }

        // Only ASCII letters are folded, and every other character must match exactly. Reference
        // equality short-circuits, and a length mismatch fails before any character is read.
        @JvmStatic
        fun equalsIgnoreCaseAscii(first: String, second: String): Boolean {
            val length = first.length
            if (first === second) {
                return true
            }
            if (length != second.length) {
                return false
            }
            for (i in 0 until length) {
                val c1 = first[i]
                val c2 = second[i]
                // Equal characters need no folding; only differing ones are tested as letters.
                if (c1 != c2) {
                    // 字母在字母表中的位置，非字母时不小于 26
                    val alphaIndex = ((c1.code or 0x20) - 'a'.code).toChar()
                    // Setting bit 0x20 maps a capital onto its lower-case code, so two letters
                    // match when their folded indices agree. Example: 'Q' gives 0x71 - 0x61 = 16.
                    // '@' gives 0x60 - 0x61 = -1, which as a Char wraps to 0xFFFF and fails the
                    // below-26 test.
                    if (alphaIndex >= '\u001a' || alphaIndex != ((c2.code or 0x20) - 'a'.code).toChar()) {
                        return false
                    }
                }
            }
            return true
        }

        // Returns 0, 1 or 2 for H.264 decoders. It gathers decoder infos for the normalized
        // video/avc type plus any alternative MIME type the query reports. It then inspects the
        // first decoder that has video capabilities with a non-empty performance-point list. If
        // any of those points covers PerformancePointTool's target point, the result is 2;
        // otherwise it is 1. No such decoder, or a CodecLookupException, yields 0.
        @JvmStatic
        fun queryAvcPerformanceLevel(decoderRequired: Boolean): Int {
            try {
                val config = CodecConfig()
                config.sampleMimeType = CodecCapabilities.normalizeMimeType("video/avc")
                val descriptor = CodecDescriptor(config)
                val mimeType = descriptor.sampleMimeType
                if (mimeType != null) {
                    val defaultDecoderList = MediaCodecQuery.getDecoderInfos(mimeType, decoderRequired, false)
                    val alternativeMimeType = MediaCodecQuery.getAlternativeCodecMimeType(descriptor)
                    // Without an alternative type the second list is CodecList.EMPTY. The combined
                    // list then holds just the default decoders, which always come ahead of any
                    // alternatives.
                    val alternativeDecoderList = if (alternativeMimeType == null) {
                        CodecList.EMPTY
                    } else {
                        MediaCodecQuery.getDecoderInfos(alternativeMimeType, decoderRequired, false)
                    }
                    val decoderListBuilder = ListFactory.builder<CodecInfoEntry>()
                    decoderListBuilder.addAll(defaultDecoderList)
                    decoderListBuilder.addAll(alternativeDecoderList)
                    val decoderInfos = decoderListBuilder.build()

                    for (index in 0 until decoderInfos.length) {
                        if (decoderInfos[index].codecInfo != null) {
                            val videoCaps = decoderInfos[index].codecInfo.videoCapabilities
                            if (videoCaps != null) {
                                val performancePoints = videoCaps.supportedPerformancePoints
                                if (performancePoints != null && performancePoints.isNotEmpty()) {
                                    // initialize runs before targetPerformancePoint is read, and
                                    // only once a decoder with performance points has been found.
                                    PerformancePointTool.initialize()
                                    val targetPoint = PerformancePointTool.targetPerformancePoint()
                                    for (pointIndex in performancePoints.indices) {
                                        if (performancePoints[pointIndex].covers(targetPoint)) {
                                            return 2
                                        }
                                    }
                                    // Returning here means later decoders in the list are not
                                    // examined once one with performance points has been seen.
                                    return 1
                                }
                            }
                        }
                    }
                }
            } catch (ignored: CodecLookupException) {
            }
            return 0
        }

        // Assembles a big-endian int with b1 as the most significant byte. The lower three bytes
        // are masked with 0xFF so their sign extension cannot reach higher bits; b1 needs no mask
        // because shifting by 24 discards its extended bits. Example: 0x12, 0xFF, 0x00, 0x01 gives
        // 0x12FF0001.
        @JvmStatic
        fun bytesToInt(b1: Byte, b2: Byte, b3: Byte, b4: Byte): Int {
            return (b1.toInt() shl 24) or ((b2.toInt() and 0xFF) shl 16) or
                    ((b3.toInt() and 0xFF) shl 8) or (b4.toInt() and 0xFF)
        }

        // Computes a binary GCD of two non-negative inputs; a zero argument returns the other, so
        // gcd(0, 0) is 0. Common factors of two are stripped first and restored by the final shift
        // by the smaller trailing-zero count.
        @JvmStatic
        fun gcd(a: Long, b: Long): Long {
            Checks.checkNonNegative(a, "a")
            Checks.checkNonNegative(b, "b")
            if (a == 0L) {
                return b
            } else if (b == 0L) {
                return a
            }
            // 二进制 GCD：先去掉公共的 2 因子
            val aTwos = java.lang.Long.numberOfTrailingZeros(a)
            var alpha = a shr aTwos
            val bTwos = java.lang.Long.numberOfTrailingZeros(b)
            var beta = b shr bTwos
            while (alpha != beta) {
                val delta = alpha - beta
                // minDeltaOrZero is delta when delta is negative and 0 otherwise. Without
                // branching, newAlpha becomes |alpha - beta| and beta becomes min(alpha, beta);
                // newAlpha is even and is shifted back to odd. Example gcd(12, 18): alpha 3, beta
                // 9, delta -6 gives newAlpha 6 and beta 3, and alpha becomes 3. The loop stops,
                // and 3 shl min(2, 1) returns 6.
                val minDeltaOrZero = delta and (delta shr 63)
                val newAlpha = delta - minDeltaOrZero - minDeltaOrZero
                beta += minDeltaOrZero
                alpha = newAlpha shr java.lang.Long.numberOfTrailingZeros(newAlpha)
            }
            return alpha shl Math.min(aTwos, bTwos)
        }

        // Walks the ContextWrapper chain through getBaseContext until an Activity is found. A null
        // context, or a chain that ends in a context that is neither an Activity nor a wrapper,
        // returns null.
        @JvmStatic
        fun getActivity(context: Context?): Activity? {
            if (context == null) {
                return null
            }

            if (context is Activity) {
                return context
            } else if (context is ContextWrapper) {
                return getActivity(context.getBaseContext())
            }
            return null
        }

        // Maps a KClass to its Java class, replacing primitive types with their wrapper classes.
        // Example: Int::class, whose jClass is the primitive int, becomes java.lang.Integer, and
        // void becomes Void. The cast to ClassReference throws ClassCastException for any other
        // KClass implementation.
        @JvmStatic
        fun getBoxedJavaClass(kClass: KClass<*>): Class<*> {
            val jClass = (kClass as ClassReference).jClass
            if (jClass.isPrimitive) {
                when (jClass.name) {
                    "double" -> return Double::class.javaObjectType
                    "int" -> return Int::class.javaObjectType
                    "byte" -> return Byte::class.javaObjectType
                    "char" -> return Char::class.javaObjectType
                    "long" -> return Long::class.javaObjectType
                    "void" -> return Void::class.java
                    "boolean" -> return Boolean::class.javaObjectType
                    "float" -> return Float::class.javaObjectType
                    "short" -> return Short::class.javaObjectType
                }
            }
            return jClass
        }

        // Returns the 53-bit significand of value as a long. For most values the implicit leading
        // 1 at bit 52 is added to the 52 stored fraction bits. For exponent -1023, which
        // Math.getExponent reports for zero and subnormals, there is no implicit bit, and the
        // fraction is shifted left once instead. Example: 1.0 has fraction 0 and yields
        // 0x10000000000000.
        @JvmStatic
        fun getSignificandBits(value: Double): Long {
            checkArgument("not a normal value", isNormalDouble(value))
            val exponent = Math.getExponent(value)
            val bits = java.lang.Double.doubleToRawLongBits(value) and 0xfffffffffffffL
            return if (exponent == -1023) bits shl 1 else bits or 0x10000000000000L
        }

        // An InvocationTargetException means the reflected method itself threw. A RuntimeException
        // cause is rethrown unchanged, and any other cause is wrapped in a new RuntimeException.
        // Every other exception, including null, is only logged at verbose level under the tag
        // Trace, and the method returns normally.
        @JvmStatic
        fun handleReflectionException(methodName: String, throwable: Exception?) {
            if (throwable is InvocationTargetException) {
                val cause = throwable.cause
                if (cause is RuntimeException) {
                    throw cause
                }
                throw RuntimeException(cause)
            }
            Log.v("Trace", "Unable to call $methodName via reflection", throwable)
        }

        // Searches linearly over the half-open range from start to end and returns the first
        // matching index or -1. Once the range runs past the array, the array access throws
        // ArrayIndexOutOfBoundsException.
        @JvmStatic
        fun indexOf(array: IntArray, target: Int, start: Int, end: Int): Int {
            var i = start
            while (i < end) {
                if (array[i] == target) {
                    return i
                }
                i++
            }
            return -1
        }

        // Math.getExponent returns 1024 only for NaN and the infinities, so this is false just for
        // those; zero and subnormals, at -1023, pass.
        @JvmStatic
        fun isNormalDouble(value: Double): Boolean {
            return Math.getExponent(value) <= java.lang.Double.MAX_EXPONENT
        }

        // Covers only the 26 ASCII capitals; upper-case letters from other scripts return false.
        @JvmStatic
        fun isUpperAsciiLetter(c: Char): Boolean {
            return c >= 'A' && c <= 'Z'
        }

        // Maps the outcome of the live wallpaper flow to a status code, a message and a flag that
        // is true only for accepted and completed. The checks run in a fixed order. The user
        // leaving settings wins (cancelled), then a failed lookup (unknown), then the slot
        // combination.
        @JvmStatic
        fun buildWallpaperStatus(
            userConfirmed: Boolean,
            lookupSucceeded: Boolean,
            homeAssigned: Boolean,
            lockAssigned: Boolean,
            hasActiveSlot: Boolean
        ): WallpaperStatusResult {
            if (!userConfirmed) return WallpaperStatusResult("cancelled", "已退出系统设置，原有壁纸资源保留", false)
            if (!lookupSucceeded) return WallpaperStatusResult("unknown", "系统设置结果不可确认，请重新打开设置并检查", false)
            // With no home, lock or active slot reported at all, the system is still treated as
            // having accepted the wallpaper. If only hasActiveSlot is set, without home or lock,
            // the next line reports unknown instead.
            if (!homeAssigned && !lockAssigned && !hasActiveSlot) {
                return WallpaperStatusResult("accepted", "系统已接受设置；位置不可读取，请到桌面或锁屏查看", true)
            }
            if (!homeAssigned && !lockAssigned) return WallpaperStatusResult("unknown", "系统设置结果不可确认，请到桌面或锁屏检查", false)
            if (homeAssigned && lockAssigned) return WallpaperStatusResult("completed", "系统已确认动态壁纸用于桌面和锁屏；两处共用同一资源", true)
            // Both slots are tested before lock alone. hasActiveSlot is only consulted when home
            // is assigned without lock. There it chooses between the home-only message and the one
            // saying lock cannot be confirmed separately.
            if (lockAssigned) return WallpaperStatusResult("completed", "系统已确认动态壁纸用于锁屏", true)
            if (hasActiveSlot) return WallpaperStatusResult("completed", "系统已确认动态壁纸用于桌面", true)
            return WallpaperStatusResult("completed", "系统已确认动态壁纸用于桌面；此系统无法单独确认锁屏", true)
        }

        // Loads a LAYER_PARALLAX package into its parsed config plus one decoded ARGB_8888 bitmap
        // per configured layer. Before any pixels are decoded, the config must parse, its layer
        // keys must match the manifest's, and the canvas, layer count and memory estimate must
        // fit. Failures throw IllegalArgumentException or IllegalStateException. Once decoding
        // starts, a failure also recycles every bitmap already decoded. The stop request is polled
        // before each layer and again at the end.
        @JvmStatic
        fun loadParallaxWallpaper(
            manifest: WallpaperManifest,
            stopRequest: StopRequest
        ): ParallaxLayers {
            // 保存 Manifest 条目，供后续按层查找源文件与图层号
            val layers = manifest.layers
            // The type check runs before PARALLAX_CONFIG is opened, so a package of another type
            // never has its config read.
            require(manifest.type == "LAYER_PARALLAX")
            // 读取并解析 PARALLAX_CONFIG 配置
            val parallaxConfig = parseParallaxConfig(
                StreamUtils.readBytes(manifest.openEntry("PARALLAX_CONFIG"))
            )
            val canvasHeight = parallaxConfig.height
            val canvasWidth = parallaxConfig.width
            val layerSpecs = parallaxConfig.layers
            // 建立 Manifest 图层与配置图层的键
            val declaredLayers = layers.filter { it.name != "PARALLAX_CONFIG" }
            // Manifest entries other than the config become (name, index) pairs, and config layers
            // become (kind, index). parseParallaxConfig has already turned the layers into
            // FOREGROUND 0, 1, … plus BACKGROUND 0. A three-layer package must therefore list
            // files named FOREGROUND with indices 0 and 1 and BACKGROUND with index 0.
            val declaredKeys = declaredLayers.map { entry ->
                Pair(entry.name, entry.index)
            }
            // 构建配置图层键列表
            val configuredKeys = layerSpecs.map { spec ->
                Pair(spec.kind, spec.index)
            }
            // 比较键集，防止多层或缺层
            require(
                declaredKeys.toSet() == configuredKeys.toSet()
            )
            // 将图层数量、画布与解码像素限定在可用内存内
            val runtime = Runtime.getRuntime()
            // Available heap is the maximum heap minus what is in use, total minus free. It is a
            // snapshot taken before any layer is decoded.
            val availableBytes = runtime.maxMemory() -
                    (runtime.totalMemory() - runtime.freeMemory())
            val layerCount = layerSpecs.size
            // 判断画布与图层数量是否超过限制
            // Repeats the canvas and count limits of parseParallaxConfig, so the budget below is
            // computed from bounded numbers.
            require(
                canvasWidth in 512..4096 &&
                        canvasHeight in 512..4096 && layerCount in 2..12
            )
            // Counts four bytes per ARGB_8888 pixel per layer, computed in Long. Example: a
            // 1080x1920 canvas with 3 layers needs 1080 * 1920 * 3 * 4 = 24,883,200 bytes, about
            // 23.7 MiB. The next check then requires at least 16 MiB more to remain free.
            val estimatedBitmapBytes =
                canvasWidth.toLong() * canvasHeight * layerCount * 4
            require(
                availableBytes - estimatedBitmapBytes >= 16 * 1024 * 1024
            )
            // 按配置顺序解码图层；画布宽高与透明通道交给解码复核
            val bitmaps = ArrayList<Bitmap>()
            try {
                // Layers are decoded in config list order, which parseParallaxConfig reversed so
                // the background comes first. The key sets above were compared as sets, so a
                // manifest repeating a key passes there. single then throws when no entry, or more
                // than one, has the layer's kind and index.
                layerSpecs.forEach { layer ->
                    check(!stopRequest.get())
                    // 根据层类型与序号查找唯一条目
                    val pixelEntry = layers.single { item ->
                        item.name == layer.kind && item.index == layer.index
                    }
                    // 解析图层文件路径
                    val layerFile = File(manifest.directory, pixelEntry.path)
                    // A bounds-only decode checks the file's pixel size against the canvas before
                    // any pixel memory is allocated. A file that cannot be read as an image cannot
                    // report the canvas size, so it fails here as well.
                    val boundsOptions = BitmapFactory.Options().apply {
                        inJustDecodeBounds = true
                    }
                    // 只读取像素尺寸
                    BitmapFactory.decodeFile(layerFile.absolutePath, boundsOptions)
                    require(
                        boundsOptions.outWidth == canvasWidth &&
                                boundsOptions.outHeight == canvasHeight
                    )
                    // 创建解码选项
                    val options = BitmapFactory.Options().apply {
                        // Sample size 1 and inScaled false keep the decode at the file's exact
                        // pixel size. ARGB_8888 matches the four bytes per pixel that the memory
                        // estimate assumed.
                        inSampleSize = 1
                        inScaled = false
                        inPreferredConfig = Bitmap.Config.ARGB_8888
                    }
                    // 将图层像素解码为位图
                    val bitmap = BitmapFactory.decodeFile(
                        layerFile.absolutePath,
                        options
                    ) ?: throw IllegalStateException("Undecodable layer")
                    // The bitmap joins the list before the checks below, so if one of them fails
                    // the catch block recycles it along with the earlier layers.
                    bitmaps += bitmap
                    require(
                        bitmap.width == canvasWidth &&
                                bitmap.height == canvasHeight
                    )
                    // Foreground layers must carry an alpha channel; only the background may be
                    // opaque.
                    require(
                        layer.kind != "FOREGROUND" ||
                                bitmap.hasAlpha()
                    )
                    // The running total of actual allocation sizes must stay within the estimate,
                    // so a decode that allocates more than four bytes per pixel is rejected.
                    require(
                        bitmaps.sumOf { candidate ->
                            candidate.allocationByteCount.toLong()
                        } <= estimatedBitmapBytes
                    )
                }
                // A stop requested during the last decode is still honoured here, before the
                // bitmaps are returned.
                check(!stopRequest.get())
                return ParallaxLayers(parallaxConfig, bitmaps)
            } catch (exception: Exception) {
                // Both catch blocks free every bitmap decoded so far and rethrow, so a partial set
                // is never returned. OutOfMemoryError needs its own clause because it is an Error,
                // not an Exception.
                bitmaps.forEach(Bitmap::recycle)
                throw exception
            } catch (error: OutOfMemoryError) {
                bitmaps.forEach(Bitmap::recycle)
                throw error
            }
        }

        // Emits at most one CueEvent for period periodIndex. The event runs from that period's
        // event time to the next event time and carries the cues active at its start. A period
        // with no cues emits nothing.
        @JvmStatic
        fun emitPeriod(
            timeline: CueTimeline,
            periodIndex: Int,
            consumer: CueConsumer
        ) {
            // 读取周期起点的完整字幕集合
            val start = timeline.getEventTime(periodIndex)
            val cues = timeline.getCues(start)
            if (cues.isEmpty()) return
            // This check comes after the empty test, so the final period passes when it has no
            // cues. With cues it has no end time to bound the event and throws
            // IllegalStateException.
            if (periodIndex == timeline.getEventTimeCount() - 1) {
                throw IllegalStateException()
            }
            // 使用完整周期边界生成非空字幕事件
            val duration =
                timeline.getEventTime(periodIndex + 1) - timeline.getEventTime(periodIndex)
            // A zero or negative span, from equal or out-of-order event times, is dropped.
            if (duration > 0) {
                consumer.accept(CueEvent(start, duration, cues))
            }
        }

        // Major, minor and patch are all required, and only the hyphen suffix is optional.
        // Example: 2.10.3-beta yields 2, 10, 3 and beta; without a suffix the description is the
        // empty string. Input such as 2.10 or v2.10.3 does not match and returns null. Digit runs
        // too long for Int make toInt throw NumberFormatException rather than return null.
        @JvmStatic
        fun parseVersion(versionName: String?): VersionInfo? {
            // 判断版本号是否为 null 或空白
            if (versionName == null || versionName.isBlank()) return null
            // 创建正则 Matcher
            val matcher = Pattern
                .compile("(\\d+)(?:\\.(\\d+))(?:\\.(\\d+))(?:-(.+))?")
                .matcher(versionName)
            // 如果字符串完整匹配版本格式
            return if (matcher.matches()) {
                // 主版本号
                val major = matcher.group(1)?.toInt() ?: return null
                // 次版本号
                val minor = matcher.group(2)?.toInt() ?: return null
                // 修订号
                val patch = matcher.group(3)?.toInt() ?: return null
                // 可选描述
                val description = matcher.group(4) ?: ""
                // 保存解析结果
                VersionInfo(major, minor, patch, description)
            } else {
                // 解析失败
                null
            }
        }

        // Parses and validates version 2 of the parallax JSON from 1 to 65,536 bytes. Every object
        // must carry exactly its listed keys, so unknown fields are errors. Layers must be
        // numbered 1, 2, 3 … in list order. Blend mode must be normal, screen or add, and
        // direction follow, reverse or fixed. Scale runs from 1.0 to 1.5 and opacity from 0 to 1.
        // Canvas sides must be 512 to 4096 and maximum angles 1 to 75. The last listed layer
        // becomes BACKGROUND 0, and every other layer becomes FOREGROUND with its zero-based
        // position.
        @JvmStatic
        fun parseParallaxConfig(
            bytes: ByteArray
        ): ParallaxConfig {
            // 将配置文本限定在字节预算内
            require(bytes.size in 1..65_536)
            // 将配置文本解析为有界 JSON
            val root = decodeJsonBytes(bytes).requireMapWithKeys(
                setOf("formatVersion", "canvas", "motion", "layers")
            )
            // 读取并校验配置版本
            val version = requireIntInRange(2, root["formatVersion"], 2)
            // 确认版本属于当前解析器
            require(version == 2)
            // 读取画布分辨率对象
            val canvas = root["canvas"].requireMapWithKeys(
                setOf("width", "height")
            )
            // 读取运动范围对象
            val motion = root["motion"].requireMapWithKeys(
                setOf("maxAngleX", "maxAngleY")
            )
            // 读取图层列表
            val configuredLayers = root["layers"] as? List<*> ?: error("Invalid layers")
            // 限定图层数量为 2 到 12
            require(configuredLayers.size in 2..12)
            // 依次解析并校验每个图层
            val layers = configuredLayers.mapIndexed { position, value ->
                // 读取单个图层对象
                val layer = value.requireMapWithKeys(
                    setOf(
                        "index", "offsetXPercent", "offsetYPercent",
                        "initialOffsetXPercent", "initialOffsetYPercent",
                        "direction", "scale", "opacity", "blendMode"
                    )
                )
                // 要求图层序号从 1 连续递增
                requireIntInRange(1, layer["index"], 12).also { index ->
                    require(index == position + 1)
                }
                // 读取混合模式
                val blendMode = layer["blendMode"] as? String ?: error("Invalid blend")
                // 限定混合模式为正常、屏幕或相加
                require(blendMode in setOf("normal", "screen", "add"))
                // 读取视差方向
                val direction = layer["direction"] as? String ?: error("Invalid direction")
                // 限定方向取值
                require(direction in setOf("follow", "reverse", "fixed"))
                // 最后一个图层成为背景，其余成为前景
                val lastLayer = position == configuredLayers.lastIndex
                // 保存当前图层的语义
                val semanticKind = if (lastLayer) "BACKGROUND" else "FOREGROUND"
                // 背景固定到 0，前景按位置映射
                val semanticIndex = if (lastLayer) 0 else position
                // 建立当前图层规格，比例和透明度限定在闭区间内
                LayerSpec(
                    semanticKind,
                    semanticIndex,
                    requireDoubleInRange(layer["offsetXPercent"], 0.0, Float.MAX_VALUE.toDouble()),
                    requireDoubleInRange(layer["offsetYPercent"], 0.0, Float.MAX_VALUE.toDouble()),
                    requireDoubleInRange(
                        layer["initialOffsetXPercent"],
                        -Float.MAX_VALUE.toDouble(),
                        Float.MAX_VALUE.toDouble()
                    ),
                    requireDoubleInRange(
                        layer["initialOffsetYPercent"],
                        -Float.MAX_VALUE.toDouble(),
                        Float.MAX_VALUE.toDouble()
                    ),
                    direction,
                    requireDoubleInRange(layer["scale"], 1.0, 1.5),
                    requireDoubleInRange(layer["opacity"], 0.0, 1.0),
                    blendMode
                )
            }
            // 画布宽度
            val width = requireIntInRange(512, canvas["width"], 4096)
            // 画布高度
            val height = requireIntInRange(512, canvas["height"], 4096)
            // 水平最大角度
            val angleX = requireDoubleInRange(motion["maxAngleX"], 1.0, 75.0)
            // 垂直最大角度
            val angleY = requireDoubleInRange(motion["maxAngleY"], 1.0, 75.0)
            // 多层时倒序排列
            // Example: JSON layers at positions 0, 1 and 2 become FOREGROUND 0, FOREGROUND 1 and
            // BACKGROUND 0, and reversing puts BACKGROUND 0 first. Canvas and motion values are
            // read only after every layer validates, so a bad layer fails before a bad canvas
            // does.
            return ParallaxConfig(width, height, angleX, angleY, layers.reversed())
        }

        // Turns at most 64 KiB of bytes into a parsed JSON value. Decoding is strict UTF-8, so
        // malformed or unmappable bytes throw CharacterCodingException rather than becoming
        // replacement characters.
        @JvmStatic
        fun decodeJsonBytes(bytes: ByteArray): Serializable? {
            require(bytes.size <= 65_536)
            // 使用 UTF-8 解码器处理文本
            val text = Charsets.UTF_8.newDecoder()
                // 遇到非法 UTF-8 字节直接报告错误
                .onMalformedInput(CodingErrorAction.REPORT)
                // 遇到不可映射字符直接报告错误
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                // 将字节缓冲区解码为字符串
                .decode(ByteBuffer.wrap(bytes))
                .toString()
            val parser = JsonParser(text)
            // parseValue reads one value starting at position 0. Trailing whitespace is then
            // skipped, and any remaining text fails the require, so input such as {} {} is
            // rejected.
            val value = parser.parseValue(0)
            parser.skipWhitespace()
            // 要求整段文本恰好是一个 JSON 值
            require(parser.position == text.length)
            return value
        }

        // Requires a map whose key set equals keys exactly. A value that is not a map throws
        // IllegalStateException, and a missing or extra key throws IllegalArgumentException.
        @JvmStatic
        fun Any?.requireMapWithKeys(keys: Set<String>): Map<*, *> {
            val map = this as? Map<*, *> ?: error("Invalid configuration")
            require(map.keys == keys)
            return map
        }

        // Accepts only a Long, and anything else throws IllegalStateException. The range check
        // runs on the Long, so an out-of-range number is rejected before toInt could truncate it.
        // Example: with min 512 and max 4096, the value 5000L fails and 4096L returns 4096.
        @JvmStatic
        fun requireIntInRange(min: Int, value: Any?, max: Int): Int {
            val integer = value as? Long ?: error("Invalid integer")
            require(integer in min.toLong()..max.toLong())
            return integer.toInt()
        }

        // Accepts any Number, widens it to Double and requires it to be finite and within min..max
        // inclusive. It returns the value narrowed to Float. The callers' bounds never exceed
        // Float.MAX_VALUE, so the narrowed result stays finite.
        @JvmStatic
        fun requireDoubleInRange(value: Any?, min: Double, max: Double): Float {
            val number = (value as? Number ?: error("Invalid number")).toDouble()
            require(number.isFinite() && number in min..max)
            return number.toFloat()
        }

        // Removes every CMCD query parameter and keeps the others. A non-hierarchical URI, or one
        // without CMCD, is returned as the same object. Otherwise the query is cleared and rebuilt
        // by name, each name keeping all its values in order. Example: a=1&CMCD=x&a=2 becomes
        // a=1&a=2.
        @JvmStatic
        fun getUriWithoutCmcdParams(uri: Uri): Uri {
            if (!uri.isHierarchical || uri.getQueryParameter("CMCD") == null) return uri
            val noCmcdUriBuilder = uri.buildUpon()
            noCmcdUriBuilder.clearQuery()
            uri.queryParameterNames.forEach { name ->
                if (name != "CMCD") {
                    for (value in uri.getQueryParameters(name)) {
                        noCmcdUriBuilder.appendQueryParameter(name, value)
                    }
                }
            }
            return noCmcdUriBuilder.build()
        }

        // Empty input yields the shared empty list; otherwise the vararg array is wrapped as an
        // IntArrayAsList from index 0 to its size.
        @JvmStatic
        fun asIntList(vararg values: Int): List<Int> {
            if (values.isEmpty()) {
                return Collections.emptyList()
            }
            return IntArrayAsList(values, 0, values.size)
        }

        // Clamps instead of truncating: 3,000,000,000 gives Int.MAX_VALUE and -3,000,000,000 gives
        // Int.MIN_VALUE.
        @JvmStatic
        fun saturatedCast(value: Long): Int {
            if (value > Int.MAX_VALUE) {
                return Int.MAX_VALUE
            }
            if (value < Int.MIN_VALUE) {
                return Int.MIN_VALUE
            }
            return value.toInt()
        }

        // Builds the message for a failed position check. A negative index is reported first, then
        // the too-large case. A negative size throws IllegalArgumentException instead of returning
        // a message.
        @JvmStatic
        fun badPositionIndex(index: Int, size: Int, description: String): String {
            if (index < 0) {
                return Checks.format("%s (%s) must not be negative", description, index)
            }
            if (size < 0) {
                throw IllegalArgumentException("negative size: $size")
            }
            return Checks.format("%s (%s) must not be greater than size (%s)", description, index, size)
        }

        // Multiplies two longs, clamping to Long.MAX_VALUE or Long.MIN_VALUE instead of wrapping.
        // The leading-zero counts of a, ~a, b and ~b measure how many spare bits the product has.
        // Example: 3 * 5 gives 62 + 0 + 61 + 0 = 123, above 65, so the product is returned
        // directly. 2^32 * 2^32 gives 31 + 0 + 31 + 0 = 62, below 64, so the limit Long.MAX_VALUE
        // is returned.
        @JvmStatic
        fun saturatedMultiply(a: Long, b: Long): Long {
            // 前导零（及前导一）足够多时乘积不会溢出
            val leadingZeros = java.lang.Long.numberOfLeadingZeros(a) +
                    java.lang.Long.numberOfLeadingZeros(a.inv()) +
                    java.lang.Long.numberOfLeadingZeros(b) +
                    java.lang.Long.numberOfLeadingZeros(b.inv())
            if (leadingZeros > 65) {
                return a * b
            }
            // 溢出时按结果符号返回 Long.MAX_VALUE 或 Long.MIN_VALUE
            val limit = ((a xor b) ushr 63) + Long.MAX_VALUE
            // limit adds 1 to Long.MAX_VALUE when the signs differ, which wraps to Long.MIN_VALUE.
            // With a count of 64 or 65, the product is computed and kept only if dividing it by a
            // gives back b. b equal to Long.MIN_VALUE with a negative a goes straight to the
            // limit.
            if (!((leadingZeros < 64) or ((b == Long.MIN_VALUE) and (a < 0L)))) {
                val result = a * b
                if (a == 0L || result / a == b) {
                    return result
                }
            }
            return limit
        }

        // Sends the display size in pixels and the context's density to the engine's JNI bridge.
        // API 30 and later use the maximum window metrics bounds. Earlier versions use the default
        // display's real size as a rectangle at the origin. A context with no Activity in its
        // wrapper chain returns without notifying the listener. A listener that is not an
        // EngineDisplayListener throws ClassCastException.
        @JvmStatic
        fun updateDisplayMetrics(context: Context, listener: DisplayListener) {
            val activity = getActivity(context) ?: return
            val bounds = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val wm = activity.getSystemService(WindowManager::class.java)
                wm.maximumWindowMetrics.bounds
            } else {
                val wm = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                val display = wm.defaultDisplay
                val realSize = Point()
                display.getRealSize(realSize)
                Rect(0, 0, realSize.x, realSize.y)
            }

            val windowInsets = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    throw Exception("Incompatible SDK version")
                }
                InsetsApi30.currentWindowInsets(activity)
            } else {
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) WindowInsetsBuilderApi30()
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) WindowInsetsBuilderApi29()
                else WindowInsetsBuilderBase()).build()
            }

            val left = bounds.left
            val top = bounds.top
            val right = bounds.right
            val bottom = bounds.bottom
            // Inverted bounds make require throw IllegalArgumentException with the message below.
            require(left <= right) {
                "Left must be less than or equal to right, left: $left, right: $right"
            }
            require(top <= bottom) {
                "top must be less than or equal to bottom, top: $top, bottom: $bottom"
            }
            val widthPixels = bounds.width().toFloat()
            val heightPixels = bounds.height().toFloat()
            val density = context.resources.displayMetrics.density
            (listener as EngineDisplayListener).jni.updateDisplayMetrics(0, widthPixels, heightPixels, density)
        }

        // Compares wallpaper ids after a static wallpaper is set for target home, lock or both;
        // every result has the flag false. With a target of both, a home id equal to the new id
        // and a negative lock id count as home and lock sharing one image.
        @JvmStatic
        fun buildSystemWallpaperStatus(
            newWallpaperId: Int,
            homeWallpaperId: Int,
            lockWallpaperId: Int,
            target: String
        ): WallpaperStatusResult {
            val lockOnly = target == "lock"
            val homeOnly = target == "home"
            if (target == "both" && newWallpaperId > 0 && homeWallpaperId == newWallpaperId && lockWallpaperId < 0) {
                return WallpaperStatusResult("completed", "已确认桌面和锁屏共用新画面", false)
            }
            // A lock target skips the home comparison, and a home target skips the lock one. Any
            // other target, both included, needs both ids to equal the new one. Example: target
            // home, new 5, home 5, lock -1 completes; a new id of 0 or less always gives unknown.
            if (newWallpaperId > 0 &&
                (lockOnly || homeWallpaperId == newWallpaperId) &&
                (homeOnly || lockWallpaperId == newWallpaperId)
            ) {
                return WallpaperStatusResult("completed", "已确认系统壁纸设置完成", false)
            }
            return WallpaperStatusResult("unknown", "系统设置结果不可确认，请到桌面或锁屏检查", false)
        }

        // Removes the foreground notification from the service instance, if one is set, then asks
        // the system to stop the service through an explicit intent.
        @JvmStatic
        fun stopDownloadService(context: Context) {
            DownloadForegroundService.instance?.stopForeground(Service.STOP_FOREGROUND_REMOVE)
            context.stopService(Intent(context, DownloadForegroundService::class.java))
        }

        // Formats the template with value only when the check fails, so a passing check builds no
        // string.
        @JvmStatic
        fun checkArgument(value: Int, errorMessageTemplate: String, expression: Boolean) {
            if (!expression) {
                throw IllegalArgumentException(Checks.format(errorMessageTemplate, value))
            }
        }

        // Copies a collection of numbers into a new IntArray. An IntArrayAsList takes a fast path
        // that copies its start-to-end slice. Any other collection is snapshotted with
        // toTypedArray, and each element is narrowed with Number.toInt. A null element throws
        // NullPointerException, and a non-Number throws ClassCastException.
        @JvmStatic
        fun toIntArray(collection: Collection<*>): IntArray {
            if (collection is IntArrayAsList) {
                return Arrays.copyOfRange(collection.array, collection.start, collection.end)
            }
            val boxedArray = collection.toTypedArray()
            val length = boxedArray.size
            val array = IntArray(length)
            for (i in 0 until length) {
                array[i] = (boxedArray[i]!! as Number).toInt()
            }
            return array
        }

        // A null message becomes the text null through toString.
        @JvmStatic
        fun checkArgument(errorMessage: String?, expression: Boolean) {
            if (!expression) {
                throw IllegalArgumentException(errorMessage.toString())
            }
        }

        // Emits cue events for a seek position. It may first emit a partial segment from the start
        // time to the next event time, then every full period from there to the end. When
        // outputAllCues is set, it adds the earlier periods and then the part of the start's
        // period that precedes the start. Example: event times 0, 10 and 20, start 15, and
        // getNextEventTimeIndex(15) returning 2 give startIndex 2. The partial segment covers 15
        // to 20, period 2 follows, and backfill adds 0 to 10 and 10 to 15.
        @JvmStatic
        fun emitRangeSegments(timeline: CueTimeline, position: SeekPosition, consumer: CueConsumer) {
            // 查找包含起点的周期
            val startIndex = position.startTimeUs.let { timeUs ->
                if (timeUs == -9223372036854775807L) {
                    // The start value -9223372036854775807 skips the search and starts at period
                    // 0, and the partial segment below is never emitted for it.
                    0
                } else {
                    timeline.getNextEventTimeIndex(timeUs).let {
                        // With no later event time the index becomes the event count, so the
                        // period loop runs no iterations unless the step below moves back by one.
                        if (it == -1) timeline.getEventTimeCount() else it
                    }
                }.let { found ->
                    if (
                        found > 0 &&
                        timeline.getEventTime(found - 1) == timeUs
                    ) {
                        // A start time equal to an event time begins that event's period rather
                        // than the next, and the partial segment is then skipped because the start
                        // is not before the boundary.
                        found - 1
                    } else {
                        found
                    }
                }
            }
            // 起点不在周期边界时发出首个边界段
            val initial = position.startTimeUs
            val initialEmitted = if (
                initial != -9223372036854775807L &&
                startIndex < timeline.getEventTimeCount()
            ) {
                val cues = timeline.getCues(initial)
                val periodT = timeline.getEventTime(startIndex)
                // The partial segment is emitted only when cues are active at the start and the
                // start lies strictly before the next boundary. The outcome is kept so the
                // backfill below does not repeat that period.
                if (cues.isNotEmpty() && initial < periodT) {
                    consumer.accept(
                        CueEvent(
                            initial, periodT - initial, cues
                        )
                    )
                    true
                } else {
                    false
                }
            } else {
                false
            }
            // 依次发出从起点开始的后续周期
            for (index in startIndex until timeline.getEventTimeCount()) {
                // emitPeriod throws when the last period has cues, so a timeline whose final event
                // leaves cues active fails here.
                emitPeriod(timeline, index, consumer)
            }
            // 需要输出全部字幕时补齐起点之前的周期
            if (position.outputAllCues) {
                // 起点所在周期已部分发出时避免重复
                val endIndex = startIndex - if (initialEmitted) 1 else 0
                // After a partial segment, period startIndex - 1 holds the start and is split in
                // two. Its later part is already out, so this loop stops before it and only its
                // earlier part is added afterwards. Without a partial segment, every period before
                // startIndex is emitted whole.
                for (index in 0 until endIndex) {
                    emitPeriod(timeline, index, consumer)
                }
                // 最后发出起点之前的剩余部分
                if (initialEmitted) {
                    val cues = timeline.getCues(initial)
                    val periodT = timeline.getEventTime(endIndex)
                    // The remainder runs from the split period's event time up to the start and
                    // reuses the cues read at the start time.
                    consumer.accept(
                        CueEvent(
                            periodT,
                            initial - timeline.getEventTime(endIndex), cues
                        )
                    )
                }
            }
        }

        // Throws an IllegalArgumentException with no message.
        @JvmStatic
        fun checkArgument(expression: Boolean) {
            if (!expression) {
                throw IllegalArgumentException()
            }
        }

        // Lower-cases only A to Z and returns the same String instance when no capital is present.
        // Scanning stops at the first capital, and only then is a char array copied; the inner
        // loop converts from that position on. Example: aBc copies at index 1 and returns abc.
        @JvmStatic
        fun toLowerAscii(string: String): String {
            val length = string.length
            var i = 0
            while (i < length) {
                if (isUpperAsciiLetter(string[i])) {
                    val chars = string.toCharArray()
                    while (i < length) {
                        val c = chars[i]
                        if (isUpperAsciiLetter(c)) {
                            // Flipping bit 0x20 turns a capital's code into its lower-case letter,
                            // e.g. 'B' 0x42 into 'b' 0x62.
                            chars[i] = (c.code xor 0x20).toChar()
                        }
                        i++
                    }
                    return String(chars)
                }
                i++
            }
            return string
        }

        // The primitive overloads let callers pass ints and longs to Checks.format without
        // building a message when the check passes.
        @JvmStatic
        fun checkArgument(expression: Boolean, errorMessageTemplate: String, first: Int, second: Int) {
            if (!expression) {
                throw IllegalArgumentException(Checks.format(errorMessageTemplate, first, second))
            }
        }

        // Converts an RTP timestamp into microseconds relative to a base. The difference is masked
        // to 32 bits, so a counter that wrapped past 2^32 still gives a small forward step. It is
        // then scaled by 1,000,000 over clockRate and rounded down. Example: base 0xFFFFFFF0 and
        // timestamp 0x10 differ by 32 ticks; at 90,000 Hz, 32 * 1,000,000 / 90,000 ≈ 355.6, so 355
        // µs are added. A timestamp slightly older than the base comes out nearly 2^32 ticks
        // ahead.
        @JvmStatic
        fun advanceTimestamp(
            baseTimeUs: Long,
            rtpTimestamp: Long,
            baseRtpTimestamp: Long,
            clockRate: Int
        ): Long {
            // 时间戳差按 32 位回绕后换算为微秒
            return baseTimeUs + TimeUtils.scaleLargeValue(
                (rtpTimestamp - baseRtpTimestamp) and 0xffffffffL, 1000000L, clockRate.toLong(), RoundingMode.DOWN
            )
        }

        @JvmStatic
        fun checkArgument(expression: Boolean, errorMessageTemplate: String, value: Long) {
            if (!expression) {
                throw IllegalArgumentException(Checks.format(errorMessageTemplate, value))
            }
        }

        // Works like toLowerAscii but for a to z; here xor 0x20 clears the case bit, e.g. 'b' 0x62
        // becomes 'B' 0x42.
        @JvmStatic
        fun toUpperAscii(string: String): String {
            val length = string.length
            var i = 0
            while (i < length) {
                val charAt = string[i]
                if (charAt >= 'a' && charAt <= 'z') {
                    val chars = string.toCharArray()
                    while (i < length) {
                        val c = chars[i]
                        if (c >= 'a' && c <= 'z') {
                            chars[i] = (c.code xor 0x20).toChar()
                        }
                        i++
                    }
                    return String(chars)
                }
                i++
            }
            return string
        }

        @JvmStatic
        fun checkArgument(expression: Boolean, errorMessageTemplate: String, first: Long, second: Long) {
            if (!expression) {
                throw IllegalArgumentException(Checks.format(errorMessageTemplate, first, second))
            }
        }

        // Searches depth-first in pre-order: each view is tested before its children, and the
        // first match anywhere in the subtree returns true without visiting the rest. A null view,
        // or a non-group view that does not match, gives false.
        @JvmStatic
        fun anyViewMatches(view: View?, predicate: ViewPredicate): Boolean {
            if (view != null) {
                if (!predicate.matches(view)) {
                    if (view is ViewGroup) {
                        var i = 0
                        while (i < view.childCount) {
                            if (anyViewMatches(view.getChildAt(i), predicate)) {
                                return true
                            }
                            i++
                        }
                        return false
                    }
                    return false
                }
                return true
            }
            return false
        }

        @JvmStatic
        fun checkArgument(expression: Boolean, errorMessageTemplate: String, value: Any?) {
            if (!expression) {
                throw IllegalArgumentException(Checks.format(errorMessageTemplate, value))
            }
        }

        // Caps the string at 127 UTF-16 units; strings of that length or shorter are returned as
        // the same instance.
        @JvmStatic
        fun truncateToMaxLength(value: String): String {
            if (value.length <= 127) {
                return value
            }
            return value.substring(0, 127)
        }

        @JvmStatic
        fun checkArgument(expression: Boolean, errorMessageTemplate: String, first: Any?, second: Comparable<*>?) {
            if (!expression) {
                throw IllegalArgumentException(Checks.format(errorMessageTemplate, first, second))
            }
        }

        // Parses an optional leading minus followed by digits into an Int, returning null instead
        // of throwing. Characters below 0x80 are looked up in AsciiDigits.digits, and a result
        // from 0 to 9 counts as a digit. An empty string, a lone minus or any non-digit yields
        // null. Example: -2147483648 returns Int.MIN_VALUE, while 2147483648 parses as a Long but
        // fails the Int round trip and returns null.
        @JvmStatic
        fun tryParseInt(string: String): Int? {
            var parsed: Long? = null
            if (string.isNotEmpty()) {
                // 以负号开头时从第二个字符开始解析
                val negative = if (string[0] == '-') 1 else 0
                if (negative != string.length) {
                    var index = negative + 1
                    val first = string[negative]
                    val firstDigit = if (first.code < 0x80) AsciiDigits.digits[first.code].toInt() else -1
                    if (firstDigit >= 0 && firstDigit < 10) {
                        // 以负数累加，避免 Long.MIN_VALUE 溢出
                        var accum = -firstDigit.toLong()
                        // Before multiplying by 10, accum must not be below MIN_VALUE / 10, or the
                        // multiply would overflow. After it, accum - digit must stay at or above
                        // MIN_VALUE. Either failure breaks with parsed still null.
                        val cap = Long.MIN_VALUE / 10
                        while (true) {
                            // At the end of input a negative number keeps accum as it is. A
                            // positive one is negated, which is impossible for MIN_VALUE, so that
                            // single value leaves parsed null.
                            if (index >= string.length) {
                                if (negative != 0) {
                                    parsed = accum
                                } else if (accum != Long.MIN_VALUE) {
                                    parsed = -accum
                                }
                                break
                            }
                            val c = string[index++]
                            val digit = if (c.code < 0x80) AsciiDigits.digits[c.code].toInt() else -1
                            if (digit < 0 || digit >= 10 || accum < cap) {
                                break
                            }
                            accum *= 10
                            if (accum < digit + Long.MIN_VALUE) {
                                break
                            }
                            accum -= digit
                        }
                    }
                }
            }
            // The round trip through toInt rejects Long results outside the Int range.
            if (parsed != null && parsed == parsed.toInt().toLong()) {
                return parsed.toInt()
            }
            return null
        }

        // Valid indices run from 0 to size - 1. A negative index is reported first. Otherwise a
        // negative size throws IllegalArgumentException instead of an index error. Example: index
        // 3 with size 3 fails with the must-be-less-than-size message.
        @JvmStatic
        fun checkElementIndex(index: Int, size: Int) {
            if (index >= 0 && index < size) {
                return
            }
            val message: String
            if (index >= 0) {
                if (size < 0) {
                    throw IllegalArgumentException("negative size: $size")
                }
                message = Checks.format("%s (%s) must be less than size (%s)", "index", index, size)
            } else {
                message = Checks.format("%s (%s) must not be negative", "index", index)
            }
            throw IndexOutOfBoundsException(message)
        }

        // Throws NullPointerException carrying errorMessage when reference is null.
        @JvmStatic
        fun checkNotNull(reference: Any?, errorMessage: String) {
            if (reference == null) {
                throw NullPointerException(errorMessage)
            }
        }

        // Converts a value into something org.json accepts. null becomes JSONObject.NULL;
        // collections and arrays become JSONArray, and maps become JSONObject, each converted
        // recursively. Primitive wrappers and strings pass through. Other classes from a java.*
        // package become their toString, and anything else returns null. An exception at any
        // level, such as a map key that is not a String failing its cast, makes that call return
        // null to its parent.
        @JvmStatic
        fun toJsonCompatible(value: Any?): Any? {
            if (value == null) {
                return JSONObject.NULL
            }
            if (value is JSONArray || value is JSONObject) {
                return value
            }
            // JSONObject.NULL is itself a non-null object, so it is returned as it is rather than
            // being wrapped again.
            if (value == JSONObject.NULL) {
                return value
            }
            try {
                if (value is Collection<*>) {
                    val array = JSONArray()
                    for (item in value) {
                        array.put(toJsonCompatible(item))
                    }
                    return array
                }
                // Arrays are read through java.lang.reflect.Array, so primitive arrays such as
                // IntArray are handled too, each element boxed on the way out.
                if (value.javaClass.isArray) {
                    val array = JSONArray()
                    val length = java.lang.reflect.Array.getLength(value)
                    for (i in 0 until length) {
                        array.put(toJsonCompatible(java.lang.reflect.Array.get(value, i)))
                    }
                    return array
                }
                if (value is Map<*, *>) {
                    val jsonObject = JSONObject()
                    for (entry in value.entries) {
                        jsonObject.put(entry.key as String, toJsonCompatible(entry.value))
                    }
                    return jsonObject
                }
                if (value is Boolean || value is Byte || value is Char || value is Double ||
                    value is Float || value is Int || value is Long || value is Short
                ) {
                    return value
                }
                if (value is String) {
                    return value
                }
                // 其余 java.* 类型转为字符串
                if (value.javaClass.getPackage().name.startsWith("java.")) {
                    return value.toString()
                }
            } catch (ignored: Exception) {
            }
            return null
        }

        // Throws NullPointerException from the !! operator when holder is null; otherwise does
        // nothing.
        @JvmStatic
        fun requireNonNullReceiver(holder: SurfaceHolderHelper?) {
            holder!!
        }

        // A position index may equal size, since it marks a point between elements, so 0 to size
        // inclusive passes.
        @JvmStatic
        fun checkPositionIndex(index: Int, size: Int) {
            if (index < 0 || index > size) {
                throw IndexOutOfBoundsException(badPositionIndex(index, size, "index"))
            }
        }

        // Accepts a range with 0 <= start <= end <= size. On failure the message blames start
        // first if it lies outside 0..size, then end if it does, and only then reports end below
        // start.
        @JvmStatic
        fun checkPositionIndexes(start: Int, end: Int, size: Int) {
            if (start < 0 || end < start || end > size) {
                throw IndexOutOfBoundsException(
                    if (start >= 0 && start <= size) {
                        if (end >= 0 && end <= size) {
                            Checks.format("end index (%s) must not be less than start index (%s)", end, start)
                        } else {
                            badPositionIndex(end, size, "end index")
                        }
                    } else {
                        badPositionIndex(start, size, "start index")
                    }
                )
            }
        }

        // Accepts radix 2 through 36; anything else throws with the valid range in the message.
        @JvmStatic
        fun checkRadix(radix: Int) {
            if (Character.MIN_RADIX > radix || radix > Character.MAX_RADIX) {
                throw IllegalArgumentException("radix $radix was not in valid range ${Character.MIN_RADIX..Character.MAX_RADIX}")
            }
        }

        // Throws IllegalStateException rather than IllegalArgumentException, with a null message
        // becoming the text null.
        @JvmStatic
        fun checkState(errorMessage: String?, expression: Boolean) {
            if (!expression) {
                throw IllegalStateException(errorMessage.toString())
            }
        }

        @JvmStatic
        fun checkState(expression: Boolean) {
            if (!expression) {
                throw IllegalStateException()
            }
        }

        // Overflow is possible only when a and b share a sign, and it shows as a result whose sign
        // differs from a. Example: Long.MAX_VALUE + 1 wraps negative while both operands are
        // positive, so ArithmeticException is thrown.
        @JvmStatic
        fun checkedAdd(a: Long, b: Long): Long {
            val result = a + b
            // 两数异号或结果与 a 同号时不会溢出
            if (!(((a xor b) < 0L) or ((a xor result) >= 0L))) {
                throw ArithmeticException("overflow: checkedAdd($a, $b)")
            }
            return result
        }

        // Accepts 0 to 255 only, since shifting right by 8 must leave 0; negative values fail.
        // Values 128 to 255 come back as negative bytes with the same bits, e.g. 200 becomes -56.
        @JvmStatic
        fun checkedCastToByte(value: Long): Byte {
            checkArgument((value shr 8) == 0L, "out of range: %s", value)
            return value.toInt().toByte()
        }

        // Narrowing keeps the low 32 bits, and widening back differs from value exactly when it
        // did not fit. Example: 2147483648 narrows to Int.MIN_VALUE, which widens to -2147483648,
        // so the check fails.
        @JvmStatic
        fun checkedCast(value: Long): Int {
            val result = value.toInt()
            checkArgument(result.toLong() == value, "Out of range: %s", value)
            return result
        }

        // Closes a resource at the end of a block; a null closeable does nothing. With no pending
        // cause, a failure from close propagates. With a cause, a failure from close is added to
        // it as suppressed and not thrown, so the original throwable is the one the caller sees.
        @JvmStatic
        fun closeFinally(closeable: Closeable?, cause: Throwable?) {
            if (closeable != null) {
                if (cause == null) {
                    closeable.close()
                    return
                }
                try {
                    closeable.close()
                } catch (closeException: Throwable) {
                    cause.addSuppressed(closeException)
                }
            }
        }
    }
}
