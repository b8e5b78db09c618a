package fr.alvonor.montv

import java.security.SecureRandom
import java.util.Locale
import java.util.Random

/**
 * Aide à distance — les règles, partagées par tous ceux qui les appellent.
 *
 * Pur (zéro API Android) : chaque règle est une fonction d’entrées → résultat.
 */
object AideWebRegles {

    // ── Secret du tunnel : 24 octets aléatoires (192 bits), 48 caractères hex.
    const val LONGUEUR_CLE = 48
    /**
     * Used both to encode and to validate, so cleValide refuses uppercase hex.
     */
    private const val HEX = "0123456789abcdef"
    // ── Code court : EXACTEMENT 10 chiffres.
    const val CODE_CHIFFRES = 10

    /** Durée de vie du code court, en secondes (10 min). */
    const val CODE_VALIDE_S = 600

    /** Durée maximale d’un accord, en secondes (2 min). */
    const val ACCORD_MAX_S = 120

    // ── Rôles : « admin » ou « web ».
    const val ROLE_ADMIN = "admin"
    const val ROLE_WEB = "web"

    // ── Touches permises au rôle WEB.
    val TOUCHES_WEB = setOf(
        "haut", "bas", "gauche", "droite", "ok", "retour",
        "menu", "info", "guide", "lecture",
        "chaine_plus", "chaine_moins", "vol_plus", "vol_moins", "muet",
        "0", "1", "2", "3", "4", "5", "6", "7", "8", "9",
        "entree", "effacer", "tab", "suppr",
    )
    /** Touches qui mènent hors de LBCTV. */
    val TOUCHES_HORS_LBCTV = setOf("accueil", "recents", "notifications")

    /** Touches qui MODIFIENT un champ de saisie (un caractère ou l’effacement) :
     *  refusées au web dans un champ de mot de passe. */
    val TOUCHES_ECRITURE = setOf(
        "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "effacer", "suppr",
    )
    /** Commandes d’entrée refusées au web sur un écran sensible
     *  (sauf la touche « retour »). */
    val COMMANDES_ENTREE = setOf("touche", "clic", "gliss", "molette", "saisie")
    /** Actions permises au web. */
    val ACTIONS_WEB = setOf(
        "recharger_liste",
        "guide",
        "relancer_ecran",
    )
    /** Diagnostics permis au web. */
    val DIAGS_WEB = setOf("appareil", "memoire", "reseau", "purger_images")

    // ── Tempos.
    /** Âge maximal d’un relevé de focus avant qu’il soit périmé. */
    const val RELEVE_FOCUS_MAX_MS = 500L
    /** Délai avant que le bouton ACCEPTER s’active. */
    const val ACCEPTER_APRES_MS = 5_000L

    // ── Captures.
    /** Délai de réponse à une capture demandée par le web. */
    const val DELAI_REPONSE_CAPTURE_MS = 60_000L
    /** Délai de réponse à une capture demandée par l’admin. */
    const val DELAI_REPONSE_CAPTURE_ADMIN_MS = 120_000L
    /** Délai après le retour dans l’app avant que la pause soit levée. */
    const val REPRISE_APRES_MS = 300L
    /** Durée hors de l’app au-delà de laquelle la pause est signalée. */
    const val PAUSE_SIGNALEE_APRES_MS = 400L
    /** Délai max d’une demande en attente. */
    const val DELAI_MAX_DEMANDE_MS = 150_000L

    /** Délai d’ouverture d’un accord. */
    const val DELAI_OUVERTURE_ACCORD_MS = 60_000L
    /** Longueur max d’une saisie envoyée par le web. */
    const val SAISIE_MAX_WEB = 500

    /** Veille par défaut, en secondes. */
    const val VEILLE_DEFAUT_S = 4

    /** Les octets en hexadécimal minuscule. */
    fun hex(o: ByteArray): String {
        // Each byte takes two characters, so 24 bytes give 48.
        val sb = StringBuilder(o.size * 2)
        for (b in o) {
            // The mask turns a signed byte into 0..255: -1 becomes 255, which gives "ff". Without
            // it, the index would be negative.
            val v = b.toInt() and 0xff
            sb.append(HEX[v ushr 4]).append(HEX[v and 0xf])
        }
        return sb.toString()
    }

    /** Nouvelle clé du tunnel : [LONGUEUR_CLE] caractères hex. */
    fun nouvelleCle(rnd: Random = SecureRandom()): String {
        // 48 / 2 = 24 bytes, or 192 bits.
        val octets = ByteArray(LONGUEUR_CLE / 2)
        rnd.nextBytes(octets)
        return hex(octets)
    }

    fun cleValide(s: String?): Boolean =
        s != null && s.length == LONGUEUR_CLE && s.all { it in HEX }

    fun codeValide(s: String?): Boolean =
        s != null && s.length == CODE_CHIFFRES && s.all { it in '0'..'9' }

    /** Code valide affiché en groupes 3-3-4 séparés par des espaces insécables. */
    fun codeAffiche(code: String): String =
        if (codeValide(code)) {
            // "0123456789" becomes "012 345 6789"; the non-breaking spaces keep the groups on one
            // line.
            code.substring(0, 3) + "\u00a0" + code.substring(3, 6) + "\u00a0" + code.substring(6)
        } else {
            code
        }

    /** Secondes restantes jusqu’à `finEpochS` (0 si pas de fin ou dépassée). */
    fun resteS(finEpochS: Long, maintenantMs: Long): Long =
        if (finEpochS > 0L) maxOf(0L, finEpochS - maintenantMs / 1000) else 0L

    /** Durée en « m:ss ». */
    fun minSec(s: Long): String {
        val total = maxOf(0L, s)
        val secondes = total % 60
        // 125 gives "2:05"; a negative value gives "0:00".
        return "${total / 60}:${if (secondes < 10L) "0" else ""}$secondes"
    }

    /** Veille en secondes, bornée à 2..20 ; [VEILLE_DEFAUT_S] si absente ou ≤ 0. */
    fun veille(s: Int?): Int =
        if (s != null && s > 0) s.coerceIn(2, 20) else VEILLE_DEFAUT_S

    /** Rôle d’une commande : web si la commande ou la session vient du web. */
    fun roleCommande(roleSession: String, de: String?): String =
        if (de == ROLE_WEB || roleSession == ROLE_WEB) ROLE_WEB else ROLE_ADMIN

    /** L’admin peut tout ; le web seulement ce qui est listé ici. */
    fun commandeAutorisee(
        role: String,
        t: String,
        k: String?,
        argsDiag: Collection<String> = emptyList(),
        debit: Any? = null,
        longueurSaisie: Int = 0,
        texteSeul: Boolean = false,
    ): Boolean {
        // Any role other than "web", including an unknown one, passes everything.
        if (role != ROLE_WEB) return true
        // In text-only mode every input command is refused, including "touche" and "clic".
        if (texteSeul) {
            return when (t) {
                "ping", "fin" -> true
                "diag" -> diagWeb(k, argsDiag, debit)
                else -> false
            }
        }
        return when (t) {
            "touche" -> k != null && k in TOUCHES_WEB
            "action" -> k != null && k in ACTIONS_WEB
            "saisie" -> longueurSaisie in 1..SAISIE_MAX_WEB
            "diag" -> diagWeb(k, argsDiag, debit)
            "clic", "gliss", "molette", "image_cle", "ping", "fin" -> true
            else -> false
        }
    }

    /** Diagnostic web : listé, seul argument permis « debit », valant 0 ou 1. */
    private fun diagWeb(k: String?, args: Collection<String>, debit: Any?): Boolean {
        if (k == null || k !in DIAGS_WEB) return false
        // An empty list passes, since all{} is true on empty.
        if (!args.all { it == "debit" }) return false
        // The comparison is against Int boxes, so a Long 1L or Double 1.0 is not equal and is
        // refused.
        return debit == null || debit == 0 || debit == 1
    }

    fun diagAutorise(role: String, k: String): Boolean =
        role != ROLE_WEB || k in DIAGS_WEB

    fun actionAutorisee(role: String, k: String): Boolean =
        role != ROLE_WEB || k in ACTIONS_WEB

    fun horsLbctvPermis(role: String, resteAppareilCoche: Boolean): Boolean =
        role != ROLE_WEB || resteAppareilCoche

    fun saisieRefusee(role: String, champMotDePasse: Boolean): Boolean =
        role == ROLE_WEB && champMotDePasse

    fun toucheRefusee(role: String, k: String, champMotDePasse: Boolean): Boolean =
        role == ROLE_WEB && champMotDePasse && k in TOUCHES_ECRITURE

    /**
     * "retour" is the only input allowed on a sensitive screen. Types outside COMMANDES_ENTREE,
     * such as "action", are not affected here.
     */
    fun entreeRefusee(role: String, ecranSensible: Boolean, t: String, k: String?): Boolean =
        role == ROLE_WEB && ecranSensible && t in COMMANDES_ENTREE && !(t == "touche" && k == "retour")

    /** Clavier présumé ouvert : champ focalisé avec clavier, ou zone visible
     *  sous 85 % de la fenêtre. */
    fun clavierPresume(hauteurFenetre: Int, hauteurVisible: Int, champFocaliseAvecClavier: Boolean): Boolean =
        champFocaliseAvecClavier ||
            (hauteurFenetre > 0 && hauteurVisible >= 1 && hauteurVisible < hauteurFenetre * 85 / 100)

    fun delaiReponseCapture(role: String): Long =
        if (role == ROLE_WEB) DELAI_REPONSE_CAPTURE_MS else DELAI_REPONSE_CAPTURE_ADMIN_MS

    /** Sondage terminé : rien en cours et expiration dépassée de plus de 60 s. */
    fun sondageTermine(expireS: Long, maintenantMs: Long, demandeOuSession: Boolean): Boolean =
        !demandeOuSession && expireS > 0L && maintenantMs / 1000 > expireS + 60

    /** Nom du pays d’un code à deux majuscules, dans `langue` ; le code
     *  lui-même si aucun nom n’est connu, "" si le code est invalide. */
    fun paysNom(code: String?, langue: Locale): String {
        // Only two uppercase ASCII letters pass: "fr" gives "".
        if (code == null || code.length != 2 || !code.all { it in 'A'..'Z' }) return ""
        val nom = try {
            Locale("", code).getDisplayCountry(langue)
        } catch (e: Exception) {
            ""
        }
        // A name equal to the code, blank, or lost to an exception falls back to the code.
        return if (nom.isNotBlank() && nom != code) nom else code
    }

    /** Le nom de l’aidant nettoyé : lettres, chiffres, points, apostrophes et
     *  traits d’union gardés, un seul espace entre deux mots, le reste jeté ;
     *  40 caractères au plus. */
    fun nomAidant(saisi: String?): String {
        if (saisi == null) return ""
        val sb = StringBuilder()
        var compte = 0
        var espaceEnAttente = false
        var i = 0
        // The 40 limit counts code points, not chars, so a surrogate pair counts once.
        while (i < saisi.length && compte < 40) {
            val cp = saisi.codePointAt(i)
            i += Character.charCount(cp)
            when {
                // Leading and trailing spaces vanish and runs of spaces collapse: "  Ana   Lu "
                // gives "Ana Lu".
                Character.isLetterOrDigit(cp) || cp == '.'.code || cp == '\''.code || cp == '-'.code -> {
                    // L’espace en attente ne passe que s’il SÉPARE deux mots.
                    if (espaceEnAttente && sb.isNotEmpty()) { sb.append(' '); compte++ }
                    espaceEnAttente = false
                    // The pending space may have taken the 40th slot; this check keeps the limit.
                    if (compte < 40) { sb.appendCodePoint(cp); compte++ }
                }
                // Only U+0020 is kept as a separator; a tab or other character falls to the next
                // branch, so "a\tb" gives "ab".
                cp == ' '.code -> espaceEnAttente = true
                else -> Unit
            }
        }
        return sb.toString()
    }

    /**
     * Suite à donner selon l’état du code, la session annoncée, l’accord,
     * la demande déjà vue et la session locale.
     */
    enum class Suite {
        ATTENDRE,         // rien à faire
        DEMANDER_ACCORD,  // demander l’accord
        SESSION,          // accord accepté : session
        FIN_SESSION,      // terminer la session locale
        CODE_EXPIRE,      // le code a expiré
        CODE_ANNULE,      // le code a été annulé ou réclamé
    }

    /**
     * Order matters: an announced session (sid > 0) is judged first. A local session without an
     * announced one is then ended before the code state is read.
     */
    fun suite(
        etat: String?,
        sid: Int,
        accord: String?,
        demandeVue: Int,
        sessionLocale: Int,
    ): Suite = when {
        sid > 0 -> when {
            // A different announced session always ends the local one, whatever the accord says.
            sessionLocale > 0 && sid != sessionLocale -> Suite.FIN_SESSION // une autre session
            accord == "attente" -> when {
                sessionLocale > 0 -> Suite.ATTENDRE
                // The request for this sid was already shown, so it is not asked twice.
                demandeVue == sid -> Suite.ATTENDRE
                else -> Suite.DEMANDER_ACCORD
            }
            accord == "accepte" -> Suite.SESSION
            // Any accord other than "attente" or "accepte" ends a running local session.
            sessionLocale > 0 -> Suite.FIN_SESSION
            else -> Suite.ATTENDRE
        }
        sessionLocale > 0 -> Suite.FIN_SESSION
        else -> when (etat) {
            "expiree" -> Suite.CODE_EXPIRE
            "annulee", "reclamee" -> Suite.CODE_ANNULE
            else -> Suite.ATTENDRE // autre état, ou pas encore chargé
        }
    }

    /**
     * Issue d’une commande selon le code HTTP : 2xx = acceptée,
     * 403 = refusée, le reste = à refaire.
     */
    enum class Issue { ACCEPTEE, REFUSEE, A_REFAIRE }

    /**
     * 401, 500 and 0 all fall to A_REFAIRE; only 403 is final.
     */
    fun issue(code: Int): Issue = when {
        code in 200..299 -> Issue.ACCEPTEE
        code == 403 -> Issue.REFUSEE
        else -> Issue.A_REFAIRE
    }

    /** Cause d’erreur selon le code HTTP. */
    enum class ErreurCode { A_VENIR, TROP, APPAREIL_REFUSE, OCCUPE, RESEAU }

    /**
     * 403 = appareil refusé, 429 = trop de demandes, 409 = à venir ou occupé,
     * tout le reste = réseau.
     */
    fun erreurCode(code: Int, aVenir: Boolean): ErreurCode = when {
        code == 403 -> ErreurCode.APPAREIL_REFUSE
        code == 429 -> ErreurCode.TROP
        code == 409 && aVenir -> ErreurCode.A_VENIR
        code == 409 -> ErreurCode.OCCUPE
        else -> ErreurCode.RESEAU
    }

    /** Le bouton ACCEPTER ne s’active qu’après [ACCEPTER_APRES_MS]. */
    fun accepterActif(debutMs: Long, maintenantMs: Long): Boolean =
        maintenantMs >= debutMs && maintenantMs - debutMs >= ACCEPTER_APRES_MS

    /** Une capture ne démarre que si rien d’autre n’est en cours. */
    fun captureLibre(ecranEnCours: Boolean, texteEnCours: Boolean, autreDemandeEnCours: Boolean): Boolean =
        !ecranEnCours && !texteEnCours && !autreDemandeEnCours

    /**
     * Faut-il abandonner la demande ? Jamais pendant une capture ; toujours
     * après [DELAI_MAX_DEMANDE_MS] ; sinon, si l’accord n’est pas affiché,
     * quand le serveur n’est plus porté ou après 60 s.
     */
    fun demandeAAbandonner(
        depuisMs: Long,
        maintenantMs: Long,
        accordAffiche: Boolean,
        captureEnCours: Boolean,
        serveurPorte: Boolean,
    ): Boolean {
        // A running capture overrides even the hard cap.
        if (captureEnCours) return false
        // Horloge antérieure au départ : écart nul.
        val ecoule = if (maintenantMs >= depuisMs) maintenantMs - depuisMs else 0L
        // Plafond dur.
        if (ecoule >= DELAI_MAX_DEMANDE_MS) return true
        if (accordAffiche) return false
        // Without a shown accord, the 60 s web capture delay is the limit.
        return !serveurPorte || ecoule >= DELAI_REPONSE_CAPTURE_MS
    }

    /**
     * Faut-il enregistrer maintenant ? Non si c’est déjà fait ; après un
     * refus, seulement une fois [REESSAI_APRES_REFUS_MS] écoulé.
     * `dernierRefusMs` ≤ 0 = jamais refusé.
     */
    fun enregistrerMaintenant(dejaEnregistree: Boolean, dernierRefusMs: Long, maintenantMs: Long): Boolean {
        if (dejaEnregistree) return false
        // A clock earlier than the refusal counts as no refusal and allows an immediate retry.
        if (dernierRefusMs <= 0L || maintenantMs < dernierRefusMs) return true
        // 24 × 3_600_000 = 86_400_000 ms.
        return maintenantMs - dernierRefusMs >= REESSAI_APRES_REFUS_MS
    }

    /** La fenêtre est montrable si elle a le focus, hors multi-fenêtre et
     *  sans clavier visible. */
    fun fenetreMontrable(
        focus: Boolean,
        multiFenetre: Boolean,
        clavierVisible: Boolean,
    ): Boolean = focus && !multiFenetre && !clavierVisible
    /** Délai après un refus avant de réessayer l’enregistrement (24 h). */
    const val REESSAI_APRES_REFUS_MS = 24L * 3600_000L

    /**
     * Faut-il mettre l’image en pause ? Pour le web seulement, quand
     * l’appareil n’est pas laissé visible et que LBCTV n’est pas au premier
     * plan avec le focus.
     */
    fun pauseImage(
        role: String,
        resteAppareil: Boolean,
        lbctvPremierPlan: Boolean,
        focusLbctv: Boolean = true,
    ): Boolean = role == ROLE_WEB && !resteAppareil && !(lbctvPremierPlan && focusLbctv)

    /** Écran protégé : un contenu sensible visible, ou une activité présente et protégée. */
    fun ecranProtege(sensibleVisible: Boolean, activitePresente: Boolean, activiteProtegee: Boolean): Boolean =
        sensibleVisible || (activitePresente && activiteProtegee)

    /** Un relevé de focus absent, venu du futur ou trop vieux est périmé. */
    fun focusPerime(releveMs: Long, maintenantMs: Long): Boolean =
        releveMs <= 0L || maintenantMs < releveMs || maintenantMs - releveMs > RELEVE_FOCUS_MAX_MS

    /** Champ de mot de passe d’après son type de saisie (classe et variation
     *  d’InputType : texte mot de passe, visible ou web ; nombre mot de passe). */
    fun motDePasse(inputType: Int): Boolean {
        // 0xf and 0xff0 keep only the InputType class and variation and drop the flags above. For
        // example, 0x81 is text class 1 with variation 128, so it is a password.
        val classe = inputType and 0xf
        val variation = inputType and 0xff0
        return (classe == 1 && (variation == 128 || variation == 144 || variation == 224)) ||
            (classe == 2 && variation == 16)
    }

    /** La pause est signalée après [PAUSE_SIGNALEE_APRES_MS] hors de l’app. */
    fun pauseASignaler(horsDepuisMs: Long, maintenantMs: Long): Boolean =
        horsDepuisMs > 0L && maintenantMs >= horsDepuisMs && maintenantMs - horsDepuisMs >= PAUSE_SIGNALEE_APRES_MS

    /** La pause dure tant que le retour dans l’app date de moins de [REPRISE_APRES_MS]. */
    fun pauseEffective(pauseBrute: Boolean, dedansDepuisMs: Long, maintenantMs: Long): Boolean =
        pauseBrute || dedansDepuisMs <= 0L || maintenantMs < dedansDepuisMs ||
            maintenantMs - dedansDepuisMs < REPRISE_APRES_MS
}
