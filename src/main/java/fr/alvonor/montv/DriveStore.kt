package fr.alvonor.montv

/**
 * Stockage de la synchro sur Drive, dans un dossier d'app.
 * - ID en mémoire : nom → idFichier (évite une recherche par fichier).
 * - MD5 : un contenu identique au fichier distant n'est pas renvoyé.
 * - BAK : avant une mise à jour, une copie .bak est faite, au plus une fois
 *   par [DriveReglages.intervalleBakMs] ; ni les .bak, ni les foyers, ni les
 *   positions ne sont sauvegardés.
 * - FILE D'ATTENTE hors-ligne : en cas d'erreur réseau, serveur ou quota
 *   (sauf "drive-plein"), l'écriture ou la suppression est mise en file et
 *   rejouée plus tard.
 * - RÉPARATION : un dossier ou fichier mis à la corbeille est restauré ; les
 *   réparations sont bornées par fenêtre de temps et passent au journal.
 * - DOUBLONS : plusieurs dossiers d'app sont fusionnés dans le premier trouvé.
 */
class DriveStore(
    private val client: DriveClient,
    private val journal: JournalSynchro = JournalSynchro.MUET,
    private val temps: Temps = TempsSysteme,
    private val reglages: DriveReglages = DriveReglages(),
    private val file: FileAttenteDrive = FileAttenteDriveMemoire(
        reglages.attenteMax,
    ),
) {
    private val ids = HashMap<String, String>()
    private var dossierMemo: String? = null
    private val dernierBak = HashMap<String, Long>()
    private val reparations = ArrayDeque<Long>()

    /** Compteurs — en lecture seule. */
    @Volatile var restaurations: Int = 0
        private set

    @Volatile var creations: Int = 0
        private set

    @Volatile var fusions: Int = 0
        private set

    private fun noterReparation() {
        val maintenant = temps.maintenantMs()
        // Sliding window: timestamps older than FENETRE_REPARATIONS_MS (600000 ms) are dropped
        // first. With six repairs kept inside the window, the seventh call throws instead of being
        // recorded.
        while (reparations.isNotEmpty() &&
            maintenant - reparations.first() > FENETRE_REPARATIONS_MS
        ) {
            reparations.removeFirst()
        }
        if (reparations.size >= REPARATIONS_MAX) {
            journal.etape("drive-reparation-boucle")
            // The QUOTA genre with a code other than "drive-plein" counts as offline in horsLigne,
            // so from ecrire or supprimer a repair loop ends up queued rather than raised.
            throw SyncErreur(Genre.QUOTA, "drive-reparation-boucle")
        }
        reparations.addLast(maintenant)
    }

    private fun horsLigne(e: SyncErreur): Boolean =
        e.genre == Genre.RESEAU || e.genre == Genre.SERVEUR ||
            (e.genre == Genre.QUOTA && e.code != "drive-plein")

    private fun fatale(e: SyncErreur): Boolean =
        e.genre == Genre.ANNULE || e.genre == Genre.REVOQUE

    private fun plusRecent(l: List<FichierDrive>): FichierDrive? =
        l.maxWithOrNull(compareBy({ it.modifie ?: "" }, { it.id }))

    @Synchronized
    fun dossier(rechercher: Boolean = false): String {
        // Without a forced search the memorised id is returned with no network call; every public
        // I/O method passes rechercher = true, so a folder that was trashed or duplicated
        // elsewhere is noticed.
        if (!rechercher) dossierMemo?.let { return it }
        val nom = reglages.nomDossier
        val trouves = client.chercherDossiers(nom, false)
        if (trouves.isNotEmpty()) return adopter(trouves)
        // Le dossier mémorisé : encore là, à la corbeille, ou disparu.
        dossierMemo?.let { id ->
            val existant = try { client.etat(id) } catch (e: SyncErreur) {
                // A folder reported ABSENT is treated like one that vanished, so the search
                // carries on; any other error is raised.
                if (e.genre == Genre.ABSENT) null else throw e
            }
            if (existant != null) {
                if (!existant.corbeille) return id
                try {
                    noterReparation()
                    client.restaurer(id)
                    restaurations++
                    journal.etape("drive-dossier-restaure")
                    return id
                } catch (e: SyncErreur) {
                    if (e.genre != Genre.ABSENT) throw e
                }
            }
            // Cached file ids belonged to the lost folder and must not be reused in whatever
            // folder is found or created next.
            dossierMemo = null
            ids.clear()
        }
        // La corbeille d'abord : un dossier d'app peut y être.
        client.chercherDossiers(nom, true).forEach { au ->
            try {
                noterReparation()
                client.restaurer(au.id)
                restaurations++
                journal.etape("drive-dossier-restaure")
                dossierMemo = au.id
                ids.clear()
                return au.id
            } catch (e: SyncErreur) {
                if (e.genre != Genre.ABSENT) throw e
            }
        }
        // Only the second and later creations count against the repair limit, so repeated
        // recreation loops are capped too.
        if (creations > 0) noterReparation()
        val cree = client.creerDossier(nom)
        creations++
        // Garde-fou anti-doublon : une autre machine a pu créer le dossier
        // en même temps.
        val encore = client.chercherDossiers(nom, false)
        if (encore.isEmpty()) {
            dossierMemo = cree.id
            ids.clear()
            return cree.id
        }
        return adopter(encore)
    }

    /** On garde le premier dossier trouvé ; les autres se vident dedans et ne
     *  sont mis à la corbeille que vides. */
    private fun adopter(vivants: List<FichierDrive>): String {
        val gardien = vivants.first()
        if (vivants.size > 1) fusionner(gardien, vivants.drop(1))
        // The id cache is kept when the same folder is re-adopted and dropped only when the folder
        // changes.
        if (dossierMemo != gardien.id) ids.clear()
        dossierMemo = gardien.id
        return gardien.id
    }

    private fun fusionner(retenu: FichierDrive, autres: List<FichierDrive>) {
        // Le plus récent de chaque nom déjà présent dans le dossier retenu.
        val connus = HashMap<String, FichierDrive>()
        client.lister(retenu.id).forEach { f ->
            val deja = connus[f.nom]
            // Strict comparison: on equal dates the entry already recorded is kept.
            if (deja == null || (f.modifie ?: "") > (deja.modifie ?: "")) {
                connus[f.nom] = f
            }
        }
        autres.forEach { autre ->
            try {
                client.lister(autre.id).forEach { f ->
                    val deja = connus[f.nom]
                    if (deja == null) {
                        client.deplacer(f.id, listOf(autre.id), retenu.id)
                        connus[f.nom] = f
                    } else if ((f.modifie ?: "") > (deja.modifie ?: "")) {
                        // La version plus récente gagne.
                        client.mettreALaCorbeille(deja.id)
                        client.deplacer(f.id, listOf(autre.id), retenu.id)
                        connus[f.nom] = f
                    } else {
                        client.mettreALaCorbeille(f.id)
                    }
                }
            } catch (e: SyncErreur) {
                if (fatale(e)) throw e
                // Fusion partielle : reprise à la synchro suivante.
                journal.etape("drive-fusion-incomplete")
                // A folder whose merge failed is skipped, including the emptiness check below, so
                // it stays in place for a later pass.
                return@forEach
            }
            // On ne jette le dossier QUE vide.
            if (client.lister(autre.id).isEmpty()) {
                client.mettreALaCorbeille(autre.id)
                fusions++
                journal.etape("drive-dossier-fusionne")
            }
        }
        // Files were moved or trashed, so cached ids may point at entries that are gone.
        ids.clear()
    }

    /** I/O bloquantes. */
    @Synchronized
    fun lister(): List<FichierDrive> = client.lister(dossier(rechercher = true))

    /** Recherche seule, sans création, réparation ni fusion : réunit, par nom,
     *  le fichier le plus récent de tous les dossiers d'app trouvés ; null si
     *  aucun dossier n'existe. */
    @Synchronized
    fun chercherSeulement(): List<FichierDrive>? {
        val trouves = client.chercherDossiers(reglages.nomDossier, false)
        journal.etape("drive-recherche-seule")
        if (trouves.isEmpty()) return null
        val connus = LinkedHashMap<String, FichierDrive>()
        trouves.forEach { dossier ->
            client.lister(dossier.id).forEach { f ->
                val deja = connus[f.nom]
                if (deja == null || (f.modifie ?: "") > (deja.modifie ?: "")) {
                    connus[f.nom] = f
                }
            }
        }
        return connus.values.toList()
    }

    /** Lecture de veille : sans jeton, on part d'un jeton de départ frais ;
     *  sinon on lit les changements depuis le jeton, ramenés à un nom et un
     *  indicateur de retrait. */
    @Synchronized
    fun veille(jeton: String?): VeilleSynchro.Lu {
        if (jeton.isNullOrEmpty()) {
            val frais = client.jetonDepartChangements()
            return VeilleSynchro.Lu(frais, emptyList(), true)
        }
        val (changements, nouveau) = client.changements(jeton)
        val normalisés = changements.map { c ->
            val f = c.fichier
            // Retiré, sans fichier ou à la corbeille : compté comme retiré.
            VeilleSynchro.Changement(f?.nom ?: "", c.retire || f == null || f.corbeille)
        }
        return VeilleSynchro.Lu(nouveau, normalisés, false)
    }

    /** Lit la version la plus récente du fichier ; null s'il n'existe pas. */
    @Synchronized
    fun lire(nom: String): ByteArray? {
        val parent = dossier(rechercher = true)
        val f = plusRecent(client.lister(parent, nom)) ?: return null
        // A null size reads as 0, so an entry with no known size always passes this limit.
        if ((f.taille ?: 0L) > reglages.tailleMax) {
            journal.etape("drive-lecture-trop-gros")
            throw SyncErreur(Genre.INTEGRITE, "drive-lecture-trop-gros")
        }
        ids[nom] = f.id
        return try { client.telecharger(f.id, f.md5) } catch (e: SyncErreur) {
            if (e.genre == Genre.ABSENT) null else throw e
        }
    }

    /** Téléchargement direct d'une entrée. */
    @Synchronized
    fun lireFichier(f: FichierDrive): ByteArray? {
        if ((f.taille ?: 0L) > reglages.tailleMax) {
            journal.etape("drive-lecture-trop-gros")
            throw SyncErreur(Genre.INTEGRITE, "drive-lecture-trop-gros")
        }
        return try { client.telecharger(f.id, f.md5) } catch (e: SyncErreur) {
            if (e.genre == Genre.ABSENT) null else throw e
        }
    }

    @Synchronized
    fun lireOuBak(nom: String): ByteArray? {
        // Only an integrity error or a missing file falls back to the .bak; any other error from
        // the main file is raised. The .bak read itself can still throw.
        try { lire(nom)?.let { return it } } catch (e: SyncErreur) {
            // Absent ou corrompu : on se rabat sur le .bak.
            if (e.genre != Genre.INTEGRITE) throw e
        }
        journal.etape("drive-lecture-bak")
        return lire("$nom.bak")
    }

    @Synchronized
    fun ecrire(nom: String, contenu: ByteArray): ResultatEcriture {
        // Oversized content is refused before any network call, so it is never put in the queue.
        if (contenu.size > reglages.tailleMax) {
            journal.etape("drive-trop-gros")
            throw SyncErreur(Genre.AUTRE, "drive-trop-gros")
        }
        val resultat = try { envoyer(nom, contenu, dossier(rechercher = true)) } catch (e: SyncErreur) {
            if (horsLigne(e)) {
                // Hors-ligne : la dernière version est gardée en file.
                file.mettre(nom, contenu)
                journal.etape("drive-attente")
                return ResultatEcriture.EN_ATTENTE
            }
            throw e
        }
        // À jour : l'attente de CE nom n'a plus lieu d'être.
        file.retirer(nom)
        // Le réseau répond : on tente de vider le reste de la file.
        if (file.taille() > 0) {
            // The write itself has already succeeded. A non-fatal failure while flushing the rest
            // of the queue leaves those entries queued and does not change this result.
            try { viderFile() } catch (e: SyncErreur) { if (fatale(e)) throw e }
        }
        return resultat
    }

    /** Retire de la file d'attente ce qui ne doit plus être rejoué. */
    @Synchronized
    fun annulerAttente(nom: String) {
        file.retirer(nom)
    }

    private fun envoyer(nom: String, contenu: ByteArray, parent: String): ResultatEcriture {
        val md5 = client.md5(contenu)
        // Lookup order: the cached id, then the newest live file with this name, then the newest
        // trashed one, so a trashed file is restored rather than duplicated.
        val id = ids[nom] ?: plusRecent(client.lister(parent, nom))?.also { ids[nom] = it.id }?.id
            ?: plusRecent(client.lister(parent, nom, true))?.also { ids[nom] = it.id }?.id
        if (id != null) {
            val existant = try { client.etat(id) } catch (e: SyncErreur) {
                if (e.genre == Genre.ABSENT) { ids.remove(nom); null } else throw e
            }
            if (existant != null) {
                // Fichier à la corbeille : on le restaure avant de l'écrire.
                if (existant.corbeille) {
                    noterReparation()
                    client.restaurer(id)
                    restaurations++
                    journal.etape("drive-fichier-restaure")
                }
                // Fichier dans un autre dossier : on le déplace, sans le recréer.
                existant.parents?.let { parents ->
                    if (!parents.contains(parent)) client.deplacer(id, parents, parent)
                }
                // The corbeille flag comes from the state read before the restore, so a file that
                // has just been restored is always rewritten, never reported unchanged.
                if (!existant.corbeille && existant.md5 != null
                    && existant.md5.equals(md5, ignoreCase = true)) {
                    journal.etape("drive-inchange")
                    return ResultatEcriture.INCHANGE
                }
                // The backup is copied before the update, so it holds the previous remote content.
                sauverBak(nom, id, parent)
                try {
                    client.mettreAJour(id, contenu); return ResultatEcriture.ENVOYE
                } catch (e: SyncErreur) {
                    if (e.genre != Genre.ABSENT) throw e
                    // Falls through to creer below with a new id.
                    ids.remove(nom) // disparu entre-temps : on recrée
                }
            }
        }
        val cree = client.creer(parent, nom, contenu)
        ids[nom] = cree.id
        return ResultatEcriture.ENVOYE
    }

    private fun sauverBak(nom: String, id: String, parent: String) {
        if (nom.endsWith(".bak")) return                 // un .bak ne se versionne pas
        if (NomsSynchro.estFoyer(nom) || NomsSynchro.estPositions(nom)) return // régénérables
        val maintenant = temps.maintenantMs()
        val dernier = dernierBak[nom]
        // dernierBak is set only after a successful copy, so a failed backup is retried on the
        // next write.
        if (dernier != null && maintenant - dernier < reglages.intervalleBakMs) return // copié récemment
        try {
            // Les anciens .bak sont listés avant la copie, puis mis à la corbeille.
            val lignees = client.lister(parent, "$nom.bak")
            val nouveau = client.copier(id, "$nom.bak", parent)
            lignees.forEach { if (it.id != nouveau.id) client.mettreALaCorbeille(it.id) }
            dernierBak[nom] = maintenant
            journal.etape("drive-bak")
        } catch (e: SyncErreur) {
            if (fatale(e)) throw e
            journal.etape("drive-bak-echec") // le courant suffit, un .bak est un plus
        }
    }

    @Synchronized
    fun supprimer(nom: String): Boolean = try {
        val parent = dossier(rechercher = true)
        client.lister(parent, nom).forEach { client.mettreALaCorbeille(it.id) }
        ids.remove(nom)
        file.retirer(nom)
        true
    } catch (e: SyncErreur) {
        if (!horsLigne(e)) throw e
        // La suppression attend elle aussi en file.
        file.mettre(nom, null)
        journal.etape("drive-attente")
        false
    }

    /** Supprime définitivement, vivants et corbeille confondus, les fichiers
     *  dont le nom correspond ; renvoie leur nombre. */
    @Synchronized
    fun effacerDefinitivement(correspond: (String) -> Boolean): Int {
        val parent = dossier(rechercher = true)
        var effacés = 0
        // Live files first, then trashed ones, so no copy remains to be restored later.
        listOf(false, true).forEach { àLaCorbeille ->
            client.lister(parent, null, àLaCorbeille)
                .filter { correspond(it.nom) }
                .forEach {
                    client.supprimerDefinitivement(it.id)
                    effacés++
                }
        }
        // Les mémoires aussi : le cache d'ids, le dernier .bak et la file
        // d'attente ne doivent pas faire revenir ce qui vient d'être effacé.
        ids.keys.filter(correspond).forEach { ids.remove(it) }
        dernierBak.keys.filter(correspond).forEach { dernierBak.remove(it) }
        file.toutes().filter { correspond(it.nom) }.forEach { file.retirer(it.nom) }
        if (effacés > 0) journal.etape("drive-efface-definitif")
        return effacés
    }

    /** Écrit d'abord le contenu chiffré, puis efface les foyers, puis le
     *  réécrit ; si l'écriture est mise en attente, rien n'est effacé. */
    @Synchronized
    fun remplacerFoyersParChiffre(nomPropre: String, contenuChiffre: ByteArray): Boolean {
        // Foyers are erased only once the encrypted content is actually on Drive. The second
        // write's result decides the return value.
        if (ecrire(nomPropre, contenuChiffre) == ResultatEcriture.EN_ATTENTE) return false
        effacerDefinitivement { NomsSynchro.estFoyer(it) }
        return ecrire(nomPropre, contenuChiffre) != ResultatEcriture.EN_ATTENTE
    }

    /** Nombre d'entrées en file d'attente. */
    fun enAttente(): Int = file.taille()

    @Synchronized
    fun viderFile(): Int {
        val aPousser = file.toutes()
        if (aPousser.isEmpty()) return 0
        var écrits = 0
        try {
            val parent = dossier(rechercher = true)
            // Entries are removed one by one as they succeed. The first offline error stops the
            // loop and leaves that entry and the ones after it queued.
            for (en in aPousser) {
                val octets = en.octets
                if (octets != null) {
                    envoyer(en.nom, octets, parent)
                } else {
                    client.lister(parent, en.nom).forEach { client.mettreALaCorbeille(it.id) }
                    ids.remove(en.nom)
                }
                file.retirer(en.nom)
                écrits++
            }
        } catch (e: SyncErreur) {
            if (!horsLigne(e)) throw e
            // Toujours hors-ligne : on garde le reste.
        }
        if (écrits > 0) journal.etape("drive-attente-videe")
        return écrits
    }

    @Synchronized
    fun oublier() {
        dossierMemo = null
        ids.clear()
        dernierBak.clear()
        // The pending queue is dropped too, so nothing from before is replayed afterwards.
        file.vider()
    }

    companion object {
        // Plafond de réparations par fenêtre (6 / 10 min).
        const val REPARATIONS_MAX = 6
        const val FENETRE_REPARATIONS_MS = 10 * 60 * 1000L
    }
}
