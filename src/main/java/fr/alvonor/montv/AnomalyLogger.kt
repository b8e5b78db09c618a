package fr.alvonor.montv

import android.util.Log

// Signale une classification de langue demandée sur le fil principal avant
// que la table des marqueurs soit prête ; le rapport part sur un autre fil.
internal object AnomalyLogger : (String) -> Unit {
    override fun invoke(ou: String) {
        // Drops the two innermost frames and keeps at most 16, bounding the report.
        val pile = Throwable().stackTrace
            .drop(2).take(16).joinToString("\n", transform = StackFormatter)
        Log.w("MonTVDiag", "Anomalie langue-sur-fil-principal : $ou avant la table des marqueurs (repli titre par titre, table demandée en arrière-plan)")
        // Without an application context, only the warning above is logged.
        Tor.appCtx?.let {
            // Reporting runs on a new thread; any failure there is swallowed.
            Thread {
                try {
                    CrashReport.anomaly(it, "langue-sur-fil-principal",
                        "classification de langue demandée sur le fil principal ($ou) avant la table des marqueurs : repli titre par titre",
                        pile, "declaredOf")
                } catch (_: Throwable) {
                }
            }.start()
        }
    }
}
