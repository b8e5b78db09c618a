/*
 * Takes three final counts and shows them in order p1, p2, p3 in the chaines_test_toast_fin toast,
 * posted with runOnUiThread so it appears on the UI thread.
 */
package fr.alvonor.montv

import android.app.Activity

internal class ProbeDone(private val a: Activity) : Function3<Int, Int, Int, Unit> {
    override fun invoke(p1: Int, p2: Int, p3: Int) { a.runOnUiThread { Actions.toast(a, s(a, R.string.chaines_test_toast_fin, p1, p2, p3)) } }
}
