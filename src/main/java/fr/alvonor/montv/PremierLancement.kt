/*
 * Decides which first-launch screen to show from a snapshot of device facts, and stores the
 * answers given on those screens. evaluer maps a Faits value to an Etat by checking rules in
 * priority order. sortieSansReseau returns the Faits that result from leaving a step without
 * network, so that repeated evaluer calls move forward. decider and suites turn what was read from
 * the Drive folder and the local profiles into a linking Decision and the follow-up steps to skip.
 * Etape reads and writes the shared keys through a Stockage, each write being a single commit
 * call, and its faitsAppareil feeds evaluer. Etape also counts crashes inside the flow so that the
 * flow can be suspended for a day.
 */
package fr.alvonor.montv

object PremierLancement {

    /**
     * Keys read and written by Etape. The values stored under them are plain strings such as "1",
     * "reportee", "oubliee" or "n:t".
     */
    const val K_COMPTE = "gdPcCompte"
    const val K_RAPPEL = "gdPcRappel"
    const val K_LONG = "gdPcLong"

    const val K_ADOPTION = "gdPcAdoption"
    const val K_SUB = "gdPcSub"
    const val K_PHRASE = "gdPcPhrase"
    const val K_YT = "gdPcYt"
    const val K_YT_REFUS = "gdPcYtRefus"
    const val K_ACCUEIL = "gdPcAccueil"
    const val K_ID_VUE = "gdPcIdVue"
    const val K_LIAISON = "gdPcLiaison"
    const val K_RECEP = "gdPcRecep"
    const val K_EN_COURS = "gdPcEnCours"
    const val K_PLANTAGES = "gdPcPlantages"
    const val K_CONV = "gdPcConv"
    const val K_CODE = "gdPcCode"
    const val K_REF = "gdPcRef"
    const val K_LISTE = "gdPcListe"
    /**
     * RAPPEL_MAX is also the size of DELAIS_RAPPEL, so an n below it is always a valid index.
     * CODES_MAX bounds the renewals checked in apresExpirationCode. PLANTAGES_MAX is the crash
     * count that triggers the suspension.
     */
    const val RAPPEL_MAX = 3
    const val CODES_MAX = 3
    const val PLANTAGES_MAX = 3
    /**
     * Indexed by Rappel.n: the first reminder waits 24 hours, the second 7 days and the third 30
     * days, each counted from the timestamp stored when the previous one was shown.
     */
    val DELAIS_RAPPEL = longArrayOf(H24, J7, J30)
    /**
     * Equal to J7, which is 604,800,000 ms.
     */
    const val DELAI_YT_REFUS = 7L * 86_400_000L
    const val J7 = 7L * 86_400_000L
    const val J30 = 30L * 86_400_000L
    /**
     * 86,400,000 ms.
     */
    const val H24 = 24L * 60 * 60_000L
    /**
     * fait is written after a sign-in, local for a choice to go on without an account, and
     * plus-tard for a postponement.
     */
    const val COMPTE_FAIT = "fait"
    const val COMPTE_LOCAL = "local"
    const val COMPTE_PLUS_TARD = "plus-tard"
    const val COMPTE_JAMAIS = "jamais"

    /**
     * Keys cleared on every sign-in, account change, later-choice and sign-out, so per-account
     * progress does not carry over. Each caller handles K_ADOPTION on its own.
     */
    val EFFACEMENT_CHANGEMENT_COMPTE = listOf(
                 K_ID_VUE, K_LIAISON, K_RECEP,
        K_PHRASE,  K_CONV, K_REF, K_CODE
    )

    enum class Etat {
        SYSTEME, COMPTE, COMPTE_AVERT, IDENTITE, LIAISON, CHOIX, ADOPTION, RECEPTION, ATTENTE, PHRASE,
        PRINCIPAL, LISTE, QUI, CODE_PROFIL,
        YOUTUBE, ACCUEIL_TV, CONTENU, GOUTS, PRET, PRET_SANS_LISTE;

        // Only these states count for crash tracking in demarrageProcessus. The two end states and
        // the QUI and CODE_PROFIL prompts never increment the counter.
        val duParcours get() =
            this != PRET && this != PRET_SANS_LISTE && this != QUI && this != CODE_PROFIL
        val google get() = this == COMPTE || this == COMPTE_AVERT || this == IDENTITE || this == LIAISON || this == CHOIX ||
            this == ADOPTION || this == RECEPTION || this == ATTENTE || this == PHRASE || this == PRINCIPAL ||
            this == YOUTUBE
    }

    /**
     * TEL never gets the YouTube question or card, only TV gets ACCUEIL_TV, and only ISO gets
     * SYSTEME and the network check before COMPTE.
     */
    enum class Plateforme { TEL, TV, ISO }

    /**
     * Immutable input to evaluer. The defaults describe a fresh phone install that is online, has
     * a Google client and is not signed in. Etape.faitsAppareil fills in the stored subset, and
     * the caller supplies the rest.
     */
    data class Faits(
        val plateforme: Plateforme = Plateforme.TEL,
                 val systemeAFaire: Boolean = false,
        val enfant: Boolean = false,
        val essai: Boolean = false,
        val profilTest: Boolean = false,
        val adoption: Boolean = false,
                val demandeQui: Boolean = false,
        val verrouRequis: Boolean = false,
        val suspendu: Boolean = false,
                 val connecte: Boolean = false,
        val aConfirmer: Boolean = false,
        val liaisonReportee: Boolean = false,
        val idVue: Boolean = false,
        val recep: String? = null,
        val syncLastProfil: Boolean = false,
                val  conv: Boolean = false,
                val clientGoogle: Boolean = true,
        val compte: String? = null,
        val fraiche: Boolean = true,
        val enLigne: Boolean = true,
        val reseauIso: Boolean = true,
        val avertOuvert: Boolean = false,
                 val phraseRequise: Boolean = false,
        val phraseOubliee: Boolean = false,
        val listeLocale: Boolean = false,
        val listeReportee: Boolean = false,
                   val enLong: Boolean = false,
        val ytDansProfil: Boolean = false,
        val ytPlayerChoisi: Boolean = false,
        val ytClientOuvert: Boolean = false,
        val ytPermis: Boolean = false,
        val ytJeton: Boolean = false,
        val accueilPropose: Boolean = false,
        val homeReady: Boolean = false,
        val contenuFait: Boolean = false,
        val goutsFait: Boolean = false,
        val reportMemoire: Boolean = false,
    ) {
        // The link is settled when the user is signed in, has nothing left to confirm and has not
        // postponed.
        val liaisonTranchee get() = connecte && !aConfirmer && !liaisonReportee
        // Drive state is known trivially when not signed in. Otherwise it is known only once the
        // link is settled, no reception is pending and the last profile is synced.
        val driveEntendu get() = !connecte || (liaisonTranchee && recep == null && syncLastProfil)
        val modeLocal get() = !connecte && compte == COMPTE_LOCAL
    }

    /**
     * The first matching rule wins, so order sets priority: system, pending adoption, profile
     * picker, code lock and crash suspension all come before any account step. perso (child, trial
     * or test profile) skips every account, Drive and content step. Everything from YOUTUBE down
     * is reached only with a local list, because the cases without one stop at LISTE or
     * PRET_SANS_LISTE. Example: signed in, aConfirmer, not postponed and idVue false gives
     * IDENTITE; after sortieSansReseau sets idVue, the next call gives LIAISON.
     */
    @Suppress("LongMethod") fun evaluer(f: Faits): Etat {
        val perso = f.enfant || f.essai || f.profilTest
        val listeLocale = f.listeLocale
        if (f.plateforme == Plateforme.ISO && f.systemeAFaire) return Etat.SYSTEME
        if (!perso && f.adoption) return Etat.ADOPTION
        if (f.demandeQui) return Etat.QUI
        if (f.verrouRequis) return Etat.CODE_PROFIL
         // A suspension after repeated crashes jumps straight to an end state, which depends only
         // on whether a local list exists.
         if (f.suspendu) return if (listeLocale) Etat.PRET else Etat.PRET_SANS_LISTE
         if (!perso && f.connecte && f.aConfirmer && !f.liaisonReportee)
            return if (!f.idVue) Etat.IDENTITE else Etat.LIAISON
        // A reception marked due by an adoption is handled before the settled-link check.
        if (!perso && f.connecte && f.recep == "due") return Etat.RECEPTION
        // A settled link whose last profile is not yet synced still needs a reception pass.
        if (!perso && f.liaisonTranchee && !f.syncLastProfil) return Etat.RECEPTION
        if (!perso && f.conv) return Etat.ADOPTION
          // The account is offered only when K_COMPTE holds no answer yet, and on ISO only with a
          // network. It becomes COMPTE_AVERT when the warning was opened and the device is online.
          if (!perso && !f.connecte && f.clientGoogle && f.compte == null && f.fraiche &&
            (f.plateforme != Plateforme.ISO || f.reseauIso)) {
            return if (f.avertOuvert && f.enLigne) Etat.COMPTE_AVERT else Etat.COMPTE
        }
        // Passphrase is asked once Drive is known, unless a local list exists or the user marked
        // it forgotten.
        if (!perso && f.connecte && f.driveEntendu && f.phraseRequise && !listeLocale && !f.phraseOubliee)
            return Etat.PHRASE
        // Signed in but Drive not yet known: wait, unless a local list exists or the list was
        // postponed.
        if (!perso && f.connecte && !f.driveEntendu && !listeLocale && !f.listeReportee) return Etat.ATTENTE
        // Only enfant blocks the list prompt here, so trial and test profiles can still get LISTE.
        if (!listeLocale && !f.listeReportee && !f.enfant) return Etat.LISTE
        if (!listeLocale) return Etat.PRET_SANS_LISTE
          // Carte YouTube : lecteur pas encore choisi, ou client ouvert et permis sans jeton.
        if (!perso && f.plateforme != Plateforme.TEL && f.enLong && f.connecte && f.liaisonTranchee &&
            !f.ytDansProfil && (!f.ytPlayerChoisi || (f.ytClientOuvert && f.ytPermis && !f.ytJeton)))
            return Etat.YOUTUBE
         // Only on TV, with K_LONG set, and only until the home screen has been offered or is
         // already set up.
         if (!perso && f.plateforme == Plateforme.TV && f.enLong && !f.accueilPropose && !f.homeReady)
            return Etat.ACCUEIL_TV
        // reportMemoire skips both the content step and the tastes step.
        if (!perso && f.driveEntendu && !f.contenuFait && !f.reportMemoire) return Etat.CONTENU
        if (!perso && f.driveEntendu && !f.goutsFait && !f.reportMemoire) return Etat.GOUTS
        return Etat.PRET
    }

    /**
     * Returns the facts after leaving state e without network. Most branches turn off the fact
     * that made evaluer choose e, so the next evaluation moves on. ADOPTION instead marks
     * reception as due, and RECEPTION then clears it and marks the last profile synced. COMPTE
     * stores plus-tard while COMPTE_AVERT stores local. The end states return f unchanged.
     */
    fun sortieSansReseau(f: Faits, e: Etat): Faits = when (e) {
        Etat.SYSTEME -> f.copy(systemeAFaire = false)
        Etat.COMPTE -> f.copy(compte = COMPTE_PLUS_TARD)
        Etat.COMPTE_AVERT -> f.copy(compte = COMPTE_LOCAL, avertOuvert = false)
        Etat.IDENTITE -> f.copy(idVue = true)
        Etat.LIAISON -> f.copy(liaisonReportee = true)
        Etat.CHOIX -> f.copy(liaisonReportee = true)
        Etat.ADOPTION -> f.copy(recep = "due", conv = false, aConfirmer = false, adoption = false)
        Etat.RECEPTION -> f.copy(recep = null, syncLastProfil = true)
        Etat.ATTENTE -> f.copy(listeReportee = true)
        Etat.PHRASE -> f.copy(phraseOubliee = true)
        Etat.PRINCIPAL -> f.copy(syncLastProfil = true, aConfirmer = false)
        Etat.LISTE -> f.copy(listeLocale = true)
        Etat.QUI -> f.copy(demandeQui = false)
        Etat.CODE_PROFIL -> f.copy(verrouRequis = false)
        Etat.YOUTUBE -> f.copy(ytDansProfil = true, ytPlayerChoisi = true)
        Etat.ACCUEIL_TV -> f.copy(accueilPropose = true)
        Etat.CONTENU -> f.copy(contenuFait = true)
        Etat.GOUTS -> f.copy(goutsFait = true)
        Etat.PRET, Etat.PRET_SANS_LISTE -> f
    }

    data class BoutonsCompte(
        val connecterGoogle: Boolean,
        val reporter: Boolean,
        val passerSansCompteGoogle: Boolean,
        val cleReport: String,
        val focusSurActionPrincipale: Boolean = true,
    )

    /**
     * Offline, only the postpone button remains, labelled premier_compte_continuer_sans. A child
     * never gets the skip-without-Google option. An account that is already signed in hides both
     * the sign-in and skip options.
     */
    fun boutonsCompte(
        enLigne: Boolean,
        enfant: Boolean,
        dejaConnecteCompte: Boolean = false,
    ): BoutonsCompte = BoutonsCompte(
        connecterGoogle = enLigne && !dejaConnecteCompte,
        reporter = true,
        passerSansCompteGoogle = enLigne && !enfant && !dejaConnecteCompte,
        cleReport = if (enLigne) "commun_plus_tard" else "premier_compte_continuer_sans",
    )

    /**
     * An existing sign-in is checked first, so a signed-in child gets CONNECTE_DEJA rather than
     * REFUSE_ENFANT.
     */
    fun ouvrirAvertissement(
        enLigne: Boolean,
        enfant: Boolean,
        connecte: Boolean,
    ): IssueOuvertureAvert = when {
        connecte -> IssueOuvertureAvert.CONNECTE_DEJA
        enfant -> IssueOuvertureAvert.REFUSE_ENFANT
        !enLigne -> IssueOuvertureAvert.REFUSE_HORS_LIGNE
        else -> IssueOuvertureAvert.AVERTISSEMENT
    }

    /**
     * These are getters, so the text is looked up again on every access.
     */
    val AVERT_TITRE: String get() = PremierTextes.t("premier_avert_titre")
    val AVERT_TEXTE: String get() = PremierTextes.t("premier_avert_texte")
    val AVERT_REVENIR: String get() = PremierTextes.t("premier_avert_revenir")
    val AVERT_PASSER: String get() = PremierTextes.t("premier_avert_passer")

    val PIED_LISTE_LOCAL: String get() = PremierTextes.t("premier_pied_liste_local")

    /**
     * True only when reception was marked due and the full pass succeeded; a null recep gives
     * false.
     */
    fun receptionFinie(recep: String?, passageCompletReussi: Boolean): Boolean =
        recep == "due" && passageCompletReussi

    /**
     * n is the number of reminders shown so far, and t is the millisecond timestamp the next delay
     * runs from.
     */
    data class Rappel(val n: Int, val t: Long)
    class TexteRappel(
        val titre: String,
        val sousTitre: String,
        val boutonConnecter: String,
        val note: String?,
    )
    /**
     * Parses "n:t" at the first colon. Null input, a missing or leading colon, non-numeric parts
     * or negative values all give null. Example: "1:1000" gives Rappel(1, 1000), ":5" gives null,
     * and "1:2:3" gives null.
     */
    fun lireRappel(brut: String?): Rappel? {
        brut ?: return null
        val sep = brut.indexOf(':')
        if (sep <= 0) return null
        val n = brut.substring(0, sep).toIntOrNull() ?: return null
        val t = brut.substring(sep + 1).toLongOrNull() ?: return null
        return if (n < 0 || t < 0) null else Rappel(n, t)
    }
    fun ecrireRappel(r: Rappel): String = "${r.n}:${r.t}"

    /**
     * A reminder is due only for a postponed or local-only account that is still not signed in. It
     * also requires a return to home while online, a non-child open profile, fewer than RAPPEL_MAX
     * reminders shown and the delay for n elapsed. A clock earlier than t gives false. Example: n
     * = 1, t = 0 and maintenant = 604,800,000 gives true, because DELAIS_RAPPEL[1] is J7.
     */
    fun rappelDu(
        compte: String?,
        connecte: Boolean,
        r: Rappel?,
        maintenant: Long,
        retourAccueil: Boolean,
        enLigne: Boolean,
        enfant: Boolean,
        profilFerme: Boolean,
    ): Boolean {
        val actif = compte == COMPTE_PLUS_TARD || compte == COMPTE_LOCAL
        if (!actif || connecte) return false
        if (!retourAccueil || !enLigne || enfant || profilFerme) return false
        if (r == null || r.n >= RAPPEL_MAX) return false
        if (maintenant < r.t) return false
        return maintenant - r.t >= DELAIS_RAPPEL[r.n]
    }

    /**
     * Local-only accounts get their own texts, with a note only when carteIndex is 1. Every other
     * value of compte gets the postpone texts with no note.
     */
    fun texteRappel(compte: String?, carteIndex: Int): TexteRappel {
        if (compte == COMPTE_LOCAL) return TexteRappel(
            PremierTextes.t("premier_rappel_local_titre"),
            PremierTextes.t("premier_rappel_local_sous"),
            PremierTextes.t("premier_rappel_local_bouton"),
            if (carteIndex == 1)
                PremierTextes.t("premier_rappel_local_note")
            else null,
        )
        return TexteRappel(
            PremierTextes.t("premier_rappel_report_titre"),
            PremierTextes.t("premier_rappel_report_sous"),
            PremierTextes.t("premier_rappel_report_bouton"),
            null,
        )
    }

    /**
     * Declaration order is the priority used by choisirCarte.
     */
    enum class Carte {
        LIAISON_A_TERMINER, PHRASE_REQUISE, RAPPEL_COMPTE, AFFINEZ_GOUTS, YOUTUBE, ECRAN_ACCUEIL
    }

    /**
     * Returns the earliest-declared eligible card, or null for an empty set. Example: {YOUTUBE,
     * AFFINEZ_GOUTS} gives AFFINEZ_GOUTS.
     */
    fun choisirCarte(eligibles: Set<Carte>): Carte? = Carte.entries.firstOrNull { it in eligibles }

    /**
     * Needs at least two returns home after the first one, and either no refusal or a refusal at
     * least seven days old. Example: a refusal at 0 checked six days later gives false.
     */
    fun carteYoutubeDue(maintenant: Long, refusT: Long?, retoursApresPremierAccueil: Int): Boolean =
        retoursApresPremierAccueil >= 2 && (refusT == null || maintenant - refusT >= DELAI_YT_REFUS)

    class QuestionYoutube(
        val boutons: List<String>,
        val preselection: String?,
        val officielDisponible: Boolean,
        val raison: String,
    )

    const val YT_OFFICIEL = "officiel"
    const val YT_SMARTTUBE = "smarttube"

    /**
     * No question on phones, and none when the stored choice is a known player that is still
     * installed. Otherwise raison says whether nothing valid was chosen or the chosen player is
     * gone; an unknown stored value counts as not chosen. The official player is offered
     * everywhere except on a public ISO.
     */
    fun questionYoutube(
        p: Plateforme,
        isoPublique: Boolean,
        choisi: String?,
        installees: Set<String>,
    ): QuestionYoutube? {
        if (p == Plateforme.TEL) return null
        val pre = choisi?.takeIf { it == YT_OFFICIEL || it == YT_SMARTTUBE }
        val raison = if (pre == null) "pas-choisi" else "desinstallee"
        if (pre != null && pre in installees) return null
        return QuestionYoutube(
            boutons = listOf(YT_OFFICIEL, YT_SMARTTUBE),
            preselection = null,
            officielDisponible = p != Plateforme.ISO || !isoPublique,
            raison = raison,
        )
    }

    /**
     * Any value other than the two known players, including null, reads as no player chosen.
     */
    fun ytPlayerEffectif(brut: String?): String? =
        if (brut == YT_OFFICIEL || brut == YT_SMARTTUBE) brut else null

    data class ProfilLocal(
        val id: String,
        val enfant: Boolean = false,
        val vierge: Boolean = false,
        val test: Boolean = false,
        val supprime: Boolean = false,
        val np: Int = 0,
        val aListe: Boolean = false,
    )

    /**
     * Keeps only adult, non-test, non-deleted profiles, in their original order.
     */
    fun profilsAPublier(profils: List<ProfilLocal>): List<ProfilLocal> =
        profils.filter { !it.enfant && !it.test && !it.supprime }

    /**
     * True when the active id is not found. Otherwise true only if the active profile and every
     * other adult, non-test, non-deleted profile are blank; a non-blank child or test profile does
     * not matter.
     */
    fun localVierge(profils: List<ProfilLocal>, actifId: String): Boolean {
        val actif = profils.firstOrNull { it.id == actifId } ?: return true
        if (!actif.vierge) return false
        return profils.all { it.id == actifId || it.enfant || it.test || it.supprime || it.vierge }
    }

    enum class Origine { NEUVE, RESTAUREE, EXISTANTE }

    /**
     * The checks run in order. Any migr1 of 1 or more means an existing install, and a profiles
     * JSON means a restored one. An empty montv state means a new install. A non-empty state is
     * new only when it has neither a household/personal category nor profile files.
     */
    fun origine(
        migr1: Int,
        montvNonVide: Boolean,
        aProfilsJson: Boolean,
        aCategorieFoyerOuPerso: Boolean,
        aFichiersProfils: Boolean,
    ): Origine = when {
        migr1 >= 1 -> Origine.EXISTANTE
        aProfilsJson -> Origine.RESTAUREE
        !montvNonVide -> Origine.NEUVE
        !aCategorieFoyerOuPerso && !aFichiersProfils -> Origine.NEUVE
        else -> Origine.EXISTANTE
    }

    /**
     * A new or restored install is always fresh; an existing one is fresh only with no list and a
     * blank profile.
     */
    fun fraiche(o: Origine, sansListe: Boolean, profilVierge: Boolean): Boolean =
        o != Origine.EXISTANTE || (sansListe && profilVierge)

    fun installationAActiver(sansListe: Boolean, profilVierge: Boolean): Boolean =
        sansListe && profilVierge

    enum class ErreurDrive { AUCUNE, TRANSITOIRE, SCHEMA_SUPERIEUR }
    enum class Lecture { LU, ILLISIBLE, TROP_GROS }

    data class ProfilDrive(
        val id: String,
        val enfant: Boolean = false,
        val supprime: Boolean = false,
        val test: Boolean = false,
        val np: Int = 0,
        val protege: Boolean = false,
        val lecture: Lecture = Lecture.LU,
                val t: Long = 0L,
        val pcc: Boolean = false,
    ) {
        val adulteActif get() = !enfant && !supprime && !test
        /**
         * For an adult active profile, utile and vierge are exact opposites: any np, protection or
         * unreadable content makes the profile useful, and otherwise it is blank. A profile that
         * is not adult and active is neither.
         */
        val utile get() = adulteActif && (np > 0 || protege || lecture != Lecture.LU)
        val vierge get() = adulteActif && np == 0 && !protege && lecture == Lecture.LU
    }

    data class Reference(val profilId: String, val retenue: Boolean)

    enum class RaisonChoix { DONNEES_LOCALES, DOUTE, REFERENCE_AUTRE_PROFIL }

    /**
     * Outcome of decider: Injoignable on a Drive error, Reception for a profile already in the
     * registry, Adoption of a folder profile, Relire to read again, Choix to let the user decide,
     * and Principal when nothing is adopted.
     */
    sealed class Decision {
        data class Injoignable(val metAJour: Boolean) : Decision()
        data object Reception : Decision()
        data class Adoption(val cible: String, val importer: List<String>) : Decision()
        data object Relire : Decision()
        data class Choix(
            val raison: RaisonChoix,
            val recommande: String?,
             val importer: List<String>,
            val focusGarder: Boolean,
                        val faireReferencePermis: Boolean,
            val mentionIllisible: Boolean,
             val commencerNouveau: Boolean,
        ) : Decision()
        data class Principal(val renommerDuPrenom: Boolean, val localPublieTelQuel: Boolean) : Decision()
    }

    data class Suites(
        val listeSautee: Boolean,
        val bandeauListeManquante: Boolean,
        val contenuSaute: Boolean,
        val goutsSautes: Boolean,
    )

    /**
     * Everything decider and suites read: the folder profiles and household data, the registry
     * link and reference, and the local profiles with the active one.
     */
    data class EntreeLiaison(
        val profilsDossier: List<ProfilDrive> = emptyList(),
        val listesFoyer: Int = 0,
        val foyerPorteReglageContenu: Boolean = false,
        val reference: Reference? = null,
              val profilLieAuRegistre: String? = null,
        val erreur: ErreurDrive = ErreurDrive.AUCUNE,
        val registreFaux: Boolean = false,
        val toutesRichessesLues: Boolean = true,
               val relu: Boolean = false,
        val local: List<ProfilLocal> = emptyList(),
        val actifLocalId: String = "",
        val idProfilLocal: String = "",
        val modeLocal: Boolean = false,
        val localANomPrincipal: Boolean = true,
    )

    /**
     * The folder is doubtful when the registry is flagged as wrong, when any adult active profile
     * is too big to read, or when there is no reference and an unreadable profile is among two or
     * more adult active ones.
     */
    fun douteux(e: EntreeLiaison): Boolean {
        val profils = e.profilsDossier.filter { it.adulteActif }
        if (e.registreFaux) return true
        if (profils.any { it.lecture == Lecture.TROP_GROS }) return true
        if (e.reference == null && profils.size >= 2 && profils.any { it.lecture == Lecture.ILLISIBLE }) return true
        return false
    }

    /**
     * The referenced profile wins if it is among the useful ones. Otherwise the profile with the
     * highest np wins, with ties broken by the latest t. Example: (a, np 3, t 5) and (b, np 3, t
     * 9) gives b. An empty list gives null.
     */
    private fun recommande(utiles: List<ProfilDrive>, ref: Reference?): ProfilDrive? {
        ref?.let { r -> utiles.firstOrNull { it.id == r.profilId }?.let { return it } }
        return utiles
            .sortedWith(compareByDescending<ProfilDrive> { it.np }.thenByDescending { it.t })
            .firstOrNull()
    }

    /**
     * focusGarder is true when the local np beats the recommended one, counting 0 when there is
     * none. Without a reference, making one is allowed under that same condition. With a
     * reference, it is allowed when the local np is above zero and the reference did not win.
     * Example: the reference is the recommended profile with np 4; a local np of 2 lets the
     * reference win and forbids it, while a local np of 5 allows it.
     */
    private fun choix(
        raison: RaisonChoix,
        utiles: List<ProfilDrive>,
        ref: Reference?,
        nLocal: Int,
        doute: Boolean,
    ): Decision.Choix {
        val rec = recommande(utiles, ref)
        val recNp = rec?.np ?: 0
        val refGagne = ref != null && rec != null && rec.id == ref.profilId && recNp > nLocal
        val referencePermise = if (ref == null) nLocal > recNp else (!refGagne && nLocal > 0)
        return Decision.Choix(
            raison = raison,
            recommande = rec?.id,
            importer = utiles.map { it.id },
            focusGarder = nLocal > recNp,
            faireReferencePermis = referencePermise,
            mentionIllisible = doute,
            commencerNouveau = doute,
        )
    }

    /**
     * For a blank local profile, returns the recommended useful id if one is given. Otherwise it
     * takes the smallest other blank folder id, but only when that id sorts before localId, so
     * that between blank profiles only the one with the larger id adopts. Example: local "m" with
     * blanks ["k", "z"] gives "k"; local "c" gives null.
     */
    fun convergence(localId: String, localEstVierge: Boolean, viergesDossier: List<String>, utileRecommande: String?): String? {
        if (!localEstVierge) return null
        if (utileRecommande != null) return utileRecommande
        val venant = viergesDossier.filter { it != localId }.minOrNull() ?: return null
        return if (venant < localId) venant else null
    }

    /**
     * A Drive error ends the decision early, and SCHEMA_SUPERIEUR asks for an update. A profile
     * already in the registry gets Reception, unless an unretained reference points to another
     * folder profile. Doubtful contents get one Relire and then a Choix. Useful profiles are
     * adopted onto a blank local profile, or offered as a Choix otherwise. Blank folders may then
     * converge; failing that, the result is Principal.
     */
    fun decider(e: EntreeLiaison): Decision {
        if (e.erreur != ErreurDrive.AUCUNE) {
            return Decision.Injoignable(metAJour = e.erreur == ErreurDrive.SCHEMA_SUPERIEUR)
        }
        val dossier = e.profilsDossier.filter { it.adulteActif }
        val utiles = dossier.filter { it.utile }
        val viergesDossier = dossier.filter { it.vierge }
        val locEstVierge = localVierge(e.local, e.actifLocalId)
        // np of the active local profile, or 0 when that profile is not found.
        val nLocal = e.local.firstOrNull { it.id == e.actifLocalId }?.np ?: 0
        val ref = e.reference
        // The reference counts only if it names an adult active folder profile.
        val refV = ref?.let { r -> dossier.firstOrNull { it.id == r.profilId } }

        if (e.profilLieAuRegistre != null) {
            if (ref != null && !ref.retenue && refV != null && refV.id != e.profilLieAuRegistre) {
                return if (locEstVierge) {
                    Decision.Adoption(cible = refV.id, importer = listOf(refV.id))
                } else {
                    choix(RaisonChoix.REFERENCE_AUTRE_PROFIL, utiles, ref, nLocal, doute = false)
                }
            }
            return Decision.Reception
        }

        if (douteux(e)) {
            return if (!e.relu) Decision.Relire
            else choix(RaisonChoix.DOUTE, utiles, ref, nLocal, doute = true)
        }

        if (utiles.isNotEmpty()) {
            // Never null here, since utiles is not empty and recommande picks from it.
            val rec = recommande(utiles, ref)!!
            if (locEstVierge) {
                // dossier has at least one entry here, so this means two or more adult profiles
                // with no usable reference and some content unread: read once more, then ask.
                if (refV == null && dossier.size != 1 && !e.toutesRichessesLues) {
                    return if (!e.relu) Decision.Relire
                    else choix(RaisonChoix.DOUTE, utiles, ref, nLocal, doute = true)
                }
                return Decision.Adoption(cible = rec.id, importer = utiles.map { it.id })
            }
            return choix(RaisonChoix.DONNEES_LOCALES, utiles, ref, nLocal, doute = false)
        }

        if (viergesDossier.isNotEmpty() && locEstVierge) {
            // No recommended profile is passed, so the smallest blank folder id below the local id
            // decides.
            val au = convergence(e.idProfilLocal, true, viergesDossier.map { it.id }, null)
            if (au != null) return Decision.Adoption(cible = au, importer = listOf(au))
        }
        return Decision.Principal(
            renommerDuPrenom = locEstVierge && e.localANomPrincipal,
            localPublieTelQuel = !locEstVierge,
        )
    }

    /**
     * For Adoption, Choix or Reception: the list step is skipped when the household has a list.
     * The missing-list banner shows when a useful profile will be imported but there is no list,
     * and the content and tastes steps are skipped whenever something useful is imported. A
     * Principal that publishes as is follows the local list and skips content and tastes. A
     * renamed blank profile skips content only when the household has a list and carries the
     * content setting and some adult has settings. Injoignable and Relire skip nothing.
     */
    fun suites(d: Decision, e: EntreeLiaison): Suites {
        val listeDossier = e.listesFoyer > 0
        val listeLocale = e.local.firstOrNull { it.id == e.actifLocalId }?.aListe ?: false
        return when (d) {
            is Decision.Adoption, is Decision.Choix, Decision.Reception -> {
                val importeUn = e.profilsDossier.any { it.utile }
                Suites(listeDossier, importeUn && !listeDossier, importeUn, importeUn)
            }
            is Decision.Principal -> if (d.localPublieTelQuel) {
                Suites(listeLocale, false, true, true)
            } else {
                val adultesAvecReglage = e.profilsDossier.any { it.adulteActif && (it.pcc || it.np > 0) }
                Suites(
                    listeDossier, false,
                    listeDossier && e.foyerPorteReglageContenu && adultesAvecReglage,
                    false,
                )
            }
            else -> Suites(false, false, false, false)
        }
    }

    /**
     * Counts 0, 1 and 2 give true; 3 and above give false.
     */
    fun apresExpirationCode(renouvellementsFaits: Int): Boolean =
        renouvellementsFaits < CODES_MAX

    /**
     * Etape clears keys by passing null values to commit; StockageMemoire removes a key for a null
     * value.
     */
    interface Stockage {
               fun lire(cle: String): String?
             fun commit(valeurs: Map<String, String?>)
    }

    class StockageMemoire : Stockage {
        val donnees = LinkedHashMap<String, String>()
        override fun lire(cle: String): String? = donnees[cle]
        override fun commit(valeurs: Map<String, String?>) {
            for ((k, v) in valeurs) if (v == null) donnees.remove(k) else donnees[k] = v
        }
    }

    enum class IssueOuvertureAvert {
        AVERTISSEMENT, REFUSE_ENFANT, REFUSE_HORS_LIGNE, CONNECTE_DEJA,
    }

    /**
     * horloge supplies every timestamp that is written or compared, and defaults to the system
     * clock.
     */
    class Etape(
        private val s: Stockage,
        private val horloge: () -> Long = { System.currentTimeMillis() },
    ) {
        fun compte(): String? = s.lire(K_COMPTE)
        fun rappel(): Rappel? = lireRappel(s.lire(K_RAPPEL))
        fun enLong(): Boolean = s.lire(K_LONG) == "1"

        // Overlays the stored facts on base. Most flags are true only for one exact stored value,
        // while conv and adoption are true for any stored value. The call to disjoncteurSuspendu
        // makes the result depend on the clock.
        fun faitsAppareil(base: Faits = Faits()): Faits = base.copy(
            compte = s.lire(K_COMPTE),
            idVue = s.lire(K_ID_VUE) == "1",
            liaisonReportee = s.lire(K_LIAISON) == "reportee",
            recep = s.lire(K_RECEP),
            conv = s.lire(K_CONV) != null,
            adoption = s.lire(K_ADOPTION) != null,
            suspendu = disjoncteurSuspendu(),
            phraseOubliee = s.lire(K_PHRASE) == "oubliee",
            listeReportee = s.lire(K_LISTE) == "plus-tard",
            enLong = s.lire(K_LONG) == "1",
            accueilPropose = s.lire(K_ACCUEIL) == "1",
        )

        // Refused when signed in. Stores the postponement and arms reminder 0 from now. A blank
        // profile also sets K_LONG, which the YouTube and TV home steps in evaluer require.
        fun reporter(connecte: Boolean, profilVierge: Boolean): Boolean {
            if (connecte) return false
            val t = LinkedHashMap<String, String?>()
            t[K_COMPTE] = COMPTE_PLUS_TARD
            t[K_RAPPEL] = ecrireRappel(Rappel(0, horloge()))
            if (profilVierge) t[K_LONG] = "1"
            s.commit(t)
            return true
        }

        // Works like reporter, but stores local and is also refused for a child, matching the
        // buttons from boutonsCompte.
        fun passerSansCompte(connecte: Boolean, enfant: Boolean, profilVierge: Boolean): Boolean {
            if (connecte || enfant) return false
            val t = LinkedHashMap<String, String?>()
            t[K_COMPTE] = COMPTE_LOCAL
            t[K_RAPPEL] = ecrireRappel(Rappel(0, horloge()))
            if (profilVierge) t[K_LONG] = "1"
            s.commit(t)
            return true
        }

        // Clears the per-account keys, and also the adoption flag unless the adoption outlives the
        // registry, then stores the account id and marks the account as done. K_RAPPEL is left in
        // place, but rappelDu ignores it once compte is fait.
        fun connexionReussie(sub: String, adoptionDepasseRegistre: Boolean = false) {
            val t = LinkedHashMap<String, String?>()
            EFFACEMENT_CHANGEMENT_COMPTE.forEach { t[it] = null }
            if (!adoptionDepasseRegistre) t[K_ADOPTION] = null
            t[K_SUB] = sub
            t[K_COMPTE] = COMPTE_FAIT
            s.commit(t)
        }

        // Removing K_COMPTE lets evaluer offer the account step again while the install is still
        // fresh.
        fun changerDeCompte() {
            val t = LinkedHashMap<String, String?>()
            EFFACEMENT_CHANGEMENT_COMPTE.forEach { t[it] = null }
            t[K_ADOPTION] = null
            t[K_COMPTE] = null
            s.commit(t)
        }

        // Restarts the reminder count at 0 from now, even if reminders had already been shown.
        fun choixPlusTard() {
            val t = LinkedHashMap<String, String?>()
            EFFACEMENT_CHANGEMENT_COMPTE.forEach { t[it] = null }
            t[K_ADOPTION] = null
            t[K_COMPTE] = COMPTE_PLUS_TARD
            t[K_RAPPEL] = ecrireRappel(Rappel(0, horloge()))
            s.commit(t)
        }

        // Counts one more reminder and restarts the delay from now, so the next DELAIS_RAPPEL
        // entry applies. With nothing stored, it writes "1:now".
        fun rappelMontre() {
            val r = rappel() ?: Rappel(0, 0)
            s.commit(mapOf(K_RAPPEL to ecrireRappel(Rappel(r.n + 1, horloge()))))
        }

        // Setting n to RAPPEL_MAX stops every further reminder in rappelDu.
        fun neplusProposer() {
            s.commit(mapOf(K_RAPPEL to ecrireRappel(Rappel(RAPPEL_MAX, horloge()))))
        }
        // An existing count and timestamp are kept.
        fun armerRappelSiAbsent() {
            if (rappel() == null) s.commit(mapOf(K_RAPPEL to ecrireRappel(Rappel(0, horloge()))))
        }

        // Unlike changerDeCompte, this keeps K_COMPTE and K_SUB.
        fun apresDeconnexion() {
            val t = LinkedHashMap<String, String?>()
            EFFACEMENT_CHANGEMENT_COMPTE.forEach { t[it] = null }
            t[K_ADOPTION] = null
            s.commit(t)
        }

        // A null value deletes the stored code.
        fun gardeCode(valeur: String?) { s.commit(mapOf(K_CODE to valeur)) }
        fun code(): String? = s.lire(K_CODE)

        // Stores the state by name so that demarrageProcessus can tell where a crash happened.
        fun entrerEtat(e: Etat) {
            s.commit(mapOf(K_EN_COURS to e.name))
        }

        // On a start that follows a crash in a flow state, increments the crash count. Reaching
        // PLANTAGES_MAX also stores the time as "n:t", which starts the 24-hour suspension.
        // Example: a stored "2" followed by a crash becomes "3:now". A missing or unknown state
        // name counts nothing.
        fun demarrageProcessus(finParPlantage: Boolean) {
            val en = s.lire(K_EN_COURS)
            val etat = Etat.entries.find { it.name == en }
            if (finParPlantage && etat != null && etat.duParcours) {
                val (n, _) = plantages()
                val suivant = n + 1
                s.commit(
                    mapOf(
                        K_PLANTAGES to
                            if (suivant >= PLANTAGES_MAX) "$suivant:${horloge()}" else suivant.toString(),
                    ),
                )
            }
        }

        // Reads "n" or "n:t", and any part that cannot be parsed falls back to 0.
        private fun plantages(): Pair<Int, Long> {
            val brut = s.lire(K_PLANTAGES) ?: return 0 to 0L
            val sep = brut.indexOf(':')
            if (sep < 0) return (brut.toIntOrNull() ?: 0) to 0L
            return (brut.substring(0, sep).toIntOrNull() ?: 0) to
                (brut.substring(sep + 1).toLongOrNull() ?: 0L)
        }

        // Suspended only within 24 hours of the time stored with the limit-reaching count. After
        // that the suspension lifts by itself, but the count stays until accueilAtteint clears it.
        fun disjoncteurSuspendu(): Boolean {
            val (n, t) = plantages()
            return n >= PLANTAGES_MAX && horloge() - t < H24
        }

        // Reaching home clears the crash count, except during an active suspension, which has to
        // run its 24 hours.
        fun accueilAtteint() {
            val (n, t) = plantages()
            if (n == 0) return
            if (n >= PLANTAGES_MAX && horloge() - t < H24) return
            s.commit(mapOf(K_PLANTAGES to null))
        }
    }
}
