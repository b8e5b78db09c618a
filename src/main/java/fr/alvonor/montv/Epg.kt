/*
 * Keeps a TV programme guide for the live channels of the catalogue and answers what is on now,
 * next or over a window for a channel key. ensure loads the stored programmes and name table from
 * app storage, then either rebuilds only the list-to-guide links or runs refresh. refresh streams
 * the XMLTV sources in priority order through parse, trims each channel with tidy, then replaces
 * sched, table and liens and saves both files. Readers get a channel's key through cle or
 * cleEntree, which fall back to EpgCourt keys when the public guide has nothing still to air.
 * interesting ranks what is airing now against the viewer profile and catalogue matches, caching
 * results for pickOf and matchOf; sched is guarded by this object's lock, picks and matches by the
 * picks map.
 */
package fr.alvonor.montv

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.util.Log
import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.BitSet
import java.util.Locale
import java.util.zip.GZIPInputStream
import kotlin.math.abs

/**
 * Guide TV. Sources publiques gratuites, rapprochées des chaînes de la liste par leur identifiant (`ext`) ou, à défaut,
 * par leur nom et le pays de leur catégorie.
 *
 * - **xmltvfr.fr** : deux fichiers XMLTV (TNT puis complet fr).
 * - **epgshare** : un fichier XMLTV par pays, choisi d'après la région de la liste ([Regions.mainCountry]).
 *
 * Décompression GZIP et lecture XML se font directement depuis le flux HTTP : on ne garde que les programmes des chaînes
 * retenues, au fil de la lecture. `Borne` limite le flux compressé et le XML décompressé.
 *
 * Le fichier `.bin` garde au plus 14 programmes par chaîne.
 */
object Epg {
    /**
     * 24 h in milliseconds: the downloaded corrections file is fetched again only once it is older
     * than this.
     */
    private const val CORR_AGE = 86_400_000L
    private const val CORR_URL = "https://montv.example/montv/epg/corrections-noms.json"
    /**
     * Description length caps: DESC_MAX for programmes starting within the next 4 h, DESC_LATER
     * beyond that; save also truncates descriptions to DESC_MAX.
     */
    private const val DESC_LATER = 360
    private const val DESC_MAX = 600
    /**
     * Prefix added to every channel key read from the epgshare source, so its ids never collide
     * with xmltvfr ids; sans also reads it back to tell which source a key came from.
     */
    private const val EPS = "eps:"
    /**
     * Version word at the start of the programme file; load ignores a file whose first int
     * differs. FORMAT_LIENS plays the same role for the name-table file.
     */
    private const val FORMAT = 3
    private const val FORMAT_LIENS = 1
    /**
     * 12 h: parse drops programmes starting later than now plus this, and sans treats a guide last
     * updated longer ago as stale.
     */
    private const val HORIZON = 43_200_000L
    /**
     * 3 h: the age past which ensure goes to the network instead of trusting the stored guide, as
     * judged by ReglesReseau.perime.
     */
    private const val MAX_AGE = 10_800_000L
    /**
     * Byte caps given to Borne in parse: 16 MiB of compressed download and 400 MiB of decompressed
     * XML per source.
     */
    private const val MAX_GZ = 16_777_216L
    private const val MAX_XML = 419_430_400L
    /**
     * Sentinel returned by letter for any character that is not a word letter; it closes the
     * current word in probe and matchCatalog.
     */
    private val NONE = '\u0000'
    /**
     * Maximum programmes kept per channel by tidy; together with the 12 h horizon it bounds the
     * size of sched and of the stored file.
     */
    private const val PER_CHANNEL = 14
    /**
     * Score thresholds in interesting: at or below ROW_MIN a candidate is only accepted while
     * fewer than 6 shows are chosen, and SLIDE_MIN is the least score for a strong pick.
     */
    private const val ROW_MIN = -0.5
    private const val SLIDE_MIN = 1.5

    /**
     * Time of the last refresh attempt, set before any download starts, so refresh runs are spaced
     * at least 10 minutes apart even after a failure.
     */
    @Volatile private var lastTry = 0L
    /**
     * Set under the lock while a links rebuild thread runs, so planifierLiens never starts a
     * second one.
     */
    @Volatile private var liensEnCours = false
    /**
     * Bumped each time liens is replaced; it feeds signature so callers can notice that channel
     * keys may have moved.
     */
    @Volatile var liensGeneration = 0
        private set
    /**
     * The catalogue list and the table that liens was last built for, compared by identity; a
     * mismatch makes clePublique schedule a rebuild.
     */
    @Volatile private var liensListe: List<Item>? = null
    /**
     * Callback waiting for the next links rebuild; a later caller replaces it, so only the last
     * one registered runs.
     */
    @Volatile private var liensRappel: (() -> Unit)? = null
    @Volatile private var liensTable: EpgNoms.Table? = null
    /**
     * True while a refresh thread works; cleared in its finally block.
     */
    @Volatile private var running = false
    /**
     * Name table of all channels from the last sources read; null until loaded from disk or built
     * by refresh.
     */
    @Volatile private var table: EpgNoms.Table? = null
    /**
     * Wall-clock time of the guide held in sched, 0 while none has been loaded.
     */
    @Volatile var updated = 0L

    /**
     * Guide key to programmes sorted by start. The map is replaced whole under this object's lock
     * and never changed in place.
     */
    private var sched = HashMap<String, Array<Prog>>()
    /**
     * Posts completion callbacks to the main thread.
     */
    private val ui = Handler(Looper.getMainLooper())

    /**
     * Read in this order; a channel already filled by an earlier source is not filled again by a
     * later one.
     */
    private val XMLTVFR = listOf(
        "https://xmltvfr.fr/xmltv/xmltv_tnt.xml.gz",
        "https://xmltvfr.fr/xmltv/xmltv_fr.xml.gz"
    )

    // Rapprochement liste → guide : id de l'entrée de la liste → clé du guide, quand elle diffère de son `ext`.
    @Volatile private var liens: Map<String, String> = emptyMap()
    // Sources en échec au dernier rafraîchissement (« epgshare », « xmltvfr »).
    @Volatile private var echecs: Set<String> = emptySet()

    /**
     * Parses XMLTV times: 14 digits of date and time, a space and a numeric offset.
     * SimpleDateFormat keeps parsing state, so time locks on it.
     */
    private val fmt = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
    /**
     * picks holds the cards chosen by interesting, keyed by item id and shown title; matches maps
     * a normalised programme title to its catalogue item. Both are guarded by the picks lock.
     */
    private val picks = HashMap<String, Pick>()
    private val matches = HashMap<String, Item>()
    /**
     * Programme types whose genres and era are scored against the profile in interesting; other
     * types are scored by their category labels.
     */
    private val TASTE = intArrayOf(1, 2, 3)

    /**
     * Current programme file; files of earlier formats are deleted by load.
     */
    private fun file(ctx: Context) = File(ctx.filesDir, "epg3.bin")

    private fun fichierLiens(ctx: Context) = File(ctx.filesDir, "epgliens1.bin")

    private fun fichierCorrections(ctx: Context) = File(ctx.filesDir, "epg-corrections.json")

    /**
     * Sum of the three counters, so it changes when the guide, the links or the community
     * schedules are updated; it is a change marker, not a unique value.
     */
    fun signature(): Long = updated + liensGeneration + EpgCourt.generation

    /**
     * Guide key for a history or playback entry: a link override for its curId, else its stored
     * epg key. For a live entry whose key has nothing still to air, a key known to EpgCourt
     * replaces it when there is one.
     */
    fun cleEntree(e: Entry): String? {
        var s = e.curId?.let { liens[it] } ?: e.epg
        if (e.kind == Kind.LIVE && !aProgrammes(s)) {
            EpgCourt.cleConnue(idEntree(e))?.let { s = it }
        }
        return s
    }

    /**
     * Id used with EpgCourt: the entry's curId, else its key without the LIVE: prefix.
     */
    private fun idEntree(e: Entry): String = e.curId ?: e.key.removePrefix("LIVE:")

    /**
     * True only if the key has at least one programme ending after now; null, empty or unknown
     * keys give false.
     */
    private fun aProgrammes(k: String?): Boolean {
        val progs = progsDe(k) ?: return false
        val now = System.currentTimeMillis()
        for (p in progs) if (p.stop > now) return true
        return false
    }

    /**
     * Null or empty ids give null; a sched array is returned as stored, so callers must not change
     * it.
     */
    private fun progsDe(id: String?): Array<Prog>? {
        if (id.isNullOrEmpty()) return null
        // Clés « fx: » : horaires des sources communautaires [EpgCourt].
        if (id.startsWith("fx:")) return EpgCourt.programmes(id.substring(3))
        // The lock pairs with the whole-map swaps in load and refresh.
        synchronized(this) { return sched[id] }
    }

    /**
     * Demande le guide d'une chaîne aux sources communautaires [EpgCourt], seulement si le guide TV n'a pas déjà
     * de programmes pour elle.
     */
    fun demanderCourt(ctx: Context, i: Item, groupe: String, fini: (() -> Unit)? = null) {
        // Only live channels without a direct url and with a non-blank ext are asked for, and only
        // when the key from cle has nothing still to air.
        if (i.kind != Kind.LIVE || i.url != null) return
        if (i.ext.isNullOrBlank()) return
        if (aProgrammes(cle(i))) return
        EpgCourt.demander(ctx, i.id, i.title, i.cat, i.ext, groupe, fini)
    }

    /** N'annule que les demandes de ce groupe. */
    fun annulerCourt(groupe: String, i: Item) {
        if (i.kind != Kind.LIVE) return
        EpgCourt.annuler(groupe, i.id)
    }

    /**
     * Entry variant: the title is cut at the first " · " and no ext is passed, so EpgCourt works
     * from the name and category alone.
     */
    fun demanderCourt(ctx: Context, e: Entry, groupe: String, fini: (() -> Unit)? = null) {
        if (e.kind != Kind.LIVE || aProgrammes(cleEntree(e))) return
        EpgCourt.demander(ctx, idEntree(e), e.title.substringBefore(" · "), e.cat, null, groupe, fini)
    }

    /**
     * Clé sous laquelle le guide est rangé pour une chaîne de la liste : celle du guide public si elle a des programmes,
     * sinon une clé connue des sources communautaires (pour l'id, puis pour ses `alts`), sinon la clé publique.
     */
    fun cle(i: Item): String? {
        // Non-live items are looked up by ext alone, without links or fallbacks.
        if (i.kind != Kind.LIVE) return i.ext
        val k = clePublique(i)
        if (aProgrammes(k)) return k
        // The item's own id is tried before each alt, in list order.
        val court = EpgCourt.cleConnue(i.id) ?: i.alts.firstNotNullOfOrNull { EpgCourt.cleConnue(it.id) }
        if (court != null) return court
        return k
    }

    private fun clePublique(i: Item): String? {
        // Rebuilds the links in the background whenever the catalogue list or the table object
        // changed since they were built; this call still answers from the current map.
        if (liensListe !== Catalog.live || liensTable !== table) planifierLiens(null)
        val carte = liens
        // Link override first, then ext. Example: an item whose ext the table does not know but
        // whose alt's ext it knows gets the alt's key; if no key is known, the direct key is
        // returned anyway.
        val direct = carte[i.id] ?: i.ext
        if (!direct.isNullOrEmpty() && aGuide(direct)) return direct
        for (alt in i.alts) {
            val k = carte[alt.id] ?: alt.ext
            if (!k.isNullOrEmpty() && aGuide(k)) return k
        }
        return direct
    }

    /** Vrai si la clé est connue de la table du guide. Sans table, on accorde le bénéfice du doute. */
    private fun aGuide(k: String): Boolean {
        val c = table?.connus ?: return true
        return k in c
    }

    /**
     * Refait, en tâche de fond, le rapprochement des chaînes de la liste avec la table du guide. Sans objet si [liens] a
     * déjà été bâti pour ce catalogue et cette table.
     */
    private fun planifierLiens(fini: (() -> Unit)?) {
        // Returns before storing fini when the links are current, so that callback is not run in
        // this case.
        if (liensListe === Catalog.live && liensTable === table) return
        // Stored before the readiness checks: when the table or catalogue is not ready, the
        // callback waits for a later rebuild.
        if (fini != null) synchronized(this) { liensRappel = fini }
        val t = table ?: return
        if (!Catalog.ready) return
        // One rebuild thread at a time; a call made while one runs only leaves its callback
        // behind.
        synchronized(this) {
            if (liensEnCours) return
            liensEnCours = true
        }
        Thread {
            val live = Catalog.live
            try {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
                val t0 = System.currentTimeMillis()
                val nv = HashMap<String, String>()
                val cats = HashMap<String, String?>()
                for (i in live) {
                    // t.cle picks the table key from the ext or, failing that, from the name
                    // entry; cats caches the country per category for the whole pass.
                    val k = t.cle(i.ext, entreeDe(i, t, cats))
                    // Ne garder que ce qui diffère de l'`ext` de la liste.
                    if (k != null && k != i.ext) nv[i.id] = k
                }
                // A single volatile write: readers see either the old map or the complete new one.
                liens = nv
                liensGeneration++
                Log.i("MonTVDiag", "Guide TV : rapprochement de ${live.size} chaînes repris de la table (${nv.size} par le nom ou les majuscules), en ${System.currentTimeMillis() - t0} ms")
                // Taking and clearing the callback under the lock keeps it from running twice.
                val rappel = synchronized(this@Epg) { liensRappel.also { liensRappel = null } }
                if (rappel != null) ui.post { rappel() }
            } catch (_: Throwable) {
                // [liens] garde son ancienne valeur.
            } finally {
                // Set even after a failure, so the same catalogue and table are not retried on
                // every lookup.
                liensListe = live; liensTable = t; liensEnCours = false
            }
        }.start()
    }

    /**
     * De quoi rapprocher une entrée de la liste par son nom : son titre et le pays de sa catégorie (mis en cache par
     * catégorie dans [cats]). `null` quand son `ext` est déjà un identifiant exact de la table.
     */
    private fun entreeDe(i: Item, t: EpgNoms.Table, cats: HashMap<String, String?>): EpgNoms.Entree? {
        // Returns null when ext is an exact table id, since no name matching is needed then.
        val ext = i.ext
        if (!ext.isNullOrEmpty() && t.idExact.containsKey(ext)) return null
        val cat = i.cat ?: ""
        // containsKey is used instead of a null check so that categories whose country is null are
        // cached too.
        val pays = if (cats.containsKey(cat)) cats[cat]
        else EpgNoms.paysPourNom(Catalog.catName(Kind.LIVE, cat)).also { cats[cat] = it }
        return EpgNoms.entreePays(i.title, pays)
    }

    /** Explique l'absence de guide pour [titre]. */
    fun sans(ctx: Context, titre: String, cle: String?): Sans {
        // Inputs to EpgNoms.raison: an event read from the title, whether the key is in the table,
        // whether any table exists, and whether the guide is stale or its source failed.
        val evt = EpgNoms.evenement(titre)
        val t = table
        val connue = !cle.isNullOrEmpty() && t != null && t.connus.contains(cle)
        // Stale means never updated, or last updated more than 12 h ago.
        val vieux = updated == 0L || System.currentTimeMillis() - updated > HORIZON
        // The failing source is chosen from the key prefix: eps: keys belong to epgshare, all
        // others to xmltvfr.
        val enEchec = !cle.isNullOrEmpty() && echecs.contains(if (cle.startsWith(EPS)) "epgshare" else "xmltvfr")
        // Codes 1 and 3 come with an event, hence the non-null assertions; an empty event text
        // becomes a null title.
        return when (EpgNoms.raison(evt, connue, t == null, vieux || enEchec)) {
            1 -> {
                val e = evt!!
                val message = if (e.heure.isEmpty()) ctx.getString(R.string.epg_evt_d_apres_nom)
                else ctx.getString(R.string.epg_evt_heure, e.heure)
                Sans(e.texte.ifEmpty { null }, message)
            }
            2 -> Sans(null, ctx.getString(R.string.epg_evt_aucun))
            3 -> Sans(evt!!.texte.ifEmpty { null }, ctx.getString(R.string.epg_evt_termine))
            4 -> Sans(null, ctx.getString(R.string.epg_sans_source))
            5 -> Sans(null, ctx.getString(R.string.epg_indisponible))
            else -> Sans(null, ctx.getString(R.string.epg_inconnu))
        }
    }

    /**
     * Title to show, possibly null, and the explanation message.
     */
    class Sans(val titre: String?, val message: String)

    // Le programme en cours sur une chaîne (null si aucun).
    fun nowOn(id: String?): Prog? {
        /**
         * Relies on programmes being sorted by start: the first one starting after now ends the
         * search, so a gap in the schedule gives null.
         */
        val progs = progsDe(id) ?: return null
        val now = System.currentTimeMillis()
        for (p in progs) {
            if (p.start > now) return null
            if (p.stop > now) return p
        }
        return null
    }

    fun scheduleOn(id: String?): List<Prog> = planning(id, 0L)

    /**
     * Same as scheduleOn with a 6 h margin passed to MiniGuideRegles.gardeProgramme.
     */
    fun scheduleAutour(id: String?): List<Prog> = planning(id, 21_600_000L)

    /**
     * Each programme is kept or not by MiniGuideRegles.gardeProgramme from its end, now and the
     * margin, then overlaps are dropped. Example: after a kept programme ending at 21:00, one
     * starting at 20:59:30 is kept and one starting at 20:58 is not.
     */
    private fun planning(id: String?, marge: Long): List<Prog> {
        val progs = progsDe(id) ?: return emptyList()
        val t = System.currentTimeMillis()
        // Un programme qui chevauche le précédent de plus d'une minute est écarté.
        val gardes = ArrayList<Prog>(progs.size)
        for (p in progs) {
            if (!MiniGuideRegles.gardeProgramme(p.stop, t, marge)) continue
            val d = gardes.lastOrNull()
            if (d == null || p.start >= d.stop - 60_000) gardes.add(p)
        }
        return gardes
    }

    // Le programme qui suit celui en cours.
    fun nextOn(id: String?): Prog? {
        // The next programme starts no earlier than one second before the current one ends, or one
        // second before now when nothing is on; the slack accepts a successor that begins just
        // before the end.
        val progs = progsDe(id) ?: return null
        val now = System.currentTimeMillis()
        val apres = (nowOn(id)?.stop ?: now) - 1000
        for (p in progs) {
            if (p.start >= apres && p.stop > now) return p
        }
        return null
    }

    fun load(ctx: Context) {
        // Never overwrites a guide already in memory.
        val plein = synchronized(this) { sched.isNotEmpty() }
        if (plein) return
        // Anciens formats
        val v1 = File(ctx.filesDir, "epg.bin")
        if (v1.exists()) v1.delete()
        val v2 = File(ctx.filesDir, "epg2.bin")
        if (v2.exists()) v2.delete()
        if (!file(ctx).exists()) return
        try {
            // Layout: FORMAT, update time, channel count, then per channel its key, programme
            // count and nine fields per programme in the order save writes them. A wrong version
            // returns with nothing loaded; any read error is swallowed and leaves state unchanged.
            DataInputStream(FileInputStream(file(ctx)).buffered()).use { input ->
                val m = HashMap<String, Array<Prog>>()
                if (input.readInt() != FORMAT) return
                val up = input.readLong()
                val n = input.readInt()
                repeat(n) {
                    val k = input.readUTF()
                    val c = input.readInt()
                    m[k] = Array(c) {
                        Prog(input.readUTF(), input.readUTF(), input.readUTF(), input.readLong(), input.readLong(),
                            input.readUTF(), input.readInt(), input.readUTF(), input.readInt())
                    }
                }
                // Checked again under the lock: a refresh may have filled sched while the file was
                // read, and its data wins.
                synchronized(this) {
                    if (sched.isEmpty()) {
                        sched = m
                        updated = up
                    }
                }
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Writes the layout read by load; the field order must stay identical on both sides.
     */
    private fun save(ctx: Context, m: Map<String, Array<Prog>>, up: Long) {
        val tmp = File(ctx.filesDir, "epg3.tmp")
        DataOutputStream(FileOutputStream(tmp).buffered()).use { out ->
            out.writeInt(FORMAT)
            out.writeLong(up)
            out.writeInt(m.size)
            for ((k, v) in m) {
                out.writeUTF(k)
                out.writeInt(v.size)
                for (p in v) {
                    // The length caps keep each programme string far under the 65535-byte limit of
                    // writeUTF; a 600-character description takes at most 1800 bytes.
                    out.writeUTF(p.title.take(300))
                    out.writeUTF(p.desc.take(DESC_MAX))
                    out.writeUTF(p.cat.take(160))
                    out.writeLong(p.start)
                    out.writeLong(p.stop)
                    out.writeUTF(p.icon.take(300))
                    out.writeInt(p.year)
                    out.writeUTF(p.sous.take(160))
                    out.writeInt(p.drap)
                }
            }
        }
        // Written to a temporary file, then moved over epg3.bin by one rename, so load does not
        // meet a half-written file.
        tmp.renameTo(file(ctx))
    }

    /**
     * Name-table file: FORMAT_LIENS, update time, then per source its name, its country ('' when
     * none) and each channel's key, id and names.
     */
    private fun saveLiens(ctx: Context, t: EpgNoms.Table, up: Long) {
        val tmp = File(ctx.filesDir, "epgliens1.tmp")
        DataOutputStream(FileOutputStream(tmp).buffered()).use { out ->
            out.writeInt(FORMAT_LIENS)
            out.writeLong(up)
            out.writeInt(t.sources.size)
            for (source in t.sources) {
                out.writeUTF(source.nom)
                out.writeUTF(source.pays ?: "")
                out.writeInt(source.canaux.size)
                for (canal in source.canaux) {
                    out.writeUTF(canal.cle)
                    out.writeUTF(canal.id)
                    out.writeInt(canal.noms.size)
                    for (n in canal.noms) out.writeUTF(n)
                }
            }
        }
        tmp.renameTo(fichierLiens(ctx))
    }

    /**
     * Reads the file written by saveLiens; the stored update time is skipped. A corrupt file is
     * deleted and null returned, so the next refresh rebuilds it.
     */
    private fun chargerTable(ctx: Context): EpgNoms.Table? {
        val f = fichierLiens(ctx)
        if (!f.exists()) return null
        return try {
            DataInputStream(FileInputStream(f).buffered()).use { input ->
                if (input.readInt() != FORMAT_LIENS) return null
                input.readLong()
                val t = EpgNoms.Table()
                val nbSources = input.readInt()
                repeat(nbSources) {
                    val nom = input.readUTF()
                    val pays = input.readUTF().ifEmpty { null }
                    val canaux = ArrayList<EpgNoms.Canal>()
                    val nbCanaux = input.readInt()
                    repeat(nbCanaux) {
                        val cle = input.readUTF()
                        val id = input.readUTF()
                        val nbNoms = input.readInt()
                        val noms = ArrayList<String>(nbNoms)
                        repeat(nbNoms) { noms.add(input.readUTF()) }
                        canaux.add(EpgNoms.Canal(cle, id, noms))
                    }
                    t.ajouter(EpgNoms.Source(nom, pays, canaux))
                }
                // Corrections are applied after loading, from the local or built-in set, as
                // refresh does after each source.
                t.corriger(correctionsLocales(ctx))
                t
            }
        } catch (_: Exception) {
            f.delete()
            null
        }
    }

    /**
     * The downloaded file is used if it parses; otherwise the built-in corrections are returned.
     */
    private fun correctionsLocales(ctx: Context): Map<String, Map<String, String>> {
        val f = fichierCorrections(ctx)
        if (f.exists()) {
            try {
                EpgNoms.lireCorrections(f.readText())?.let { return it }
            } catch (_: Exception) {
            }
        }
        return EpgNomsCorrections.INTEGREES
    }

    /** Corrections de noms : téléchargées au plus une fois par jour, sinon celles du fichier local ou intégrées. */
    private fun corrections(ctx: Context): Map<String, Map<String, String>> {
        val f = fichierCorrections(ctx)
        // Downloads only when the file is missing or older than a day; the body is capped at 256
        // KiB and saved only if it parses.
        if (!f.exists() || System.currentTimeMillis() - f.lastModified() > CORR_AGE) {
            try {
                val conn = URL(CORR_URL).openConnection() as HttpURLConnection
                conn.connectTimeout = 10_000
                conn.readTimeout = 15_000
                conn.setRequestProperty("User-Agent", "LBC TV/1.0")
                try {
                    if (conn.responseCode == 200) {
                        val bs = Borne(conn.inputStream, 262_144L).use { it.readBytes() }
                        val s = String(bs, Charsets.UTF_8)
                        if (EpgNoms.lireCorrections(s) != null) {
                            val tmp = File(ctx.filesDir, "epg-corrections.tmp")
                            // Written to a temporary file and renamed, so a body that does not
                            // parse never replaces the current file.
                            tmp.writeText(s)
                            tmp.renameTo(f)
                        }
                    }
                } finally { conn.disconnect() }
            } catch (_: Exception) {
            }
        }
        // The result always comes from the file or the built-ins, so a fresh download is read back
        // through correctionsLocales.
        return correctionsLocales(ctx)
    }

    // Chargement local d'abord (fichier .bin), réseau ensuite si le guide est périmé ou sans table.
    fun ensure(ctx: Context, onUpdated: () -> Unit) {
        // The application context is used because the thread may outlive the caller.
        val app = ctx.applicationContext
        Thread {
            // Order: stored guide, community schedules, then the stored name table, all before
            // deciding whether the network is needed.
            load(app)
            EpgCourt.charger(app)
            if (table == null) {
                chargerTable(app)?.let { table = it }
            }
            // A fresh guide with a table only needs its links rebuilt; a stale guide or a missing
            // table leads to refresh, which may itself return at once if one was tried in the last
            // 10 minutes.
            if (!ReglesReseau.perime(updated, System.currentTimeMillis(), MAX_AGE) && table != null) {
                planifierLiens(onUpdated)
            } else {
                refresh(app, onUpdated)
            }
        }.start()
    }

    fun refresh(ctx: Context, onUpdated: (() -> Unit)? = null) {
        // Guards: catalogue loaded, no refresh running, and at least 10 minutes since the last
        // attempt; lastTry and running are set together under the lock.
        if (!Catalog.ready) return
        synchronized(this) {
            if (running) return
            val now = System.currentTimeMillis()
            if (now - lastTry < 600_000L) return
            lastTry = now
            running = true
        }
        val app = ctx.applicationContext
        Thread {
            try {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
                val live = Catalog.live
                if (live.isEmpty()) return@Thread
                val t0 = System.currentTimeMillis()
                val corr = corrections(app)
                val cats = HashMap<String, String?>()
                // One name entry per live item, at the same index as in live; reused for every
                // source and for the final matching.
                val entrees = arrayOfNulls<EpgNoms.Entree>(live.size)
                for ((i, item) in live.withIndex()) {
                    val cat = item.cat ?: ""
                    val pays = if (cats.containsKey(cat)) cats[cat]
                    else EpgNoms.paysPourNom(Catalog.catName(Kind.LIVE, cat)).also { cats[cat] = it }
                    entrees[i] = EpgNoms.entreePays(item.title, pays)
                }
                // Previous table and programmes, used as fallback when a source fails.
                val ancienne = table
                val ancien = synchronized(this) { sched }
                val nouvelle = EpgNoms.Table()
                // brut holds programmes read so far per key; repli holds programmes carried over
                // from the previous guide for failed sources.
                val brut = HashMap<String, ArrayList<Prog>>()
                val repli = HashMap<String, Array<Prog>>()
                val echec = HashSet<String>()
                val sources = ArrayList<Triple<String, String, String?>>()
                sources.add(Triple("xmltvfr-tnt", XMLTVFR[0], null))
                sources.add(Triple("xmltvfr-fr", XMLTVFR[1], null))
                // An epgshare file is added only when EPGSHARE has an entry for the main country.
                EpgNoms.EPGSHARE[Regions.mainCountry(app)]?.let {
                    sources.add(Triple("epgshare-$it", EpgNoms.adresseEpgShare(it), EPS))
                }
                var xmltvfrEnEchec = 0
                for ((nom, url, pre) in sources) {
                    val pays = if (pre == EPS) EpgNoms.paysFichier(nom.substringAfter('-')) else null
                    // One-element array used as an out flag: parse sets it once it has added this
                    // source to the table.
                    val ajoutee = booleanArrayOf(false)
                    try {
                        // Programmes go to a fresh map merged only on success, so a source failing
                        // mid-stream adds no programmes; brut.keys passed as done keeps a later
                        // source from adding to a channel already filled.
                        val lus = HashMap<String, ArrayList<Prog>>()
                        parse(url, nom, pays, pre ?: "", nouvelle, corr, live, entrees, brut.keys, lus, ajoutee)
                        brut.putAll(lus)
                    } catch (e: Exception) {
                        // The xmltvfr failure is recorded only when both of its files fail.
                        if (pre == EPS) echec.add("epgshare") else xmltvfrEnEchec++
                        // Repli : la source de la table précédente et ce qui reste à venir de ses programmes.
                        val vieille = ancienne?.sources?.firstOrNull { it.nom == nom }
                        // The old source is added only if parse had not already added the new one
                        // before failing.
                        if (!ajoutee[0] && vieille != null) {
                            nouvelle.ajouter(vieille)
                            nouvelle.corriger(corr)
                        }
                        val source = nouvelle.sources.firstOrNull { it.nom == nom }
                        if (source != null) {
                            val now = System.currentTimeMillis()
                            for (canal in source.canaux) {
                                val progs = ancien[canal.cle] ?: continue
                                val restants = progs.filter { it.stop > now }
                                // Only programmes still ending after now are carried over, and
                                // never over a key already taken by an earlier failed source.
                                if (restants.isNotEmpty()) repli.putIfAbsent(canal.cle, restants.toTypedArray())
                            }
                        }
                        Log.i("MonTVDiag", "Guide TV : source $nom indisponible (${e.javaClass.simpleName}), repli sur la dernière mise à jour")
                    }
                }
                if (xmltvfrEnEchec >= 2) echec.add("xmltvfr")
                // No source at all: the previous guide, table and links stay in place and only the
                // failure set changes.
                if (nouvelle.sources.isEmpty()) {
                    echecs = echec
                    return@Thread
                }
                val retenues = HashSet<String>()
                val nv = HashMap<String, String>()
                val rangs = IntArray(5)
                for ((i, item) in live.withIndex()) {
                    // cleRang gives the chosen key and a rank from 1 to 4 counted for the log;
                    // only keys picked for some list item keep their programmes.
                    val r = nouvelle.cleRang(item.ext, entrees[i]) ?: continue
                    retenues.add(r.first)
                    rangs[r.second]++
                    if (r.first != item.ext) nv[item.id] = r.first
                }
                val garde = HashMap<String, Array<Prog>>()
                var nbProgs = 0
                for ((k, v) in brut) {
                    if (k in retenues) {
                        val p = tidy(v)
                        if (p.isNotEmpty()) {
                            garde[k] = p
                            nbProgs += p.size
                        }
                    }
                }
                // Carried-over programmes fill only retained keys that got nothing fresh.
                for ((k, v) in repli) {
                    if (k in retenues && !garde.containsKey(k)) {
                        garde[k] = v
                        nbProgs += v.size
                    }
                }
                val up = System.currentTimeMillis()
                // sched is swapped under the lock; liensListe and liensTable are set to the links
                // just built, so clePublique does not schedule another rebuild.
                synchronized(this) { sched = garde }
                updated = up
                table = nouvelle
                liens = nv
                liensListe = live
                liensTable = nouvelle
                echecs = echec
                liensGeneration++
                try {
                    save(app, garde, up)
                } catch (_: Exception) {
                }
                try {
                    saveLiens(app, nouvelle, up)
                } catch (_: Exception) {
                }
                Log.i("MonTVDiag", "Guide TV : ${garde.size} chaînes, $nbProgs programmes gardés, en ${System.currentTimeMillis() - t0} ms ; chaînes de la liste rapprochées : ${rangs[1]} par identifiant, ${rangs[2]} par majuscules, ${rangs[3]} par correction (${nouvelle.corrections} corrections), ${rangs[4]} par le nom ; sources : " +
                    nouvelle.sources.joinToString(", ") { "${it.nom} (${it.canaux.size})" } +
                    (if (echec.isEmpty()) "" else " ; en échec : " + echec.joinToString(", ")))
                // The callback runs on the main thread, and only after a successful update.
                ui.post { onUpdated?.invoke() }
            } finally {
                // Reached on every exit, including the early returns above.
                running = false
            }
        }.start()
    }

    /** Trie, résout les chevauchements et garde au plus [PER_CHANNEL] programmes. */
    private fun tidy(l: ArrayList<Prog>): Array<Prog> {
        if (l.size > 1) l.sortBy { it.start }
        val now = System.currentTimeMillis()
        val out = ArrayList<Prog>(PER_CHANNEL)
        for (p in l) {
            val d = out.lastOrNull()
            // An overlap starts more than a minute before the last kept programme ends. Example
            // with last kept 20:00–21:00 and next 20:30–21:30: if 20:30 is already past, the new
            // one replaces it; if still ahead, the old one is cut to end at 20:30 and the new one
            // follows. An overlap starting no later than the last kept one is dropped.
            if (d != null && p.start < d.stop - 60_000) {
                if (p.start > d.start) {
                    if (p.start <= now) {
                        out[out.size - 1] = p
                        continue
                    }
                    out[out.size - 1] = d.copy(stop = p.start)
                    if (out.size < PER_CHANNEL) out.add(p)
                }
                continue
            }
            // Non-overlapping programmes stop at PER_CHANNEL; the overlap branch can still replace
            // the last kept one after that.
            if (out.size >= PER_CHANNEL) break
            out.add(p)
        }
        return out.toTypedArray()
    }

    /** Coupe [raw] à [max] caractères, de préférence sur un espace, et ajoute « … ». */
    private fun cut(raw: String, max: Int): String {
        // Escaped quotes are unescaped first. Example with max 600: a longer text is cut at the
        // last space between index 360 (600*6/10) and 599, trailing spaces and , ; : - are
        // removed, and the ellipsis brings it to at most 600 characters. With no space in that
        // range it is cut at 599.
        val s = raw.replace("\\\"", "\"")
        if (s.length <= max) return s
        var end = max - 1
        val min = max * 6 / 10
        var i = end
        while (i > min && !s[i].isWhitespace()) i--
        if (i > min) end = i
        while (end > 0) {
            val c = s[end - 1]
            if (!c.isWhitespace() && c != ',' && c != ';' && c != ':' && c != '-') break
            end--
        }
        return s.substring(0, end) + "…"
    }

    /**
     * Missing or unparseable times give 0; a stop of 0 makes parse drop the programme.
     */
    private fun time(s: String?): Long = try {
        synchronized(fmt) { fmt.parse(s ?: "")!!.time }
    } catch (_: Exception) {
        0L
    }

    /**
     * Streams one XMLTV source: reads the channel elements up to the first programme, adds the
     * source to the table and finds which of its keys some list item maps to, then keeps only
     * programmes of those keys that are not in done, end after now and start within 12 h. Throws
     * on a non-200 answer, a size cap or a read error.
     */
    private fun parse(
        url: String, nom: String, pays: String?, pre: String, t: EpgNoms.Table,
        corr: Map<String, Map<String, String>>, liste: List<Item>, entrees: Array<EpgNoms.Entree?>,
        done: Set<String>, out: HashMap<String, ArrayList<Prog>>, ajoutee: BooleanArray
    ) {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 20_000
        conn.readTimeout = 120_000
        conn.setRequestProperty("User-Agent", "LBC TV/1.0")
        if (conn.responseCode != 200) {
            conn.disconnect()
            throw IOException("HTTP " + conn.responseCode)
        }
        val now = System.currentTimeMillis()
        val limite = HORIZON + now
        val canaux = ArrayList<EpgNoms.Canal>()

        // Ajoute la source à la table et renvoie les clés de ses chaînes rapprochées de la liste.
        fun rapprocher(): Set<String> {
            // Runs once per source: adding the source and reapplying corrections must happen
            // before t.cle so its new channels can be matched.
            t.ajouter(EpgNoms.Source(nom, pays, canaux))
            t.corriger(corr)
            ajoutee[0] = true
            val ids = HashSet<String>(canaux.size)
            for (c in canaux) ids.add(c.cle)
            val gardees = HashSet<String>()
            for ((i, item) in liste.withIndex()) {
                val k = t.cle(item.ext, entrees[i])
                if (k != null && k in ids) gardees.add(k)
            }
            return gardees
        }

        var retenues: Set<String>? = null
        // Borne sits on both sides of the decompressor: 16 MiB of download and 400 MiB of XML.
        GZIPInputStream(Borne(conn.inputStream.buffered(65_536), MAX_GZ)).use { gz ->
            val parser = Xml.newPullParser()
            parser.setInput(Borne(gz, MAX_XML), "UTF-8")
            var ev = parser.eventType
            lecture@ while (ev != XmlPullParser.END_DOCUMENT) {
                // Channels are read only before the first programme; a channel element after it is
                // passed over by the outer loop.
                if (ev == XmlPullParser.START_TAG && parser.name == "channel" && retenues == null) {
                    val id = parser.getAttributeValue(null, "id") ?: ""
                    val noms = ArrayList<String>(2)
                    // Depth counting skips nested elements; nextText consumes its own end tag, so
                    // display-name leaves the depth unchanged.
                    var profondeur = 1
                    while (profondeur > 0) {
                        ev = parser.next()
                        if (ev == XmlPullParser.END_DOCUMENT) break
                        if (ev == XmlPullParser.END_TAG) {
                            profondeur--
                            continue
                        }
                        if (ev != XmlPullParser.START_TAG) continue
                        if (parser.name == "display-name" && noms.size < 3) {
                            noms.add(parser.nextText().trim())
                            continue
                        }
                        profondeur++
                    }
                    // Empty ids, ids longer than 120 characters and channels past the 20000th are
                    // not added.
                    if (id.isNotEmpty() && id.length <= 120 && canaux.size < 20000) {
                        canaux.add(EpgNoms.Canal(pre + id, id, noms))
                    }
                    if (ev == XmlPullParser.END_DOCUMENT) break
                } else if (ev == XmlPullParser.START_TAG && parser.name == "programme") {
                    // Les <channel> précèdent les <programme> : on rapproche au premier programme.
                    val r = retenues ?: rapprocher().also { retenues = it }
                    // Programme keys carry the source prefix, as the channel keys do.
                    val k = pre + (parser.getAttributeValue(null, "channel") ?: "")
                    // Times are parsed only for programmes worth keeping; the element is still
                    // walked to its end either way.
                    var garder = k in r && k !in done
                    var start = 0L
                    var stop = 0L
                    if (garder) {
                        start = time(parser.getAttributeValue(null, "start"))
                        stop = time(parser.getAttributeValue(null, "stop"))
                        garder = stop > now && start < limite
                    }
                    var profondeur = 1
                    var cat = ""
                    var titre = ""
                    var desc = ""
                    var icon = ""
                    var sous = ""
                    var csa = false
                    var annee = 0
                    var drap = 0
                    // Each nextText below consumes the end tag of its element, hence the matching
                    // profondeur-- so the depth reaches zero at </programme>.
                    while (profondeur > 0) {
                        when (parser.next()) {
                            XmlPullParser.END_DOCUMENT -> break@lecture
                            // Flags: bit 1 for subtitles, bit 2 for audio description, plus the
                            // bits MiniGuideRegles.drapeauCsa gives for a value inside a CSA
                            // rating; csa is cleared at </rating>.
                            XmlPullParser.START_TAG -> {
                                profondeur++
                                if (garder) when (parser.name) {
                                    "sub-title" -> if (sous.isEmpty()) sous = parser.nextText().also { profondeur-- }.trim()
                                    "rating" -> if (parser.getAttributeValue(null, "system") == "CSA") csa = true
                                    "date" -> if (annee == 0) annee = parser.nextText().also { profondeur-- }.trim().take(4).toIntOrNull() ?: 0
                                    "desc" -> if (desc.isEmpty()) desc = parser.nextText().also { profondeur-- }
                                    "icon" -> if (icon.isEmpty()) icon = parser.getAttributeValue(null, "src") ?: ""
                                    "category" -> {
                                        val c = parser.nextText().also { profondeur-- }.trim()
                                        // Categories are joined with " | ", skipping one already
                                        // contained, until the joined text reaches 120 characters.
                                        if (c.isNotEmpty() && cat.length < 120 && !cat.contains(c)) {
                                            cat = if (cat.isNotEmpty()) "$cat | $c" else c
                                        }
                                    }
                                    "title" -> if (titre.isEmpty()) titre = parser.nextText().also { profondeur-- }
                                    "value" -> if (csa) drap = drap or MiniGuideRegles.drapeauCsa(parser.nextText().also { profondeur-- })
                                    "subtitles" -> drap = drap or 1
                                    "audio-described" -> drap = drap or 2
                                }
                            }
                            XmlPullParser.END_TAG -> {
                                profondeur--
                                if (parser.name == "rating") csa = false
                            }
                        }
                    }
                    // Programmes without a title are dropped.
                    if (garder && titre.isNotBlank()) {
                        // Descriptif plus court pour les programmes lointains.
                        val max = if (start < now + 14_400_000L) DESC_MAX else DESC_LATER
                        out.getOrPut(k) { ArrayList(20) }.add(
                            Prog(titre.trim(), cut(desc.trim(), max), cat, start, stop, icon, annee, sous.take(160), drap)
                        )
                    }
                }
                ev = parser.next()
            }
        }
        // A file with channels but no programme still adds its source to the table.
        if (retenues == null) rapprocher()
    }

    /**
     * Both lookups share the picks lock with interesting, which fills them.
     */
    fun pickOf(it: Item): Pick? = synchronized(picks) { picks[it.id + "|" + it.title] }

    fun matchOf(title: String): Item? {
        // matches is keyed by the normalised title without year, as interesting fills it from its
        // candidates.
        val k = Catalog.normNoYear(title)
        return synchronized(picks) { matches[k] }
    }

    /**
     * Signed two-decimal format for the log, for example +0.40 or -1.50.
     */
    private fun f2(x: Double): String = String.format(Locale.ROOT, "%+.2f", x)

    fun interesting(ctx: Context, limit: Int = 12): List<Item> {
        // Loads the stored guide if memory is empty; no network call is made here.
        load(ctx)
        val t0 = System.currentTimeMillis()
        val prof = Profil.portrait(ctx)

        // Entrées groupées par clé de guide : une seule carte par chaîne, la bonne version choisie à l'affichage.
        val groupes = LinkedHashMap<String, ArrayList<Item>>()
        // Only visible live items are grouped; items sharing a key yield one candidate.
        for (it in Catalog.visible(ctx, Catalog.live)) {
            val ek = cle(it); if (ek.isNullOrEmpty()) continue
            groupes.getOrPut(ek) { ArrayList(2) }.add(it)
        }

        var nowCount = 0
        val cands = ArrayList<Cand>()
        val usedTitles = HashSet<String>()
        for (epg in groupes.keys) {
            val e = nowOn(epg) ?: continue
            nowCount++
            val dureeMin = (e.stop - e.start) / 60000
            // Programmes longer than 300 minutes, ending within 10 minutes, or of type 10 or 11
            // are skipped.
            if (dureeMin > 300) continue
            if (e.stop - t0 < 600_000) continue   // on n'ouvre pas sur un programme qui se termine
            val cls = TvKinds.classify(e.cat, dureeMin)
            if (cls.type == 10 || cls.type == 11) continue
            val key = Catalog.normNoYear(e.title)
            // Titles shorter than 2 characters after normalisation, or flagged by
            // TvKinds.placeholder, are skipped.
            if (key.length < 2 || TvKinds.placeholder(key)) continue
            val st = Profil.tv(key)
            if (st.rejected) continue
            val typePref = Profil.declared('t', cls.type.toString())
            val favori = st.habit > 0.0 || st.liked
            // A liked or habitual show needs 20 minutes; any other needs 45 minutes, a type
            // preference not below 0, and a type from TASTE when that preference is not positive.
            if (favori) {
                if (dureeMin < 20) continue
            } else {
                if (typePref < 0 || dureeMin < 45) continue
                if (typePref <= 0 && cls.type !in TASTE) continue
            }
            // Type 1 programmes marked seen in the profile are skipped.
            if (cls.type == 1 && st.seenFilm) continue
            if (!usedTitles.add(key)) continue        // une émission vue sur deux chaînes : on n'en garde qu'une
            cands.add(Cand(epg, e, cls, key, dureeMin, st, typePref))
        }

        // m has one entry per candidate, at the same index as in cands.
        val m = matchCatalog(ctx, cands)

        val seenC = Catalog.seenCheck(ctx)
        val listedC = Catalog.listedCheck(ctx)
        val scored = ArrayList<Scored>()
        var inCat = 0
        val lang = Catalog.langRule(ctx)
        for ((ci, c) in cands.withIndex()) {
            // Un film du catalogue passe par son groupe, puis par la règle de langue.
            val cur = m[ci]?.let { if (it.kind == Kind.VOD) Catalog.groupOf(it.id) ?: it else it }
            // A match counts as in the catalogue; a seen or listed match drops the candidate
            // entirely.
            val hit = cur?.let { lang.select(it) }
            if (hit != null) {
                inCat++
                if (seenC(hit) || listedC(hit)) continue
            }
            val feat = hit?.let { Profil.featOfItem(it) }
            // Catalogue features win over guide data: genres when non-empty, year when positive.
            val genres: List<String> = if (feat != null && feat.genres.isNotEmpty()) feat.genres else c.cls.genres
            val year = if (feat != null && feat.year > 0) feat.year else c.p.year
            val country = feat?.country ?: ""
            val cf = Profil.Feat(genres, year, country)
            val knownTaste = TASTE.contains(c.cls.type)
            val aff = if (knownTaste) prof.genres(cf.genres) else 0.0
            val era = if (knownTaste) prof.era(cf.year) else 0.0
            // With a known profile: weight times genre affinity plus 1.5 times era, weight 1
            // except for type 1 (1.5 with catalogue genres, 1.2 without); aff 0.4 and era 0.2 on a
            // matched film give 0.6+0.3=0.9. Without a profile, TASTE types get 1.2 for type 1 or
            // 0.5 otherwise, plus 0.5 from 80 minutes.
            val base = when {
                prof.known -> {
                    val poids = if (c.cls.type != 1) 1.0 else if (feat != null && feat.genres.isNotEmpty()) 1.5 else 1.2
                    poids * aff + 1.5 * era
                }
                knownTaste -> {
                    (if (c.cls.type == 1) 1.2 else 0.5) + (if (c.minutes >= 80) 0.5 else 0.0)
                }
                else -> 0.0
            }
            val liked = if (c.st.liked) 3.0 else 0.0
            // Types outside TASTE use their category labels: any negative label gives -1.5,
            // otherwise the best positive value counts.
            val category = if (knownTaste) 0.0 else {
                var cat = 0.0
                for (g in c.cls.labels) {
                    val v = Profil.tvCategory(g)
                    if (v < 0.0) { cat = -1.5; break }
                    if (v > cat) cat = v
                }
                cat
            }
            // Extras: liked +3, habit as is, a positive type preference +0.4 for TASTE types or
            // +1.0 otherwise, and +0.3 for a match rated 7 or more. The example above with a like
            // and a positive preference: 0.9+3+0.4=4.3.
            val score = base + liked + c.st.habit + category +
                (if (c.typePref > 0) (if (knownTaste) 0.4 else 1.0) else 0.0) +
                (if (hit != null && hit.rating >= 7.0) 0.3 else 0.0)
            scored.add(Scored(c, hit, cf, score, aff,
                "genres ${f2(aff)} · âge ${f2(era)}" +
                    (if (c.st.habit > 0.0) " · habitude ${f2(c.st.habit)}" else "") +
                    (if (c.st.liked) " · aimé" else "") +
                    (if (category != 0.0) " · catégorie ${f2(category)}" else "") +
                    (if (c.typePref > 0) " · type aimé" else "")))
        }
        // Highest score first.
        if (scored.size > 1) scored.sortByDescending { it.s }

        val result = ArrayList<Item>()
        val nouveaux = HashMap<String, Pick>()
        var strong = 0
        for (s in scored) {
            if (result.size >= limit) break
            // Scores are sorted, so the loop stops at the first score of -1.5 or below, or of -0.5
            // or below once 6 shows are chosen.
            if (s.s <= -1.5 || (s.s <= ROW_MIN && result.size >= 6)) break
            // Channels.arrange orders the channel's versions; the first is shown, and a channel
            // with none is skipped.
            val item = Channels.arrange(ctx, groupes[s.c.epg]!!, "__epg").firstOrNull() ?: continue
            // Poster: programme icon, then the match's poster, then the channel's; without any the
            // show is skipped.
            val poster = s.c.p.icon.ifEmpty { s.m?.poster ?: item.poster ?: "" }
            if (poster.isEmpty()) continue
            // The card carries the programme title, while lang holds the channel title.
            val show = item.copy(title = s.c.p.title, poster = poster, rating = s.m?.rating ?: 0.0, lang = item.title)
            // Strong needs a score of 1.5 or more and one of: type 1 with genre affinity at least
            // -0.1, a habit, a like, or a positive type preference.
            val matchStrong = s.s >= SLIDE_MIN &&
                ((s.c.cls.type == 1 && s.gA >= -0.1) || s.c.st.habit > 0.0 || s.c.st.liked || s.c.typePref > 0)
            if (matchStrong) strong++
            nouveaux[show.id + "|" + show.title] = Pick(s.c.p, s.c.cls.type, s.feat.genres, s.c.cls.labels, s.feat.year, s.m, s.s, matchStrong)
            result.add(show)
        }
        synchronized(picks) {
            // Caches are cleared whole past 300 picks or 600 matches, then refilled from this run.
            if (picks.size > 300) picks.clear()
            picks.putAll(nouveaux)
            if (matches.size > 600) matches.clear()
            for ((ci, c) in cands.withIndex()) m[ci]?.let { matches[c.key] = it }
        }

        Log.i("MonTVDiag", "À la TV : ${groupes.size} chaînes avec guide, $nowCount programmes en cours, ${cands.size} candidats dont $inCat au catalogue, ${result.size} retenus dont $strong pour le diaporama, en ${System.currentTimeMillis() - t0} ms")
        for ((rank, s) in scored.take(14).withIndex()) {
            Log.i("MonTVDiag", "À la TV ${rank + 1}. ${f2(s.s)} « ${s.c.p.title} » · ${TvKinds.NAMES[s.c.cls.type]} ${s.c.minutes} min · ${s.feat.genres.joinToString("/").ifEmpty { "genre inconnu" }}${if (s.feat.year > 0) " ${s.feat.year}" else ""}${if (s.m != null) " · au catalogue" else ""} · ${s.note}")
        }
        return result
    }

    /** Lettre en minuscule sans accent, ou [NONE] pour tout autre caractère. */
    private fun letter(ch: Char): Char = when (ch) {
        in 'a'..'z' -> ch
        in 'A'..'Z' -> ('a'.code + (ch.code - 'A'.code)).toChar()
        'é', 'è', 'ê', 'ë', 'É', 'È', 'Ê', 'Ë' -> 'e'
        'à', 'â', 'ä', 'À', 'Â', 'Ä' -> 'a'
        'î', 'ï', 'Î', 'Ï' -> 'i'
        'ô', 'ö', 'Ô', 'Ö' -> 'o'
        'ù', 'û', 'ü', 'Ù', 'Û', 'Ü' -> 'u'
        'ç', 'Ç' -> 'c'
        else -> NONE
    }

    /** Empreinte (sur 20 bits) du plus long mot de plus de 3 lettres du titre, -1 s'il n'y en a pas. */
    private fun probe(title: String): Int {
        // For « Le Grand Bleu » the words are le, grand and bleu; grand, with 5 letters, is the
        // longest word of more than 3, so its hash masked to 20 bits is returned. Ties keep the
        // first word, and digits or punctuation split words since letter maps them to NONE.
        var best = -1
        var bestLen = 3
        var len = 0
        var hash = 0
        // Sentinelle en fin de titre : le dernier mot est clos comme les autres.
        for (idx in 0..title.length) {
            val c = if (idx < title.length) letter(title[idx]) else NONE
            if (c != NONE) {
                // Int overflow wraps; only the low 20 bits are kept at the end. matchCatalog
                // hashes catalogue words the same way, so both must change together.
                hash = hash * 31 + c.code
                len++
            } else {
                if (len > bestLen) {
                    best = hash and 0xFFFFF
                    bestLen = len
                }
                len = 0
                hash = 0
            }
        }
        return best
    }

    /**
     * Cherche au catalogue (films et séries) le titre de chaque candidat. Un champ de bits des empreintes évite de
     * normaliser tout le catalogue : seuls les titres dont un mot tombe sur une empreinte sont comparés.
     */
    private fun matchCatalog(ctx: Context, cands: List<Cand>): Array<Item?> {
        val found = arrayOfNulls<Item>(cands.size)
        if (cands.isEmpty()) return found
        // One bit per possible probe value; candidates are grouped by normalised title, and those
        // without a word of 4 or more letters cannot be matched.
        val bits = BitSet(1 shl 20)
        val parCle = HashMap<String, ArrayList<Int>>()
        for ((i, c) in cands.withIndex()) {
            val p = probe(c.p.title)
            if (p >= 0) {
                bits.set(p)
                parCle.getOrPut(c.key) { ArrayList(1) }.add(i)
            }
        }
        if (parCle.isEmpty()) return found
        val trouves = arrayOfNulls<ArrayList<Item>>(cands.size)
        val annees = arrayOfNulls<ArrayList<Int>>(cands.size)
        // Each catalogue title is scanned word by word; at the first word of 4 or more letters
        // whose bit is set, its normalised title is looked up, and the scan of that title stops
        // whether or not it is found, so each title is compared at most once.
        for (item in Catalog.vod.asSequence() + Catalog.series.asSequence()) {
            val title = item.title
            var len = 0
            var hash = 0
            for (idx in 0..title.length) {
                val ch = if (idx < title.length) letter(title[idx]) else NONE
                if (ch != NONE) {
                    hash = hash * 31 + ch.code
                    len++
                    continue
                }
                if (len >= 4 && bits.get(hash and 0xFFFFF)) {
                    val idxs = parCle[Catalog.normNoYear(title)] ?: break
                    val year = Profil.featOf(item.kind.name + ":" + item.id, title).year
                    for (ci in idxs) {
                        val c = cands[ci]
                        // Type 1 only matches films, type 2 only series, and years known on both
                        // sides must differ by at most one.
                        if (c.cls.type == 1 && item.kind != Kind.VOD ||
                            c.cls.type == 2 && item.kind != Kind.SERIES ||
                            c.p.year > 0 && year > 0 && abs(c.p.year - year) > 1
                        ) continue
                        (trouves[ci] ?: ArrayList<Item>(2).also { trouves[ci] = it }).add(item)
                        (annees[ci] ?: ArrayList<Int>(2).also { annees[ci] = it }).add(year)
                    }
                    break
                }
                len = 0
                hash = 0
            }
        }
        val tous = ArrayList<Item>()
        for (i in 0 until cands.size) trouves[i]?.let { tous.addAll(it) }
        if (tous.isEmpty()) return found
        val visibles = HashSet<String>()
        // Visibility is checked once for all hits together.
        for (item in Catalog.visible(ctx, tous)) visibles.add(item.kind.name + ":" + item.id)
        for (i in cands.indices) {
            val liste = trouves[i] ?: continue
            if (cands[i].p.year == 0) {
                // Sans année au guide, des homonymes d'années éloignées rendent le rapprochement douteux.
                val ys = (annees[i] ?: emptyList<Int>()).filter { it > 0 }
                // Example: no guide year and hits from two years 10 apart, so the candidate stays
                // unmatched.
                if (ys.size >= 2 && ys.max() - ys.min() > 1) continue
            }
            var best: Item? = null
            // Keeps the first visible hit, replaced by the first later one with a poster when the
            // first has none.
            for (it in liste) {
                if (it.kind.name + ":" + it.id !in visibles) continue
                if (best != null) {
                    if (!best.poster.isNullOrEmpty()) continue
                    if (it.poster.isNullOrEmpty()) continue
                }
                best = it
            }
            found[i] = best
        }
        return found
    }

    /** Flux qui échoue au-delà de [max] octets lus. */
    private class Borne(i: InputStream, private val max: Long) : FilterInputStream(i) {
        /**
         * Bytes read so far; an end-of-stream -1 is not counted.
         */
        private var n = 0L

        private fun compte(k: Int) {
            if (k > 0) {
                n += k
                // Throwing aborts the whole read; in refresh this makes the source count as
                // failed.
                if (n > max) throw IOException("fichier trop gros")
            }
        }

        override fun read(): Int {
            val r = super.read()
            if (r >= 0) compte(1)
            return r
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            val r = super.read(b, off, len)
            compte(r)
            return r
        }
    }

    /**
     * Candidate: guide key, current programme, its class, normalised title, duration in minutes,
     * profile state and type preference.
     */
    class Cand(val epg: String, val p: Prog, val cls: TvKinds.Cls,
                       val key: String, val minutes: Long, val st: Profil.TvState, val typePref: Int)

    /**
     * Card chosen by interesting and returned by pickOf.
     */
    class Pick(val prog: Prog, val type: Int, val genres: List<String>, val labels: List<String>, val year: Int,
               val match: Item?, val score: Double, val strong: Boolean)

    /**
     * Scored candidate: s is the total score, gA the genre affinity and note the breakdown written
     * to the log.
     */
    class Scored(val c: Cand, val m: Item?, val feat: Profil.Feat, val s: Double, val gA: Double, val note: String)
}
