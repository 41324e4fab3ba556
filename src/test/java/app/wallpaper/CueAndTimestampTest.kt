/*
 * Pins WallpaperUtils.emitRangeSegments, which turns a CueTimeline and a SeekPosition into
 * CueEvents, and advanceTimestamp across a 32-bit wrap. The shared timeline shows "a" over 0..10
 * and "b" over 10..20, with nothing from 20.
 */
package app.wallpaper

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import subtitle.CueEvent
import subtitle.CueTimeline
import subtitle.SeekPosition

class CueAndTimestampTest {
    private fun emit(timeline: CueTimeline, startTimeUs: Long, outputAllCues: Boolean): List<CueEvent> {
        val events = ArrayList<CueEvent>()
        WallpaperUtils.emitRangeSegments(timeline, SeekPosition(startTimeUs, outputAllCues)) { events.add(it) }
        return events
    }

    private val timeline = CueTimeline(longArrayOf(0, 10, 20), listOf(listOf("a"), listOf("b"), emptyList()))

    @Test
    fun emitsPartialSegmentThenBackfill() {
        // Starting at 15, inside the second period, first emits its remainder 15..20 with duration
        // 5. outputAllCues then backfills from 0, with the partial period cut at the start time.
        assertEquals(
            listOf(CueEvent(15, 5, listOf("b")), CueEvent(0, 10, listOf("a")), CueEvent(10, 5, listOf("b"))),
            emit(timeline, 15, true)
        )
    }

    @Test
    fun startsAtPeriodBoundariesAndSkipsEmptyPeriods() {
        assertEquals(listOf(CueEvent(10, 10, listOf("b"))), emit(timeline, 10, false))
        // -9223372036854775807 is Long.MIN_VALUE + 1, earlier than every event, so emission begins
        // at the first period.
        assertEquals(
            listOf(CueEvent(0, 10, listOf("a")), CueEvent(10, 10, listOf("b"))),
            emit(timeline, -9223372036854775807L, false)
        )
        // Period 0 has no cues and period 1 has zero length: only period 2 is emitted.
        val sparse = CueTimeline(longArrayOf(0, 5, 5, 10), listOf(emptyList(), listOf("x"), listOf("y"), emptyList()))
        assertEquals(listOf(CueEvent(5, 5, listOf("y"))), emit(sparse, -9223372036854775807L, false))
        val open = CueTimeline(longArrayOf(0, 10), listOf(listOf("a"), listOf("b")))
        // The last event here has cues but no later event to end them, and emission throws.
        assertThrows(IllegalStateException::class.java) { emit(open, 0, false) }
    }

    @Test
    fun advancesTimestampAcrossWrap() {
        // 0x10 lies 32 ticks past 0xFFFFFFF0 across the 2^32 wrap. At 90000 ticks per second that
        // is 32 * 1000000 / 90000 = 355.5 µs, which comes out as 355.
        assertEquals(355L, WallpaperUtils.advanceTimestamp(0, 0x10, 0xFFFFFFF0L, 90_000))
        // A timestamp one tick older than the base comes out nearly 2^32 ticks ahead.
        assertEquals(5L + 47_721_858_833L, WallpaperUtils.advanceTimestamp(5, 0x0F, 0x10, 90_000))
    }
}
