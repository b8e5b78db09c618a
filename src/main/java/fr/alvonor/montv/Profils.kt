package fr.alvonor.montv

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.text.InputFilter
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.widget.EditText
import java.io.File
import java.io.IOException
import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject

/**
 * Profils : registre des profils (préférences du foyer, clé `profilsJson`), profil actif
 * (préférences de l'appareil) et migration des données du foyer vers des préférences
 * et dossiers propres à chaque profil.
 */
object Profils {
    const val CHIFFRES_CODE_FOYER = 4
    private const val ETAPE_FINIE = 5

    const val NOM_MAX = 20
    const val NOM_PRINCIPAL = "Principal"
    const val RETENTION_JOURS = 30
    /**
     * Uses Long arithmetic because 30 × 86,400,000 = 2,592,000,000 ms, which is above Int's
     * maximum of 2,147,483,647.
     */
    private const val RETENTION_MS = RETENTION_JOURS * 86_400_000L
    val COULEURS = intArrayOf(-14494738, -5796870, -757066, -290244, -11870592, -340971, -495247, -10443270)
    /** Cache mémoire de migre() : seul l'état « migré » est retenu ; invalider() le remet à zéro. */
    @Volatile private var migreCache: Boolean? = null
    @Volatile private var actifCache: String? = null
    @Volatile private var responsableJusqua: Long = 0L

    private fun appareil(c: Context) =
        c.applicationContext.getSharedPreferences("montv-appareil", Context.MODE_PRIVATE)
    private fun foyer(c: Context) =
        c.applicationContext.getSharedPreferences("montv", Context.MODE_PRIVATE)
    fun persoPrefs(c: Context, id: String) =
        c.applicationContext.getSharedPreferences("montv-p$id", Context.MODE_PRIVATE)

    fun migre(c: Context): Boolean {
        migreCache?.let { return it }
        // Migré = migration menée jusqu'à l'étape finale (ETAPE_FINIE).
        val m = appareil(c).getInt("migr1", 0) >= ETAPE_FINIE
        if (m) migreCache = true
        return m
    }

    fun invalider() { migreCache = null; actifCache = null }

    private fun lireRegistre(c: Context): List<P> =
        analyser(foyer(c).getString("profilsJson", null))

    private fun analyser(s: String?): List<P> {
        if (s == null) return emptyList()
        return try {
            val arr = JSONArray(s)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val id = o.optString("id")
                // Entries whose id fails idValide are dropped.
                if (!idValide(id)) return@mapNotNull null
                // couleur is an index into COULEURS, clamped to its range. ordre defaults to the
                // entry's position in the array.
                P(
                    id = id,
                    nom = o.optString("nom").ifBlank { "Profil" },
                    couleur = o.optInt("c", 0).coerceIn(0, COULEURS.size - 1),
                    enfant = o.optBoolean("enfant", false),
                    ordre = o.optInt("ordre", i),
                    supprime = o.optLong("sup", 0L),
                )
            }.sortedBy { it.ordre }
        } catch (_: Exception) {
            // Registre illisible : traité comme vide.
            emptyList()
        }
    }

    /** Ids des profils vivants d'un registre JSON. */
    fun idsDeRegistre(json: String): List<String> =
        analyser(json).filter { it.supprime == 0L }.map { it.id }

    /**
     * Fusionne un registre distant dans le registre local :
     *  - un profil enfant localement le reste ;
     *  - les profils distants remplacent les locaux de même id et passent en tête ;
     *  - un profil local vivant dont le nom est pris par un profil distant vivant
     *    reçoit le suffixe " (local)".
     */
    fun fusionnerRegistre(c: Context, json: String): Boolean {
        val local = lireRegistre(c)
        val enfantsLocaux = local.filter { it.enfant }.map { it.id }.toSet()
        val distant = analyser(json).map {
            if (it.id in enfantsLocaux && !it.enfant)
                // A remote entry cannot clear the child flag of a profile that is a child locally.
                P(it.id, it.nom, it.couleur, true, it.ordre, it.supprime)
            else it
        }
        // An empty or unreadable remote registry leaves the local one untouched instead of
        // replacing it with nothing.
        if (distant.isEmpty()) return true
        val idsDistants = distant.map { it.id }.toSet()
        val nomsDistants = distant.filter { it.supprime == 0L }
            .map { it.nom.lowercase() }.toSet()
        val locauxRestants = local.filter { it.id !in idsDistants }.map { loc ->
            if (loc.supprime == 0L && loc.nom.lowercase() in nomsDistants)
                // Keeps the name within NOM_MAX. The suffix is 8 characters, so at most 12
                // characters of the name are kept: 12 + 8 = 20.
                P(loc.id, loc.nom.take(NOM_MAX - SUFFIXE_LOCAL.length) + SUFFIXE_LOCAL,
                    loc.couleur, loc.enfant, loc.ordre, loc.supprime)
            else loc
        }
        // Remote profiles come first, then the remaining local ones. ordre is renumbered 0..n-1
        // from this order.
        val fusionne = (distant + locauxRestants).mapIndexed { i, p ->
            P(p.id, p.nom, p.couleur, p.enfant, i, p.supprime)
        }
        // An identical result is not written, so Sync.dirty is not flagged when nothing changed.
        if (memeRegistre(local, fusionne)) return true
        if (ecrireRegistre(c, fusionne)) {
            // Un profil devenu enfant par la fusion perd son compte lié.
            val devenusEnfants = fusionne.filter { p -> p.enfant && local.any { it.id == p.id && !it.enfant } }
            devenusEnfants.forEach { YtAccount.oublierProfil(c, it.id) }
            return true
        }
        return false
    }

    private fun memeRegistre(a: List<P>, b: List<P>): Boolean {
        if (a.size != b.size) return false
        for (i in a.indices) {
            val p1 = a[i]
            val p2 = b[i]
            if (
                p1.id != p2.id || p1.nom != p2.nom || p1.couleur != p2.couleur ||
                p1.enfant != p2.enfant || p1.ordre != p2.ordre || p1.supprime != p2.supprime
            ) return false
        }
        return true
    }

    /**
     * Après la restauration d'un dossier : l'étape de migration suit la présence du
     * registre restauré, puis le mode essai est posé.
     */
    fun apresRestaurationDossier(
        c: Context,
        avecMontv: Boolean,
        registreRestaure: Boolean,
    ) {
        if (avecMontv) {
            appareil(c).edit()
                .putInt("migr1", if (registreRestaure) ETAPE_FINIE else 0)
                .commit()
        }
        poserModeEssai(c, true)
        invalider()
    }

    /**
     * Après une restauration Android (étape de migration à 0 mais registre présent) :
     * choisit l'actif (l'ancien s'il vit encore, sinon le premier adulte, sinon le premier)
     * et marque la migration finie.
     */
    fun apresRestaurationAndroid(c: Context): Boolean {
        val app = c.applicationContext
        val p = appareil(app)
        // Only runs when migr1 is 0. Any other value means migration already started or finished
        // on this device.
        if (p.getInt("migr1", 0) != 0) return false
        val vivants = lireRegistre(app).filter { it.supprime == 0L }
        // With no living profile, nothing is chosen and migr1 stays at 0, leaving the migration to
        // assurer.
        if (vivants.isEmpty()) return false
        val actif = vivants.firstOrNull { it.id == p.getString("profilActif", null) }
            ?: vivants.firstOrNull { !it.enfant } ?: vivants.first()
        val ok = p.edit()
            .putString("profilActif", actif.id)
            .putInt("migr1", ETAPE_FINIE)
            .commit()
        if (ok) invalider()
        return ok
    }

    fun poserActif(c: Context, id: String) {
        // Unknown or deleted ids are ignored.
        if (id.isEmpty() || liste(c).none { it.id == id }) return
        appareil(c).edit().putString("profilActif", id).commit()
        actifCache = null
    }

    private fun ecrireRegistre(c: Context, l: List<P>): Boolean {
        val arr = JSONArray()
        for (p in l) arr.put(JSONObject()
            .put("id", p.id).put("nom", p.nom).put("c", p.couleur)
            .put("enfant", p.enfant).put("ordre", p.ordre).put("sup", p.supprime))
        // commit : le registre est écrit avant les opérations qui en dépendent.
        val ok = foyer(c).edit().putString("profilsJson", arr.toString()).commit()
        // Sync is flagged only when the write succeeded.
        if (ok) Sync.dirty(c)
        return ok
    }

    fun registreJson(c: Context): String? = foyer(c).getString("profilsJson", null)

    /**
     * Profil sans usage : aucune préférence hors contentAsked, tasteAsked et parcours,
     * et aucun des fichiers personnels dans son dossier.
     */
    fun estVierge(c: Context, id: String): Boolean {
        val reglages = setOf("contentAsked", "tasteAsked", "parcours")
        for (cle in persoPrefs(c, id).all.keys) if (cle !in reglages) return false
        val dossier = File(c.filesDir, "profils/$id")
        return FICHIERS.none { File(dossier, it).isFile }
    }

    /**
     * Adopte un registre distant et active le profil id. Si l'actif local est vierge et
     * qu'il n'existe pas d'autre profil que lui et id, il est d'abord marqué supprimé.
     */
    fun adopter(c: Context, json: String, id: String): Boolean {
        if (!migre(c) || !idValide(id)) return false
        val actifLocal = actif(c)
        // The local active profile is marked deleted only when it is unused and no profile other
        // than it and id exists.
        val supprimerActif = actifLocal != null && actifLocal.id != id && id in idsDeRegistre(json) &&
            estVierge(c, actifLocal.id) && liste(c).all { it.id == actifLocal.id || it.id == id }
        if (actifLocal != null && supprimerActif) {
            val maintenant = System.currentTimeMillis()
            val registreMarque = lireRegistre(c).map { p ->
                if (p.id != actifLocal.id) p else P(p.id, p.nom, p.couleur, p.enfant, p.ordre, maintenant)
            }
            // Written before the merge, so the deletion mark is part of the registry the merge
            // starts from.
            ecrireRegistre(c, registreMarque)
            actifCache = null
        }
        // Activer id seulement après une fusion réussie.
        if (!fusionnerRegistre(c, json)) return false
        // id must be living in the merged registry before it becomes active.
        if (liste(c).none { it.id == id }) return false
        appareil(c).edit().putString("profilActif", id)
            .putBoolean("profilSansDemande", true).commit()
        actifCache = null
        return true
    }

    /**
     * Accepts 1 to 24 characters taken from a-z, 0-9 and '-'. A random id is 8 characters long and
     * a "test-" id is 13.
     */
    fun idValide(id: String) =
        id.length in 1..24 && id.all { it in 'a'..'z' || it in '0'..'9' || it == '-' }

    fun liste(c: Context): List<P> = lireRegistre(c).filter { it.supprime == 0L }

    /** Profils supprimés depuis moins de RETENTION_JOURS jours, encore récupérables. */
    fun supprimesRecents(c: Context): List<P> {
        val maintenant = System.currentTimeMillis()
        return lireRegistre(c).filter {
            // This test is strictly less than RETENTION_MS, while purger uses >=. At any given
            // instant a deleted profile is therefore either recoverable or purgeable, never both.
            it.supprime > 0L && maintenant - it.supprime < RETENTION_MS
        }
    }

    /** Jours restants avant la purge d'un profil supprimé (au moins 1). */
    fun joursRestants(p: P): Int {
        val restant = RETENTION_MS - (System.currentTimeMillis() - p.supprime)
        // For example, a profile deleted 1 hour ago has about 29.96 days left, giving 29 + 1 = 30.
        // One deleted 29.5 days ago gives 0 + 1 = 1. Past the deadline the negative remainder is
        // clamped to 0, so the result is still 1.
        return (restant / 86_400_000L).toInt().coerceAtLeast(0) + 1
    }

    fun actifId(c: Context): String {
        actifCache?.let { return it }
        val lst = liste(c)
        // Actif mémorisé s'il est vivant, sinon le premier profil ; la correction est enregistrée.
        val prefs = appareil(c)
        val stocke = prefs.getString("profilActif", null)
        val actif = lst.firstOrNull { it.id == stocke } ?: lst.firstOrNull()
        // Empty string when no living profile exists.
        val id = actif?.id.orEmpty()
        if (id.isNotEmpty() && id != stocke)
            // The corrected id is written in the background with apply. For this process,
            // actifCache already holds it.
            appareil(c).edit().putString("profilActif", id).apply()
        // An empty result is not cached, so the next call reads the registry again.
        if (id.isNotEmpty()) actifCache = id
        return id
    }

    fun actif(c: Context): P? = actifId(c).let { id -> liste(c).firstOrNull { it.id == id } }

    fun enfantActif(c: Context): Boolean =
        migre(c) && actif(c)?.enfant == true

    /** Profil de test : id préfixé par « test- ». */
    fun estTest(id: String) = id.startsWith("test-")

    fun modeEssai(c: Context) = appareil(c).getBoolean("modeEssai", false)
    fun poserModeEssai(c: Context, v: Boolean) {
        appareil(c).edit().putBoolean("modeEssai", v).apply()
    }

    /**
     * Préférences du profil actif : une fois la migration faite, un routeur entre les
     * préférences du foyer et celles du profil ; sinon celles du foyer.
     */
    fun prefs(c: Context): SharedPreferences {
        val prefsFoyer = foyer(c)
        if (!migre(c)) return prefsFoyer
        val id = actifId(c)
        if (id.isEmpty()) return prefsFoyer
        return RouteurPrefs(prefsFoyer, persoPrefs(c, id))
    }

    /** Tag du cache des rangées pour le profil actif : l'id du profil en tête (tag inchangé avant la migration). */
    fun tagRows(c: Context, tag: String): String = if (migre(c)) actifId(c) + "_" + tag else tag

    /** Dossier des fichiers du profil actif (filesDir avant la migration). */
    fun dossier(c: Context): File = dossierDe(c, if (migre(c)) actifId(c) else "")

    fun dossierDe(c: Context, id: String): File {
        // An empty id maps to filesDir, the layout used before migration.
        if (id.isEmpty()) return c.filesDir
        return File(c.filesDir, "profils/$id").also {
            if (!it.isDirectory) it.mkdirs()
        }
    }

    // Fichiers personnels copiés par copierPerso et vérifiés par controler.
    private val FICHIERS = listOf("profil.txt", "seen.txt")

    // Suffixe des profils locaux renommés par une fusion.
    const val SUFFIXE_LOCAL = " (local)"

    /** Nom affiché : « Principal », « Profil » et le suffixe local sont traduits. */
    fun nomAffiche(c: Context, nom: String): String {
        var affiche = nom
        if (nom.equals(NOM_PRINCIPAL, ignoreCase = true)) affiche = s(c, R.string.sync_nom_principal)
        else if (nom.equals("Profil", ignoreCase = true)) affiche = s(c, R.string.sync_nom_profil_defaut)
        else if (nom.length > SUFFIXE_LOCAL.length && nom.endsWith(SUFFIXE_LOCAL))
            affiche = s(c, R.string.profils_nom_local, nomAffiche(c, nom.removeSuffix(SUFFIXE_LOCAL)))
        return affiche
    }

    /** Résumé : nom du profil actif et nombre de profils. */
    fun resume(c: Context): String {
        if (!migre(c)) return s(c, R.string.profils_resume_un_seul)
        val profils = liste(c)
        val nom = actif(c)?.nom.orEmpty()
        val affiche = nomAffiche(c, nom)
        return if (profils.size <= 1) s(c, R.string.profils_resume_seul, affiche)
        else n(c, R.plurals.profils_resume_n, profils.size, affiche, profils.size)
    }

    /** Id aléatoire : préfixe suivi de 8 chiffres hexadécimaux. */
    private fun idAleatoire(prefixe: String): String {
        val r = ByteArray(4).also { SecureRandom().nextBytes(it) }
            .joinToString("") { "%02x".format(it) }
        return prefixe + r
    }

    /** null = le nom est acceptable. */
    fun verifierNom(c: Context, nom: String, sauf: String? = null): String? {
        val net = nom.trim()
        if (net.isEmpty()) return s(c, R.string.profils_err_nom_vide)
        if (net.length > NOM_MAX) return s(c, R.string.profils_err_nom_long, NOM_MAX)
        // Only living profiles are compared, so a deleted profile's name can be reused. sauf skips
        // the profile being renamed.
        if (liste(c).any { it.id != sauf && it.nom.equals(net, ignoreCase = true) })
            return s(c, R.string.profils_err_nom_pris)
        return null
    }

    fun creer(
        c: Context, nom: String, couleur: Int, enfant: Boolean,
        prefixeId: String = "",
    ): P? {
        if (verifierNom(c, nom) != null) return null
        val l = lireRegistre(c)
        // Only the "test-" prefix is honoured. Any other prefixeId produces an unprefixed id.
        val prefixeTest = prefixeId == "test-"
        val p = P(
            id = idAleatoire(if (prefixeTest) prefixeId else ""),
            nom = nom.trim(),
            couleur = couleur.coerceIn(0, COULEURS.size - 1),
            enfant = enfant,
            ordre = (l.maxOfOrNull { it.ordre } ?: -1) + 1,
            supprime = 0L,
        )
        if (!ecrireRegistre(c, l + p)) return null
        // Un profil créé après la migration a son parcours de contenu local validé.
        if (migre(c)) {
            // The profile is already written, so a failure here does not undo its creation.
            try { Store.validerParcours(c, ParcoursMarqueurs.Quoi.CONTENU_LOCAL, profil = p.id) } catch (_: Exception) {}
        }
        return p
    }

    fun modifier(c: Context, id: String, nom: String, couleur: Int, enfant: Boolean): Boolean {
        if (verifierNom(c, nom, sauf = id) != null) return false
        val l = lireRegistre(c)
        if (l.none { it.id == id }) return false
        val apres = l.map {
            if (it.id == id) P(id, nom.trim(), couleur.coerceIn(0, COULEURS.size - 1), enfant, it.ordre, it.supprime)
            else it
        }
        val ok = ecrireRegistre(c, apres)
        // Profil enfant : oublier son compte lié et son verrou.
        if (ok && enfant) {
            YtAccount.oublierProfil(c, id)
            Verrou.oublierPourEnfant(c, id)
        }
        return ok
    }

    fun refusSuppression(c: Context, id: String): String? = when {
        // The active profile and the last living one cannot be deleted.
        id == actifId(c) -> s(c, R.string.profils_refus_actif)
        liste(c).size <= 1 -> s(c, R.string.profils_refus_dernier)
        else -> null
    }

    /**
     * Suppression douce : la date est posée dans `supprime`, la purge vient après
     * RETENTION_JOURS jours. Le jeton du compte lié est retiré.
     */
    fun supprimer(c: Context, id: String): Boolean {
        if (refusSuppression(c, id) != null) return false
        // Profil verrouillé : il doit avoir été déverrouillé.
        if (Verrou.protege(c, id) && !Verrou.estDeverrouille(c, id)) return false
        val maintenant = System.currentTimeMillis()
        val l = lireRegistre(c).map {
            if (it.id == id) P(it.id, it.nom, it.couleur, it.enfant, it.ordre, maintenant) else it
        }
        val ok = ecrireRegistre(c, l)
        // The linked account's token is removed only after the registry write succeeded.
        if (ok) YtAccount.retirerJeton(c, id)
        return ok
    }

    /** Rétablit un profil supprimé ; nom et date de suppression viennent de ReferenceSynchro. */
    fun recuperer(c: Context, id: String): Boolean {
        val l = lireRegistre(c)
        val base = l.map { versEntree(it) }
        val registre = ReferenceSynchro.retablir(base, id) ?: return false
        return ecrireRegistre(c, l.map { p ->
            val entree = registre.first { it.id == p.id }
            // Only the name and deletion date come from ReferenceSynchro. Colour, child flag and
            // order stay as stored locally.
            P(p.id, entree.nom, p.couleur, p.enfant, p.ordre, entree.sup)
        })
    }

    private fun versEntree(p: P) = SyncRegistre.Entree(
        p.id, p.nom, p.couleur, p.enfant, p.ordre, p.supprime)

    fun remplacerParReference(
        c: Context,
        ancienId: String,
        cible: SyncRegistre.Entree,
    ): Boolean {
        if (!migre(c) || !idValide(ancienId) || !idValide(cible.id)) return false
        val list = lireRegistre(c)
        val remplacement = ReferenceSynchro.remplacer(
            list.map(::versEntree), ancienId, cible, actifId(c),
            System.currentTimeMillis(),
        ) ?: return false
        val registre = remplacement.registre.mapIndexed { index, entree ->
            P(
                entree.id, entree.nom, entree.c.coerceIn(0, COULEURS.size - 1),
                entree.enfant, index, entree.sup,
            )
        }
        if (!ecrireRegistre(c, registre)) return false
        // Changer d'actif seulement après l'écriture du registre.
        if (remplacement.actif != actifId(c)) {
            appareil(c).edit().putString("profilActif", remplacement.actif)
                .putBoolean("profilSansDemande", true).commit()
            actifCache = null
        }
        return true
    }

    /** Remet un registre JSON précédent (rien si null). */
    fun rendreRegistre(c: Context, json: String?) {
        val précédent = json ?: return
        // Written directly rather than through ecrireRegistre, so Sync.dirty is not called.
        foyer(c).edit().putString("profilsJson", précédent).commit()
        actifCache = null
    }

    /**
     * Archive les préférences et fichiers d'un profil purgé dans profils-purges ;
     * seules les 8 archives les plus récentes sont gardées.
     */
    @Throws(IOException::class)
    private fun archiver(c: Context, id: String, maintenant: Long) {
        // Profil vierge : rien à archiver.
        if (estVierge(c, id)) return
        val dir = File(c.filesDir, "profils-purges")
        val cible = File(dir, "$id-$maintenant")
        cible.mkdirs()
        val prefsProfil = persoPrefs(c, id).all
        File(cible, "prefs.json").writeText(JSONObject(prefsProfil).toString(), Charsets.UTF_8)
        val source = File(c.filesDir, "profils/$id")
        if (source.isDirectory) source.copyRecursively(File(cible, "fichiers"), overwrite = true)
        // Sorted oldest first, so dropLast(8) leaves the 8 most recent archives and deletes the
        // rest.
        dir.listFiles()?.sortedBy { it.lastModified() }?.dropLast(8)
            ?.forEach {
                try { it.deleteRecursively() } catch (_: Exception) {}
            }
    }

    /**
     * Purge les profils supprimés depuis au moins RETENTION_JOURS jours (hors actif) :
     * archive, efface préférences, dossier et compte lié, mémorise leurs ids dans
     * syncPurges puis les retire du registre.
     */
    private fun purger(c: Context) {
        val maintenant = System.currentTimeMillis()
        val l = lireRegistre(c)
        val aPurger = l.filter {
            // The active profile is never purged, even after its deletion date has expired.
            it.supprime > 0L && maintenant - it.supprime >= RETENTION_MS && it.id != actifId(c)
        }
        if (aPurger.isEmpty()) return
        aPurger.forEach { p ->
            // Archive d'abord ; chaque étape échoue sans bloquer les suivantes.
            try { archiver(c, p.id, maintenant) } catch (_: Exception) {}
            try { c.applicationContext.deleteSharedPreferences("montv-p${p.id}") } catch (_: Exception) {}
            try { File(c.filesDir, "profils/${p.id}").deleteRecursively() } catch (_: Exception) {}
            YtAccount.oublierProfil(c, p.id)
        }
        // Les ids purgés sont mémorisés avant d'être retirés du registre.
        try {
            val prefsAppareil = appareil(c)
            // Stored as a comma-joined set, so earlier ids are kept and duplicates collapse. Ids
            // cannot contain commas, since analyser only keeps ids that pass idValide.
            val existantes = prefsAppareil.getString("syncPurges", "").orEmpty()
                .split(',').filter { it.isNotEmpty() }.toMutableSet()
            existantes += aPurger.map { it.id }
            prefsAppareil.edit().putString("syncPurges", existantes.joinToString(",")).commit()
        } catch (_: Exception) {}
        ecrireRegistre(c, l.filterNot { p -> aPurger.any { it.id == p.id } })
    }

    /**
     * Change de profil actif puis redémarre l'application ; les caches rows_* sont effacés.
     * `ensuite` est la destination à ouvrir après le redémarrage, hors parcours.
     */
    fun changer(a: Activity, id: String, ensuite: String? = null) {
        if (id == actifId(a) || liste(a).none { it.id == id }) return
        val ok = appareil(a).edit()
            .putString("profilActif", id)
            .putBoolean("profilSansDemande", true)
        if (ensuite != null && !Parcours.actif(a)) ok.putString("profilEnsuite", ensuite)
        // Uses commit rather than apply because the app restarts right after, and the new active
        // id must already be written.
        ok.commit()
        actifCache = null
        try {
            a.filesDir.listFiles()?.filter { it.name.startsWith("rows_") }?.forEach { it.delete() }
        } catch (_: Exception) {}
        Store.relock(a)
        SauvegardeLocale.restartApp(a)
    }

    @Volatile private var demandeFaite = false

    /** Faut-il demander le profil au démarrage ? Une seule fois par processus. */
    fun demandeAuDemarrage(c: Context): Boolean {
        // Set before any check, so even a call made before migration uses up the single prompt for
        // this process.
        if (demandeFaite) return false
        demandeFaite = true
        if (!migre(c)) return false
        val p = appareil(c)
        // This is a one-shot flag set by changer, adopter and remplacerParReference. It skips one
        // prompt and is then removed.
        if (p.getBoolean("profilSansDemande", false)) {
            p.edit().remove("profilSansDemande").apply()
            return false
        }
        return liste(c).size > 1 || aucunAdulteLie(c)
    }

    /** Sur TV, hors mode essai : synchro disponible mais ni connectée ni reportée. */
    fun aucunAdulteLie(c: Context): Boolean = runCatching {
        Device.isTv(c) && !modeEssai(c) && Sync.disponible() &&
            !Sync.connecte(c) && !Sync.etapeReportee(c)
    }.getOrDefault(false)

    /** Destination mémorisée par changer(), lue une seule fois ; ignorée pendant un parcours. */
    fun ensuite(c: Context): String? {
        val p = appareil(c)
        val cible = p.getString("profilEnsuite", null) ?: return null
        // Removed before the parcours check, so the destination is consumed even when it is
        // ignored.
        p.edit().remove("profilEnsuite").commit()
        if (Parcours.actif(c)) return null
        return cible
    }

    /** Code du foyer saisi il y a moins de 5 minutes ? */
    fun responsableValide(): Boolean = System.currentTimeMillis() < responsableJusqua

    /** Sur un profil enfant avec code, demande le code du foyer avant d'exécuter then. */
    fun exigerResponsable(a: Activity, then: () -> Unit, refus: () -> Unit = {}) {
        // Runs then directly for a non-child profile, within the 5-minute window, or when no code
        // is set.
        if (!enfantActif(a) || responsableValide() || Store.pin(a).isEmpty()) { then(); return }
        val saisie = EditText(a).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            hint = s(a, R.string.profils_resp_hint, CHIFFRES_CODE_FOYER)
            setSingleLine(); transformationMethod = PasswordTransformationMethod.getInstance()
            // Accepts up to 8 digits. The entry must equal Store.pin exactly.
            filters = arrayOf(InputFilter.LengthFilter(8))
        }
        AlertMolette(a, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(s(a, R.string.profils_resp_titre))
            .setMessage(s(a, R.string.profils_resp_message))
            .setView(saisie)
            .setPositiveButton(s(a, R.string.commun_valider)) { _, _ ->
                if (saisie.text.toString() == Store.pin(a)) {
                    // 5 × 60,000 = 300,000 ms. The deadline is held in memory only, so a new
                    // process asks again.
                    responsableJusqua = System.currentTimeMillis() + 5 * 60_000L
                    then()
                } else {
                    Actions.toast(a, s(a, R.string.profils_resp_incorrect)); refus()
                }
            }
            .setNegativeButton(s(a, R.string.commun_annuler)) { _, _ -> refus() }
            .setOnCancelListener { refus() }.show()
    }

    /** Le foyer a-t-il déjà des données personnelles (préférences ou fichiers) ? */
    private fun aDesDonnees(c: Context): Boolean {
        if (foyer(c).all.keys.any { Cles.categorie(it) == Cles.Cat.PERSONNEL }) return true
        return File(c.filesDir, "profil.txt").isFile || File(c.filesDir, "seen.txt").isFile
    }

    /**
     * Migration vers les profils, reprise à l'étape enregistrée dans migr1 :
     *   1) sauvegarde locale préalable si le foyer a des données ;
     *   2) registre non vide et profil actif choisi ;
     *   3) données personnelles copiées dans le profil actif ;
     *   4) copie contrôlée ;
     *   5) migration finie.
     * Une fois finie, purge les profils expirés.
     */
    @Synchronized
    fun assurer(c: Context) {
        val app = c.applicationContext
        val prefs = appareil(app)
        // @Synchronized keeps two callers from running the steps at once. Each step is recorded
        // with commit, so an interrupted run resumes at the next step.
        var etape = prefs.getInt("migr1", 0)
        if (etape >= ETAPE_FINIE) {
            migreCache = true
            // Purge failures are ignored, so the code migration below still runs.
            try { purger(app) } catch (_: Exception) {}
            Verrou.migrerAncienCode(app)
            return
        }
        // Registre déjà présent : les données du profil sont conservées à la copie.
        val registreVide = lireRegistre(app).isEmpty()
        try {
            if (etape < 1) {
                // Sauvegarde de sécurité avant de toucher aux données.
                if (aDesDonnees(app) && SauvegardeLocale.export(app) == null) {
                    Log.w("MonTV", "profils : sauvegarde préalable impossible, migration reportée")
                    return
                }
                prefs.edit().putInt("migr1", 1).commit()
                etape = 1
            }
            if (etape < 2) {
                var l = liste(app)
                if (l.isEmpty()) {
                    val nouveau = P(idAleatoire(""), NOM_PRINCIPAL, 0, false, 0, 0L)
                    // If the registry cannot be written, migr1 stays at 1 and step 2 is retried on
                    // the next pass.
                    if (!ecrireRegistre(app, lireRegistre(app) + nouveau)) return
                    l = listOf(nouveau)
                }
                val stocke = prefs.getString("profilActif", null)
                prefs.edit()
                    .putString("profilActif", (l.firstOrNull { it.id == stocke } ?: l.first()).id)
                    .putInt("migr1", 2).commit()
                etape = 2
            }
            // With no stored active id, this returns with migr1 at 2.
            val idProfil = prefs.getString("profilActif", null) ?: return
            if (!idValide(idProfil)) return
            if (etape < 3) {
                // conserver is true when a registry already existed. In that case, personal keys
                // already in the profile are not cleared before the copy.
                copierPerso(app, idProfil, conserver = !registreVide)
                prefs.edit().putInt("migr1", 3).commit()
                etape = 3
            }
            if (etape < 4) {
                if (!controler(app, idProfil)) {
                    Log.w("MonTV", "profils : contrôle de la copie en échec, migration reportée")
                    prefs.edit().putInt("migr1", 2).commit()  // re-copie au prochain passage
                    return
                }
                prefs.edit().putInt("migr1", 4).commit()
            }
            prefs.edit().putInt("migr1", ETAPE_FINIE).commit()
            migreCache = true
            actifCache = null
            Verrou.migrerAncienCode(app)
            Log.i("MonTV", "profils : migration terminée")
        } catch (e: Throwable) {
            // Any failure leaves migr1 at the last committed step, and the next call resumes from
            // there.
            Log.w("MonTV", "profils : migration interrompue (${e.javaClass.simpleName})")
        }
    }

    /** Copie les préférences personnelles du foyer et les fichiers personnels dans le profil. */
    @Throws(IOException::class)
    private fun copierPerso(c: Context, idProfil: String, conserver: Boolean = false) {
        val global = foyer(c)
        val perso = persoPrefs(c, idProfil)
        val dst = perso.edit()
        // Sans conserver, les clés personnelles déjà présentes dans le profil sont retirées.
        if (!conserver) perso.all.keys
            .filter { Cles.categorie(it) == Cles.Cat.PERSONNEL }
            .forEach { dst.remove(it) }
        for ((cle, v) in global.all) {
            if (Cles.categorie(cle) != Cles.Cat.PERSONNEL) continue
            // Stored sets are copied into a new set before being written to the profile.
            when (v) {
                is String -> dst.putString(cle, v)
                is Boolean -> dst.putBoolean(cle, v)
                is Int -> dst.putInt(cle, v)
                is Long -> dst.putLong(cle, v)
                is Float -> dst.putFloat(cle, v)
                is Set<*> -> @Suppress("UNCHECKED_CAST") dst.putStringSet(cle, (v as Set<String>).toSet())
            }
        }
        // A failed preference write throws, so step 3 is not marked done.
        if (!dst.commit()) throw IOException("écriture du profil")
        val dossier = dossierDe(c, idProfil)
        for (nom in FICHIERS) {
            val src = File(c.filesDir, nom)
            if (!src.isFile) continue
            // Copie dans un fichier temporaire puis renommage.
            val tmp = File(dossier, "$nom.migr.tmp")
            // The source stays in filesDir, because controler compares against it afterwards.
            src.copyTo(tmp, overwrite = true)
            val final = File(dossier, nom)
            val perm = tmp.renameTo(final)
            if (!perm) {
                final.delete()
                // renameTo can fail when the target already exists. The old file is removed and
                // the rename is tried once more.
                if (!tmp.renameTo(final)) throw IOException("renommage")
            }
        }
    }

    /** Les préférences et fichiers personnels ont-ils été copiés à l'identique ? */
    @Throws(IOException::class)
    private fun controler(c: Context, idProfil: String): Boolean {
        val global = foyer(c)
        val perso = persoPrefs(c, idProfil)
        for ((cle, v) in global.all) {
            if (Cles.categorie(cle) != Cles.Cat.PERSONNEL) continue
            // A key that is missing, or holds a different value or type in the profile, fails the
            // check.
            if (!perso.contains(cle) || perso.all[cle] != v) return false
        }
        val dossier = dossierDe(c, idProfil)
        for (nom in FICHIERS) {
            val src = File(c.filesDir, nom)
            if (!src.isFile) continue
            val dst = File(dossier, nom)
            // Lengths are compared first, so files of different sizes fail without being read.
            if (!dst.isFile || dst.length() != src.length() || !dst.readBytes().contentEquals(src.readBytes()))
                return false
        }
        return true
    }

    /** Un profil du registre ; supprime = date de suppression en ms (0 = vivant). */
    class P(
        val id: String,
        val nom: String,
        val couleur: Int,
        val enfant: Boolean,
        val ordre: Int,
        val supprime: Long,
    )
}
