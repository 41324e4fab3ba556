/*
 * Pins the results and exact exception messages of the WallpaperUtils arithmetic and precondition
 * helpers. These cover rounding division, gcd, overflow checks, saturation, bit reading, and
 * argument, state, null and index checks. Any change to message wording breaks these assertions.
 * The message helper runs a block, asserts that it throws the given type and returns that
 * exception's message.
 */
package app.wallpaper

import java.math.BigDecimal
import java.math.RoundingMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import surface.SurfaceHolderHelper

class ArithmeticAndChecksTest {
    private fun <T : Throwable> message(type: Class<T>, block: () -> Unit): String? = assertThrows(type, block).message

    @Test
    fun dividesInEveryRoundingMode() {
        // UNNECESSARY is left out because BigDecimal throws for inexact quotients in that mode. It
        // is checked separately below.
        for (mode in RoundingMode.values().filter { it != RoundingMode.UNNECESSARY }) {
            // Exact and inexact numerators with divisors of both signs cover each mode's sign
            // rules. For example, -7 / 2 is -3 in DOWN but -4 in FLOOR.
            for (numerator in listOf(7L, -7L, 5L, -5L, 8L, -8L, 6L)) {
                for (denominator in listOf(2L, -2L, 3L)) {
                    val expected = BigDecimal(numerator).divide(BigDecimal(denominator), 0, mode).toLong()
                    assertEquals("$numerator / $denominator $mode", expected, WallpaperUtils.divide(numerator, denominator, mode))
                }
            }
        }
        // An exact quotient passes in UNNECESSARY mode. 7 / 2 throws the message that
        // Checks.checkRoundingUnnecessary builds.
        assertEquals(3L, WallpaperUtils.divide(6, 2, RoundingMode.UNNECESSARY))
        assertEquals(
            "mode was UNNECESSARY, but rounding was necessary",
            message(ArithmeticException::class.java) { WallpaperUtils.divide(7, 2, RoundingMode.UNNECESSARY) }
        )
    }

    @Test
    fun computesGcd() {
        assertEquals(6L, WallpaperUtils.gcd(12, 18))
        assertEquals(5L, WallpaperUtils.gcd(0, 5))
        // gcd(0, 0) returns 0. A negative operand throws in the message format of
        // Checks.checkNonNegative.
        assertEquals(0L, WallpaperUtils.gcd(0, 0))
        assertEquals("a (-1) must be >= 0", message(IllegalArgumentException::class.java) { WallpaperUtils.gcd(-1, 2) })
    }

    @Test
    fun checksOverflowAndSaturates() {
        assertEquals(-2L, WallpaperUtils.checkedAdd(-5, 3))
        // checkedAdd throws at Long.MAX_VALUE + 1 instead of wrapping to MIN_VALUE.
        assertThrows(ArithmeticException::class.java) { WallpaperUtils.checkedAdd(Long.MAX_VALUE, 1) }
        // 2147483648 is Int.MAX_VALUE + 1, the first value outside the Int range.
        assertEquals(
            "Out of range: 2147483648",
            message(IllegalArgumentException::class.java) { WallpaperUtils.checkedCast(2147483648L) }
        )
        // checkedCastToByte accepts 0..255 and reinterprets the bits: 200 - 256 = -56. Both 256
        // and -1 are rejected.
        assertEquals((-56).toByte(), WallpaperUtils.checkedCastToByte(200))
        assertThrows(IllegalArgumentException::class.java) { WallpaperUtils.checkedCastToByte(256) }
        assertThrows(IllegalArgumentException::class.java) { WallpaperUtils.checkedCastToByte(-1) }
        // saturatedCast clamps to the Int bounds instead of throwing.
        assertEquals(Int.MAX_VALUE, WallpaperUtils.saturatedCast(3_000_000_000L))
        assertEquals(Int.MIN_VALUE, WallpaperUtils.saturatedCast(-3_000_000_000L))
        assertEquals(15L, WallpaperUtils.saturatedMultiply(3, 5))
        // 2^32 * 2^32 = 2^64 overflows, so the result clamps to MAX_VALUE. With opposite signs it
        // clamps to MIN_VALUE.
        assertEquals(Long.MAX_VALUE, WallpaperUtils.saturatedMultiply(1L shl 32, 1L shl 32))
        assertEquals(Long.MIN_VALUE, WallpaperUtils.saturatedMultiply(-(1L shl 32), 1L shl 32))
        // MIN_VALUE * -1 would be 2^63, one past MAX_VALUE, so it clamps.
        assertEquals(Long.MAX_VALUE, WallpaperUtils.saturatedMultiply(Long.MIN_VALUE, -1))
        // 2^31 * -2^31 = -2^62 fits in a Long and comes back exact.
        assertEquals(-(1L shl 62), WallpaperUtils.saturatedMultiply(1L shl 31, -(1L shl 31)))
    }

    @Test
    fun readsBitsAndSignificands() {
        // The bytes join big-endian with the first one most significant. 0xFF fills only its own
        // byte and does not sign-extend into the higher ones.
        assertEquals(0x12FF0001, WallpaperUtils.bytesToInt(0x12, 0xFF.toByte(), 0, 1))
        // The stored fraction of 1.0 is zero, so 2^52 is the implicit leading bit alone.
        assertEquals(0x10000000000000L, WallpaperUtils.getSignificandBits(1.0))
        // Double.MIN_VALUE is subnormal with raw fraction 1. The expected 2 is that fraction
        // doubled, with no implicit bit added.
        assertEquals(2L, WallpaperUtils.getSignificandBits(Double.MIN_VALUE))
        assertEquals("not a normal value", message(IllegalArgumentException::class.java) { WallpaperUtils.getSignificandBits(Double.NaN) })
    }

    @Test
    fun checkArgumentFormatsItsMessage() {
        WallpaperUtils.checkArgument(true, "%s", Any())
        // Here the condition comes last and the first value fills the template, as the "7!" case
        // below shows.
        WallpaperUtils.checkArgument(1, "%s", true)
        val iae = IllegalArgumentException::class.java
        // Without a message the exception's message is null.
        assertEquals(null, message(iae) { WallpaperUtils.checkArgument(false) })
        // A null message object turns into the text "null".
        assertEquals("null", message(iae) { WallpaperUtils.checkArgument(null, false) })
        // A template without %s gets the extra arguments appended in brackets, as Checks.format
        // does.
        assertEquals("no slots [5]", message(iae) { WallpaperUtils.checkArgument(false, "no slots", 5L) })
        assertEquals("1 < 2", message(iae) { WallpaperUtils.checkArgument(false, "%s < %s", 1L, 2L) })
        // Too few arguments leave the remaining %s unfilled.
        assertEquals("x and %s", message(iae) { WallpaperUtils.checkArgument(false, "%s and %s", "x") })
        assertEquals("null, b", message(iae) { WallpaperUtils.checkArgument(false, "%s, %s", null, "b") })
        assertEquals("3 > 4", message(iae) { WallpaperUtils.checkArgument(false, "%s > %s", 3, 4) })
        assertEquals("7!", message(iae) { WallpaperUtils.checkArgument(7, "%s!", false) })
    }

    @Test
    fun checksStateNullsAndIndices() {
        // checkState turns a null message into "null", as checkArgument does.
        assertEquals("null", message(IllegalStateException::class.java) { WallpaperUtils.checkState(null, false) })
        assertThrows(IllegalStateException::class.java) { WallpaperUtils.checkState(false) }
        assertEquals("m", message(NullPointerException::class.java) { WallpaperUtils.checkNotNull(null, "m") })
        assertThrows(NullPointerException::class.java) { WallpaperUtils.requireNonNullReceiver(null) }
        WallpaperUtils.requireNonNullReceiver(SurfaceHolderHelper())
        WallpaperUtils.checkRadix(36)
        assertEquals("radix 37 was not in valid range 2..36", message(IllegalArgumentException::class.java) { WallpaperUtils.checkRadix(37) })

        val ioobe = IndexOutOfBoundsException::class.java
        // An element index must lie in 0 until size. A position index may equal size, so 3 passes
        // for size 3 but 4 fails.
        WallpaperUtils.checkElementIndex(2, 3)
        assertEquals("index (3) must be less than size (3)", message(ioobe) { WallpaperUtils.checkElementIndex(3, 3) })
        assertEquals("index (-1) must not be negative", message(ioobe) { WallpaperUtils.checkElementIndex(-1, 3) })
        // A negative size is an argument error, reported as IllegalArgumentException rather than
        // IndexOutOfBoundsException.
        assertEquals("negative size: -1", message(IllegalArgumentException::class.java) { WallpaperUtils.checkElementIndex(1, -1) })
        WallpaperUtils.checkPositionIndex(3, 3)
        assertEquals("index (4) must not be greater than size (3)", message(ioobe) { WallpaperUtils.checkPositionIndex(4, 3) })
        // start must lie in 0..end and end in start..size. Each message names the bound that
        // failed.
        WallpaperUtils.checkPositionIndexes(1, 3, 3)
        assertEquals("end index (1) must not be less than start index (2)", message(ioobe) { WallpaperUtils.checkPositionIndexes(2, 1, 3) })
        assertEquals("start index (-1) must not be negative", message(ioobe) { WallpaperUtils.checkPositionIndexes(-1, 1, 3) })
        assertEquals("end index (4) must not be greater than size (3)", message(ioobe) { WallpaperUtils.checkPositionIndexes(0, 4, 3) })
        assertThrows(IllegalArgumentException::class.java) { WallpaperUtils.badPositionIndex(1, -1, "x") }
    }
}
