package subtitle

// Cue texts over time: cuesByEvent[i] are shown from eventTimesUs[i] (ascending, in microseconds)
// until the next event time.
class CueTimeline(private val eventTimesUs: LongArray, private val cuesByEvent: List<List<CharSequence>>) {
    fun getEventTimeCount(): Int = eventTimesUs.size

    fun getEventTime(index: Int): Long = eventTimesUs[index]

    // The index of the first event time after timeUs, or -1 if there is none.
    fun getNextEventTimeIndex(timeUs: Long): Int {
        val index = upperBound(timeUs)
        return if (index < eventTimesUs.size) index else -1
    }

    // The cues shown at timeUs; none before the first event time.
    fun getCues(timeUs: Long): List<CharSequence> {
        val index = upperBound(timeUs) - 1
        return if (index >= 0) cuesByEvent[index] else emptyList()
    }

    private fun upperBound(timeUs: Long): Int {
        var index = 0
        while (index < eventTimesUs.size && eventTimesUs[index] <= timeUs) {
            index++
        }
        return index
    }
}
