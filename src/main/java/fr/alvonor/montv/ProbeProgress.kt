package fr.alvonor.montv

import android.app.Activity

// Progression du test : un toast toutes les 50 chaînes, sur le fil de l'UI.
internal class ProbeProgress(private val a: Activity) : Function2<Int, Int, Unit> {
    /**
     * Toasts only when done is a multiple of 50; total picks the plural form.
     */
    override fun invoke(done: Int, total: Int) { a.runOnUiThread { if (done % 50 == 0) Actions.toast(a, n(a, R.plurals.chaines_test_toast_progres, total, done, total)) } }
}
