package fr.alvonor.montv

// Assistant de premier lancement du système ISO : étapes langue, réseau et heure.
object IsoAssistant {

    // ── Décisions pures ──────────────────────────────────────────────────────

    fun estIso(versionSysteme: String?, appSysteme: Boolean): Boolean {
        // Both a non-blank version and a system app are required.
        return !versionSysteme.isNullOrBlank() && appSysteme
    }

    // Assistant à ouvrir : système ISO, étape enregistrée pas encore FAIT, et disjoncteur de
    // plantages non déclenché.
    fun systemeAFaire(iso: Boolean, brut: String?, suspendu: Boolean): Boolean =
        iso && !suspendu && lireEtape(brut) != EtapeSysteme.FAIT

    enum class EtapeSysteme {
        LANGUE, RESEAU, HEURE, FAIT;

        /**
         * FAIT maps to itself, so advancing past the end is harmless.
         */
        fun suivante(): EtapeSysteme = when (this) {
            LANGUE -> RESEAU
            RESEAU -> HEURE
            HEURE, FAIT -> FAIT
        }
    }

    // En ligne, LANGUE passe directement à HEURE.
    fun suivanteSelon(e: EtapeSysteme, enLigne: Boolean): EtapeSysteme =
            if (e == EtapeSysteme.LANGUE && enLigne) EtapeSysteme.HEURE
            else e.suivante()

    val TABLE_LANGUES = Langues.TABLE
    val LANGUES = Langues.LANGUES
    private val FUSEAUX = mapOf(
            "fr" to "Europe/Paris", "en" to "Europe/London", "es" to "Europe/Madrid",
            "pt" to "America/Sao_Paulo", "de" to "Europe/Berlin"
    )

    fun estRtl(tag: String): Boolean = Langues.estRtl(tag)

    fun fuseauParDefaut(tag: String): String? {
        // Only the language part counts: "fr-CA" gives Europe/Paris, and an unlisted language
        // gives null.
        val base = tag.substringBefore('-').lowercase()
        return FUSEAUX[base]
    }

    /**
     * Missing or unknown values restart the assistant at LANGUE.
     */
    fun lireEtape(brut: String?): EtapeSysteme = when (brut) {
        "reseau" -> EtapeSysteme.RESEAU
        "heure" -> EtapeSysteme.HEURE
        "fait" -> EtapeSysteme.FAIT
        null -> EtapeSysteme.LANGUE
        else -> EtapeSysteme.LANGUE
    }

    /**
     * LANGUE is stored as null and lireEtape reads null back as LANGUE, so the round trip holds
     * for every step.
     */
    fun ecrireEtape(e: EtapeSysteme): String? = when (e) {
        // Le marqueur LANGUE n'est pas écrit.
        EtapeSysteme.LANGUE -> null
        EtapeSysteme.RESEAU -> "reseau"
        EtapeSysteme.HEURE -> "heure"
        EtapeSysteme.FAIT -> "fait"
    }

    // ── État du réseau et de l'heure (module ISO) ────────────────────────────

    // État du réseau : valide, à connecter, ou aucun matériel réseau présent.
    enum class EtatReseau { VALIDE, A_CONNECTER, AUCUN_MATERIEL }

    // Vrai si un matériel réseau est signalé, ou à défaut si une interface non
    // virtuelle figure dans la liste.
    fun materielReseau(
            wifi: Boolean,
            ethernet: Boolean,
            mobile: Boolean,
            interfaces: List<String>
    ): Boolean {
        if (wifi || ethernet || mobile) return true
        // Repli : interface présente, en ignorant le bouclage et les interfaces virtuelles.
        val virtuelles = listOf("lo", "dummy", "tun", "sit", "ip6", "ip_vti", "ip6_vti", "gre", "erspan", "ifb", "bond")
        return interfaces.any { nom ->
            val minuscule = nom.trim().lowercase()
            // Matching is by prefix: "eth0" counts, while "lo", "tun0" or "bond0" do not, and
            // neither does any name starting with "ip6".
            minuscule.isNotEmpty() && virtuelles.none { minuscule.startsWith(it) }
        }
    }

    /**
     * A valid network wins even when no hardware is detected.
     */
    fun etatReseau(reseauValide: Boolean, materiel: Boolean): EtatReseau = when {
        reseauValide -> EtatReseau.VALIDE
        !materiel -> EtatReseau.AUCUN_MATERIEL
        else -> EtatReseau.A_CONNECTER
    }

    // Verdict selon l'écart mesuré sur l'heure : OK sous la tolérance, DECALEE
    // jusqu'au seuil bloquant, FAUSSE au-delà, INCONNU sans mesure.
    const val TOLERANCE_HEURE_MS = 5 * 60 * 1000L
    const val BLOQUANT_HEURE_MS = 24 * 60 * 60 * 1000L

    enum class VerdictHeure { OK, DECALEE, FAUSSE, INCONNU }

    /**
     * Both bounds are inclusive: exactly 5 min is OK and exactly 24 h is DECALEE.
     */
    fun verdictHeure(ecartMs: Long?): VerdictHeure = when {
        ecartMs == null -> VerdictHeure.INCONNU
        Math.abs(ecartMs) <= TOLERANCE_HEURE_MS -> VerdictHeure.OK
        Math.abs(ecartMs) <= BLOQUANT_HEURE_MS -> VerdictHeure.DECALEE
        else -> VerdictHeure.FAUSSE
    }

    fun peutQuitterHeure(v: VerdictHeure): Boolean = v != VerdictHeure.FAUSSE

    fun ecartLisible(ecartMs: Long): String {
        // The sign is dropped and units are truncated: 119 min shows "1 h", and 59 s shows "0
        // min".
        val minutes = (Math.abs(ecartMs) / 60_000L)
        return when {
            minutes < 60 -> "$minutes min"
            minutes < 24 * 60 -> "${minutes / 60} h"
            else -> "${minutes / (24 * 60)} j"
        }
    }

    // Clés de message du module ISO ; chacune correspond à une ressource « iso_<nom> ».
    enum class Cle {
        CONTINUER, RESEAU_TITRE, RESEAU_CABLE, RESEAU_WIFI, RESEAU_AUTRE,
        RESEAU_AUCUN, RESEAU_AUCUN_AIDE, WIFI_CHOISIR, SANS_INTERNET,
        SANS_INTERNET_MESSAGE, HEURE_TITRE, HEURE_PHRASE, HEURE_FUSEAU,
        HEURE_CORRECT, HEURE_REGLER, FIN_TITRE, RESEAU_OBLIGATOIRE,
        RESEAU_ATTENTE, RESEAU_SANS_MATERIEL, RESEAU_SANS_MATERIEL_AIDE,
        REESSAYER, HEURE_DECALEE, HEURE_FAUSSE, HEURE_AUTO;

        /**
         * CONTINUER gives "iso_continuer"; renaming a constant changes the resource it looks up.
         */
        val ressource: String get() = "iso_" + name.lowercase()
    }

    const val SECURE_USER_SETUP_COMPLETE = "user_setup_complete"
    const val SECURE_TV_USER_SETUP_COMPLETE = "tv_user_setup_complete"
    const val GLOBAL_DEVICE_PROVISIONED = "device_provisioned"
    const val GLOBAL_ASSISTANT_FAIT = "lbctv_setup_done"
    const val GLOBAL_SECOURS = "lbctv_secours"
    const val PROP_SECOURS = "ro.lbctv.secours"
    const val PROP_VERSION = "ro.lbctv.os.version"
    const val FABRICANT = "LBC TV OS"

    // Clé de l'étape persistée.
    const val K_SYSTEME = "gdPcSysteme" // null, "reseau", "heure", "fait"

    // Réglages Global et Secure qui marquent la fin de l'assistant.
    val REGLAGES_GLOBAL_FIN = listOf(GLOBAL_DEVICE_PROVISIONED, GLOBAL_ASSISTANT_FAIT)
    val REGLAGES_SECURE_FIN = listOf(SECURE_USER_SETUP_COMPLETE, SECURE_TV_USER_SETUP_COMPLETE)

    /**
     * Unlike suivanteSelon, RESEAU and HEURE stay in place until their condition holds, and FAIT
     * is final.
     */
    fun suivanteIso(e: EtapeSysteme, reseauValide: Boolean, verdict: VerdictHeure): EtapeSysteme = when (e) {
        EtapeSysteme.LANGUE -> if (reseauValide) EtapeSysteme.HEURE else EtapeSysteme.RESEAU
        EtapeSysteme.RESEAU -> if (peutQuitterReseau(reseauValide)) EtapeSysteme.HEURE else EtapeSysteme.RESEAU
        EtapeSysteme.HEURE -> if (peutQuitterHeure(verdict)) EtapeSysteme.FAIT else EtapeSysteme.HEURE
        EtapeSysteme.FAIT -> EtapeSysteme.FAIT
    }

    enum class Liaison { AUCUNE, CABLE, WIFI, AUTRE }

    fun cleLiaison(l: Liaison): Cle = when (l) {
        Liaison.AUCUNE -> Cle.RESEAU_AUCUN
        Liaison.CABLE -> Cle.RESEAU_CABLE
        Liaison.WIFI -> Cle.RESEAU_WIFI
        Liaison.AUTRE -> Cle.RESEAU_AUTRE
    }

    fun peutQuitterReseau(reseauValide: Boolean): Boolean = reseauValide

    // ── Persistance interne ──────────────────────────────────────────────────

    fun etape(s: PremierLancement.Stockage): EtapeSysteme = lireEtape(s.lire(K_SYSTEME))

    fun avancer(s: PremierLancement.Stockage, enLigne: Boolean = false): EtapeSysteme {
        // The step read from storage is the starting point, and the result is committed before
        // being returned.
        val nouvelle = suivanteSelon(etape(s), enLigne)
        s.commit(mapOf(K_SYSTEME to ecrireEtape(nouvelle)))
        return nouvelle
    }

    // Variante de l'avancement pour le module ISO : LANGUE saute RESEAU quand le
    // réseau est déjà valide.
    fun avancerIso(s: PremierLancement.Stockage, reseauValide: Boolean, verdict: VerdictHeure): EtapeSysteme {
        val nouvelle = suivanteIso(etape(s), reseauValide, verdict)
        s.commit(mapOf(K_SYSTEME to ecrireEtape(nouvelle)))
        return nouvelle
    }

    fun terminerSysteme(s: PremierLancement.Stockage) {
        // FAIT is written whatever the current step is.
        s.commit(mapOf(K_SYSTEME to ecrireEtape(EtapeSysteme.FAIT)))
    }
}
