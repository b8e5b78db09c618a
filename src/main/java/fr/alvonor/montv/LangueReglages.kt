package fr.alvonor.montv

import android.app.Activity
import android.content.Context

// Écran « Langue de l'interface » : entrée des Réglages, puis liste des langues proposées.
object LangueReglages {
    // Entrée du menu Réglages : titre stable, détail = langue choisie ou résumé « système » ;
    // tap = ouvre la liste ([liste]).
    fun entree(a: Activity, retour: () -> Unit): GtvEntry {
        val c = a as Context
        val pref = LangueApp.preference(c)
        // An empty or unknown code gives null, so the detail shows the summary with the effective
        // system language.
        val detail = Langues.parCode(pref)?.nom
            ?: c.s(R.string.langue_resume_systeme, LangueApp.effective(c).nom)
        return GtvEntry(
            titre = c.s(R.string.langue_interface_titre),
            detail = detail,
            action = { liste(a, retour) },
            icone = "globe",
        )
    }

    // Liste : « suivre le système » puis les langues proposées ; la langue active porte une coche ✓.
    // Tap = `appliquer`.
    private fun liste(a: Activity, retour: () -> Unit) {
        val c = a as Context
        val pref = LangueApp.preference(c)
        // A null value means no saved language matches, so the "system" row gets the checkmark.
        val actif = Langues.parCode(pref)
        val entrees = mutableListOf<GtvEntry>()
        // The empty code means "follow the system".
        entrees += GtvEntry(titre = avecCoche(c.s(R.string.langue_systeme), actif == null),
            detail = c.s(R.string.langue_systeme_resume),
            action = { appliquer(a, "") }, icone = "globe")
        for (l in Langues.proposees()) {
            // This compares by identity, so the checkmark appears only if parCode returns the same
            // object that proposees() lists.
            entrees += GtvEntry(titre = avecCoche(l.nom, actif === l), detail = null, action = { appliquer(a, l.code) }, icone = null)
        }
        GtvMenu.show(a, c.s(R.string.langue_interface_titre), c.s(R.string.langue_interface_aide),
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
