package fr.alvonor.montv

import android.app.Activity

// Écran « Langue de l'interface » : entrée des Réglages, puis liste des langues proposées.
object LangueReglages {
    // Entrée du menu Réglages : titre stable, détail = langue choisie ou résumé « système » ;
    // tap = ouvre la liste ([liste]).
    fun entree(a: Activity, retour: () -> Unit): GtvEntry {
        val pref = LangueApp.preference(a)
        // An empty or unknown code gives null, so the detail shows the summary with the effective
        // system language.
        val detail = Langues.parCode(pref)?.nom
            ?: a.s(R.string.langue_resume_systeme, LangueApp.effective(a).nom)
        return GtvEntry(
            title = a.s(R.string.langue_interface_titre),
            summary = detail,
            action = { liste(a, retour) },
            icon = "globe",
        )
    }

    // Liste : « suivre le système » puis les langues proposées ; la langue active porte une coche ✓.
    // Tap = `appliquer`.
    private fun liste(a: Activity, retour: () -> Unit) {
        val pref = LangueApp.preference(a)
        // A null value means no saved language matches, so the "system" row gets the checkmark.
        val actif = Langues.parCode(pref)
        val entrees = mutableListOf<GtvEntry>()
        // The empty code means "follow the system".
        entrees += GtvEntry(title = avecCoche(a.s(R.string.langue_systeme), actif == null),
            summary = a.s(R.string.langue_systeme_resume),
            action = { appliquer(a, "") }, icon = "globe")
        for (l in Langues.proposees()) {
            // This compares by identity, so the checkmark appears only if parCode returns the same
            // object that proposees() lists.
            entrees += GtvEntry(title = avecCoche(l.nom, actif === l), summary = null, action = { appliquer(a, l.code) }, icon = null)
        }
        GtvMenu.show(a, a.s(R.string.langue_interface_titre), a.s(R.string.langue_interface_aide),
            entrees, retour)
    }

    // Ajoute la coche ✓ seulement sur la ligne active.
    private fun avecCoche(texte: String, actif: Boolean): String = if (actif) "$texte  ✓" else texte

    // Persiste le choix puis recrée l'activité.
    private fun appliquer(a: Activity, code: String) {
        LangueApp.choisir(a, code)
        // The preference is saved first, so the recreated activity reads the new choice.
        a.recreate()
    }

}
