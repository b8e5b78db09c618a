package fr.alvonor.montv

/**
 * Décisions pures du parcours drive.
 *
 * Ce fichier ne touche ni aux fichiers, ni aux préférences, ni au réseau :
 * il ne prend que le texte lu et rend des décisions. Les gestes d'E/S sont
 * fournis par l'orchestrateur [PremierLancement] sous forme de fonctions.
 */
object ReferenceParcours {

    /** Plafond de taille d'un profil. */
    const val TAILLE_MAX_PROFIL: Long = 4_000_000L

    /** Clés effacées en plus lors d'une connexion à un autre compte. */
    val PURGE_AUTRE_COMPTE: List<String> = listOf("syncRegIgnore")

    // —— la garde « autre compte » ————————————————————————————————————————————

    /** Vrai si une empreinte rangée existe et diffère de la nouvelle :
     *  l'installation appartient à un autre compte. Une installation neuve
     *  (aucune empreinte) ne déclenche rien. */
    fun compteAutre(empreinteRangee: String?, empreinteNouveau: String): Boolean =
        empreinteRangee != null && empreinteRangee != empreinteNouveau

    /** Valeurs à écrire à la connexion : les clés à effacer valent `null`,
     *  puis l'empreinte du compte et le marqueur de compte fait. */
    fun valeursConnexion(empreinte: String, autreCompte: Boolean): Map<String, String?> =
        buildMap {
            // Later assignments in this map win over these erasures if a key appears in both
            // lists, so the account fingerprint and the marker are always written last.
            PremierLancement.EFFACEMENT_CHANGEMENT_COMPTE.forEach { this[it] = null }
            // L'adoption est locale au compte : on l'oublie à chaque connexion.
            this["gdPcAdoption"] = null
            // The extra purge applies only when a different account's fingerprint was stored. A
            // fresh install or the same account keeps those keys.
            if (autreCompte) PURGE_AUTRE_COMPTE.forEach { this[it] = null }
            this["gdPcSub"] = empreinte
            this["gdPcCompte"] = "fait"
        }

    /** Liste des clés à effacer à la déconnexion. L'adoption n'est gardée
     *  que si elle se décode et vise le profil actif. */
    fun effacementDeconnexion(adoptionBrute: String?, actifId: String): List<String> =
        buildList {
            addAll(PremierLancement.EFFACEMENT_CHANGEMENT_COMPTE)
            val a = decoderAdoption(adoptionBrute)
            // An adoption that is absent leaves nothing to erase. One that is present is erased
            // when it fails to decode or names another profile than the active one.
            if (adoptionBrute != null && (a == null || a.id != actifId)) {
                add("gdPcAdoption")
            }
        }

    // —— l'adoption ———————————————————————————————————————————————————————————

    data class Adoption(
        val id: String,
        val g: String?,
        val n: Long,
        val ancien: String?,
        val motif: String,
    )

    /** Jeton `gdPcAdoption` : ordre fixe id, g, n, ancien, motif ;
     *  `g` et `ancien` omis s'ils sont nuls. */
    fun encoderAdoption(a: Adoption): String = JsonLite.ecrire(linkedMapOf<String, Any?>().apply {
        this["id"] = a.id
        if (a.g != null) this["g"] = a.g
        this["n"] = a.n
        if (a.ancien != null) this["ancien"] = a.ancien
        this["motif"] = a.motif
    })

    /** JSON validé : un texte illisible, un objet sans id ou un id hors
     *  ensemble rendent nul ; un `g` ou un `ancien` invalide est ignoré,
     *  un `n` absent vaut 0 et un motif inconnu vaut « adopte ». */
    fun decoderAdoption(brut: String?): Adoption? {
        if (brut.isNullOrBlank()) return null
        // Ancien format : l'id seul, sans JSON.
        if (!brut.trimStart().startsWith("{")) {
            // In the old format the whole trimmed text must be a valid id. The count then starts
            // at 0 and the reason is "adopte".
            return brut.trim().takeIf { it.matches(ID) }?.let {
                Adoption(it, null, 0L, null, "adopte")
            }
        }
        // A parse failure yields null instead of propagating.
        val o = runCatching { JsonLite.objet(brut) }.getOrNull() ?: return null
        // An id allows only lowercase letters, digits and hyphens, 1 to 24 characters. "Profil-1"
        // is rejected, while the `g` pattern accepts uppercase and up to 64 characters.
        val id = (o["id"] as? String)?.takeIf { it.matches(ID) } ?: return null
        // A negative `n` is raised to 0, for example -3 becomes 0.
        return Adoption(
            id = id,
            g = (o["g"] as? String)?.takeIf { it.matches(GEN) },
            n = (o["n"] as? Number)?.toLong()?.coerceAtLeast(0L) ?: 0L,
            ancien = (o["ancien"] as? String)?.takeIf { it.matches(ID) },
            motif = (o["motif"] as? String)
                ?.takeIf { it == "adopte" || it == "aligne" } ?: "adopte",
        )
    }

    // —— id / générique ———————————————————————————————————————————————————————

    private val ID = Regex("^[a-z0-9-]{1,24}$")
    private val GEN = Regex("^[A-Za-z0-9-]{1,64}$")

    // —— le nom du profil principal ———————————————————————————————————————————

    /** Nom à donner au profil principal : seulement si l'identité a été vue,
     *  que le profil est vierge, que l'autre ne l'est pas et que le nom
     *  actuel est « Principal ». Le prénom est débarrassé des caractères de
     *  contrôle et limité à 20 caractères ; nul s'il reste vide ou vaut
     *  « Principal ». */
    fun nomPrincipal(vierge: Boolean, nomActuel: String?, prenom: String?,
                     idVue: Boolean, autreVierge: Boolean): String? {
        if (!idVue || !vierge || autreVierge) return null
        // The comparison ignores case and surrounding spaces, so " principal " also qualifies.
        if (nomActuel == null || !nomActuel.trim().equals("Principal", true)) return null
        // Trimming again after the 20-character cut removes a space the cut may leave at the end.
        // Control characters such as a tab or NUL are dropped before the cut.
        return prenom?.filterNot { it.isISOControl() }?.trim()?.take(20)?.trim()
            ?.takeIf { it.isNotEmpty() && !it.equals("Principal", true) }
    }

    /** Détection d'émulateur : le drapeau qemu suffit ; sinon il faut au
     *  moins deux valeurs portant une marque d'émulateur connue. */
    fun emulateur(empreinte: String?, modele: String?, materiel: String?,
                  produit: String?, qemu: String?): Boolean {
        if (qemu?.trim() == "1") return true
        val heuristiques = listOf("generic", "emulator", "sdk_gphone", "ranchu", "goldfish", "vbox86")
        // Au moins deux marques sont exigées.
        val marques = listOf(empreinte, modele, materiel, produit).count { marque ->
            marque != null && heuristiques.any { marque.lowercase().contains(it) }
        }
        // Each argument counts once, however many marks it holds. For example,
        // "sdk_gphone_generic" as the model alone gives 1 and is not enough. Adding a fingerprint
        // containing "generic" gives 2.
        return marques >= 2
    }

    // —— les gardes ———————————————————————————————————————————————————————————

    /** L'alignement est interdit pendant un parcours actif dès qu'un des
     *  états en cours est posé. */
    fun alignementInterdit(parcoursActif: Boolean, drapeau: Boolean,
                           adoption: Boolean, recep: Boolean, conv: Boolean,
                           ref: Boolean, aConfirmer: Boolean,
                           liaisonReportee: Boolean): Boolean =
        parcoursActif && (drapeau || adoption || recep || conv || ref ||
            aConfirmer || liaisonReportee)

    /** Une écriture pendant un parcours actif est refusée si le sub est posé
     *  mais que l'identité n'a pas encore été vue. */
    fun ecritureRefuseeAvantIdVue(parcoursActif: Boolean, subPose: Boolean,
                                  idVue: Boolean): Boolean =
        parcoursActif && subPose && !idVue

    /** L'envoi est repris si permis et qu'une sync attend ou que la file
     *  n'est pas vide. */
    fun envoiADeprendre(permis: Boolean, syncAEnvoyer: Boolean, tailleFile: Int): Boolean =
        permis && (syncAEnvoyer || tailleFile > 0)

    // —— la reprise ———————————————————————————————————————————————————————————

    /** Les gestes d'écriture locale, fournis par l'orchestrateur. */
    class Gestes(
        val sauvegarder: () -> Boolean,
        val preparer: () -> Unit,
        val appliquer: () -> Boolean,
        val annuler: () -> Unit,            // défait un remplacement raté
        val importer: () -> Unit,
        val memoriser: () -> Boolean,
    )

    enum class Phase { REGISTRE, MEMO, MEMO_FAITE }

    /** Où en est l'adoption : profil actif pas encore remplacé, id pas
     *  encore mémorisé, ou tout fait. */
    fun phase(a: Adoption, actifId: String, gdProfil: String?): Phase = when {
        // The active profile is checked first. A remembered id that already equals the adoption
        // does not count as done while the active profile is still a different one.
        actifId != a.id -> Phase.REGISTRE
        gdProfil != a.id -> Phase.MEMO
        else -> Phase.MEMO_FAITE
    }

    /** Reprise d'une adoption selon sa phase.
     *  @return nul si acquitté, sinon la raison de l'échec. */
    fun reprendre(a: Adoption, actifId: String, gdProfil: String?, g: Gestes): String? {
        val phase = phase(a, actifId, gdProfil)
        // The backup is attempted only in the REGISTRE phase. In the other phases the
        // short-circuit skips it.
        if (phase == Phase.REGISTRE && !g.sauvegarder()) return "sauvegarde-impossible"
        if (phase == Phase.REGISTRE) {
            g.preparer()
            // The cancel step runs only when applying fails. A failed apply returns before any
            // import, so nothing gets memorised for a half-done replacement.
            if (!g.appliquer()) { g.annuler(); return "remplacement-impossible" }
        }
        // The REGISTRE phase falls through to here, so a full resumption runs backup, replace,
        // import and memo in that order.
        if (phase != Phase.MEMO_FAITE) {
            g.importer()
            if (!g.memoriser()) return "memo-impossible"
        }
        return null
    }

    // —— la liaison à l'ouverture —————————————————————————————————————————————

    /** Résultat de la lecture d'un profil depuis le drive. */
    sealed class LectureProfil {
        data class Lu(val np: Long, val pcc: Long = 0L, val pcg: Long = 0L,
                      val pcp: Long = 0L, val protege: Boolean = false) : LectureProfil()
        object TropGros : LectureProfil()
        object Illisible : LectureProfil()
    }

    /**
     * With no active adult profile, the "all read" check is vacuously true.
     */
    class Dossier(
        val profils: List<PremierLancement.ProfilDrive>,
        val registreFaux: Boolean,
        val schemaSuperieur: Boolean = false,
    ) {
        /** Vrai si tous les profils adultes actifs ont été lus. */
        val toutesRichessesLues: Boolean
            get() = profils.filter { it.adulteActif }.all { it.lecture == PremierLancement.Lecture.LU }
    }

    /** Convertit une entrée du registre en profil drive. Si le registre ne
     *  porte pas `np`, la lecture du profil le fournit. */
    fun versProfilDrive(e: SyncRegistre.Entree, lecture: LectureProfil?, t: Long): PremierLancement.ProfilDrive =
        e.np?.let {
            // When the registry carries `np`, it wins and the profile read is ignored. Values
            // above Int.MAX_VALUE are capped there.
            PremierLancement.ProfilDrive(
                id = e.id,
                enfant = e.enfant,
                supprime = e.sup > 0L,
                test = e.id.startsWith("test-"),
                np = it.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
                protege = e.protege,
                lecture = PremierLancement.Lecture.LU,
                t = t,
                pcc = e.pcc > 0L,
            )
        } ?: PremierLancement.ProfilDrive(
            id = e.id, enfant = e.enfant,
            supprime = e.sup > 0L, test = e.id.startsWith("test-"),
            protege = e.protege,
            t = t, pcc = e.pcc > 0L,
        ).let { base ->
            when (lecture) {
                is LectureProfil.Lu ->
                    base.copy(
                        np = lecture.np.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
                        protege = e.protege || lecture.protege,
                        lecture = PremierLancement.Lecture.LU,
                        pcc = e.pcc > 0L || lecture.pcc > 0L,
                    )
                // An oversized profile gets np = Int.MAX_VALUE, the same as a capped huge value,
                // so only `lecture` tells them apart. A missing read (null) falls to ILLISIBLE.
                LectureProfil.TropGros ->
                    base.copy(np = Int.MAX_VALUE, lecture = PremierLancement.Lecture.TROP_GROS)
                else -> base.copy(lecture = PremierLancement.Lecture.ILLISIBLE)
            }
        }

    /** Construit l'entrée de liaison à partir d'un instantané du dossier. */
    fun entreeLiaison(d: Dossier, ref: PremierLancement.Reference?,
                      profilLieAuRegistre: String?,
                      local: List<PremierLancement.ProfilLocal>, actifLocalId: String,
                      nomPrincipal: Boolean, relu: Boolean): PremierLancement.EntreeLiaison {
        // Any schema newer than supported is reported as an error. Otherwise no error is recorded.
        val erreur = if (d.schemaSuperieur) PremierLancement.ErreurDrive.SCHEMA_SUPERIEUR
                     else PremierLancement.ErreurDrive.AUCUNE
        // Both active-id fields receive the local active id.
        val liaison = PremierLancement.EntreeLiaison(
            profilsDossier = d.profils, reference = ref, profilLieAuRegistre = profilLieAuRegistre,
            erreur = erreur, registreFaux = d.registreFaux,
            toutesRichessesLues = d.toutesRichessesLues, relu = relu,
            local = local, actifLocalId = actifLocalId,
            idProfilLocal = actifLocalId,
            localANomPrincipal = nomPrincipal,
        )
        return liaison
    }

    /** Un profil drive est importable s'il n'est ni enfant, ni supprimé, ni
     *  un profil de test ; un `np` nul à 0 ne l'est que s'il est protégé. */
    fun importable(e: SyncRegistre.Entree): Boolean =
        !e.enfant && e.sup == 0L && !e.id.startsWith("test-") &&
            e.np?.let { it != 0L || e.protege } != false
}
