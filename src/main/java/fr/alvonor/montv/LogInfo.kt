package fr.alvonor.montv

// Journalisation de diagnostic, niveau info.
internal object LogInfo : (String) -> Unit {
    override fun invoke(m: String) {
        // Uses the same MonTVDiag tag as AnomalyLogger, so one filter shows both.
        android.util.Log.i("MonTVDiag", m)
    }
}
