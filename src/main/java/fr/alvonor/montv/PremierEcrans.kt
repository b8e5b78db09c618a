/*
 * Builds the first-launch screens as plain data that a TV or phone shell later draws. Each factory
 * returns an EcranModele: a title, sentences, an optional code, checkboxes and an ordered list of
 * BoutonModele whose order is the display order. PremierLancement decides which choices exist
 * (boutonsCompte, questionYoutube, texteRappel), and the code here turns those decisions into
 * buttons, roles and the starting focus. Labels come from PremierTextes.t; the system assistant
 * can instead read them from a Textes instance through texteIso. No state is kept between calls,
 * so a screen is refreshed by calling its factory again with new inputs.
 */
package fr.alvonor.montv

/**
 * Les écrans du premier lancement, décrits comme des données que les coquilles
 * dessinent (TV ou téléphone). Ce fichier ne fabrique ni vues ni pixels : il dit
 * ce qu'on montre, avec quels boutons, et lequel a le focus au départ.
 *
 * Chaque libellé sort de [PremierTextes].
 */
object PremierEcrans {

    /**
     * 20_000 milliseconds, that is 20 seconds.
     */
    const val DELAI_LENT_MS = 20_000L
    const val DUREE_ANCIENNE_COPIE_JOURS = 30
    /**
     * The language step cannot be translated before a language is picked, so its sentence lists
     * several languages at once; isoSysteme writes the same text as a literal.
     */
    const val ISO_LANGUE_PHRASE = "Langue  ·  Language  ·  Idioma"
    /**
     * The language step also writes this title as a literal instead of going through texteIso.
     */
    const val ISO_LANGUE_TITRE = "LBC TV OS"

    /** Ce qu'un bouton fait. */
    enum class Action {
        /**
         * Several actions are reused on more than one screen. REESSAYER, for example, appears on
         * the account, injoignable, listeImpossible and network screens, so only EcranModele.id
         * tells which screen a click came from.
         */
        CONNECTER_GOOGLE, TOUT_FAIRE_TELEPHONE, REPORTER, PASSER_SANS_COMPTE_GOOGLE,
        REESSAYER, REGLAGES_WIFI,
        NOUVEAU_CODE, COPIER_CODE, REGLER_DATE,
        REVENIR, PASSER_SANS_COMPTE, CONTINUER, CHANGER_DE_COMPTE, CONTINUER_SANS_ATTENDRE,
        PLUS_TARD,
        RECUPERER, GARDER_NOUVEAU, FAIRE_REFERENCE,
        MODIFIER_LISTE,
        YOUTUBE_OFFICIEL, YOUTUBE_SMARTTUBE,
        REGLAGES_LANGUE, CONTINUER_SANS_INTERNET,
        /** La langue choisie passe par [BoutonModele.valeur]. */
        ISO_LANGUE, HEURE_AUTO, RESEAU_PRET,
        /**
         * These CARTE_ constants share their names with the two label properties near the end of
         * the object. Inside this object, Action.CARTE_PAS_MAINTENANT is the enum value and the
         * bare CARTE_PAS_MAINTENANT is the translated label.
         */
        CARTE_CONNECTER, CARTE_PAS_MAINTENANT, CARTE_NE_PLUS_PROPOSER
    }

    /** Importance d'un bouton à l'écran. */
    enum class Role {
        /**
         * compte gives PRINCIPAL to connect, or to retry when offline. choix gives it to the keep
         * button when no recommendation exists.
         */
        PRINCIPAL,
        SECONDAIRE,
        /**
         * DISCRET marks the low-priority exits: postpone, skip without an account, later, change
         * account and continue as is.
         */
        DISCRET
    }

    /**
     * Un bouton : ce qu'il fait, ce qu'il dit, son rôle et sa note éventuelle.
     * [actif] faux = visible mais inactif. [focus] = il prend le focus à l'arrivée.
     * [valeur] = une valeur propre au bouton (une langue), `null` sinon.
     */
    class BoutonModele(
        val action: Action,
        val libelle: String,
        val role: Role = Role.SECONDAIRE,
        val note: String? = null,
        val actif: Boolean = true,
        val focus: Boolean = false,
        val valeur: String? = null
    )

    /** Un écran entier, prêt à être peint. */
    class EcranModele(
        val id: Id,
        val titre: String,
        val phrases: List<String> = emptyList(),
        /** Le code à lire, quand il y en a un. */
        val code: String? = null,
        /** La phrase posée juste au-dessus du code. */
        val avantCode: String? = null,
        /** Les cases à cocher : libellé et état. */
        val coches: List<Pair<String, Boolean>> = emptyList(),
        /** Écran d'attente. */
        val attente: Boolean = false,
        val boutons: List<BoutonModele> = emptyList(),
        val pied: String? = null,
        /** Un mot posé sous les boutons. */
        val message: String? = null,
        /** L'action du retour, `null` = aucune. */
        val retour: Action? = null,
        val memePoids: Boolean = false
    ) {
        /** Vrai si l'écran offre au moins une issue : un bouton actif, un retour ou une attente. */
        val aUneSortie: Boolean
            get() = boutons.any { it.actif } || retour != null || attente

        /** Indice du premier bouton actif qui prend le focus, -1 s'il n'y en a pas. */
        val focusIndex: Int
            get() = boutons.indexOfFirst { it.focus && it.actif }
    }

    /**
     * ISO_SYSTEME is shared by every step of the system assistant, so the step cannot be recovered
     * from the id alone.
     */
    enum class Id {
        COMPTE, AVERTISSEMENT, CONNECTE, RETROUVE, RETROUVE_COCHES, INJOIGNABLE,
        CHOIX, CHARGEMENT_LISTE, LISTE_IMPOSSIBLE, YOUTUBE_APPLICATION,
        ISO_SYSTEME
    }

    /** Ce qui s'est mal passé avec le compte — ça change le texte et quelques boutons. */
    enum class ProblemeCompte { AUCUN, REFUS, DRIVE_NON_COCHE, CODE_PERIME, HEURE_FAUSSE }

    /** L'écran du compte, pour la TV (`tv = true`) ou le téléphone. */
    fun compte(
        tv: Boolean,
        enLigne: Boolean,
        enfant: Boolean,
        dejaConnecte: Boolean = false,
        code: String? = null,
        probleme: ProblemeCompte = ProblemeCompte.AUCUN,
        qrDisponible: Boolean = true,
        /** Vrai quand l'écran est atteint volontairement : le report devient une annulation. */
        volontaire: Boolean = false
    ): EcranModele {
        // Only five fields of the result are read here: connecterGoogle, reporter,
        // passerSansCompteGoogle, cleReport and focusSurActionPrincipale. They are derived from
        // connectivity, the child flag and whether an account is already linked.
        val b = PremierLancement.boutonsCompte(enLigne, enfant, dejaConnecte)
        // On a deliberate visit, the skip-without-account exit is removed and the postpone button
        // takes the common cancel key. copy leaves every other flag exactly as boutonsCompte
        // computed it.
        val actions = if (volontaire) b.copy(
            passerSansCompteGoogle = false, cleReport = "commun_annuler"
        ) else b
        // Insertion order is display order. The starting focus is the first active button with
        // focus set, as found by focusIndex.
        val boutons = mutableListOf<BoutonModele>()
        // connecterGoogle false is treated as the offline case. Both the else branch and the first
        // case of the message choice depend on it.
        if (actions.connecterGoogle) {
            // Un code périmé déplace le focus vers « nouveau code ».
            val codePerime = probleme == ProblemeCompte.CODE_PERIME
            // Example: CODE_PERIME with focusSurActionPrincipale true gives connect focus=false
            // and the new-code button focus=true, so focus starts on the second or third button,
            // not the first.
            boutons.add(
                BoutonModele(
                    Action.CONNECTER_GOOGLE,
                    PremierTextes.t("premier_compte_connecter"),
                    Role.PRINCIPAL, focus = actions.focusSurActionPrincipale && !codePerime
                )
            )
            // The whole-on-phone QR shortcut exists only on TV, and only when qrDisponible is
            // true.
            if (tv && qrDisponible) {
                boutons.add(
                    BoutonModele(
                        Action.TOUT_FAIRE_TELEPHONE,
                        PremierTextes.t("premier_compte_tv_qr"), Role.SECONDAIRE
                    )
                )
            }
            // REFUS, DRIVE_NON_COCHE and CODE_PERIME all offer a fresh code. HEURE_FAUSSE does
            // not; it gets the date button further down instead.
            if (codePerime || probleme == ProblemeCompte.REFUS
                || probleme == ProblemeCompte.DRIVE_NON_COCHE
            ) {
                boutons.add(
                    BoutonModele(
                        Action.NOUVEAU_CODE, PremierTextes.t("premier_nouveau_code"),
                        Role.SECONDAIRE, focus = codePerime
                    )
                )
            }
            // Copying the code is offered only on the phone, and only when a code was passed in.
            if (!tv && code != null) {
                boutons.add(
                    BoutonModele(
                        Action.COPIER_CODE, PremierTextes.t("premier_copier_code"),
                        Role.SECONDAIRE
                    )
                )
            }
            if (probleme == ProblemeCompte.HEURE_FAUSSE) {
                boutons.add(
                    BoutonModele(
                        Action.REGLER_DATE, PremierTextes.t("premier_regler_date"),
                        Role.SECONDAIRE
                    )
                )
            }
        } else {
            // Hors ligne : pas de bouton de connexion.
            boutons.add(
                BoutonModele(
                    Action.REESSAYER, PremierTextes.t("premier_reessayer"),
                    Role.PRINCIPAL, focus = true
                )
            )
            // Wi-Fi settings appear only on TV. On the phone, the offline screen has just retry,
            // plus the postpone and skip exits when they are allowed.
            if (tv) {
                boutons.add(
                    BoutonModele(
                        Action.REGLAGES_WIFI,
                        PremierTextes.t("premier_reglages_wifi"), Role.SECONDAIRE
                    )
                )
            }
        }
        // The label key comes from actions.cleReport, which is the common cancel key when
        // volontaire is true.
        if (actions.reporter) {
            boutons.add(
                BoutonModele(
                    Action.REPORTER, PremierTextes.t(actions.cleReport),
                    Role.DISCRET
                )
            )
        }
        if (actions.passerSansCompteGoogle) {
            boutons.add(
                BoutonModele(
                    Action.PASSER_SANS_COMPTE_GOOGLE,
                    PremierTextes.t("premier_compte_passer"), Role.DISCRET
                )
            )
        }
        // The first matching case wins, so offline overrides any probleme. CODE_PERIME and AUCUN
        // produce no message; the focus move covers the former.
        val message = when {
            !actions.connecterGoogle -> PremierTextes.t("premier_compte_hors_ligne")
            probleme == ProblemeCompte.REFUS ->
                PremierTextes.t("premier_compte_refus")
            probleme == ProblemeCompte.DRIVE_NON_COCHE ->
                PremierTextes.t("premier_compte_drive_non_coche")
            probleme == ProblemeCompte.HEURE_FAUSSE ->
                PremierTextes.t("premier_compte_heure_fausse")
            else -> null
        }
        // The code and its lead-in sentence are dropped when offline, even if a code was passed.
        // attente is true only online with a code and probleme AUCUN, so any problem ends the
        // waiting state. Back maps to REPORTER whatever the flags above say.
        return EcranModele(
            id = Id.COMPTE,
            titre = PremierTextes.t("premier_compte_titre"),
            phrases = listOf(
                PremierTextes.t("premier_compte_phrase")
            ),
            code = if (actions.connecterGoogle) code else null,
            // La phrase au-dessus du code diffère entre la TV et le téléphone.
            avantCode = if (actions.connecterGoogle && code != null) {
                // Only the choice of sentence depends on tv; whether a sentence exists depends on
                // connectivity and on the code.
                if (tv) PremierTextes.t("premier_compte_tv_avant_code")
                else PremierTextes.t("premier_compte_tel_avant_code")
            } else null,
            attente = actions.connecterGoogle && code != null && probleme == ProblemeCompte.AUCUN,
            boutons = boutons,
            pied = PremierTextes.t("premier_compte_pied"),
            message = message,
            retour = Action.REPORTER
        )
    }

    /** L'avertissement avant de passer sans compte. */
    fun avertissement(): EcranModele = EcranModele(
        id = Id.AVERTISSEMENT,
        titre = PremierTextes.t("premier_avert_titre"),
        phrases = listOf(
            PremierTextes.t("premier_avert_texte")
        ),
        boutons = listOf(
            BoutonModele(Action.REVENIR, PremierTextes.t("premier_avert_revenir"), Role.PRINCIPAL, focus = true),
            BoutonModele(Action.PASSER_SANS_COMPTE, PremierTextes.t("premier_avert_passer"), Role.SECONDAIRE)
        ),
        retour = Action.REVENIR
    )

    /** La confirmation du compte connecté. */
    fun connecte(identite: String): EcranModele = EcranModele(
        id = Id.CONNECTE,
        titre = PremierTextes.t("premier_connecte_titre"),
        phrases = listOf(identite),
        boutons = listOf(
            BoutonModele(Action.CONTINUER, PremierTextes.t("commun_continuer"), Role.PRINCIPAL, focus = true),
            BoutonModele(Action.CHANGER_DE_COMPTE, PremierTextes.t("premier_connecte_changer"), Role.DISCRET)
        )
    )

    /**
     * Waiting screen shown while data is recovered. Until lent is true it has no button, and
     * aUneSortie holds only through attente. lent adds the still-running sentence and a focused
     * continue button.
     */
    fun retrouve(lent: Boolean): EcranModele = EcranModele(
        id = Id.RETROUVE,
        titre = PremierTextes.t("premier_retrouve_titre"),
        phrases = if (lent) listOf(PremierTextes.t("premier_toujours_en_cours")) else emptyList(),
        attente = true,
        boutons = continuerSiLent(lent)
    )

    /**
     * Same behaviour as retrouve, plus three checkboxes in a fixed order: profiles, lists, tastes.
     * Each is paired with the boolean passed for it.
     */
    fun retrouveCoches(
        profils: Boolean, listes: Boolean, gouts: Boolean, lent: Boolean
    ): EcranModele = EcranModele(
        id = Id.RETROUVE_COCHES,
        titre = PremierTextes.t("premier_retrouve_titre_coches"),
        phrases = if (lent) listOf(PremierTextes.t("premier_toujours_en_cours")) else emptyList(),
        coches = listOf(
            PremierTextes.t("premier_coche_profils") to profils,
            PremierTextes.t("premier_coche_listes") to listes,
            PremierTextes.t("premier_coche_gouts") to gouts
        ),
        attente = true,
        boutons = continuerSiLent(lent)
    )

    // Le bouton « continuer » n'apparaît que si l'attente dure.
    private fun continuerSiLent(lent: Boolean) =
        if (lent) listOf(
            BoutonModele(
                Action.CONTINUER, PremierTextes.t("commun_continuer"),
                Role.PRINCIPAL, focus = true
            )
        ) else emptyList()

    /**
     * Back and the discreet button both map to PLUS_TARD, so pressing back is the same as choosing
     * later.
     */
    fun injoignable(): EcranModele = EcranModele(
        id = Id.INJOIGNABLE,
        titre = PremierTextes.t("premier_injoignable_titre"),
        phrases = listOf(
            PremierTextes.t("premier_injoignable_phrase")
        ),
        boutons = listOf(
            BoutonModele(Action.REESSAYER, PremierTextes.t("premier_reessayer"), Role.PRINCIPAL, focus = true),
            BoutonModele(Action.PLUS_TARD, PremierTextes.t("commun_plus_tard"), Role.DISCRET)
        ),
        retour = Action.PLUS_TARD
    )

    /** La liste se charge ; si c'est lent, on propose de continuer sans attendre. */
    fun chargementListe(lent: Boolean): EcranModele = if (!lent) {
        // The positional arguments fill id and titre. The fast case has no button and no sentence;
        // attente alone gives it an exit.
        EcranModele(
            Id.CHARGEMENT_LISTE, PremierTextes.t("premier_chargement_titre"),
            attente = true
        )
    } else {
        // Once loading is slow, the title changes, a sentence is added, and the only button lets
        // the user stop waiting while attente stays true.
        EcranModele(
            id = Id.CHARGEMENT_LISTE,
            titre = PremierTextes.t("premier_chargement_lent_titre"),
            phrases = listOf(
                PremierTextes.t("premier_chargement_lent_phrase")
            ),
            attente = true,
            boutons = listOf(
                BoutonModele(Action.CONTINUER_SANS_ATTENDRE, PremierTextes.t("premier_chargement_sans_attendre"), Role.PRINCIPAL, focus = true)
            )
        )
    }

    /** La liste n'a pas pu être chargée, avec trois issues. */
    fun listeImpossible(): EcranModele = EcranModele(
        id = Id.LISTE_IMPOSSIBLE,
        titre = PremierTextes.t("premier_liste_impossible_titre"),
        boutons = listOf(
            BoutonModele(Action.REESSAYER, PremierTextes.t("premier_reessayer"), Role.PRINCIPAL, focus = true),
            BoutonModele(Action.MODIFIER_LISTE, PremierTextes.t("premier_modifier_liste"), Role.SECONDAIRE),
            BoutonModele(Action.PLUS_TARD, PremierTextes.t("commun_plus_tard"), Role.DISCRET)
        ),
        retour = Action.PLUS_TARD
    )

    /** Le nombre d'éléments, au singulier ou au pluriel. */
    private fun elements(n: Int): String =
        if (n > 1) PremierTextes.t("premier_choix_element_autres", n)
        else PremierTextes.t("premier_choix_element_un", n)

    /**
     * Le choix entre la liste locale et celle du compte.
     * [recommandeNom] = le nom de la liste recommandée, s'il est connu.
     */
    fun choix(
        d: PremierLancement.Decision.Choix,
        nLocal: Int, nCompte: Int,
        recommandeNom: String? = null
    ): EcranModele {
        // The sentences come in this order: the intro, the two counts, then a note about
        // unreadable data when the decision sets mentionIllisible.
        val phrases = buildList {
            add(PremierTextes.t("premier_choix_aussi"))
            // elements uses the plural key only when n is above 1, so 0 and 1 both take the
            // singular key. For example, nLocal 5 gives the plural key with argument 5, and
            // nCompte 1 gives the singular key with 1.
            val l = elements(nLocal)
            val g = elements(nCompte)
            // When the recommended name is known, a different key receives it as a third argument
            // after the two count strings.
            add(
                if (recommandeNom != null)
                    PremierTextes.t(
                        "premier_choix_compteurs_nom", l, g, recommandeNom
                    )
                else PremierTextes.t("premier_choix_compteurs", l, g)
            )
            if (d.mentionIllisible) {
                add(PremierTextes.t("premier_choix_illisible"))
            }
        }
        val boutons = mutableListOf<BoutonModele>()
        // RECUPERER exists only when there is a recommendation. Its note receives 30 as its
        // argument, and its focus gives way when focusGarder is set.
        if (d.recommande != null) {
            boutons.add(
                BoutonModele(
                    Action.RECUPERER, PremierTextes.t("premier_choix_recuperer"),
                    Role.PRINCIPAL,
                    note = PremierTextes.t("premier_choix_recuperer_note", 30),
                    focus = !d.focusGarder
                )
            )
        }
        // Focus examples: recommande null gives keep PRINCIPAL with focus; a recommendation with
        // focusGarder false gives focus to RECUPERER; a recommendation with focusGarder true gives
        // it to keep. In each case exactly one of the two buttons is focused.
        boutons.add(
            BoutonModele(
                Action.GARDER_NOUVEAU, PremierTextes.t("premier_choix_garder"),
                // Sans recommandation, garder devient l'action principale.
                if (d.recommande == null) Role.PRINCIPAL else Role.SECONDAIRE,
                focus = d.focusGarder || d.recommande == null
            )
        )
        // FAIRE_REFERENCE is added only when the decision allows it, and it always sits between
        // keep and later.
        if (d.faireReferencePermis) {
            boutons.add(
                BoutonModele(
                    Action.FAIRE_REFERENCE, PremierTextes.t("premier_choix_reference"),
                    Role.SECONDAIRE
                )
            )
        }
        // PLUS_TARD is always the last button, and back maps to it as well.
        boutons.add(
            BoutonModele(
                Action.PLUS_TARD, PremierTextes.t("commun_plus_tard"), Role.DISCRET
            )
        )
        return EcranModele(
            id = Id.CHOIX,
            titre = PremierTextes.t("premier_choix_titre"),
            phrases = phrases,
            pied = PremierTextes.t("premier_choix_pied"),
            boutons = boutons,
            retour = Action.PLUS_TARD
        )
    }

    /** La question de l'application YouTube, ou `null` s'il n'y a rien à demander. */
    fun youtubeApplication(
        p: PremierLancement.Plateforme,
        isoPublique: Boolean,
        choisi: String?,
        installees: Set<String>
    ): EcranModele? {
        // PremierLancement decides whether there is anything to ask. A null question makes this
        // function return null, so no screen is produced.
        val q = PremierLancement.questionYoutube(
            p, isoPublique, choisi, installees
        ) ?: return null
        val boutons = mutableListOf<BoutonModele>()
        // Le focus va au premier bouton disponible.
        var focusDonne = false
        // q.boutons holds string ids and its order is kept. The id "officiel" maps to
        // YOUTUBE_OFFICIEL, and any other id maps to YOUTUBE_SMARTTUBE.
        for (id in q.boutons) {
            val officiel = id == "officiel"
            // Only the official entry can be unavailable, when q.officielDisponible is false; it
            // then stays visible but inactive.
            val disponible = !officiel || q.officielDisponible
            // focusDonne makes focus go to the first available entry only. Example: with the
            // official entry first and unavailable, it gets focus false and the next entry gets
            // focus true; with both available, only the first is focused.
            val focus = disponible && !focusDonne
            if (focus) {
                focusDonne = true
            }
            boutons.add(
                BoutonModele(
                    action = if (officiel) Action.YOUTUBE_OFFICIEL else Action.YOUTUBE_SMARTTUBE,
                    libelle = if (officiel) "YouTube" else "SmartTube",
                    role = Role.SECONDAIRE,
                    note = when {
                        // Notes are checked in priority order: unavailable, then installed when
                        // the raw id is in installees, otherwise the to-install note. So the
                        // installed note shows only if installees uses the same id strings.
                        !disponible -> PremierTextes.t("premier_yt_non_disponible")
                        id in installees -> PremierTextes.t("premier_yt_installee")
                        else -> PremierTextes.t("premier_yt_a_installer")
                    },
                    actif = disponible,
                    focus = focus
                )
            )
        }
        val phrases = buildList {
            // A raison of "desinstallee" puts an extra sentence before the two usual ones.
            if (q.raison == "desinstallee") {
                add(PremierTextes.t("premier_yt_desinstallee"))
            }
            add(PremierTextes.t("premier_yt_phrase"))
            add(PremierTextes.t("premier_yt_question"))
        }
        // Among the screens built here, only this one sets memePoids. All its buttons are
        // SECONDAIRE, so no choice is favoured.
        return EcranModele(
            id = Id.YOUTUBE_APPLICATION,
            titre = PremierTextes.t("premier_yt_titre"),
            phrases = phrases,
            boutons = boutons,
            retour = Action.PLUS_TARD,
            memePoids = true
        )
    }

    /** Les textes de l'assistant, pris dans [textes] s'il est fourni, sinon dans [PremierTextes]. */
    private fun texteIso(
        textes: Textes?, cle: IsoAssistant.Cle, vararg args: Any
    ): String = if (textes != null) {
        // The Textes path receives the argument array as one value, while the fallback spreads it
        // into separate arguments of PremierTextes.t.
        textes.texte(cle.ressource, args)
    } else PremierTextes.t(cle.ressource, *args)

    /**
     * Builds one screen for each assistant step. etatReseau defaults from liaison: any link other
     * than AUCUNE counts as VALIDE, so AUCUN_MATERIEL is reached only when it is passed in
     * explicitly.
     */
    fun isoSysteme(
        etape: IsoAssistant.EtapeSysteme,
        liaison: IsoAssistant.Liaison,
        heure: String, date: String, fuseau: String,
        t: Textes? = null,
        /** L'état du réseau ; par défaut déduit de [liaison]. */
        etatReseau: IsoAssistant.EtatReseau =
            if (liaison != IsoAssistant.Liaison.AUCUNE) IsoAssistant.EtatReseau.VALIDE
            else IsoAssistant.EtatReseau.A_CONNECTER,
        verdict: IsoAssistant.VerdictHeure = IsoAssistant.VerdictHeure.INCONNU,
        ecart: String = ""
    ): EcranModele = when (etape) {
        // The language step uses fixed text and each language's own name, not texteIso. Each
        // button carries its language tag in valeur, and the first entry of LANGUES gets the
        // focus.
        IsoAssistant.EtapeSysteme.LANGUE -> EcranModele(
            id = Id.ISO_SYSTEME,
            titre = "LBC TV OS",
            phrases = listOf("Langue  ·  Language  ·  Idioma"),
            // La première langue prend le focus.
            boutons = IsoAssistant.LANGUES.mapIndexed { i, li ->
                BoutonModele(
                    action = Action.ISO_LANGUE,
                    libelle = li.nom,
                    role = Role.SECONDAIRE,
                    focus = (i == 0),
                    valeur = li.tag
                )
            }
        )
        // No branch here sets a back action, so back does nothing at this step. Only VALIDE offers
        // CONTINUER, and A_CONNECTER adds a waiting message under its single Wi-Fi button.
        IsoAssistant.EtapeSysteme.RESEAU -> when (etatReseau) {
            // The sentence comes from the real liaison through cleLiaison. Choosing another Wi-Fi
            // network stays available as a secondary button.
            IsoAssistant.EtatReseau.VALIDE -> EcranModele(
                id = Id.ISO_SYSTEME,
                titre = texteIso(t, IsoAssistant.Cle.RESEAU_TITRE),
                phrases = listOf(texteIso(t, IsoAssistant.cleLiaison(liaison))),
                boutons = listOf(
                    BoutonModele(
                        Action.CONTINUER,
                        texteIso(t, IsoAssistant.Cle.CONTINUER),
                        Role.PRINCIPAL, focus = true
                    ),
                    BoutonModele(
                        Action.REGLAGES_WIFI,
                        texteIso(t, IsoAssistant.Cle.WIFI_CHOISIR),
                        Role.SECONDAIRE
                    )
                ),
                retour = null
            )
            // Aucun matériel réseau : on ne peut que réessayer.
            IsoAssistant.EtatReseau.AUCUN_MATERIEL -> EcranModele(
                id = Id.ISO_SYSTEME,
                titre = texteIso(t, IsoAssistant.Cle.RESEAU_TITRE),
                phrases = listOf(
                    texteIso(t, IsoAssistant.Cle.RESEAU_OBLIGATOIRE),
                    texteIso(t, IsoAssistant.Cle.RESEAU_SANS_MATERIEL),
                    texteIso(t, IsoAssistant.Cle.RESEAU_SANS_MATERIEL_AIDE)
                ),
                boutons = listOf(
                    BoutonModele(
                        Action.REESSAYER,
                        texteIso(t, IsoAssistant.Cle.REESSAYER),
                        Role.PRINCIPAL, focus = true
                    )
                )
            )
            // Pas encore connecté : seul le choix du Wi-Fi est proposé.
            IsoAssistant.EtatReseau.A_CONNECTER -> EcranModele(
                id = Id.ISO_SYSTEME,
                titre = texteIso(t, IsoAssistant.Cle.RESEAU_TITRE),
                phrases = listOf(
                    texteIso(t, IsoAssistant.Cle.RESEAU_OBLIGATOIRE),
                    texteIso(t, IsoAssistant.cleLiaison(IsoAssistant.Liaison.AUCUNE)),
                    texteIso(t, IsoAssistant.Cle.RESEAU_AUCUN_AIDE)
                ),
                boutons = listOf(
                    BoutonModele(
                        Action.REGLAGES_WIFI,
                        texteIso(t, IsoAssistant.Cle.WIFI_CHOISIR),
                        Role.PRINCIPAL, focus = true
                    )
                ),
                message = texteIso(t, IsoAssistant.Cle.RESEAU_ATTENTE),
                retour = null
            )
        }
        // The two lines, time with date and then the time zone, are shared by every verdict
        // branch. heure, date and fuseau are used only at this step.
        IsoAssistant.EtapeSysteme.HEURE -> {
            val lignes = mutableListOf(
                texteIso(t, IsoAssistant.Cle.HEURE_PHRASE, heure, date),
                texteIso(t, IsoAssistant.Cle.HEURE_FUSEAU, fuseau)
            )
            // FAUSSE and DECALEE both focus the automatic-time button; only DECALEE adds a
            // discreet continue-as-is and passes ecart into its message. Any other verdict,
            // including the default INCONNU, focuses CONTINUER with manual setting as the second
            // choice.
            when (verdict) {
                IsoAssistant.VerdictHeure.FAUSSE -> EcranModele(
                    id = Id.ISO_SYSTEME,
                    titre = texteIso(t, IsoAssistant.Cle.HEURE_TITRE),
                    phrases = lignes,
                    boutons = listOf(
                        BoutonModele(
                            Action.HEURE_AUTO,
                            texteIso(t, IsoAssistant.Cle.HEURE_AUTO),
                            Role.PRINCIPAL, focus = true
                        ),
                        BoutonModele(
                            Action.REGLER_DATE,
                            texteIso(t, IsoAssistant.Cle.HEURE_REGLER),
                            Role.SECONDAIRE
                        )
                    ),
                    message = texteIso(t, IsoAssistant.Cle.HEURE_FAUSSE)
                )
                // Heure décalée : on propose aussi de continuer telle quelle.
                IsoAssistant.VerdictHeure.DECALEE -> EcranModele(
                    id = Id.ISO_SYSTEME,
                    titre = texteIso(t, IsoAssistant.Cle.HEURE_TITRE),
                    phrases = lignes,
                    boutons = listOf(
                        BoutonModele(
                            Action.HEURE_AUTO,
                            texteIso(t, IsoAssistant.Cle.HEURE_AUTO),
                            Role.PRINCIPAL, focus = true
                        ),
                        BoutonModele(
                            Action.REGLER_DATE,
                            texteIso(t, IsoAssistant.Cle.HEURE_REGLER),
                            Role.SECONDAIRE
                        ),
                        BoutonModele(
                            Action.CONTINUER,
                            texteIso(t, IsoAssistant.Cle.HEURE_CORRECT),
                            Role.DISCRET
                        )
                    ),
                    message = texteIso(t, IsoAssistant.Cle.HEURE_DECALEE, ecart)
                )
                else -> EcranModele(
                    id = Id.ISO_SYSTEME,
                    titre = texteIso(t, IsoAssistant.Cle.HEURE_TITRE),
                    phrases = lignes,
                    boutons = listOf(
                        BoutonModele(
                            Action.CONTINUER,
                            texteIso(t, IsoAssistant.Cle.HEURE_CORRECT),
                            Role.PRINCIPAL, focus = true
                        ),
                        BoutonModele(
                            Action.REGLER_DATE,
                            texteIso(t, IsoAssistant.Cle.HEURE_REGLER),
                            Role.SECONDAIRE
                        )
                    )
                )
            }
        }
        // The final step is a title-only waiting screen with no buttons; attente is its only exit.
        IsoAssistant.EtapeSysteme.FAIT -> EcranModele(
            id = Id.ISO_SYSTEME,
            titre = texteIso(t, IsoAssistant.Cle.FIN_TITRE),
            attente = true
        )
    }

    /** La carte de rappel de compte. */
    fun carteRappel(compte: String?, carteIndex: Int): CarteModele {
        // texteRappel receives the account name, which may be null, and the card index. Its four
        // texts go into CarteModele in constructor order.
        val r = PremierLancement.texteRappel(compte, carteIndex)
        return CarteModele(r.titre, r.sousTitre, r.boutonConnecter, r.note)
    }

    /** Les libellés des deux issues de la carte de rappel. */
    val CARTE_PAS_MAINTENANT: String
        get() = PremierTextes.t("premier_carte_pas_maintenant")
    /**
     * Each access calls PremierTextes.t again, as CARTE_PAS_MAINTENANT above does, so neither
     * label is cached.
     */
    val CARTE_NE_PLUS_PROPOSER: String
        get() = PremierTextes.t("premier_carte_ne_plus_proposer")

    /** La carte de rappel, décrite comme les autres écrans. */
    class CarteModele(
        val titre: String,
        val sousTitre: String,
        val boutonConnecter: String,
        val note: String?
    )
}
