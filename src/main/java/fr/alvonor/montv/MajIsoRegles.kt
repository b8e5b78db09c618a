package fr.alvonor.montv

// Règles pures des mises à jour : aucun import android, les données matérielles (heure, espace,
// réseau, facturation…) arrivent toutes en paramètres.
object MajIsoRegles {

    enum class Cause { DEMARRAGE, RESEAU, PERIODIQUE, REESSAI, ECRAN, ACCUEIL, MANUEL }

    enum class Mode(val cle: String) { AUTO("auto"), PREVENIR("prevenir"), JAMAIS("jamais") }

    enum class Verif { OUI, NON_PAS_ISO, NON_JAMAIS, NON_PAS_RESEAU, NON_TROP_TOT, NON_ATTENTE_REESSAI, NON_INSTALLATION_SEULE }

    enum class Suite { A_JOUR, RETROGRADATION_REFUSEE, LISTE_NOIRE, CANAL_REFUSE, ABI_INCOMPATIBLE, URL_REFUSEE, PREVENIR, TELECHARGER }
    enum class Telechargement { OUI, PAS_RESEAU, LECTURE, RESEAU_FACTURE, ESPACE_INSUFFISANT }
    enum class Reprise { AJOUTER, REPARTIR, DEJA_COMPLET }
    enum class Refus { AUCUN, EMPREINTE_ABSENTE, TAILLE, EMPREINTE, NOM_PAQUET, VERSION, SIGNATURE_ILLISIBLE, SIGNATURE }
    enum class Moment { MAINTENANT, REPORTER_LECTURE, REPORTER_ASSISTANT, REPORTER_ACTIVITE }
    enum class Retour { RIEN, RETOUR_ARRIERE }
    enum class Issue { SUCCES, ABANDONNER_ET_REESSAYER, PROPOSER_BOITE, REESSAYER, ECHEC_DEFINITIF }

    // Statuts d'installation ; -1 signale qu'une action de l'utilisateur est attendue.
    const val STATUT_ACTION_UTILISATEUR = -1

    const val STATUT_SUCCES = 0

    const val STATUT_ECHEC = 1

    const val STATUT_BLOQUE = 2

    const val STATUT_ANNULE = 3

    const val STATUT_INVALIDE = 4

    const val STATUT_CONFLIT = 5

    const val STATUT_STOCKAGE = 6

    const val STATUT_INCOMPATIBLE = 7

    const val STATUT_DELAI = 8

    // Nombre de démarrages non terminés, dans la fenêtre des plantages, qui déclenche le retour arrière.
    const val SEUIL_DEMARRAGES_NON_TERMINES = 3

    const val PERIODE_MS = 6L * 60 * 60 * 1000L
    const val PERIODE_MIN_MS = 5L * 60 * 60 * 1000L
    const val MIN_ENTRE_VERIFICATIONS_MS = 30L * 60 * 1000L

    const val VALIDATION_ACCUEIL_MS = 30L * 1000L
    const val INACTIVITE_ACCUEIL_MS = 2L * 60 * 1000L
    const val DUREE_SURVEILLANCE_MS = 48L * 60 * 60 * 1000L

    const val FENETRE_PLANTAGES_MS = 10L * 60 * 1000L

    const val DELAI_REPORT_MS = 15L * 60 * 1000L

    // Quinze minutes, une heure, six heures ; au-delà du troisième échec on reste sur le dernier.
    val DELAIS_REESSAI_MS = longArrayOf(15L * 60 * 1000, 60L * 60 * 1000, 6L * 60 * 60 * 1000)

    const val TAILLE_MAX_OCTETS = 400L * 1024 * 1024
    const val MARGE_ESPACE_OCTETS = 150L * 1024 * 1024
    const val NOM_PAQUET = BuildConfig.APPLICATION_ID

    // Sept jours pendant lesquels une version rejetée n'est plus proposée.
    const val DUREE_LISTE_NOIRE_MS = 7L * 24 * 60 * 60 * 1000

    const val TAILLE_MIN_OCTETS = 5L * 1024 * 1024

    /**
     * Null or unknown values fall back to AUTO.
     */
    fun lireMode(brut: String?): Mode = Mode.entries.firstOrNull { it.cle == brut } ?: Mode.AUTO

    // Une demande explicite ou manuelle passe outre les délais ; l'écran et l'accueil ne servent
    // qu'à installer, jamais à vérifier.
    fun verifier(iso: Boolean, mode: Mode, cause: Cause, explicite: Boolean, premiere: Boolean, reseauValide: Boolean, maintenant: Long, derniereVerification: Long, prochainEssai: Long): Verif = when {
        !iso -> Verif.NON_PAS_ISO
        // JAMAIS blocks only automatic checks; explicit or MANUEL requests still go through.
        mode == Mode.JAMAIS && !explicite && cause != Cause.MANUEL -> Verif.NON_JAMAIS
        // No network refuses even explicit requests.
        !reseauValide -> Verif.NON_PAS_RESEAU
        explicite || cause == Cause.MANUEL -> Verif.OUI
        !explicite && (cause == Cause.ECRAN || cause == Cause.ACCUEIL) -> Verif.NON_INSTALLATION_SEULE
        !explicite && maintenant < prochainEssai -> Verif.NON_ATTENTE_REESSAI
        // A first check skips the minimum interval but not a pending retry wait.
        !explicite && premiere -> Verif.OUI
        !explicite && cause == Cause.DEMARRAGE && maintenant - derniereVerification < MIN_ENTRE_VERIFICATIONS_MS -> Verif.NON_TROP_TOT
        !explicite && cause == Cause.RESEAU && maintenant - derniereVerification < MIN_ENTRE_VERIFICATIONS_MS -> Verif.NON_TROP_TOT
        // A periodic check passes after 5 h, one hour less than PERIODE_MS.
        !explicite && cause == Cause.PERIODIQUE && maintenant - derniereVerification < PERIODE_MIN_MS -> Verif.NON_TROP_TOT
        else -> Verif.OUI
    }

    // Un canal absent vaut « stable ».
    fun canalAccepte(canal: String?): Boolean = canal.isNullOrBlank() || canal.trim().equals("stable", true)

    // HTTPS obligatoire, et l'hôte doit être le site lui-même ou l'un de ses sous-domaines.
    fun urlAutorisee(url: String?, hoteSite: String): Boolean {
        val brut = url?.trim().orEmpty()
        if (!brut.startsWith("https://", ignoreCase = true)) return false
        val reste = brut.substring("https://".length)
        // The authority ends at the first '/', '?' or '#', so a host cannot be hidden after them.
        val autorite = reste.substringBefore('/').substringBefore('?').substringBefore('#')

        // Refuse les informations d'utilisateur et les barres obliques inverses dans l'autorité.
        if (autorite.contains('@') || autorite.contains('\\')) return false
        val hote = autorite.substringBefore(':').lowercase()
        val site = hoteSite.lowercase()
        // The leading dot is required: for site "exemple.fr", "cdn.exemple.fr" passes but
        // "autreexemple.fr" fails. Any port is ignored.
        return hote == site || hote.endsWith(".$site")
    }

    // Format « code:horodatage », entrées séparées par des points-virgules ; les entrées illisibles sont ignorées.
    fun lireNoires(brut: String?): Map<Long, Long> {
        val noires = mutableMapOf<Long, Long>()
        if (brut.isNullOrBlank()) return noires
        for (morceau in brut.split(';')) {
            val code = morceau.substringBefore(':').trim().toLongOrNull() ?: continue
            val quand = morceau.substringAfter(':', "").trim().toLongOrNull() ?: continue
            // If a code appears twice, the later entry wins.
            noires[code] = quand
        }
        return noires
    }

    fun ecrireNoires(m: Map<Long, Long>): String = m.entries.joinToString(";") { "${it.key}:${it.value}" }

    fun estNoire(code: Long, noires: Map<Long, Long>, maintenant: Long): Boolean {
        val quand = noires[code] ?: return false
        val age = maintenant - quand
        // A negative age, from a clock set back, does not count as blacklisted. An entry expires
        // after exactly seven days.
        return age in 0 until DUREE_LISTE_NOIRE_MS
    }

    // Purge les entrées expirées puis inscrit le code à l'instant présent.
    fun ajouterNoire(noires: Map<Long, Long>, code: Long, maintenant: Long): Map<Long, Long> {
        // Expired or future-dated entries are dropped. Re-adding a code restarts its seven days.
        val gardees = noires.filterValues { quand -> val age = maintenant - quand; age in 0 until DUREE_LISTE_NOIRE_MS }
        return gardees + (code to maintenant)
    }

    fun apresVerification(mode: Mode, explicite: Boolean, installee: Long, d: Distante, noires: Map<Long, Long>, maintenant: Long, abiConvient: Boolean, hoteSite: String): Suite = when {
        // Equality is tested first so it is reported as up to date, not as a refused downgrade.
        d.code == installee -> Suite.A_JOUR
        !plusRecente(d.code, installee) -> Suite.RETROGRADATION_REFUSEE
        !canalAccepte(d.canal) -> Suite.CANAL_REFUSE
        !urlAutorisee(d.url, hoteSite) -> Suite.URL_REFUSEE
        !abiConvient -> Suite.ABI_INCOMPATIBLE
        estNoire(d.code, noires, maintenant) -> Suite.LISTE_NOIRE
        mode == Mode.PREVENIR && !explicite -> Suite.PREVENIR
        else -> Suite.TELECHARGER
    }

    // Un réseau facturé n'est accepté que sur demande explicite.
    fun peutTelecharger(reseauValide: Boolean, lecture: Boolean, facture: Boolean, explicite: Boolean, libre: Long, taille: Long): Telechargement = when {
        !reseauValide -> Telechargement.PAS_RESEAU
        // Playback blocks even an explicit download.
        lecture -> Telechargement.LECTURE
        facture && !explicite -> Telechargement.RESEAU_FACTURE
        !espaceSuffisant(libre, taille) -> Telechargement.ESPACE_INSUFFISANT
        else -> Telechargement.OUI
    }

    // Seul un 206 permet de reprendre ; un 416 sur l'octet final signifie que le fichier est déjà complet.
    fun reponseReprise(codeHttp: Int, octetDemande: Long, tailleTotale: Long): Reprise = when {
        // A requested offset of zero or less always restarts from scratch, whatever the HTTP code.
        octetDemande <= 0L -> Reprise.REPARTIR
        codeHttp == 206 -> Reprise.AJOUTER
        // A 416 means complete only when the requested byte equals the known total size, such as
        // 1000 requested of 1000; any other 416 restarts.
        codeHttp == 416 && tailleTotale > 0L && octetDemande == tailleTotale -> Reprise.DEJA_COMPLET
        else -> Reprise.REPARTIR
    }

    /**
     * Null gives "". "AB:cd" becomes "abcd".
     */
    fun normaliser(hex: String?): String = (hex ?: "").trim().lowercase().replace(":", "").replace(" ", "")

    // Les deux ensembles d'empreintes, une fois normalisés, doivent être non vides et identiques.
    fun signatureIdentique(installee: Set<String>, archive: Set<String>): Boolean {
        val empreintesInstallee = installee.map { normaliser(it) }.filter { it.isNotEmpty() }.toSet()
        val empreintesArchive = archive.map { normaliser(it) }.filter { it.isNotEmpty() }.toSet()
        // Entries that normalise to empty are ignored. Order and duplicates do not matter.
        return empreintesInstallee.isNotEmpty() && empreintesArchive.isNotEmpty() && empreintesInstallee == empreintesArchive
    }

    // Contrôle de l'archive téléchargée avant installation ; le premier refus rencontré l'emporte.
    fun controler(attendu: Distante, nomInstalle: String, codeInstalle: Long, signaturesInstallee: Set<String>, f: Fichier): Refus = when {

        normaliser(attendu.sha256).isEmpty() -> Refus.EMPREINTE_ABSENTE
        // Bounds are inclusive, 5 MiB to 400 MiB. An expected size of zero or less skips the
        // exact-size check.
        f.taille !in TAILLE_MIN_OCTETS..TAILLE_MAX_OCTETS -> Refus.TAILLE
        attendu.taille > 0 && f.taille != attendu.taille -> Refus.TAILLE
        normaliser(attendu.sha256) != normaliser(f.sha256) -> Refus.EMPREINTE
        // The package name must match both the installed name and NOM_PAQUET.
        f.nomPaquet != nomInstalle || f.nomPaquet != NOM_PAQUET -> Refus.NOM_PAQUET
        f.code != attendu.code || !plusRecente(f.code, codeInstalle) -> Refus.VERSION
        // An empty signature set on either side is reported as unreadable, not as a mismatch.
        f.signatures.isEmpty() || signaturesInstallee.isEmpty() -> Refus.SIGNATURE_ILLISIBLE
        !signatureIdentique(signaturesInstallee, f.signatures) -> Refus.SIGNATURE
        else -> Refus.AUCUN
    }

    // La lecture en cours reporte toujours, même une demande explicite.
    fun momentInstallation(explicite: Boolean, lecture: Boolean, assistantEnCours: Boolean, ecranEteint: Boolean, accueilVisible: Boolean, msSansInteraction: Long): Moment = when {
        lecture -> Moment.REPORTER_LECTURE
        explicite -> Moment.MAINTENANT
        assistantEnCours -> Moment.REPORTER_ASSISTANT
        ecranEteint -> Moment.MAINTENANT
        accueilVisible && msSansInteraction >= INACTIVITE_ACCUEIL_MS -> Moment.MAINTENANT
        else -> Moment.REPORTER_ACTIVITE
    }

    fun issueInstallation(statut: Int, explicite: Boolean): Issue = when {
        // Only an explicit request shows the system prompt; otherwise the attempt is abandoned and
        // retried later.
        statut == STATUT_ACTION_UTILISATEUR -> if (explicite) Issue.PROPOSER_BOITE else Issue.ABANDONNER_ET_REESSAYER
        statut == STATUT_SUCCES -> Issue.SUCCES
        // Only these three are final; every other status, including unknown ones, is retried.
        statut == STATUT_INVALIDE || statut == STATUT_CONFLIT || statut == STATUT_INCOMPATIBLE -> Issue.ECHEC_DEFINITIF
        else -> Issue.REESSAYER
    }

    /**
     * Zero or negative failure counts clamp to the first delay: 1 failure gives 15 min, 2 give 1
     * h, 3 or more give 6 h.
     */
    fun delaiReessai(echecs: Int): Long = DELAIS_REESSAI_MS[(echecs - 1).coerceIn(0, DELAIS_REESSAI_MS.lastIndex)]

    fun prochainEssai(maintenant: Long, echecs: Int): Long = maintenant + delaiReessai(echecs)

    /**
     * Blank or non-numeric lines are skipped.
     */
    fun lireMarques(brut: String?): List<Long> = if (brut.isNullOrBlank()) emptyList() else brut.lines().mapNotNull { it.trim().toLongOrNull() }

    fun ecrireMarques(m: List<Long>): String = m.joinToString("\n")

    /**
     * The window is inclusive. Marks dated after `maintenant` have a negative age and are dropped.
     */
    fun marquesRecentes(m: List<Long>, maintenant: Long): List<Long> = m.filter { maintenant - it in 0..FENETRE_PLANTAGES_MS }

    fun decisionRetour(surveillance: Boolean, miseAJourPresente: Boolean, marquesNonTerminees: List<Long>, maintenant: Long): Retour = if (surveillance && miseAJourPresente && marquesRecentes(marquesNonTerminees, maintenant).size >= SEUIL_DEMARRAGES_NON_TERMINES) Retour.RETOUR_ARRIERE else Retour.RIEN

    class Demarrage(val retour: Retour, val marques: List<Long>)

    class Distante(val code: Long, val nom: String, val url: String, val sha256: String, val taille: Long, val abi: String, val canal: String? = null)

    class Fichier(val sha256: String, val taille: Long, val nomPaquet: String?, val code: Long, val signatures: Set<String>)

    // Sous surveillance, ajoute la marque du démarrage courant aux marques récentes, sauf si
    // le retour arrière est décidé.
    fun demarrage(surveillance: Boolean, miseAJourPresente: Boolean, marquesRangees: String?, maintenant: Long): Demarrage {
        if (!surveillance) {

            return Demarrage(Retour.RIEN, emptyList())
        }
        /**
         * Rollback needs three recent unfinished starts. Two stored marks plus this start are
         * saved as three, so the next start within ten minutes triggers it.
         */
        val retour = decisionRetour(surveillance, miseAJourPresente, marquesRecentes(lireMarques(marquesRangees), maintenant), maintenant)

        val prochainesMarques = marquesRecentes(lireMarques(marquesRangees), maintenant)
        /**
         * On rollback the marks are cleared; otherwise the current start is appended to the recent
         * ones.
         */
        val marques =
            if (retour == Retour.RETOUR_ARRIERE) emptyList()
            else prochainesMarques + maintenant

        return Demarrage(retour, marques)
    }

    fun accueilValide(msAffiche: Long): Boolean = msAffiche >= VALIDATION_ACCUEIL_MS

    // Surveille une version installée automatiquement et pas encore validée, pendant la durée de surveillance.
    fun enSurveillance(codeInstalle: Long, codeAuto: Long, installeeLe: Long, codeValide: Long, maintenant: Long): Boolean {
        // A codeAuto of zero or less means no automatic install to watch. An already validated
        // version is not watched.
        if (codeAuto <= 0 || codeInstalle != codeAuto || codeValide == codeInstalle) {
            return false
        }
        val age = maintenant - installeeLe
        // Watching lasts 48 h, inclusive; a negative age, from a clock set back, ends it.
        return age in 0..DUREE_SURVEILLANCE_MS
    }

    // Il faut la place de deux fois l'archive, plus une marge.
    fun espaceSuffisant(libre: Long, taille: Long): Boolean = libre >= taille * 2 + MARGE_ESPACE_OCTETS

    /**
     * An empty local file, or one larger than the known total, restarts at zero. An unknown total
     * keeps the local size.
     */
    fun octetDeReprise(tailleLocale: Long, tailleTotale: Long): Long = if (tailleLocale <= 0L || (tailleTotale > 0L && tailleLocale > tailleTotale)) 0L else tailleLocale

    // Strictement plus récente : une version égale ou plus ancienne n'est jamais installée.
    fun plusRecente(distante: Long, installee: Long): Boolean = distante > installee
}
