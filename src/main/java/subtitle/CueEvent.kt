package subtitle

data class CueEvent(val startTimeUs: Long, val durationUs: Long, val cues: List<CharSequence>)

// Where cue output starts; with outputAllCues the periods before the start are emitted too.
data class SeekPosition(val startTimeUs: Long, val outputAllCues: Boolean)
