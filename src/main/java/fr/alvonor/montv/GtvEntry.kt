package fr.alvonor.montv

/**
 * Une entrée du menu façon Réglages Android : soit une SECTION (titre de groupe), soit une ENTRÉE
 * (titre + sous-titre + pictogramme + action), soit un COMMUTATEUR (titre + sous-titre + état,
 * click = bascule via [onChange]), soit une INFO (affichage seul).
 *
 * `icon = null` = pas de pictogramme.
 *
 * `kind`/`isOn`/`onChange` ne servent qu'à [toggle] : une entrée-action les laisse à
 * `KIND_ACTION` et `null`.
 */
class GtvEntry(
    val title: String,
    val summary: String? = null,
    val icon: String? = null,
    val action: () -> Unit
) {
    /**
     * A plain constructor call always yields an action entry. The factories set kind afterwards
     * through apply.
     */
    internal var kind = KIND_ACTION
    internal var isOn: (() -> Boolean)? = null
    internal var onChange: ((Boolean) -> Unit)? = null

    companion object {
        const val KIND_ACTION = 0
        const val KIND_SECTION = 1
        const val KIND_TOGGLE = 2
        const val KIND_INFO = 3

        /**
         * The action does nothing; only kind marks this as a section.
         */
        fun section(title: String): GtvEntry = GtvEntry(title) { }.apply { kind = KIND_SECTION }

        /**
         * Commutateur : `isOn` lit l'état ; `onChange` reçoit le nouvel état à la bascule.
         */
        fun toggle(title: String, summary: String?, icon: String? = null, isOn: () -> Boolean, onChange: (Boolean) -> Unit): GtvEntry =
            GtvEntry(title, summary, icon) {}.apply {
                // The action lambda is empty. State is read through isOn on each call rather than
                // stored here.
                kind = KIND_TOGGLE; this.isOn = isOn; this.onChange = onChange
            }

        /**
         * Affichage seul d'une information, sans action.
         */
        fun info(title: String, summary: String?, icon: String? = null): GtvEntry =
            GtvEntry(title, summary, icon) {}.apply { kind = KIND_INFO }
    }
}
