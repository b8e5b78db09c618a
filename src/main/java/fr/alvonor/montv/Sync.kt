package fr.alvonor.montv

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.text.format.DateUtils
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.SecureRandom
import kotlin.jvm.internal.Ref

/**
 * Synchronisation entre appareils par le Drive du compte Google : la face Android du moteur.
 *
 * Sync construit l'authentification ([DriveAuth]) et le stockage ([DriveStore]), traduit les
 * données locales (Store, Profils) en [EtatSync], fusionne avec les autres appareils ([Merge],
 * [SyncRegistre], [SyncFoyer], [SyncPositions]) et réapplique le résultat. Les décisions pures
 * restent dans les objets du moteur ; les gestes locaux sont les classes Sync*.kt.
 *
 * L'identifiant et le secret du client Google ne sont pas dans le code : ils viennent des
 * propriétés système [PROP_ID_CLIENT] et [PROP_SECRET_CLIENT], vides par défaut (la synchro est
 * alors indisponible).
 */
object Sync {
    const val PROP_ID_CLIENT = "montv.google.idClient"
    const val PROP_SECRET_CLIENT = "montv.google.secretClient"

    private const val PREFS = "montv-appareil"
    private const val K_DEV = "syncDev"
    private const val K_A_CONFIRMER = "gdAConfirmer"
    private const val K_A_ENVOYER = "syncAEnvoyer"
    private const val K_DERNIER_OK = "syncDernierOk"
    private const val K_CODE_ERREUR = "syncCodeErreur"
    private const val K_NOTE = "syncNote"
    private const val K_FERME = "syncFerme"
    private const val K_ETAPE = "gdEtape"
    private const val K_IGNORE = "syncRegIgnore"
    private const val K_EXCLUS = "syncExclus"
    private const val K_VEILLE = "syncVeilleJeton"
    private const val K_SAUVE = "syncSauveT"
    private const val K_LIAISON = "gdPcLiaison"
    private const val NOM_CLE_FOYER = "cle-foyer.json"
    private const val INTERVALLE_SAUVEGARDE_MS = 24L * 3600 * 1000

    // ---------- types ----------

    /** Issue d'un passage de synchronisation. */
    class Resultat(
        val ok: Boolean,
        val code: String? = null,
        val modifies: Int = 0,
        val enAttente: Int = 0,
        val listes: Boolean = false,
    )

    /** État de la session, pour l'affichage. */
    class Etat(
        val connecte: Boolean,
        val aConfirmer: Boolean,
        val sessionFermee: Boolean,
        val note: String?,
        val codeErreur: String?,
        val mail: String?,
        val dernierOkMs: Long,
        val enCours: Boolean,
        val modeEssai: Boolean,
        val profilTest: Boolean,
        val enfant: Boolean,
        val aEnvoyer: Boolean,
        val attente: Int,
        val phrase: EtatPhrase,
    )

    /** Phrase secrète du foyer : aucune, active sur cet appareil, posée ailleurs et requise ici,
     *  ou saisie fausse. */
    enum class EtatPhrase { AUCUNE, ACTIVE, REQUISE, FAUSSE }

    /** Un profil trouvé sur le compte. */
    class Trouve(
        val id: String,
        val nom: String,
        val couleur: Int,
        val genere: Int,
        val local: Boolean,
        val supprime: Boolean,
        val orphelin: Boolean,
        val enfant: Boolean,
        val modifie: Long?,
        val appareils: Int,
    )

    /** Ce que le dossier du compte contient, vu depuis cet appareil. */
    class Decouverte(
        val liaison: ReferenceSynchro.Liaison,
        val profils: List<Trouve>,
        val registre: List<SyncRegistre.Entree>,
        val adultes: List<SyncRegistre.Entree>,
        val recommande: SyncRegistre.Entree?,
        val reference: ReferenceSynchro.Ref?,
        val richesse: Map<String, Long>,
        val modifies: Map<String, Long>,
        val localVierge: Boolean,
        val nLocal: Long,
        val registreJson: String?,
        val registreFaux: Boolean,
    )

    /** Lecture du dossier pour la liaison à l'ouverture. */
    sealed class IssueDrive {
        class Contenu(val d: Decouverte) : IssueDrive()
        class Douteux(val d: Decouverte) : IssueDrive()
        object Vide : IssueDrive()
        object Injoignable : IssueDrive()
    }

    /** Un avis local perdu à la fusion, qu'on peut rétablir. */
    class AvisARetablir(val cle: String, val note: Int, val t: Long)

    /** Journal de la synchro : garde les derniers codes pour le diagnostic. */
    class Journal : JournalSynchro, SyncJournal {
        override fun etape(code: String) = noter(code)
        override fun code(code: String) = noter(code)
    }

    // ---------- état en mémoire ----------

    private val recents = ArrayDeque<String>()
    private val journal = Journal()
    private val verrou = Any()
    private val verrouPassage = Any()
    private val limite = LimiteEnvoi()
    @Volatile private var appCtx: Context? = null
    @Volatile private var authMemo: DriveAuth? = null
    @Volatile private var storeMemo: DriveStore? = null
    @Volatile private var horlogeMemo: HorlogeSync? = null
    @Volatile private var enCours = false
    @Volatile private var enApplication = false
    @Volatile private var envoiPrevu = false
    @Volatile private var veilleActive = false
    @Volatile private var parcoursActif = false
    @Volatile private var autreCompte = false
    @Volatile private var derniereDecouverte: Decouverte? = null

    /** Appelé pour relancer l'application après une adoption (posé par l'écran visible). */
    @Volatile var surRelance: (() -> Unit)? = null

    /** Dernière comparaison locale / compte qui a refusé une référence (nombres d'entrées). */
    @Volatile var derniereComparaison: Pair<Long, Long>? = null
        private set

    private fun noter(code: String) {
        synchronized(recents) {
            recents.addLast(code)
            while (recents.size > 20) recents.removeFirst()
        }
    }

    fun codesRecents(): String = synchronized(recents) { recents.joinToString(",") }

    // ---------- configuration et objets du moteur ----------

    private fun idClient(): String = System.getProperty(PROP_ID_CLIENT, "").orEmpty().trim()
    private fun secretClient(): String = System.getProperty(PROP_SECRET_CLIENT, "").orEmpty().trim()

    /** La synchro est configurée (identifiant du client Google fourni). */
    fun disponible(): Boolean = idClient().isNotEmpty()

    private fun app(c: Context): Context = c.applicationContext ?: c

    fun ap(c: Context): SharedPreferences {
        appCtx = app(c)
        return app(c).getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    private fun prefsSync(c: Context) = object : SyncPrefs {
        override fun lireLong(cle: String, defaut: Long): Long = ap(c).getLong(cle, defaut)
        override fun ecrireLong(cle: String, v: Long) { ap(c).edit().putLong(cle, v).apply() }
    }

    fun horloge(c: Context): HorlogeSync = synchronized(verrou) {
        horlogeMemo ?: HorlogeSync(prefsSync(app(c))).also { horlogeMemo = it }
    }

    private fun auth(c: Context): DriveAuth = synchronized(verrou) {
        authMemo ?: DriveAuth(idClient(), secretClient(), StockageJetonPrefs(ap(c)), journal,
            surDate = SyncOutils2SurDate1(app(c))).also { authMemo = it }
    }

    private fun store(c: Context): DriveStore = synchronized(verrou) {
        storeMemo ?: DriveStore(DriveClient(auth(c).google, journal), journal,
            file = FileAttenteDriveDisque(File(app(c).filesDir, DriveConfig.DOSSIER_ATTENTE)))
            .also { storeMemo = it }
    }

    /** Oublie les objets de session : les suivants liront le nouvel état. */
    private fun oublierSession() = synchronized(verrou) { authMemo = null; storeMemo = null }

    /** Identifiant de cet appareil dans les noms de fichiers (tiré une fois). */
    private fun dev(c: Context): String {
        val p = ap(c)
        p.getString(K_DEV, null)?.let { return it }
        val alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
        val r = SecureRandom()
        val d = String(CharArray(16) { alphabet[r.nextInt(alphabet.length)] })
        p.edit().putString(K_DEV, d).commit()
        return d
    }

    // ---------- session ----------

    fun connecte(c: Context): Boolean = disponible() && auth(c).connecte()

    private fun refus(c: Context): String? {
        val p = ap(c)
        val actif = Profils.actifId(c)
        return PorteSync.refus(
            configOk = disponible(), connecte = connecte(c), profilsMigres = Profils.migre(c),
            modeEssai = Profils.modeEssai(c), profilTest = Profils.estTest(actif),
            profilEnfant = Profils.enfantActif(c), aConfirmer = p.getBoolean(K_A_CONFIRMER, false),
            modeLocal = modeLocal(c),
            idNonVue = ReferenceParcours.ecritureRefuseeAvantIdVue(parcoursActif || Parcours.actif(c),
                p.getString(PremierLancement.K_SUB, null) != null, p.getString(PremierLancement.K_ID_VUE, null) != null),
        )
    }

    /** La synchro tourne pour ce profil (porte ouverte). */
    fun actif(c: Context): Boolean = refus(c) == null

    /** Valide la connexion : la synchro peut partir. */
    fun confirmer(c: Context) {
        ap(c).edit().remove(K_A_CONFIRMER).remove(K_LIAISON).commit()
        dirty(c)
    }

    fun deconnecter(c: Context) {
        try { auth(c).deconnecter() } catch (_: Throwable) {}
        try { storeMemo?.oublier() } catch (_: Throwable) {}
        val p = ap(c)
        val ed = p.edit()
        for (k in listOf(DriveCles.UID, DriveCles.MAIL, DriveCles.PRENOM, DriveCles.PHOTO, DriveCles.ACCES,
                DriveCles.CLE, DriveCles.CLE_SEL, DriveCles.CONNECTE_T, DriveCles.REVOQUE_VU, K_A_CONFIRMER,
                K_A_ENVOYER, K_CODE_ERREUR, K_NOTE, K_VEILLE, K_LIAISON, "gdRefMoi")) ed.remove(k)
        for (k in ReferenceParcours.effacementDeconnexion(p.getString("gdPcAdoption", null), Profils.actifId(c))) ed.remove(k)
        ed.commit()
        try { PhotoCompte.effacer(c) } catch (_: Throwable) {}
        oublierSession()
        journal.etape("session-deconnectee")
    }

    fun etat(c: Context): Etat {
        val p = ap(c)
        val actif = Profils.actifId(c)
        val attente = try { if (connecte(c)) store(c).enAttente() else 0 } catch (_: Throwable) { 0 }
        return Etat(
            connecte = connecte(c),
            aConfirmer = p.getBoolean(K_A_CONFIRMER, false),
            sessionFermee = p.getBoolean(K_FERME, false),
            note = p.getString(K_NOTE, null),
            codeErreur = p.getString(K_CODE_ERREUR, null),
            mail = p.getString(DriveCles.MAIL, null),
            dernierOkMs = p.getLong(K_DERNIER_OK, 0L),
            enCours = enCours,
            modeEssai = Profils.modeEssai(c),
            profilTest = Profils.estTest(actif),
            enfant = Profils.enfantActif(c),
            aEnvoyer = p.getBoolean(K_A_ENVOYER, false),
            attente = attente,
            phrase = etatPhrase(c),
        )
    }

    /** Étape de la première installation : « fait » ou « plus-tard ». */
    fun marquerEtape(c: Context, etape: String) { ap(c).edit().putString(K_ETAPE, etape).commit() }

    fun etapeReportee(c: Context): Boolean = ap(c).getString(K_ETAPE, null) == "plus-tard"

    /** Le parcours de premier lancement est-il à l'écran ? */
    fun marquerParcours(actif: Boolean) { parcoursActif = actif }

    /** Le parcours de premier lancement est-il terminé ? */
    fun parcours(c: Context): Boolean = !parcoursActif && !Parcours.actif(c)

    fun modeLocal(c: Context): Boolean = LiaisonLocale.estLocal(ap(c).getString(PremierLancement.K_COMPTE, null))

    /** La dernière connexion a ouvert un autre compte que celui de cette installation. */
    fun connexionAutreCompte(): Boolean = autreCompte

    /** Un passage complet a réussi depuis que la réception est attendue. */
    fun passageCompletReussi(c: Context): Boolean {
        val p = ap(c)
        val ok = p.getLong(K_DERNIER_OK, 0L)
        return ok > 0L && ok >= p.getLong("gdReceptionAttendue", 0L)
    }

    fun receptionAttendue(c: Context): Boolean = ap(c).getLong("gdReceptionAttendue", 0L) > 0L

    /** Relance l'application : par l'écran visible s'il s'en charge, sinon par l'activité (RelanceActivity, dans une tâche neuve hors d'une activité). */
    fun redemarrer(c: Context) {
        val r = surRelance
        if (r != null) { r(); return }
        if (c is Activity) SauvegardeLocale.restartApp(c)
        else c.startActivity(Intent(c, RelanceActivity::class.java).putExtra(RelanceActivity.EXTRA_PID, android.os.Process.myPid())
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Texte d'un code de résultat, sans contexte (celui de l'application). */
    fun message(code: String?): String = appCtx?.let { messageTexte(it, code) } ?: (code ?: "sync-inattendu")

    /** Texte d'un code de résultat : la chaîne `sync_msg_<code>` si elle existe, sinon le code. */
    fun messageTexte(c: Context, code: String?): String {
        val cle = code ?: "sync-inattendu"
        val nom = "sync_msg_" + cle.replace('-', '_')
        val id = try { c.resources.getIdentifier(nom, "string", c.packageName) } catch (_: Throwable) { 0 }
        return if (id != 0) c.getString(id) else cle
    }

    fun ilYa(c: Context, t: Long): String =
        DateUtils.getRelativeTimeSpanString(t, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString()

    // ---------- code appareil ----------

    private fun verifierOffert(c: Context) {
        if (!disponible()) throw SyncErreur(Genre.AUTRE, "config-absente")
        if (Profils.enfantActif(c)) throw SyncErreur(Genre.REFUSE, "enfant")
    }

    fun demanderCode(c: Context, annul: Annulation): CodeAppareil {
        verifierOffert(c)
        annul.verifier()
        return auth(c).demanderCode()
    }

    /** Attend que le code soit autorisé ; une connexion faite ailleurs entre-temps arrête l'attente. */
    fun attendre(c: Context, code: CodeAppareil, annul: Annulation): ResultatAttente {
        verifierOffert(c)
        val a = DriveAuth(idClient(), secretClient(), StockageJetonPrefs(ap(c)), journal,
            annul = SyncAttendreAnnulCode1(annul, app(c)), surDate = SyncAttendreSurDate1(horloge(c)))
        val r = a.attendreAutorisation(code)
        if (r is ResultatAttente.Autorise) {
            val erreur = apresConnexion(c, a)
            if (erreur != null) return ResultatAttente.Echec(erreur)
        }
        return r
    }

    /** Le compte vient d'être autorisé : identité lue, valeurs de connexion posées. */
    private fun apresConnexion(c: Context, a: DriveAuth): String? {
        val id = try { a.identite() } catch (e: SyncErreur) {
            try { a.deconnecter() } catch (_: Throwable) {}
            return e.code
        }
        val p = ap(c)
        val empreinte = PolitiqueCode.empreinteCompte(id.sub)
        val autre = ReferenceParcours.compteAutre(p.getString(PremierLancement.K_SUB, null), empreinte)
        autreCompte = autre
        val ed = p.edit()
        for ((k, v) in ReferenceParcours.valeursConnexion(empreinte, autre)) if (v == null) ed.remove(k) else ed.putString(k, v)
        if (autre) ed.remove(DriveCles.PROFIL).remove("gdRefVue").remove("gdRefMoi").remove(K_VEILLE)
        ed.putString(DriveCles.UID, id.sub)
        if (id.email != null) ed.putString(DriveCles.MAIL, id.email) else ed.remove(DriveCles.MAIL)
        if (id.prenom != null) ed.putString(DriveCles.PRENOM, id.prenom) else ed.remove(DriveCles.PRENOM)
        if (id.photo != null) ed.putString(DriveCles.PHOTO, id.photo) else ed.remove(DriveCles.PHOTO)
        ed.putLong(DriveCles.CONNECTE_T, horloge(c).maintenant())
            .remove(DriveCles.REVOQUE_VU).remove(K_FERME).remove(K_CODE_ERREUR)
            .putBoolean(K_A_CONFIRMER, true)
            .commit()
        oublierSession()
        journal.etape("session-ouverte")
        return null
    }

    fun jetonAccesCode(c: Context): String =
        auth(c).jetonAcces() ?: throw SyncErreur(Genre.REVOQUE, "auth-absent")

    fun invaliderJetonCode(c: Context, jeton: String) = auth(c).google.invalider(jeton)

    /** Code de profil oublié : le propriétaire du compte prouve son identité avec un code, sans
     *  toucher à la session de l'appareil ; le code du profil est retiré si le compte est le bon. */
    fun prouverProprietaire(c: Context, profil: String, code: CodeAppareil, annul: Annulation): String? {
        val a = DriveAuth(idClient(), secretClient(), SyncProuverProprietaireMemoire1(), journal, annul = annul)
        when (val r = a.attendreAutorisation(code)) {
            is ResultatAttente.Autorise -> {}
            is ResultatAttente.Refuse -> return "auth-refuse"
            is ResultatAttente.Expire -> return "auth-expire"
            is ResultatAttente.Annule -> return "annule"
            is ResultatAttente.Echec -> return r.code
        }
        val uid = try { a.identite().sub } finally { try { a.revoquer() } catch (_: Throwable) {} }
        return if (Verrou.retirerApresPreuve(c, profil, uid)) null else "preuve-refusee"
    }

    /** Déconnecte tous les autres appareils du compte : attestation déposée, cet appareil la
     *  marque comme vue. */
    fun deconnecterTous(c: Context): RevocationTotale.Resultat {
        if (!connecte(c)) return RevocationTotale.Resultat(false, false, "inactif")
        return RevocationTotale.executer(store(c), SyncDeconnecterTousR1(horloge(c)), SyncDeconnecterTousR2(app(c)),
            journal = journal, surGeneration = SyncDeconnecterTousR3(app(c)))
    }

    // ---------- données locales ↔ EtatSync ----------

    private fun lids(c: Context): List<String> = Lid.lidsDe(Store.sources(c))

    private fun dates(p: SharedPreferences, cle: String): Map<String, Long> {
        val o = try { JSONObject(p.getString(cle, null) ?: "{}") } catch (_: Exception) { JSONObject() }
        val m = HashMap<String, Long>()
        for (k in o.keys()) m[k] = o.optLong(k, 0L)
        return m
    }

    private fun ecrireDates(ed: SharedPreferences.Editor, cle: String, m: Map<String, Long>) {
        val o = JSONObject()
        for ((k, t) in m) o.put(k, t)
        ed.putString(cle, o.toString())
    }

    /** L'état du profil actif tel qu'il se synchronise. */
    private fun etatLocal(c: Context, dev: String): EtatSync {
        val profil = Profils.actifId(c)
        val lids = lids(c)
        val pp = Store.p(c)
        fun cs(k: String) = SyncCles.versSync(k, lids)
        val avis = HashMap<String, AvisSync>()
        val tasteT = dates(pp, "tasteT")
        val likes = Store.likes(c); val dislikes = Store.dislikes(c)
        for (k in likes) cs(k)?.let { avis[it] = AvisSync(1, tasteT[k] ?: 0L, dev) }
        for (k in dislikes) cs(k)?.let { avis[it] = AvisSync(-1, tasteT[k] ?: 0L, dev) }
        for ((k, t) in tasteT) if (k !in likes && k !in dislikes) cs(k)?.let { avis[it] = AvisSync(0, t, dev) }
        val fav = HashMap<String, FavSync>()
        val favT = dates(pp, "favT")
        val favs = try { FavoritesParser(pp.getString("fav", null) ?: "[]") } catch (_: Exception) { emptyList() }
        val favCles = HashSet<String>()
        for (f in favs) {
            val k = f.kind.name + ":" + f.id; favCles += k
            cs(k)?.let { fav[it] = FavSync(true, favT[k] ?: 0L, f.title, f.poster, f.kind.name, SyncCles.catVersSync(f.cat), f.ext) }
        }
        for ((k, t) in favT) if (k !in favCles) cs(k)?.let { fav[it] = FavSync(false, t) }
        val hist = HashMap<String, HistSync>()
        val retT = dates(pp, "histRetT")
        val historique = Store.history(c)
        for (h in historique) cs(h.key)?.let {
            hist[it] = HistSync(h.pos, h.dur, h.ts, titre = h.title, genre = h.kind.name, cat = SyncCles.catVersSync(h.cat),
                retire = retT[h.key]?.takeIf { r -> r > h.ts } ?: 0L)
        }
        for ((k, t) in retT) if (historique.none { it.key == k }) cs(k)?.let { hist[it] = HistSync(0L, 0L, 0L, retire = t) }
        val masqueT = dates(pp, "masqueT")
        val masque = HashMap<String, Long>()
        for (k in Store.resumeHidden(c)) cs(k)?.let { masque[it] = masqueT[k] ?: 0L }
        val e = EtatSync(dev = dev, profil = profil, avis = avis, fav = fav, hist = hist, masque = masque,
            code = Verrou.code(c, profil))
        return e.copy(t = e.tMaxEntrees())
    }

    /** Applique l'état fusionné au profil actif ; rend le nombre de changements. */
    private fun appliquer(c: Context, fusionne: EtatSync, dev: String): Int {
        val lids = lids(c)
        val (e, _) = Merge.pourApplication(fusionne, lids.filter { it.isNotEmpty() }.toSet())
        val local = etatLocal(c, dev)
        fun cl(k: String) = SyncCles.versLocal(k, lids)
        val pp = Store.p(c)
        val ed = pp.edit()
        var n = 0
        // Avis.
        val applicables = Merge.avisAppliquables(e)
        val likes = Store.likes(c).toMutableSet(); val dislikes = Store.dislikes(c).toMutableSet()
        val tasteT = dates(pp, "tasteT").toMutableMap()
        for ((k, a) in applicables.poser) {
            if (local.avis[k]?.let { it.v == a.v && it.t >= a.t } == true) continue
            val lk = cl(k) ?: continue
            likes.remove(lk); dislikes.remove(lk)
            if (a.v > 0) likes.add(lk) else if (a.v < 0) dislikes.add(lk)
            tasteT[lk] = a.t; n++
        }
        for (k in applicables.retirer) {
            val l = local.avis[k] ?: continue
            val a = e.avis[k] ?: continue
            if (l.v == 0 || l.t >= a.t) continue
            val lk = cl(k) ?: continue
            likes.remove(lk); dislikes.remove(lk); tasteT[lk] = a.t; n++
        }
        if (n > 0) {
            ed.putString("likes", JSONArray(likes).toString()).putString("dislikes", JSONArray(dislikes).toString())
            ecrireDates(ed, "tasteT", tasteT)
        }
        // Favoris.
        val favs = try { FavoritesParser(pp.getString("fav", null) ?: "[]") } catch (_: Exception) { emptyList() }.toMutableList()
        val favT = dates(pp, "favT").toMutableMap()
        var nf = 0
        for ((k, f) in e.fav) {
            val l = local.fav[k]
            if (l == null && !f.on) continue
            if (l != null && (l.on == f.on || l.t >= f.t)) continue
            val lk = cl(k) ?: continue
            val kind = try { Kind.valueOf(SyncCles.genreDe(lk)) } catch (_: Exception) { continue }
            val id = SyncCles.idDe(lk)
            favs.removeAll { it.kind == kind && it.id == id }
            if (f.on) favs.add(0, Item(id, f.titre ?: "", f.affiche, kind, SyncCles.catVersLocal(f.cat, SyncCles.rang(id)), f.ext))
            favT[lk] = f.t; nf++
        }
        if (nf > 0) {
            val a = JSONArray()
            for (f in favs) a.put(JSONObject().put("id", f.id).put("title", f.title).put("poster", f.poster ?: "")
                .put("kind", f.kind.name).put("cat", f.cat ?: "").put("ext", f.ext ?: "").put("url", f.url ?: ""))
            ed.putString("fav", a.toString()); ecrireDates(ed, "favT", favT); n += nf
        }
        // Historique : positions plus récentes et retraits ; un contenu jamais lu ici reste aux positions.
        val historique = Store.history(c).toMutableList()
        val retT = dates(pp, "histRetT").toMutableMap()
        var nh = 0
        for ((k, h) in e.hist) {
            val lk = cl(k) ?: continue
            val i = historique.indexOfFirst { it.key == lk }
            if (h.retire > 0L && h.retire >= h.ts) {
                if (i >= 0 && historique[i].ts <= h.retire) { historique.removeAt(i); retT[lk] = h.retire; nh++ }
                continue
            }
            if (i >= 0 && historique[i].ts < h.ts) { historique[i] = historique[i].copy(pos = h.pos, dur = h.dur, ts = h.ts); nh++ }
        }
        if (nh > 0) {
            val a = JSONArray()
            for (h in historique.sortedByDescending { it.ts }) a.put(JSONObject().put("key", h.key).put("title", h.title).put("poster", h.poster ?: "")
                .put("url", h.url).put("pos", h.pos).put("dur", h.dur).put("kind", h.kind.name)
                .put("cat", h.cat ?: "").put("sid", h.seriesId ?: "").put("ts", h.ts))
            ed.putString("hist", a.toString()); ecrireDates(ed, "histRetT", retT); n += nh
        }
        // Masques de « Reprendre ».
        val caches = Store.resumeHidden(c).toMutableSet()
        val masqueT = dates(pp, "masqueT").toMutableMap()
        var nm = 0
        for ((k, t) in e.masque) if (k !in local.masque) { val lk = cl(k) ?: continue; if (caches.add(lk)) { masqueT[lk] = t; nm++ } }
        if (nm > 0) { ed.putString("resumeHidden", JSONArray(caches).toString()); ecrireDates(ed, "masqueT", masqueT); n += nm }
        if (n > 0) { ed.commit(); try { Store.profilChanged(c) } catch (_: Throwable) {} }
        // Code du profil.
        CodeProfil.aAppliquer(local.code, e.code)?.let { if (Verrou.appliquerSynchro(c, Profils.actifId(c), it)) n++ }
        return n
    }

    // ---------- passage de synchronisation ----------

    /** Un passage complet : session, registre, profil actif, foyer et positions. */
    fun synchroniser(c: Context, motif: String): Resultat {
        refus(c)?.let { return Resultat(false, it) }
        // Synchro active : la veille d'arrière-plan (job 4243) est planifiée, une fois.
        SyncJob.schedule(app(c))
        synchronized(verrouPassage) {
            enCours = true
            try {
                journal.etape("passage-$motif")
                val r = passage(c)
                val ed = ap(c).edit()
                if (r.ok) ed.putLong(K_DERNIER_OK, System.currentTimeMillis()).remove(K_CODE_ERREUR).putBoolean(K_A_ENVOYER, false)
                else if (r.code != null && r.code != "session-fermee") ed.putString(K_CODE_ERREUR, r.code)
                ed.commit()
                return r
            } catch (e: SyncErreur) {
                ap(c).edit().putString(K_CODE_ERREUR, e.code).commit()
                if (e.genre == Genre.REVOQUE) deconnecter(c)
                return Resultat(false, e.code)
            } catch (e: Throwable) {
                ap(c).edit().putString(K_CODE_ERREUR, "sync-inattendu").commit()
                return Resultat(false, "sync-inattendu")
            } finally {
                enCours = false
            }
        }
    }

    /** Référence posée par un autre appareil sur un autre profil, pas encore vue ici : le profil lié
     *  est remplacé par le sien (l'ancien reste récupérable), comme à une adoption. */
    private fun aligner(c: Context, st: DriveStore, fichiers: List<FichierDrive>, dev: String, autres: List<SyncRegistre.Lu>) {
        val p = ap(c)
        val ref = ReferenceSynchro.decoder(st.lire(ReferenceSynchro.NOM))
        val actif = Profils.actifId(c)
        val lie = p.getString(DriveCles.PROFIL, null) ?: actif
        val a = ReferenceSynchro.alignement(ref, p.getString("gdRefVue", null), dev, lie, Profils.enfantActif(c),
            SyncRegistre.fusionner(autres), fichiers.any { analyserNom(it.nom)?.first == ref?.profil })
        if (a is ReferenceSynchro.Alignement.Memoriser) p.edit().putString("gdRefVue", a.g).commit()
        // Seulement quand le profil lié est l'actif, celui que le passage synchronise.
        if (a is ReferenceSynchro.Alignement.Aligner && lie == actif)
            reprendreAdoption(c, ReferenceParcours.Adoption(a.cible.id, a.ref.g, 0L, actif, "aligne"))
    }

    private fun passage(c: Context): Resultat {
        val p = ap(c)
        val st = store(c)
        val dev = dev(c)
        val h = horloge(c)
        // Révocation : une attestation d'un autre appareil ferme cette session.
        if (RevocationTotale.revoquee(st.lire(RevocationTotale.NOM), p.getString(DriveCles.REVOQUE_VU, null),
                p.getLong(DriveCles.CONNECTE_T, 0L))) {
            RevocationTotale.fermerCetAppareil(auth(c), SyncFermerSession1(app(c)), journal)
            return Resultat(false, "session-fermee")
        }
        val fichiers = st.lister().sortedWith(compareBy(SyncIndexer1, SyncIndexer2))
        p.edit().remove(K_NOTE).commit()
        // Les registres des autres appareils, lus une fois pour l'alignement et la fusion du registre.
        val autres = lireRegistres(st, fichiers, nomRegistre(dev))
        aligner(c, st, fichiers, dev, autres)
        val profil = Profils.actifId(c)
        // Profil actif.
        val distants = fichiers.mapNotNull { f ->
            val (pr, d) = analyserNom(f.nom) ?: return@mapNotNull null
            if (pr != profil || d == dev) return@mapNotNull null
            st.lireFichier(f)?.let { FormatSync.decoder(it, journal).etat }
        }
        val local = etatLocal(c, dev)
        val maintenant = h.maintenant()
        val r = Merge.merge(local, distants, maintenant, journal = journal)
        if (r.lectureSeule) return Resultat(false, "schema-superieur")
        var modifies = 0
        val miens = Merge.perdusLocaux(r.perdus, local, dev)
        if (r.change) {
            if (!SyncFaireBilan1(app(c), miens)()) p.edit().putString(K_NOTE, "sauvegarde-impossible").commit()
            enApplication = true
            try { modifies += appliquer(c, r.etat, dev) } finally { enApplication = false }
        }
        noterAvisPerdus(c, miens)
        val ecrit = FormatSync.encoder(r.etat.copy(dev = dev, t = maxOf(r.etat.t, local.t)), journal)
        ecrit.octets?.let { st.ecrire(nomProfil(profil, dev), it) }
        // Registre des profils.
        modifies += registre(c, st, autres, dev, r.etat)
        // Foyer.
        val listes = foyer(c, st, fichiers, dev)
        // Positions.
        envoyerPositions(c, st, dev)
        // Fichiers des profils purgés ici : retirés du compte.
        val purges = p.getString("syncPurges", "").orEmpty().split(',').filter { it.isNotEmpty() }
        if (purges.isNotEmpty()) {
            st.effacerDefinitivement { nom ->
                SyncNettoyerProfilsRetires2(java.util.HashSet(purges))(nom)
            }
            p.edit().remove("syncPurges").commit()
        }
        return Resultat(true, null, modifies, st.enAttente(), listes)
    }

    private fun entreesLocales(c: Context, etatActif: EtatSync?): List<SyncRegistre.Entree> {
        val actif = Profils.actifId(c)
        return (Profils.liste(c) + Profils.supprimesRecents(c)).distinctBy { it.id }
            .filter { !Profils.estTest(it.id) }
            .map { pr ->
                SyncRegistre.avecEtat(SyncRegistre.Entree(pr.id, pr.nom, pr.couleur, pr.enfant, pr.ordre, pr.supprime),
                    if (pr.id == actif) etatActif else null, Verrou.protege(c, pr.id))
            }
    }

    // Noms des fichiers sur le compte, ceux que NomsSynchro et VeilleSynchro reconnaissent :
    // « profil.<profil>.<dev>.json » (état d'un profil, codé par FormatSync), « registre.<dev>.json »,
    // « positions.<profil>.<dev>.json », « foyer.<dev>.json ».
    private val REGISTRE = Regex("^registre\\.[A-Za-z0-9_-]{1,40}\\.json$")

    private fun nomProfil(profil: String, dev: String) = "profil.$profil.$dev.json"
    private fun nomRegistre(dev: String) = "registre.$dev.json"

    /** (profil, appareil) d'un fichier d'état de profil ; null pour tout autre nom (dont les .bak). */
    private fun analyserNom(nom: String): Pair<String, String>? {
        if (!nom.startsWith("profil.") || nom.endsWith(".bak")) return null
        val profil = NomsSynchro.profilDe(nom) ?: return null
        val dev = VeilleSynchro.auteur(nom) ?: return null
        return profil to dev
    }

    private fun lireRegistres(st: DriveStore, fichiers: List<FichierDrive>, sauf: String?): List<SyncRegistre.Lu> =
        fichiers.filter { REGISTRE.matches(it.nom) && it.nom != sauf }
            .mapNotNull { f -> st.lireFichier(f)?.let { SyncRegistre.decoder(it) } }

    private fun registre(c: Context, st: DriveStore, autres: List<SyncRegistre.Lu>, dev: String, etatActif: EtatSync): Int {
        val p = ap(c)
        // Le registre publié porte l'heure du dernier changement fait ici, pas celle du passage.
        val vu = Profils.registreJson(c).orEmpty()
        if (vu != p.getString("syncRegistreVu", null))
            p.edit().putString("syncRegistreVu", vu).putLong("syncRegistreT", horloge(c).maintenant()).commit()
        val tLocal = p.getLong("syncRegistreT", 0L)
        val locales = entreesLocales(c, etatActif)
        val ignores = ReferenceSynchro.lireListe(ap(c).getString(K_IGNORE, null)).toSet() +
            ReferenceSynchro.lireListe(ap(c).getString(K_EXCLUS, null))
        var n = 0
        if (autres.isNotEmpty()) {
            val fusion = SyncRegistre.protegerEnfants(
                SyncRegistre.fusionner(autres + SyncRegistre.Lu(dev, tLocal, locales)), locales)
                .filter { e -> e.id !in ignores || locales.any { it.id == e.id } }
            val avant = Profils.registreJson(c)
            enApplication = true
            try { Profils.fusionnerRegistre(c, SyncRegistre.versProfilsJson(fusion)) } finally { enApplication = false }
            if (Profils.registreJson(c) != avant) {
                Profils.invalider(); n++
                // Ce qui vient d'ailleurs ne date pas le registre d'ici.
                p.edit().putString("syncRegistreVu", Profils.registreJson(c).orEmpty()).commit()
            }
        }
        SyncRegistre.encoder(dev, tLocal, entreesLocales(c, etatActif))?.let {
            st.ecrire(nomRegistre(dev), it)
        }
        return n
    }

    // ---------- foyer (listes) et phrase secrète ----------

    private fun cleFoyer(c: Context): ByteArray? = ap(c).getString(DriveCles.CLE, null)?.let { SyncCrypto.deB64(it) }

    private fun foyerLocal(c: Context, dev: String): Map<String, SyncFoyer.Ent> {
        val sources = Store.sources(c)
        if (sources.isEmpty()) return emptyMap()
        val a = JSONArray()
        for (s in sources) a.put(JSONObject().put("mode", s.mode).put("server", s.server).put("user", s.user)
            .put("pass", s.pass).put("m3u", s.m3u))
        // L'entrée porte l'heure du dernier changement des listes fait ici.
        val p = ap(c)
        val texte = a.toString()
        if (texte != p.getString("syncSourcesVu", null))
            p.edit().putString("syncSourcesVu", texte).putLong("syncSourcesT", horloge(c).maintenant()).commit()
        val t = p.getLong("syncSourcesT", 0L)
        return mapOf("R:sources" to SyncFoyer.Ent(t, dev, SyncFoyer.typeTexte(a.toString())))
    }

    /** Le foyer porte les listes : un appareil sans liste reçoit celles du compte. Vrai si des
     *  listes ont été posées (l'application doit redémarrer pour les charger). */
    private fun foyer(c: Context, st: DriveStore, fichiers: List<FichierDrive>, dev: String): Boolean {
        var cle = cleFoyer(c)
        val temoin = fichiers.any { it.nom == NOM_CLE_FOYER }
        // Phrase retirée depuis un autre appareil : le foyer repart en clair ici aussi.
        if (cle != null && !temoin) {
            ap(c).edit().remove(DriveCles.CLE).remove(DriveCles.CLE_SEL).commit()
            cle = null
        }
        // Phrase posée ailleurs et pas encore saisie ici.
        if (cle == null && temoin) ap(c).edit().putString(K_NOTE, "phrase-requise").commit()
        val borne = horloge(c).maintenant() + SyncConst.AVANCE_MAX_MS
        var etat = foyerLocal(c, dev)
        var requise = false
        for (f in fichiers) {
            if (!NomsSynchro.estFoyer(f.nom) || f.nom == "foyer.$dev.json") continue
            val corps = st.lireFichier(f)?.toString(Charsets.UTF_8) ?: continue
            when (val lu = SyncFoyer.lireNoeud(corps, cle, borne)) {
                is SyncFoyer.Lu.Etat -> etat = SyncFoyer.fusionner(etat, lu.etat).etat
                SyncFoyer.Lu.PhraseRequise -> requise = true
                SyncFoyer.Lu.CleFausse -> { ap(c).edit().putString(K_NOTE, "phrase-fausse").commit(); return false }
                else -> {}
            }
        }
        if (requise) ap(c).edit().putString(K_NOTE, "phrase-requise").commit()
        var listes = false
        if (Store.sources(c).isEmpty()) {
            val texte = etat["R:sources"]?.let { SyncFoyer.lireType(it.v) as? String }
            val a = try { texte?.let { JSONArray(it) } } catch (_: Exception) { null }
            if (a != null && a.length() > 0) {
                for (i in 0 until a.length()) {
                    val o = a.optJSONObject(i) ?: continue
                    val cfg = Cfg(o.optString("mode"), o.optString("server"), o.optString("user"), o.optString("pass"), o.optString("m3u"))
                    if (i == 0) Store.saveCfg(c, cfg) else Store.addSource(c, cfg)
                }
                // Reçues, pas changées ici : elles gardent l'heure de l'appareil qui les a posées.
                ap(c).edit().putString("syncSourcesVu", a.toString()).putLong("syncSourcesT", etat["R:sources"]?.t ?: 0L).commit()
                listes = true
            }
        }
        val propre = foyerLocal(c, dev)
        if (propre.isNotEmpty()) st.ecrire("foyer.$dev.json",
            SyncFoyer.versNoeud(propre, horloge(c).maintenant(), dev, cle).toByteArray(Charsets.UTF_8))
        return listes
    }

    private fun etatPhraseBrut(c: Context): EtatPhrase {
        val p = ap(c)
        return when {
            p.getString(DriveCles.CLE, null) != null -> EtatPhrase.ACTIVE
            p.getString(K_NOTE, null) == "phrase-fausse" -> EtatPhrase.FAUSSE
            p.getString(K_NOTE, null) == "phrase-requise" -> EtatPhrase.REQUISE
            else -> EtatPhrase.AUCUNE
        }
    }

    private fun etatPhrase(c: Context): EtatPhrase = etatPhraseBrut(c)

    /** Lit le sel et le témoin de la phrase déposés sur le compte. */
    private fun lireCleFoyer(st: DriveStore): Pair<ByteArray, String>? {
        val o = try { JsonLite.objet(st.lire(NOM_CLE_FOYER)?.toString(Charsets.UTF_8) ?: return null) } catch (_: Exception) { null } ?: return null
        val sel = (o["sel"] as? String)?.let { SyncCrypto.deB64(it) } ?: return null
        val verif = o["verif"] as? String ?: return null
        return sel to verif
    }

    /** Pose (ou change) la phrase secrète : le foyer est désormais chiffré. */
    fun chiffrerPhrase(c: Context, phrase: String): String? {
        if (phrase.length < SyncCrypto.LONGUEUR_MIN_PHRASE) return "phrase-courte"
        if (!connecte(c)) return "inactif"
        val st = store(c)
        val sel = SyncCrypto.selAleatoire()
        val cle = SyncCrypto.deriver(phrase, sel)
        val corps = JsonLite.ecrire(mapOf("v" to 1, "sel" to SyncCrypto.enB64(sel), "verif" to SyncCrypto.creerVerif(cle)))
        if (st.ecrire(NOM_CLE_FOYER, corps.toByteArray(Charsets.UTF_8)) == ResultatEcriture.EN_ATTENTE) return "phrase-reseau"
        ap(c).edit().putString(DriveCles.CLE, SyncCrypto.enB64(cle)).putString(DriveCles.CLE_SEL, SyncCrypto.enB64(sel))
            .remove(K_NOTE).commit()
        val dev = dev(c)
        val propre = foyerLocal(c, dev)
        st.remplacerFoyersParChiffre("foyer.$dev.json",
            SyncFoyer.versNoeud(propre, horloge(c).maintenant(), dev, cle).toByteArray(Charsets.UTF_8))
        return null
    }

    /** Vérifie la phrase saisie contre le témoin du compte ; juste, elle est gardée ici. */
    fun verifierPhrase(c: Context, essai: String): String? {
        if (!connecte(c)) return "inactif"
        val (sel, verif) = lireCleFoyer(store(c)) ?: return "phrase-absente"
        val cle = SyncCrypto.deriver(essai, sel)
        if (!SyncCrypto.verifier(cle, verif)) {
            ap(c).edit().putString(K_NOTE, "phrase-fausse").commit()
            return "phrase-fausse"
        }
        ap(c).edit().putString(DriveCles.CLE, SyncCrypto.enB64(cle)).putString(DriveCles.CLE_SEL, SyncCrypto.enB64(sel))
            .remove(K_NOTE).commit()
        return null
    }

    /** Retire la phrase : le foyer repart en clair et le témoin est effacé du compte. */
    fun retirerPhrase(c: Context): String? {
        if (!connecte(c)) return "inactif"
        if (ap(c).getString(DriveCles.CLE, null) == null) return "phrase-requise"
        val st = store(c)
        val dev = dev(c)
        val propre = foyerLocal(c, dev)
        st.remplacerFoyersParChiffre("foyer.$dev.json",
            SyncFoyer.versNoeud(propre, horloge(c).maintenant(), dev, null).toByteArray(Charsets.UTF_8))
        st.supprimer(NOM_CLE_FOYER)
        ap(c).edit().remove(DriveCles.CLE).remove(DriveCles.CLE_SEL).remove(K_NOTE).commit()
        return null
    }

    // ---------- lancement des passages ----------

    fun synchroniserMaintenant(c: Context, fin: (Resultat) -> Unit) {
        val a = app(c)
        Thread { fin(try { synchroniser(a, "maintenant") } catch (_: Throwable) { Resultat(false, "sync-inattendu") }) }.start()
    }

    fun synchroniserArrierePlan(c: Context) {
        if (!actif(c)) return
        if (!VeilleSynchro.completPermis(System.currentTimeMillis(), ap(c).getLong(K_DERNIER_OK, 0L))) return
        synchroniser(c, "arriere-plan")
    }

    /** Une lecture des changements du compte : passage complet ou seules positions, selon ce qui a changé. */
    fun veilleArrierePlan(c: Context) {
        if (!actif(c)) return
        val p = ap(c)
        val lu = store(c).veille(p.getString(K_VEILLE, null))
        p.edit().putString(K_VEILLE, lu.jeton).commit()
        if (lu.premier) { synchroniser(c, "veille"); return }
        when (VeilleSynchro.decider(lu.changements, dev(c))) {
            VeilleSynchro.Action.COMPLET -> synchroniser(c, "veille")
            VeilleSynchro.Action.POSITIONS -> lirePositionsAutres(c)
            VeilleSynchro.Action.RIEN -> {}
        }
    }

    /** Veille au premier plan : sondage à l'intervalle de [VeilleSynchro], recul après échecs. */
    fun veilleDemarrer(c: Context) {
        if (veilleActive || !disponible()) return
        veilleActive = true
        val a = app(c)
        Thread {
            var echecs = 0
            while (veilleActive) {
                val attente = VeilleSynchro.intervalle(true, Probe.playing, echecs) ?: break
                try { Thread.sleep(attente) } catch (_: InterruptedException) { break }
                if (!veilleActive) break
                echecs = try { veilleArrierePlan(a); 0 } catch (_: Throwable) { echecs + 1 }
            }
        }.start()
    }

    fun veilleArreter() { veilleActive = false }

    /** Au démarrage : ce qui attendait d'être envoyé repart. */
    fun reprendreEnvois(c: Context) {
        val p = ap(c)
        val file = try { if (connecte(c)) store(c).enAttente() else 0 } catch (_: Throwable) { 0 }
        if (ReferenceParcours.envoiADeprendre(actif(c), p.getBoolean(K_A_ENVOYER, false), file)) planifierEnvoi(c, false)
    }

    /** Des données locales ont changé : un envoi est planifié. */
    fun dirty(c: Context) {
        if (enApplication) return
        ap(c).edit().putBoolean(K_A_ENVOYER, true).apply()
        planifierEnvoi(c, false)
    }

    private fun planifierEnvoi(c: Context, urgent: Boolean) {
        if (!disponible() || envoiPrevu) return
        val a = app(c)
        if (!actif(a)) return
        envoiPrevu = true
        Thread {
            try {
                val d = limite.delai(System.currentTimeMillis(), urgent)
                if (d > 0) Thread.sleep(d)
                envoiPrevu = false
                if (actif(a)) {
                    limite.noterTentative(System.currentTimeMillis())
                    if (synchroniser(a, "envoi").ok) limite.noterSucces() else limite.noterEchec()
                }
            } catch (_: Throwable) {
            } finally { envoiPrevu = false }
        }.start()
    }

    /** Copie locale avant d'appliquer ce qui vient du compte (au plus une par jour, sauf avis
     *  perdus). Vrai si une copie récente existe. */
    fun sauvegarderAvant(c: Context, avisPerdus: Boolean = false): Boolean {
        val p = ap(c)
        val t = p.getLong(K_SAUVE, 0L)
        if (!avisPerdus && System.currentTimeMillis() - t < INTERVALLE_SAUVEGARDE_MS) return true
        val f = try { SauvegardeLocale.exportAvantSynchro(c) } catch (_: Throwable) { null }
        if (f == null || !f.isFile) return false
        p.edit().putLong(K_SAUVE, System.currentTimeMillis()).commit()
        return true
    }

    // ---------- positions de lecture ----------

    private fun positionsLocales(c: Context, dev: String): SyncPositions.Etat {
        val lids = lids(c)
        val entrees = Store.history(c).filter { it.kind == Kind.VOD || it.kind == Kind.SERIES }
            .mapNotNull { h ->
                val k = SyncCles.versSync(h.key, lids) ?: return@mapNotNull null
                SyncPositions.Pos(k, h.pos, h.dur, h.ts, titre = h.title, cat = SyncCles.catVersSync(h.cat))
            }
            .sortedWith(SyncEnvoyerPositionsSortedByDescending1<SyncPositions.Pos>())
            .take(SyncPositions.MAX_ENTREES)
        return SyncPositions.Etat(dev, Profils.actifId(c), horloge(c).maintenant(), entrees)
    }

    private fun envoyerPositions(c: Context, st: DriveStore, dev: String) {
        val e = positionsLocales(c, dev)
        SyncPositions.encoder(e)?.let { st.ecrire(SyncPositions.nom(e.profil, dev), it) }
    }

    /** Envoie les positions de lecture du profil actif (en tâche de fond). */
    fun positionsEnvoyer(c: Context, urgent: Boolean = false) {
        val a = app(c)
        if (!actif(a)) return
        Thread {
            try { envoyerPositions(a, store(a), dev(a)) } catch (_: Throwable) {}
            if (urgent) try { lirePositionsAutres(a) } catch (_: Throwable) {}
        }.start()
    }

    /** Reprend les positions plus récentes des autres appareils ; vrai si l'une a changé. */
    private fun lirePositionsAutres(c: Context): Boolean {
        val st = store(c)
        val dev = dev(c)
        val profil = Profils.actifId(c)
        val maintenant = horloge(c).maintenant()
        val trop = SyncLirePositionsAutres3(maintenant - SyncPositions.TERMINE_GARDE_MS)
        val distants = st.lister().mapNotNull { f ->
            val (pr, d) = SyncPositions.analyserNom(f.nom) ?: return@mapNotNull null
            if (pr != profil || d == dev) return@mapNotNull null
            SyncPositions.decoder(st.lireFichier(f))
        }.filterNot(trop)
        val lids = lids(c)
        val historique = Store.history(c)
        val locaux = HashMap<String, SyncPositions.Locale>()
        for (h in historique) SyncCles.versSync(h.key, lids)?.let { locaux[it] = SyncPositions.Locale(h.pos, h.dur, h.ts) }
        val retT = dates(Store.p(c), "histRetT").mapNotNull { (k, t) -> SyncCles.versSync(k, lids)?.let { it to t } }.toMap()
        val aPoser = SyncPositions.sansRetraits(SyncPositions.decider(locaux, distants, maintenant), retT)
        val reprises = aPoser.mapNotNull { x ->
            val lk = SyncCles.versLocal(x.k, lids) ?: return@mapNotNull null
            historique.firstOrNull { it.key == lk }?.copy(pos = x.pos, dur = x.dur, ts = x.t)
        }
        if (reprises.isEmpty()) return false
        // Copie locale d'abord ; sans elle, les positions sont tout de même reprises.
        if (!SyncLirePositionsAutresBilan1(app(c))()) journal.etape("positions-sans-sauvegarde")
        for (h in reprises) Store.saveProgress(c, h)
        return true
    }

    /** Relit les positions des autres appareils pour un écran ; [fin] est appelé si l'une a changé. */
    fun reprisesAFraiche(c: Context, motif: String, fin: () -> Unit) {
        val a = app(c)
        if (!actif(a)) return
        Thread {
            val change = try { journal.etape("positions-$motif"); lirePositionsAutres(a) } catch (_: Throwable) { false }
            if (change) fin()
        }.start()
    }

    // ---------- avis perdus ----------

    private fun fichierAvisPerdus(c: Context): File = File(app(c).filesDir, "avis-perdus-${Profils.actifId(c)}.json")

    private fun lireAvisPerdus(c: Context): List<AvisARetablir> = try {
        val f = fichierAvisPerdus(c)
        if (!f.isFile) emptyList() else {
            val a = JSONObject(f.readText(Charsets.UTF_8)).optJSONArray("avis") ?: JSONArray()
            (0 until a.length()).mapNotNull { i -> a.optJSONObject(i)?.let { AvisARetablir(it.getString("cle"), it.getInt("note"), it.getLong("t")) } }
        }
    } catch (_: Exception) { emptyList() }

    private fun noterAvisPerdus(c: Context, perdus: List<AvisPerdu>) {
        if (perdus.isEmpty()) return
        val lids = lids(c)
        val tous = (perdus.mapNotNull { p ->
            SyncCles.versLocal(p.cle, lids)?.let { AvisARetablir(it, p.v, p.t) }
        } + lireAvisPerdus(c)).distinctBy { it.cle }.sortedWith(SyncNoterAvisPerdusSortedByDescending1<AvisARetablir>()).take(50)
        val a = JSONArray()
        for (x in tous) a.put(JSONObject().put("cle", x.cle).put("note", x.note).put("t", x.t))
        try { fichierAvisPerdus(c).writeText(JSONObject().put("avis", a).toString(), Charsets.UTF_8) } catch (_: Exception) {}
    }

    fun avisARetablir(c: Context): Int = lireAvisPerdus(c).size

    /** Remet les avis perdus à la fusion ; rend le nombre d'avis rétablis. */
    fun retablirAvis(c: Context): Int {
        val l = lireAvisPerdus(c)
        var n = 0
        for (x in l) {
            if (x.note > 0) Store.setTaste(c, x.cle, true) else if (x.note < 0) Store.setTaste(c, x.cle, false) else Store.clearTaste(c, x.cle)
            n++
        }
        fichierAvisPerdus(c).delete()
        if (n > 0) { Store.profilChanged(c); dirty(c) }
        return n
    }

    // ---------- profils trouvés sur le compte ----------

    fun decouvrir(c: Context, annul: Annulation): Decouverte {
        if (!connecte(c)) throw SyncErreur(Genre.REVOQUE, "inactif")
        annul.verifier()
        val st = store(c)
        val fichiers = st.lister()
        annul.verifier()
        val dev = dev(c)
        val lus = lireRegistres(st, fichiers, nomRegistre(dev))
        val registreFaux = fichiers.count { REGISTRE.matches(it.nom) && it.nom != nomRegistre(dev) } != lus.size
        val registre = SyncRegistre.fusionner(lus)
        val ref = ReferenceSynchro.decoder(st.lire(ReferenceSynchro.NOM))
        annul.verifier()
        val appareils = HashMap<String, HashSet<String>>()
        val modifies = HashMap<String, Long>()
        for (f in fichiers) {
            val (pr, d) = analyserNom(f.nom) ?: continue
            appareils.getOrPut(pr) { HashSet() }.add(d)
            val t = f.modifie?.let { try { java.time.Instant.parse(it).toEpochMilli() } catch (_: Exception) { null } }
            if (t != null && t > (modifies[pr] ?: 0L)) modifies[pr] = t
        }
        val localIds = Profils.liste(c).map { it.id }.toSet()
        val orphelins = ReferenceSynchro.orphelins(registre, ref).toSet()
        val richesse = registre.associate { it.id to (it.np ?: 0L) }
        val activite = modifies.mapValues { it.value.toString().padStart(16, '0') }
        val actif = Profils.actifId(c)
        val lie = ap(c).getString(DriveCles.PROFIL, null) ?: actif
        val trouves = registre.filter { !Profils.estTest(it.id) && !it.enfant }.map { e ->
            Trouve(e.id, e.nom, e.c, 0, e.id in localIds, e.sup > 0L, e.id in orphelins, e.enfant,
                modifies[e.id], appareils[e.id]?.size ?: 0)
        }
        val d = Decouverte(
            liaison = ReferenceSynchro.premiereLiaison(registre, lie, registreFaux),
            profils = trouves, registre = registre, adultes = ReferenceSynchro.adultes(registre),
            recommande = ReferenceSynchro.profilARecuperer(registre, ref, activite, richesse),
            reference = ref, richesse = richesse, modifies = modifies,
            localVierge = Profils.estVierge(c, actif), nLocal = etatLocal(c, dev).np(),
            registreJson = if (registre.isEmpty()) null else SyncRegistre.versProfilsJson(registre),
            registreFaux = registreFaux,
        )
        derniereDecouverte = d
        return d
    }

    /** Lecture du dossier pour la liaison : injoignable, vide, douteux ou avec contenu. */
    fun issueDrive(c: Context, annul: Annulation): IssueDrive {
        val d = try { decouvrir(c, annul) } catch (e: SyncErreur) {
            if (e.genre == Genre.ANNULE) throw e
            return IssueDrive.Injoignable
        } catch (_: java.io.IOException) { return IssueDrive.Injoignable }
        if (d.registreFaux) return IssueDrive.Douteux(d)
        if (d.registre.isEmpty()) return IssueDrive.Vide
        return IssueDrive.Contenu(d)
    }

    /** L'entrée de la décision de liaison, tirée d'une découverte. */
    fun entreeLiaison(c: Context, d: Decouverte, relu: Boolean): PremierLancement.EntreeLiaison {
        val vue = ap(c).getString("gdRefVue", null)
        val dossier = ReferenceParcours.Dossier(
            d.registre.map { ReferenceParcours.versProfilDrive(it, null, d.modifies[it.id] ?: 0L) }, d.registreFaux)
        val ref = d.reference?.let { PremierLancement.Reference(it.profil, it.g == vue) }
        val lie = ap(c).getString(DriveCles.PROFIL, null)?.takeIf { id -> d.registre.any { it.id == id } }
        val local = (Profils.liste(c) + Profils.supprimesRecents(c)).distinctBy { it.id }.map { p ->
            PremierLancement.ProfilLocal(p.id, p.enfant, Profils.estVierge(c, p.id), Profils.estTest(p.id), p.supprime > 0L)
        }
        val actif = Profils.actifId(c)
        return ReferenceParcours.entreeLiaison(dossier, ref, lie, local, actif,
            Profils.actif(c)?.nom?.trim().equals("Principal", ignoreCase = true), relu)
    }

    /** Récupère un profil du compte sur cet appareil. */
    fun adopter(c: Context, id: String): Boolean {
        val json = derniereDecouverte?.registreJson ?: return false
        if (!Profils.adopter(c, json, id)) return false
        reintegrer(c, id)
        Profils.invalider()
        dirty(c)
        return true
    }

    /** Profils du compte que l'utilisateur n'a pas voulu récupérer. */
    fun ignorerTrouves(c: Context, ids: List<String>) {
        val l = ReferenceSynchro.lireListe(ap(c).getString(K_IGNORE, null)) + ids
        ap(c).edit().putString(K_IGNORE, ReferenceSynchro.ecrireListe(l)).commit()
    }

    /** Efface du compte une ancienne copie de profil. */
    fun nettoyerProfilDrive(c: Context, id: String): String? {
        if (!connecte(c)) return "inactif"
        if (id == Profils.actifId(c)) return "profil-actif"
        val parNom = SyncNettoyerProfilDrive3(id)
        store(c).effacerDefinitivement(parNom)
        return null
    }

    /** Tient un profil hors de l'import du registre. */
    fun exclure(c: Context, id: String) {
        val l = ReferenceSynchro.lireListe(ap(c).getString(K_EXCLUS, null)) + id
        ap(c).edit().putString(K_EXCLUS, ReferenceSynchro.ecrireListe(l)).commit()
    }

    fun reintegrer(c: Context, id: String) {
        val l = ReferenceSynchro.lireListe(ap(c).getString(K_EXCLUS, null)) - id
        ap(c).edit().putString(K_EXCLUS, ReferenceSynchro.ecrireListe(l)).commit()
    }

    /** Importe les autres profils adultes du compte, à côté de [garde]. */
    fun importerAutresProfils(c: Context, garde: String, annul: Annulation, journal: Journal?) {
        annul.verifier()
        val st = store(c)
        val registre = SyncRegistre.fusionner(lireRegistres(st, st.lister(), nomRegistre(dev(c))))
        val ignores = ReferenceSynchro.lireListe(ap(c).getString(K_IGNORE, null)).toSet()
        val aImporter = registre.filter { it.id == garde || (ReferenceParcours.importable(it) && it.id !in ignores) }
        if (aImporter.isEmpty()) return
        enApplication = true
        try { Profils.fusionnerRegistre(c, SyncRegistre.versProfilsJson(aImporter)) } finally { enApplication = false }
        Profils.invalider()
        journal?.etape("profils-importes")
    }

    /** Le profil remplacé lors d'un alignement ou d'une adoption, et son motif. */
    fun ancienProfil(c: Context): Pair<Profils.P, String>? {
        val p = ap(c)
        val id = p.getString("syncAncienProfil", null) ?: return null
        val ancien = Profils.supprimesRecents(c).firstOrNull { it.id == id } ?: return null
        if (!ReferenceSynchro.recuperable(ancien.supprime, System.currentTimeMillis())) return null
        return ancien to (p.getString("syncAncienMotif", null) ?: "adopte")
    }

    fun retablirAncienProfil(c: Context): Boolean {
        val (ancien, _) = ancienProfil(c) ?: return false
        if (!Profils.recuperer(c, ancien.id)) return false
        reintegrer(c, ancien.id)
        oublierAncienProfil(c)
        Profils.invalider()
        return true
    }

    fun oublierAncienProfil(c: Context) {
        ap(c).edit().remove("syncAncienProfil").remove("syncAncienMotif").commit()
    }

    // ---------- appareil de référence et adoption ----------

    fun estReference(c: Context): Boolean {
        val p = ap(c)
        val moi = p.getString("gdRefMoi", null)
        return moi != null && moi == p.getString("gdRefVue", null)
    }

    /** Fait de cet appareil la référence du compte. */
    fun faireReference(c: Context, forcer: Boolean = false): String? {
        if (!connecte(c)) return "inactif"
        if (Profils.enfantActif(c)) return "enfant-sans-code"
        val st = store(c)
        val p = ap(c)
        val dev = dev(c)
        val actif = Profils.actifId(c)
        val ref = ReferenceSynchro.decoder(st.lire(ReferenceSynchro.NOM))
        val vierge = Profils.estVierge(c, actif)
        ReferenceSynchro.garderPoseReference(vierge, p.getString("gdRefVue", null), ref?.g, ref?.dev, dev)
            ?.let { if (it == "reference-vierge" || !forcer) return it }
        val registre = SyncRegistre.fusionner(lireRegistres(st, st.lister(), nomRegistre(dev)))
        val nLocal = etatLocal(c, dev).np()
        val autre = registre.filter { it.id != actif }.maxOfOrNull { it.np ?: 0L } ?: 0L
        if (!forcer && nLocal < autre) { derniereComparaison = nLocal to autre; return "reference-moins-riche" }
        val g = ReferenceSynchro.nouvelleGeneration()
        val retour = SyncFaireReferenceRetour1(p, p.getString("gdRefVue", null), p.getString("gdRefMoi", null))
        p.edit().putString("gdRefVue", g).putString("gdRefMoi", g).commit()
        val localIds = Profils.liste(c).map { it.id }.toSet()
        val octets = ReferenceSynchro.encoder(ReferenceSynchro.Ref(g, dev, actif, horloge(c).maintenant(),
            ReferenceSynchro.anciennesAPoser(registre, actif, localIds)))
        if (st.ecrire(ReferenceSynchro.NOM, octets) == ResultatEcriture.EN_ATTENTE) { retour(); return "reference-reseau" }
        dirty(c)
        return null
    }

    /** Depuis l'écran de liaison : cet appareil devient la référence, la connexion est validée. */
    fun referenceDepuisLiaison(c: Context, forcer: Boolean): String? {
        if (derniereDecouverte == null) return "decouverte-absente"
        ap(c).edit().remove(K_A_CONFIRMER).commit()
        val r = faireReference(c, forcer)
        if (r != null) ap(c).edit().putBoolean(K_A_CONFIRMER, true).commit()
        return r
    }

    /** Le profil du registre du compte visé par une adoption, mémorisé pour les gestes suivants. */
    fun reprendreAdoptionCible(memo: Ref.ObjectRef<SyncRegistre.Entree?>, c: Context,
                               adoption: ReferenceParcours.Adoption, annul: Annulation): SyncRegistre.Entree? {
        memo.element?.let { return it }
        annul.verifier()
        val st = store(c)
        val registre = SyncRegistre.fusionner(lireRegistres(st, st.lister(), nomRegistre(dev(c))))
        return ReferenceSynchro.adultes(registre).firstOrNull { it.id == adoption.id }?.also { memo.element = it }
    }

    /** Note l'adoption voulue (reprise au besoin après un redémarrage). */
    fun demarrerAdoption(c: Context, cible: String): String? {
        if (!Profils.idValide(cible)) return "profil-introuvable"
        val ref = derniereDecouverte?.reference
        val a = ReferenceParcours.Adoption(cible, ref?.g, 0L, Profils.actifId(c).takeIf { it != cible }, "adopte")
        ap(c).edit().putString("gdPcAdoption", ReferenceParcours.encoderAdoption(a)).commit()
        return null
    }

    /** Remplace le profil lié de cet appareil par [cible], le profil de référence du compte. */
    fun adopterReference(c: Context, cible: String): String? {
        if (!connecte(c)) return "inactif"
        val p = ap(c)
        val enCours = ReferenceParcours.decoderAdoption(p.getString("gdPcAdoption", null))
        val r = if (enCours != null && enCours.id == cible) reprendreAdoption(c, enCours) else remplacerLie(c, cible)
        if (r == null) {
            p.edit().remove(K_A_CONFIRMER).commit()
            synchroniser(c, "adoption")
            val relance: () -> Unit = if (c is Activity) SyncAdopterReference1(c) else SyncAdopterReference2(app(c))
            val r2 = surRelance
            // La relance se fait sur le fil principal.
            SyncPrincipal2().post { if (r2 != null) r2() else relance() }
        }
        return r
    }

    private fun remplacerLie(c: Context, cible: String): String? {
        val p = ap(c)
        val st = store(c)
        val registre = SyncRegistre.fusionner(lireRegistres(st, st.lister(), nomRegistre(dev(c))))
        val entree = ReferenceSynchro.adultes(registre).firstOrNull { it.id == cible } ?: return "profil-introuvable"
        val lie = Profils.actifId(c)
        if (lie == cible) { p.edit().putString(DriveCles.PROFIL, cible).commit(); return null }
        val avant = Profils.registreJson(c) ?: return "registre-absent"
        val ref = ReferenceSynchro.decoder(st.lire(ReferenceSynchro.NOM))
        val g = ref?.g
        return ReferenceSynchro.executer(ReferenceSynchro.Etapes(
            sauvegarder = SyncRemplacerLie1(app(c)),
            preparer = SyncRemplacerLie2(app(c), lie),
            appliquer = SyncRemplacerLie3(app(c), lie, entree),
            annuler = SyncRemplacerLie4(app(c), lie, avant),
            memoriser = SyncRemplacerLie5(p, lie, "adopte", entree, g, app(c)),
        ))
    }

    private fun reprendreAdoption(c: Context, a: ReferenceParcours.Adoption): String? {
        val p = ap(c)
        val lie = Profils.actifId(c)
        val avant = Profils.registreJson(c)
        val memo = Ref.ObjectRef<SyncRegistre.Entree?>()
        val annul = Annulation.AUCUNE
        return ReferenceParcours.reprendre(a, lie, p.getString(DriveCles.PROFIL, null), ReferenceParcours.Gestes(
            sauvegarder = SyncReprendreAdoptionGestes1(app(c)),
            preparer = SyncReprendreAdoptionGestes2(app(c), lie),
            appliquer = ReprendreAdoptionGeste3(app(c), a, p, lie, memo, annul),
            annuler = ReprendreAdoptionGeste4(app(c), lie, avant ?: "[]"),
            importer = ReprendreAdoptionGeste5(app(c), a, annul, journal),
            memoriser = ReprendreAdoptionGeste6(app(c), a, p, a.ancien ?: lie.takeIf { it != a.id }),
        ))
    }

    /** Fin de l'adoption : le marqueur est effacé ; vrai si l'identité du compte a été vue. */
    fun terminerAdoption(c: Context): Boolean {
        val p = ap(c)
        p.edit().remove("gdPcAdoption").remove(K_A_CONFIRMER).commit()
        return p.getString(DriveCles.UID, null) != null
    }

    /** Garder cet appareil séparé du profil recommandé : la connexion est validée telle quelle. */
    fun garderSepare(c: Context): String? {
        if (!connecte(c)) return "inactif"
        val ed = ap(c).edit().putString(DriveCles.PROFIL, Profils.actifId(c)).putString(K_LIAISON, "separe")
        // La référence vue ici ne l'aligne plus.
        derniereDecouverte?.reference?.let { ed.putString("gdRefVue", it.g) }
        ed.commit()
        confirmer(c)
        return null
    }

    /** Décision de liaison remise à plus tard : rien ne part tant qu'elle n'est pas prise. */
    fun annulerLiaison(c: Context) {
        ap(c).edit().putString(K_LIAISON, "plus-tard").commit()
    }

    /** Publie le profil principal de cet appareil sur un compte sans référence. */
    fun publierPrincipal(c: Context, annul: Annulation, persos: Map<String, String>): String? {
        annul.verifier()
        if (!connecte(c)) return "inactif"
        val st = store(c)
        val dev = dev(c)
        val autres = SyncRegistre.fusionner(lireRegistres(st, st.lister(), nomRegistre(dev)))
        val actif = Profils.actifId(c)
        if (Profils.estVierge(c, actif) && ReferenceSynchro.adultes(autres).any { it.id != actif }) return "vierge-autre-appareil"
        annul.verifier()
        if (persos.isNotEmpty()) { val ed = ap(c).edit(); for ((k, v) in persos) ed.putString(k, v); ed.commit() }
        ap(c).edit().putString(DriveCles.PROFIL, actif).remove(K_A_CONFIRMER).commit()
        val r = synchroniser(c, "principal")
        return if (r.ok) null else r.code
    }
}
