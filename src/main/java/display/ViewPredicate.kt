/*
 * A one-method predicate on a single view, usable as a Kotlin lambda.
 */
package display

import android.view.View

fun interface ViewPredicate {
    fun matches(view: View): Boolean
}
