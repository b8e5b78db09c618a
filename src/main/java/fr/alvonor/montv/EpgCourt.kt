package fr.alvonor.montv

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Guide court d'une chaîne Xtream (`get_short_epg`, limit=4), pour les chaînes que le guide TV
 * public ne couvre pas. Les règles (quand demander, lecture, débit, disjoncteur, file, cache) sont
 * dans [EpgCourtRegles] ; ici, l'état, le fil d'appels et la copie disque du cache.
 * Les programmes sont rangés sous la clé « fx:<id de la chaîne> ».
 */
object EpgCourt {

    private const val TAG = "MonTVDiag"
    private const val FORMAT = 1

    /** Change à chaque programme reçu : entre dans la signature du guide. */
    @Volatile var generation = 0L
        private set

    private val file = EpgCourtRegles.File()
    private val cache = EpgCourtRegles.Cache()
    private val debit = EpgCourtRegles.Debit()
    private val disjoncteur = EpgCourtRegles.Disjoncteur()
    private val rappels = HashMap<String, ArrayList<() -> Unit>>()
    private val ui = Handler(Looper.getMainLooper())
    private var enCours = false
    @Volatile private var appCtx: Context? = null

    private fun fichier(c: Context) = File(c.filesDir, "epg-court.bin")

    /** Clé « fx: » de la chaîne si des programmes valables sont gardés pour elle. */
    fun cleConnue(id: String): String? = synchronized(this) {
        cache.valable(id, System.currentTimeMillis())?.takeIf { it.progs.isNotEmpty() }?.let { "fx:$id" }
    }

    /** Programmes gardés pour la chaîne, ou null. */
    fun programmes(id: String): Array<Prog>? = synchronized(this) {
        cache.valable(id, System.currentTimeMillis())?.progs?.map { Prog(it.titre, it.desc, "", it.debut, it.fin) }?.toTypedArray()
    }

    /**
     * Demande le guide court d'une chaîne ; [fini] est appelé sur le fil principal quand ses
     * programmes arrivent. Seule une chaîne d'une liste Xtream, avec un identifiant de guide, part.
     */
    fun demander(ctx: Context, id: String, titre: String, cat: String?, ext: String?, groupe: String, fini: (() -> Unit)?) {
        val now = System.currentTimeMillis()
        if (synchronized(this) { cache.valable(id, now) } != null) return
        appCtx = ctx.applicationContext ?: ctx
        val cfg = Store.sources(ctx).getOrNull(SyncCles.rang(id))
        val epg = ext ?: Catalog.live.firstOrNull { it.id == id }?.ext
        val pays = EpgNoms.paysPourNom(Catalog.catName(Kind.LIVE, cat))
        if (!EpgCourtRegles.aDemander(cfg?.mode == "xtream", epg, titre, pays, false)) return
        synchronized(this) {
            // Seul le groupe « tuile » ne fait partir que sa dernière demande.
            val perdus = file.ajouter(EpgCourtRegles.Demande(id, titre, cat, epg, now,
                groupe.takeIf { it == EpgCourtRegles.GROUPE_TUILE }))
            perdus.forEach { rappels.remove(it) }
            if (fini != null) rappels.getOrPut(id) { ArrayList() }.add(fini)
            if (enCours) return
            enCours = true
        }
        Thread({ tourner() }, "epg-court").start()
    }

    /** Retire la demande de la chaîne dans ce groupe. */
    fun annuler(groupe: String, id: String) {
        synchronized(this) { file.annuler(groupe, id).forEach { rappels.remove(it) } }
    }

    /** Relit la copie disque du cache (programmes encore valables seulement). */
    fun charger(app: Context) {
        appCtx = app
        val f = fichier(app)
        if (!f.isFile) return
        try {
            DataInputStream(BufferedInputStream(FileInputStream(f))).use { i ->
                if (i.readInt() != FORMAT) return
                val now = System.currentTimeMillis()
                val n = i.readInt()
                synchronized(this) {
                    repeat(minOf(n, EpgCourtRegles.CACHE_MAX)) {
                        val id = i.readUTF(); val jusqua = i.readLong()
                        val progs = List(i.readInt()) {
                            EpgCourtRegles.ProgCourt(i.readUTF(), i.readUTF(), i.readLong(), i.readLong())
                        }
                        if (jusqua > now) cache.mettre(id, EpgCourtRegles.Garde(progs, jusqua))
                    }
                    generation++
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Guide court : copie disque illisible", e)
        }
    }

    private fun ecrire(c: Context) {
        val liste = synchronized(this) { cache.instantane(System.currentTimeMillis()) }
        val f = fichier(c)
        val tmp = File(c.filesDir, "epg-court.tmp")
        try {
            DataOutputStream(BufferedOutputStream(FileOutputStream(tmp))).use { o ->
                o.writeInt(FORMAT)
                o.writeInt(liste.size)
                for ((id, g) in liste) {
                    o.writeUTF(id); o.writeLong(g.jusqua); o.writeInt(g.progs.size)
                    for (p in g.progs) { o.writeUTF(p.titre); o.writeUTF(p.desc); o.writeLong(p.debut); o.writeLong(p.fin) }
                }
            }
            if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
        } catch (e: IOException) {
            tmp.delete()
        }
    }

    /** Le fil d'appels : une demande à la fois, au débit permis, tant que la file en a. */
    private fun tourner() {
        while (true) {
            val d: EpgCourtRegles.Demande
            var attendre: Long
            synchronized(this) {
                val now = System.currentTimeMillis()
                attendre = if (!disjoncteur.permis(now)) disjoncteur.ouvertJusqua - now else debit.attente(now)
                val prise = if (attendre > 0) null else file.prendre(now)
                if (prise == null) {
                    if (attendre <= 0) attendre = file.attente(now)
                    if (attendre <= 0 || file.taille() == 0) { enCours = false; return }
                    d = EpgCourtRegles.Demande("", "", null, null, 0)
                } else {
                    debit.noter(now)
                    d = prise
                }
            }
            if (d.id.isEmpty()) { Thread.sleep(attendre); continue }
            interroger(d)
        }
    }

    private fun interroger(d: EpgCourtRegles.Demande) {
        val c = appCtx ?: return
        val cfg = Store.sources(c).getOrNull(SyncCles.rang(d.id)) ?: return
        val base = cfg.server.trim().trimEnd('/').let { if (it.startsWith("http")) it else "http://$it" }
        val url = "$base/player_api.php?username=${URLEncoder.encode(cfg.user, "UTF-8")}" +
            "&password=${URLEncoder.encode(cfg.pass, "UTF-8")}&action=get_short_epg" +
            "&stream_id=${URLEncoder.encode(SyncCles.brut(d.id), "UTF-8")}&limit=${EpgCourtRegles.LIMITE}"
        val r = try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 8000; conn.readTimeout = 10000
            try {
                if (conn.responseCode !in 200..299) null
                else conn.inputStream.use { ins ->
                    // Lecture bornée au budget de la réponse.
                    val b = ins.readNBytes(EpgCourtRegles.REPONSE_MAX + 1)
                    EpgCourtRegles.lire(String(b, Charsets.UTF_8), System.currentTimeMillis())
                }
            } finally { conn.disconnect() }
        } catch (e: Exception) { null }
        val now = System.currentTimeMillis()
        val faits: List<() -> Unit>
        if (r == null) {
            synchronized(this) {
                if (disjoncteur.echec(now)) Log.i(TAG, "Guide court : trois erreurs, pause de 10 min")
                rappels.remove(d.id)
            }
            return
        }
        synchronized(this) {
            disjoncteur.succes()
            cache.mettre(d.id, EpgCourtRegles.Garde(r.progs, EpgCourtRegles.validite(r.progs, now)))
            generation++
            faits = rappels.remove(d.id).orEmpty()
        }
        ecrire(c)
        if (r.progs.isNotEmpty()) ui.post { faits.forEach { it() } }
    }
}
