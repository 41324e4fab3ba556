/*
 * Pins the exact output of WallpaperUtils' standalone helpers, run under Robolectric so Android
 * classes such as Uri, JSONObject and Log behave as on a device. Each test calls a helper with
 * fixed inputs and compares the result exactly. Where a helper returns its argument unchanged, the
 * test also checks object identity. The only shared state a test reads is the log captured by
 * ShadowLog.
 */
package app.wallpaper

import android.net.Uri
import java.io.Closeable
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.util.Date
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import primitives.IntArrayAsList
import version.VersionInfo

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    @Test
    fun reportsLiveWallpaperStatusInOrder() {
        // Flattens each result into one "status success message" string so every case is a single
        // comparison; the five flags are passed in positional order.
        fun status(vararg flags: Boolean) = WallpaperUtils.buildWallpaperStatus(flags[0], flags[1], flags[2], flags[3], flags[4])
            .let { "${it.status} ${it.success} ${it.message}" }
        // The first flag false gives cancelled even when the rest are true, and first true with
        // second false gives unknown, so these two flags decide before the other three.
        assertEquals("cancelled false 已退出系统设置，原有壁纸资源保留", status(false, false, true, true, true))
        assertEquals("unknown false 系统设置结果不可确认，请重新打开设置并检查", status(true, false, true, true, true))
        // With both leading flags true and the third and fourth false, the fifth flag picks the
        // case: false gives accepted, true gives unknown.
        assertEquals("accepted true 系统已接受设置；位置不可读取，请到桌面或锁屏查看", status(true, true, false, false, false))
        assertEquals("unknown false 系统设置结果不可确认，请到桌面或锁屏检查", status(true, true, false, false, true))
        // Any true among the third and fourth flags gives completed; the last two cases differ
        // only in the fifth flag and both stay completed, with different wording.
        assertEquals("completed true 系统已确认动态壁纸用于桌面和锁屏；两处共用同一资源", status(true, true, true, true, false))
        assertEquals("completed true 系统已确认动态壁纸用于锁屏", status(true, true, false, true, true))
        assertEquals("completed true 系统已确认动态壁纸用于桌面", status(true, true, true, false, true))
        assertEquals("completed true 系统已确认动态壁纸用于桌面；此系统无法单独确认锁屏", status(true, true, true, false, false))
    }

    @Test
    fun reportsSystemWallpaperStatus() {
        // Arguments are the new id, the ids reported for home and lock, and the target name; every
        // case here reports success false.
        fun status(newId: Int, homeId: Int, lockId: Int, target: String) =
            WallpaperUtils.buildSystemWallpaperStatus(newId, homeId, lockId, target).let { "${it.status} ${it.success} ${it.message}" }
        // Lock id -1 under target both, with home matching the new id, gives the shared-picture
        // message; the same ids under target home give the generic completed message.
        assertEquals("completed false 已确认桌面和锁屏共用新画面", status(5, 5, -1, "both"))
        assertEquals("completed false 已确认系统壁纸设置完成", status(5, 5, -1, "home"))
        assertEquals("completed false 已确认系统壁纸设置完成", status(5, 3, 5, "lock"))
        assertEquals("completed false 已确认系统壁纸设置完成", status(5, 5, 5, "both"))
        // A lock id that differs from the new id under target both is unknown, and new id 0 is
        // unknown even when all three ids match.
        assertEquals("unknown false 系统设置结果不可确认，请到桌面或锁屏检查", status(5, 5, 3, "both"))
        assertEquals("unknown false 系统设置结果不可确认，请到桌面或锁屏检查", status(0, 0, 0, "home"))
    }

    @Test
    fun parsesVersionNames() {
        // Exactly three dot-separated numbers are required; text after the dash becomes the fourth
        // field, empty when absent, while two parts or null give null.
        assertEquals(VersionInfo(2, 10, 3, "beta"), WallpaperUtils.parseVersion("2.10.3-beta"))
        assertEquals(VersionInfo(2, 10, 3, ""), WallpaperUtils.parseVersion("2.10.3"))
        assertNull(WallpaperUtils.parseVersion("2.10"))
        assertNull(WallpaperUtils.parseVersion(null))
    }

    @Test
    fun stripsCmcdParameters() {
        // Only the CMCD parameter is dropped; the two values of a keep their order around it.
        val uri = Uri.parse("https://example.test/v?a=1&CMCD=x&a=2&b=3")
        assertEquals("https://example.test/v?a=1&a=2&b=3", WallpaperUtils.getUriWithoutCmcdParams(uri).toString())
        val plain = Uri.parse("https://example.test/v?a=1")
        // With nothing to strip, the same Uri instance comes back.
        assertSame(plain, WallpaperUtils.getUriWithoutCmcdParams(plain))
    }

    @Test
    fun convertsValuesForJson() {
        // Covers lists holding null, an IntArray, a Date and a nested map.
        val value = mapOf("a" to listOf(1, null, "s"), "b" to intArrayOf(1, 2), "c" to Date(0), "d" to mapOf("e" to 1.5))
        val json = WallpaperUtils.toJsonCompatible(value) as JSONObject
        // The Date is written as its toString text, so the expectation builds it the same way and
        // stays independent of the test machine's time zone.
        assertEquals("""{"a":[1,null,"s"],"b":[1,2],"c":"${Date(0)}","d":{"e":1.5}}""", json.toString())
        assertSame(JSONObject.NULL, WallpaperUtils.toJsonCompatible(null))
        // Unsupported values, including a map whose keys are not strings, give null instead of
        // throwing.
        assertNull(WallpaperUtils.toJsonCompatible(Pair(1, 2)))
        assertNull(WallpaperUtils.toJsonCompatible(mapOf(1 to 2)))
    }

    @Test
    fun handlesAsciiText() {
        val lower = "abc-1"
        // Text that is already lower case comes back as the same instance.
        assertSame(lower, WallpaperUtils.toLowerAscii(lower))
        // Only A to Z change case; Ä stays as it is.
        assertEquals("abc-Ä", WallpaperUtils.toLowerAscii("aBC-Ä"))
        assertEquals("ABC-ä", WallpaperUtils.toUpperAscii("abC-ä"))
        assertFalse(WallpaperUtils.isUpperAsciiLetter('Ä'))
        assertTrue(WallpaperUtils.equalsIgnoreCaseAscii("Hello-1", "hELLO-1"))
        // '@' and '`' differ only in the 0x20 case bit, but neither is a letter, so they must not
        // compare equal.
        assertFalse(WallpaperUtils.equalsIgnoreCaseAscii("@", "`"))
        assertFalse(WallpaperUtils.equalsIgnoreCaseAscii("a", "ab"))
        // With the flag true, ä and Ä count as equal, so that mode reaches beyond ASCII; with
        // false, a and A differ.
        assertTrue(WallpaperUtils.charsEqualIgnoreCase('ä', 'Ä', true))
        assertFalse(WallpaperUtils.charsEqualIgnoreCase('a', 'A', false))
        // 127 characters is the limit: a string of that length comes back as the same instance,
        // and two extra characters are cut off.
        val short = "x".repeat(127)
        assertSame(short, WallpaperUtils.truncateToMaxLength(short))
        assertEquals(short, WallpaperUtils.truncateToMaxLength(short + "yz"))
        // Int.MIN_VALUE parses even though its magnitude is one more than Int.MAX_VALUE.
        assertEquals(Int.MIN_VALUE, WallpaperUtils.tryParseInt("-2147483648"))
        assertEquals(42, WallpaperUtils.tryParseInt("42"))
        // The input doubles as the assertion message; values past the Int range, empty text, a
        // lone sign and stray letters all give null.
        listOf("2147483648", "99999999999999999999", "", "-", "12a", "a1").forEach { assertNull(it, WallpaperUtils.tryParseInt(it)) }
    }

    @Test
    fun convertsIntArraysAndLists() {
        assertEquals(listOf(1, 2, 3), WallpaperUtils.asIntList(1, 2, 3))
        // An empty call returns the shared Collections empty list rather than a new list.
        assertSame(java.util.Collections.emptyList<Int>(), WallpaperUtils.asIntList())
        // The IntArrayAsList over positions 1 to 3 of this array yields only 1 and 2.
        assertArrayEquals(intArrayOf(1, 2), WallpaperUtils.toIntArray(IntArrayAsList(intArrayOf(9, 1, 2, 9), 1, 3)))
        // Other Number types are narrowed: 1L becomes 1 and 2.5 becomes 2.
        assertArrayEquals(intArrayOf(1, 2), WallpaperUtils.toIntArray(listOf(1L, 2.5)))
        // A null element throws instead of being skipped.
        assertThrows(NullPointerException::class.java) { WallpaperUtils.toIntArray(listOf(1, null)) }
        val array = intArrayOf(4, 5, 4)
        // The search runs from the start index inclusive to the end index exclusive: starting at 1
        // skips the 4 at index 0 and finds the one at 2.
        assertEquals(2, WallpaperUtils.indexOf(array, 4, 1, 3))
        assertEquals(-1, WallpaperUtils.indexOf(array, 7, 0, 3))
        // The end bound is not clamped to the array, so 4 on a three-element array throws.
        assertThrows(ArrayIndexOutOfBoundsException::class.java) { WallpaperUtils.indexOf(array, 7, 0, 4) }
    }

    @Test
    fun handlesReflection() {
        // Kotlin's Int maps to java.lang.Integer, not the primitive int class; non-primitive
        // classes pass through.
        assertEquals(Integer::class.java, WallpaperUtils.getBoxedJavaClass(Int::class))
        assertEquals(String::class.java, WallpaperUtils.getBoxedJavaClass(String::class))
        val runtime = IllegalStateException()
        // A runtime cause is rethrown as the same object, not wrapped.
        assertSame(runtime, assertThrows(IllegalStateException::class.java) {
            WallpaperUtils.handleReflectionException("m", InvocationTargetException(runtime))
        })
        val checked = IOException()
        // A checked cause is wrapped in a RuntimeException that carries it as its cause.
        assertSame(checked, assertThrows(RuntimeException::class.java) {
            WallpaperUtils.handleReflectionException("m", InvocationTargetException(checked))
        }.cause)
        // Other reflection failures return normally and only log under the tag Trace.
        WallpaperUtils.handleReflectionException("m", NoSuchMethodException())
        assertEquals("Unable to call m via reflection", ShadowLog.getLogsForTag("Trace").single().msg)
    }

    @Test
    fun closesFinally() {
        val failing = Closeable { throw IOException("close") }
        // With no pending exception, the close failure propagates.
        assertEquals("close", assertThrows(IOException::class.java) { WallpaperUtils.closeFinally(failing, null) }.message)
        val cause = IllegalStateException()
        // With a pending cause, the close failure is attached to it as suppressed and nothing is
        // thrown.
        WallpaperUtils.closeFinally(failing, cause)
        assertEquals("close", cause.suppressed.single().message)
        // A null closeable is accepted without error.
        WallpaperUtils.closeFinally(null, null)
    }
}
