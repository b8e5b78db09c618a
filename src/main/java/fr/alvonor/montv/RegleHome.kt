package fr.alvonor.montv

/**
 * Logique pure de la gestion de l'accueil (touche HOME) — aucune dépendance Android.
 *
 * - STRICTS : accueils connus des fabricants et de Google.
 * - OPERATEURS : accueils d'opérateurs TV.
 * - KNOWN : l'union des deux.
 */
object RegleHome {

    val GOOGLE = setOf(
        "com.google.android.apps.tv.launcherx",  // Home TV Google
        "com.google.android.tvlauncher",         // Home TV Google (variante)
    )

    /**
     * STRICTS includes GOOGLE, so KNOWN contains the Google launchers too.
     */
    val STRICTS = GOOGLE + setOf(
        "com.amazon.tv.launcher",                // Amazon Fire TV
        "com.nvidia.shieldtv.launcher",          // Nvidia Shield
        "com.sony.dtv.tvx",                      // Sony
        "com.mitv.tvhome",                       // MiTV
        "com.tcl.tvlauncher",                    // TCL
        "com.android.tv.launcher",               // Android TV
    )

    val OPERATEURS = setOf(
        "net.oqee.launcher",                     // OQEE
    )

    /**
     * accueils always adds every KNOWN package, even ones that are not installed.
     */
    val KNOWN = STRICTS + OPERATEURS

    /**
     * Only entries with systeme true are kept, by accueils here and by RegleStock.choisir.
     */
    data class Trouve(val pkg: String, val classe: String, val systeme: Boolean)

    /** true pour un accueil de secours (FallbackHome, RecoveryActivity), pas un vrai HOME. */
    fun estAccueilDeSecours(classe: String): Boolean =
        classe.contains("FallbackHome") || classe.contains("RecoveryActivity")

    /** Paquets jamais retenus comme accueil : nous-mêmes et les Réglages. */
    fun exclu(pkg: String, nous: String): Boolean =
        pkg == nous || pkg == "com.android.tv.settings" || pkg == "com.android.settings"

    /**
     * Paquets d'accueil : les HOME système trouvés (hors accueils de secours et
     * paquets exclus), plus tous les accueils connus.
     */
    fun accueils(trouves: List<Trouve>, nous: String): Set<String> =
        (trouves.filter { it.systeme && !estAccueilDeSecours(it.classe) && !exclu(it.pkg, nous) }
            .map { it.pkg } + KNOWN).toSet()

    /** true si un accueil d'opérateur est installé. */
    fun boxVerrouillee(installes: Collection<String>): Boolean =
        installes.any { it in OPERATEURS }

    /**
     * true si la fenêtre est un écran d'accueil. Pour un accueil d'opérateur, la classe
     * doit être renseignée et ne pas ressembler à un dialogue, popup, menu ou toast ;
     * sinon, toute classe d'Activity compte.
     */
    fun fenetreAccueil(pkg: String, classe: String?): Boolean {
        // A null class is treated as empty: not an Activity for ordinary launchers, blank for
        // operator ones.
        val cls = classe ?: ""
        // For non-operator launchers, any class name containing "Activity" counts; the match is
        // case-sensitive.
        if (pkg !in OPERATEURS) return cls.contains("Activity")
        if (cls.isBlank()) return false
        // Lowercased so that "DialogActivity" or "PopupMenu" are rejected as well.
        val c = cls.lowercase()
        return listOf("dialog", "popup", "menu", "toast").none { it in c }
    }

    /**
     * Same value as KeyEvent.KEYCODE_HOME, kept locally so this object needs no Android import.
     */
    const val KEYCODE_HOME = 3

    /** Retenir la touche HOME : seulement sur TV, accueil verrouillé, hors iso et en mode « montv ». */
    fun retenirTouche(keyCode: Int, estTv: Boolean, mode: String, iso: Boolean, verrouille: Boolean): Boolean =
        keyCode == KEYCODE_HOME && estTv && verrouille && !iso && mode == "montv"

    /**
     * A first DOWN handled more than 400 ms after the press is let through, even when it should be
     * held.
     */
    const val RETARD_MAX_MS = 400L

    data class Decision(val consommer: Boolean, val retenu: Boolean)

    /**
     * Décide d'une touche. Le premier DOWN est consommé s'il est retenu à temps ; les
     * répétitions gardent le même verdict, et l'UP le suit puis libère la touche.
     */
    fun decisionTouche(action: Int, repetition: Int, retenir: Boolean, retardMs: Long, dejaRetenu: Boolean): Decision = when {
        /**
         * Only the first DOWN (repeat 0) decides; repeats and the UP reuse dejaRetenu.
         */
        action == ACTION_DOWN && repetition == 0 -> {
            val k = retenir && retardMs <= RETARD_MAX_MS

            // For example, retardMs = 401 gives k = false, so the whole press passes through.
            Decision(consommer = k, retenu = k)
        }
        action == ACTION_DOWN -> Decision(dejaRetenu, dejaRetenu)
        /**
         * The UP is consumed only if the press was held, then it clears the held state for the
         * next press.
         */
        action == ACTION_UP -> Decision(dejaRetenu, false)
        else -> Decision(dejaRetenu, dejaRetenu)
    }

    /**
     * ACTION_DOWN and ACTION_UP match the KeyEvent values 0 and 1.
     */
    const val ACTION_DOWN = 0

    const val ACTION_UP = 1

    /** On ouvre l'accueil sur le relâchement, s'il n'est pas annulé. */
    fun ouvrirSurEvenement(action: Int, annule: Boolean): Boolean = action == ACTION_UP && !annule

    /**
     * Borne l'écriture du journal à une ligne par intervalle.
     * `dernier` est l'estampille de la dernière ligne écrite (null = aucune).
     */
    fun journalAutorise(dernier: Long?, maintenant: Long, intervalleMs: Long = 60_000): Boolean =
        dernier == null || maintenant - dernier >= intervalleMs
}
