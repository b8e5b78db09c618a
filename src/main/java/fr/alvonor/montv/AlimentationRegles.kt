package fr.alvonor.montv

/**
 * Décisions **pures** de l'extinction/redémarrage, sans Context ni framework.
 * Le code appelant (Alimentation) ramasse les faits bruts, puis applique les
 * verdicts rendus ici.
 */
object AlimentationRegles {

    const val DIRECTE = "directe"
    const val MENU = "menu_systeme"
    // Repli : l'utilisateur suit des instructions affichées.
    const val MANUEL = "manuel"

    const val PERM_SHUTDOWN = "android.permission.SHUTDOWN"
    const val PERM_REBOOT = "android.permission.REBOOT"

    /** Le menu Alim. via l'accessibilité n'existe que depuis Android 5. */
    const val SDK_MENU_MIN = 21

    /** Verdicts rendus à l'appelant pour le déclenchement. */
    const val R_DIRECTE = "demande_envoyee"
    const val R_MENU = "menu_ouvert"
    const val R_MANUEL = "manuel"

    /** Anti-rebond : une demande par fenêtre de 10 s. */
    const val DELAI_MS = 10_000L

    /**
     * Cascade de méthodes valides, la plus directe en tête.
     *  - **directe** : appli **système** tenant REBOOT (ou SHUTDOWN pour éteindre) ;
     *  - **menu_systeme** : API ≥ [SDK_MENU_MIN] + service d'accessibilité
     *    connecté, sauf sur un boîtier [sansExtinction] sans méthode directe ;
     *  - **manuel** : en mode ISO, avec la même restriction.
     */
    fun methodes(
        redemarrer: Boolean,
        systeme: Boolean,
        permReboot: Boolean,
        permShutdown: Boolean,
        accessibiliteConnectee: Boolean,
        sdk: Int,
        iso: Boolean,
        sansExt: Boolean,
    ): List<String> = buildList {
        val directe = systeme && (permReboot || (!redemarrer && permShutdown))
        if (directe) add(DIRECTE)
        // A box flagged sansExt keeps the menu only when a direct method exists. Example: system
        // app with REBOOT, accessibility on, SDK 28, not ISO gives [directe, menu_systeme].
        if (accessibiliteConnectee && sdk >= SDK_MENU_MIN && !(sansExt && !directe)) add(MENU)
        // On a sansExt box with no direct method, both menu and manual are dropped, so the list
        // can be empty.
        if (iso && !(sansExt && !directe)) add(MANUEL)
    }

    /**
     * Le bouton s'affiche si l'une des cascades (arrêt ou redémarrage) propose
     * une méthode directe ou le menu système, ou en mode ISO.
     */
    fun boutonVisible(methodesEteindre: List<String>, methodesRedemarrer: List<String>, iso: Boolean): Boolean {
        // The manual entry alone does not count. Visibility then rests on iso.
        fun rien(m: List<String>) = m.none { it == DIRECTE || it == MENU }
        return !rien(methodesEteindre) || !rien(methodesRedemarrer) || iso
    }

    /**
     * L'action Redémarrer apparaît si la cascade de redémarrage propose au moins
     * une méthode.
     */
    fun redemarrerVisible(m: List<String>): Boolean = m.isNotEmpty()

    /**
     * Déroule [methodes] dans l'ordre (en sautant « manuel »), évalue l'essai
     * correspondant de [essais] tant qu'il rend false ou lève une exception, et
     * renvoie le verdict et la méthode qui a abouti ; à défaut, le verdict manuel.
     */
    fun cascade(
        methodes: List<String>,
        essais: Map<String, () -> Boolean>,
    ): Pair<String, String> {
        for (m in methodes) {
            if (m == MANUEL) continue
            // A missing entry in essais, a false result or a thrown exception all move on to the
            // next method.
            val ok = runCatching { essais[m]?.invoke() == true }.getOrDefault(false)
            if (ok) return (if (m == DIRECTE) R_DIRECTE else R_MENU) to m
        }
        return R_MANUEL to MANUEL
    }

    /**
     * Une demande est acceptée sauf si la précédente date d'au plus [DELAI_MS].
     */
    fun demandeAcceptee(derniereMs: Long, maintenantMs: Long): Boolean =
        derniereMs <= 0 || maintenantMs - derniereMs !in 0..DELAI_MS

    /**
     * Boîtier Fire TV (fonction système ou fabricant Amazon) ou Chromecast
     * (modèle commençant par chromecast, produit sabrina/boreal ou contenant
     * chromecast).
     */
    fun sansExtinction(
        fabricant: String,
        modele: String,
        produit: String,
        fireTv: Boolean,
    ): Boolean {
        // Inputs are trimmed and lowercased, so "Amazon " or "CHROMECAST" still match.
        val f = fabricant.trim().lowercase()
        val m = modele.trim().lowercase()
        val p = produit.trim().lowercase()
        if (fireTv || f == "amazon") return true
        return m.startsWith("chromecast") || p.startsWith("sabrina") || p.startsWith("boreal") ||
            p.contains("chromecast")
    }
}
