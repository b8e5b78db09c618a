package fr.alvonor.montv

import android.app.Activity

// Arrête le test des chaînes s'il tourne, sinon le lance ; revient ensuite en arrière.
internal class ProbeToggle(private val a: Activity, private val back: () -> Unit) : Function0<Unit> {
    override fun invoke() {
        // Stopping shows a toast, then still falls through to back() below.
        if (Probe.running) { Probe.stop(); Actions.toast(a, s(a, R.string.chaines_test_toast_stop)) }
        else {
            // Chaînes nationales d'abord, puis les autres.
            val vues = Catalog.visible(a, Catalog.live)
            val fr = vues.filter { Channels.isNational(it) }; val rest = vues.filter { !Channels.isNational(it) }
            Actions.toast(a, s(a, R.string.chaines_test_toast_debut))
            // The probe gets national channels first; filter keeps catalog order within each half.
            Probe.start(a, fr + rest, ProbeProgress(a), ProbeDone(a))
        }
        // back() runs whether the probe was just stopped or started.
        back()
    }
}
