/*
 * Receives cue events one at a time. Usable as a Kotlin lambda.
 */
package util

import subtitle.CueEvent

fun interface CueConsumer {
    fun accept(event: CueEvent)
}
