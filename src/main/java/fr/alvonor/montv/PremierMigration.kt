package fr.alvonor.montv

/**
 * Origine de l'installation : posée une fois dans le stockage de l'appareil, sinon
 * calculée d'après les entrées observées.
 */
object PremierMigration {

    /** Clé de l'origine posée. */
    const val K_ORIGINE = "gdPcOrigine"

    /**
     * These strings are stored. Renaming one makes existing values read as unknown, so they get
     * recomputed and overwritten.
     */
    const val ORIGINE_NEUVE = "neuve"
    const val ORIGINE_EXISTANTE = "existante"
    const val ORIGINE_RESTAUREE = "restauree"

    data class Entrees(
        val migr1: Int,
        val montvNonVide: Boolean,
        val aProfilsJson: Boolean,
        val aCategorieFoyerOuPerso: Boolean,
        val aFichiersProfils: Boolean,
        val gdEtape: String?,
        /** Compte déjà relié. */
        val connecte: Boolean = false
    )

    /** Nom stocké d'une origine. */
    fun nom(o: PremierLancement.Origine): String = when (o) {
        PremierLancement.Origine.NEUVE -> ORIGINE_NEUVE
        PremierLancement.Origine.RESTAUREE -> ORIGINE_RESTAUREE
        PremierLancement.Origine.EXISTANTE -> ORIGINE_EXISTANTE
    }

    /** L'origine déjà posée, ou null si elle manque ou est inconnue. */
    fun lue(s: PremierLancement.Stockage): PremierLancement.Origine? = when (s.lire(K_ORIGINE)) {
        // Unknown values give null, so noter recomputes and replaces them.
        ORIGINE_NEUVE -> PremierLancement.Origine.NEUVE
        ORIGINE_EXISTANTE -> PremierLancement.Origine.EXISTANTE
        ORIGINE_RESTAUREE -> PremierLancement.Origine.RESTAUREE
        else -> null
    }

    /** Origine calculée d'après les entrées observées. */
    fun calculer(e: Entrees): PremierLancement.Origine = PremierLancement.origine(
        e.migr1,
        e.montvNonVide, e.aProfilsJson,
        e.aCategorieFoyerOuPerso,
        e.aFichiersProfils
    )

    /**
     * Pose l'origine si elle manque et, pour une installation existante, l'état du compte
     * (avec un rappel s'il manque). Garde toujours l'origine déjà posée.
     */
    fun noter(s: PremierLancement.Stockage, e: Entrees, horloge: () -> Long = { System.currentTimeMillis() }): PremierLancement.Origine {
        // A stored origin always wins. Only the account state can still be raised to "fait".
        val deja = lue(s)
        if (deja != null) {
            // Un compte relié vaut compte fait, même s'il avait été remis à plus tard.
            if (e.connecte
                && s.lire("gdPcCompte").let { it == null || it == "plus-tard" }
            ) {
                s.commit(mapOf("gdPcCompte" to "fait"))
            }
            return deja
        }
        val origine = calculer(e)
        // Everything goes into one commit, so the origin and the account state are stored
        // together.
        val ecrits = LinkedHashMap<String, String?>()
        ecrits[K_ORIGINE] = nom(origine)
        // Existante sans état du compte : fait si l'étape est finie ou le compte relié,
        // sinon remis à plus tard avec un rappel.
        if (origine == PremierLancement.Origine.EXISTANTE && s.lire("gdPcCompte") == null) {
            if (e.gdEtape == "fait" || e.connecte) ecrits["gdPcCompte"] = "fait"
            else {
                ecrits["gdPcCompte"] = "plus-tard"
                // An existing reminder is kept. A new one is stamped with the injected clock.
                if (s.lire("gdPcRappel") == null) ecrits["gdPcRappel"] =
                    PremierLancement.ecrireRappel(PremierLancement.Rappel(0, horloge()))
            }
        }
        s.commit(ecrits)
        return origine
    }
}
