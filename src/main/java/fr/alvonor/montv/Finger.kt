package fr.alvonor.montv

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.HandlerThread
import android.os.Process
import android.os.SystemClock
import android.util.Log
import android.view.PixelCopy
import android.view.SurfaceView
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileFilter
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlin.math.abs

/**
 * Empreintes visuelles des génériques, apprises à partir de simples lectures.
 *
 * Trois sources, par ordre de confiance :
 *  - CHAPITRES : la zone marquée est découpée dans l'empreinte de l'épisode.
 *  - COMPARAISON : deux épisodes d'une même saison sont comparés (`FingerMatch`) à la recherche d'une
 *    partie commune : le générique.
 *  - IntroDB : en dernier recours, la zone connue est découpée dans l'empreinte.
 * La référence retenue est ensuite recherchée dans les autres épisodes de la saison.
 *
 * L'empreinte : l'image de l'épisode réduite en 64x36 toutes les 0,5 s, sur les 12 premières minutes
 * au plus, puis sur la fin de l'épisode. Les épisodes retenus (4 par saison, les plus récents) sont
 * gardés dans le dossier privé ; une copie est faite dans « diag-empreintes » quand ce dossier existe.
 */
object Finger {

    /** Une case = une demi-seconde. */
    const val SLOT = 500L
    private const val FRAME_WIDTH = 64
    private const val FRAME_HEIGHT = 36
    /** Une image par case, en tête (minutes 0-12) puis autour de la fin d'un épisode (6 dernières minutes). */
    private const val HEAD_MS = 12 * 60_000L
    private const val TAIL_MS = 6 * 60_000L
    /**
     * That is 1440 head slots and 720 tail slots.
     */
    private const val HEAD_SLOTS = (HEAD_MS / SLOT).toInt()
    private const val TAIL_SLOTS = (TAIL_MS / SLOT).toInt()
    /** Épisodes conservés par saison (les plus récents). */
    private const val KEEP_EPS = 4
    /** Fichiers saison conservés (les plus récents) : passé le nombre, les plus anciens s'effacent. */
    private const val KEEP_SEASONS = 40
    private const val TAG = "MonTVDiag"
    private const val MAGIC = 0x464E4731 // « FNG1 »
    private const val NONE = Int.MIN_VALUE

    /** Source des zones repérées par comparaison. */
    const val SOURCE = "comparaison"

    /** Fil des empreintes : chargement, traitement des clichés et sauvegarde, hors du fil de lecture. */
    private val thread by lazy { HandlerThread("montv-empreintes", Process.THREAD_PRIORITY_BACKGROUND).apply { start() } }
    /**
     * A single background thread serialises loading, frame processing and saving.
     */
    private val handler by lazy { Handler(thread.looper) }

    private fun dev(c: Context) = c.getSharedPreferences("montv-appareil", Context.MODE_PRIVATE)

    /**
     * Active si les sauts de générique le sont et si la capture n'a pas été éteinte sur cet appareil
     * (« fingerOff », posé par `Session.deviceCheck`).
     */
    fun enabled(c: Context) = Store.skipButton(c) && !dev(c).getBoolean("fingerOff", false)

    /** Début de la fenêtre de fin : les 6 dernières minutes, jamais avant 55 % de l'épisode. */
    private fun tailBase(len: Long) = maxOf(len - TAIL_MS, len * 55 / 100)

    /** Ouvre une session d'apprentissage pour ce visionnage — null si rien à apprendre. */
    fun open(c: Context, e: Entry, len: Long, onMarks: () -> Unit): Session? = try {
        // Série d'au moins 5 min, avec un numéro d'épisode lisible : c'est lui qui range les
        // empreintes et les apparie entre visionnages.
        if (e.kind == Kind.SERIES && len >= 300_000L && enabled(c)) {
            // Without a readable season and episode there is nothing to file the prints under.
            val (season, ep) = Skip.seasonEpisode(e.title) ?: return null
            // The application context is kept, since the session outlives the screen.
            Session(c.applicationContext, "${e.key}|S$season", ep, len, onMarks)
        } else null
    } catch (_: Throwable) { null }

    private fun srcName(s: Int) = when (s) { 1 -> "IntroDB"; 2 -> "comparaison de deux épisodes"; 3 -> "chapitres"; else -> "?" }

    private fun slice(arr: LongArray, fromMs: Long, toMs: Long): LongArray? {
        val a = (fromMs / SLOT).toInt().coerceAtLeast(0)
        val b = (toMs / SLOT).toInt().coerceAtMost(arr.size)
        // A reference needs at least 10 slots, which is 5 s. For example, 30 000 to 90 000 ms
        // gives slots 60 to 180, or 120 slots. Start and end are clamped to the array, so a zone
        // running past the fingerprint is cut short.
        if (b - a < 10) return null
        val part = arr.copyOfRange(a, b)
        // Une référence trop creuse/uniforme serait un aimant à faux repérages : elle n'est pas retenue.
        if (part.count { it != 0L } * 10 < part.size * 6 || part.count { !FingerMatch.blank(it) } < 12) return null
        return part
    }

    /**
     * Met à jour les références de la saison depuis l'épisode `me` (après la lecture), puis positionne
     * les autres épisodes. Sources : 3 chapitres, 2 comparaison (le meilleur score l'emporte),
     * 1 IntroDB (seulement si rien d'autre n'a encore été appris).
     */
    private fun learn(
        s: Season, me: Ep,
        chapIntro: Skip.Seg?, dbIntro: Skip.Seg?, chapCredits: Skip.Seg?,
    ) {
        // Épisodes dont la zone vient d'être fixée par la source elle-même : pas à repositionner.
        val fixed = HashSet<Ep>()
        var introUpdated = false
        var credUpdated = false
        // — Chapitres : la zone d'intro faisant foi.
        if (chapIntro != null) {
            slice(me.head, chapIntro.startMs, chapIntro.endMs)?.let { sl ->
                s.intro = sl; s.introSrc = 3; s.introScore = Int.MAX_VALUE
                me.introS = chapIntro.startMs; me.introE = chapIntro.endMs; fixed += me; introUpdated = true
            }
        }
        // — Comparaison : la plus forte partie commune avec un autre épisode = le générique.
        if (s.introSrc <= 2) s.eps.forEach { o ->
            if (o === me) return@forEach
            FingerMatch.common(me.head, o.head)?.let { m ->
                if (s.introSrc != 2 || m.score > s.introScore) {
                    s.intro = me.head.copyOfRange(m.a, m.a + m.n)
                    s.introSrc = 2; s.introScore = m.score
                    me.introS = m.a * SLOT; me.introE = (m.a + m.n) * SLOT
                    o.introS = m.b * SLOT; o.introE = (m.b + m.n) * SLOT
                    fixed.clear(); fixed += me; fixed += o
                    introUpdated = true
                }
            }
        }
        // — IntroDB : seulement tant qu'aucune autre source n'a rien donné.
        if (s.introSrc == 0 && dbIntro != null)
            slice(me.head, dbIntro.startMs, dbIntro.endMs)?.let { sl ->
                s.intro = sl; s.introSrc = 1
                me.introS = dbIntro.startMs; me.introE = dbIntro.endMs; fixed += me; introUpdated = true
            }
        // La référence est recherchée dans les autres épisodes : ceux sans zone, ou tous si elle a changé.
        s.intro?.let { intro ->
            s.eps.forEach { o ->
                if (o in fixed || (o.introS >= 0 && !introUpdated)) return@forEach
                val off = FingerMatch.locate(o.head, intro)
                // The start is clamped to 0 when the offset is negative. The end still uses the
                // raw offset plus the reference length.
                if (off != NONE) { o.introS = (off * SLOT).coerceAtLeast(0); o.introE = (off + intro.size) * SLOT
                } else if (introUpdated) { o.introS = -1; o.introE = -1 }   // plus de générique apparié : on efface
            }
        }
        // The set is reused for the credits pass.
        fixed.clear()
        // — Fins : même démarche, dans la fenêtre `tailBase` de chaque épisode.
        val tb = tailBase(me.len)
        if (chapCredits != null && chapCredits.startMs >= tb)
            // Offsets are made relative to `tailBase`, and the window is capped at 3 min after the
            // start or at the end. For example, with len 2 700 000, tb is 2 340 000. Chapters at 2
            // 500 000 give 160 000 to 340 000 ms, which is tail slots 320 to 680.
            slice(me.tail, chapCredits.startMs - tb, minOf(me.len, chapCredits.startMs + 3 * 60_000L) - tb)?.let { sl ->
                s.credits = sl; s.creditsSrc = 3; s.creditsScore = Int.MAX_VALUE
                me.credS = chapCredits.startMs; fixed += me; credUpdated = true
            }
        if (s.creditsSrc <= 2) s.eps.forEach { o ->
            if (o === me) return@forEach
            FingerMatch.common(me.tail, o.tail)?.let { m ->
                if (s.creditsSrc != 2 || m.score > s.creditsScore) {
                    s.credits = me.tail.copyOfRange(m.a, m.a + m.n)
                    s.creditsSrc = 2; s.creditsScore = m.score
                    // Tail slots count from each episode's own `tailBase`, so they are turned back
                    // into positions from the start of the episode.
                    me.credS = tb + m.a * SLOT; o.credS = tailBase(o.len) + m.b * SLOT
                    fixed.clear(); fixed += me; fixed += o
                    credUpdated = true
                }
            }
        }
        // Les autres épisodes : repositionnés si la référence a changé ou s'ils n'ont pas encore de fin.
        s.credits?.let { cr ->
            s.eps.forEach { o ->
                if (o in fixed || (o.credS >= 0 && !credUpdated)) return@forEach
                val off = FingerMatch.locate(o.tail, cr)
                // `locate` gives an offset into `o.tail`. Adding `tailBase(o.len)` makes it a
                // position in the episode.
                if (off != NONE) o.credS = tailBase(o.len) + (off * SLOT).coerceAtLeast(0)
                else if (credUpdated) o.credS = -1   // plus de fin appariée : on efface plutôt que du faux
            }
        }
    }

    // — Persistance : un fichier par saison, gzip, écriture via un temporaire.

    /** Un épisode vu : ses empreintes de tête et de fin (une case toutes les 500 ms), sa durée (pour
     *  reconnaître le même fichier entre visionnages), l'instant d'enregistrement (les plus anciens
     *  sont écartés au-delà de `KEEP_EPS`) et ses zones apprises. */
    class Ep(val ep: Int, var len: Long) {
        val head = LongArray(HEAD_SLOTS)
        val tail = LongArray(TAIL_SLOTS)
        var at = 0L
        var introS = -1L; var introE = -1L
        var credS = -1L
    }

    /** Une saison : ses épisodes vus et les références apprises. */
    class Season {
        val eps = ArrayList<Ep>()
        var intro: LongArray? = null; var creditsSrc = 0; var credits: LongArray? = null
        var introSrc = 0   // 0 jamais ; 1 IntroDB ; 2 comparaison ; 3 chapitres
        var creditsScore = 0; var introScore = 0
    }

    private fun file(c: Context, key: String): File {
        val f = File(c.filesDir, "empreintes").apply { mkdirs() }
        // The name is the first 24 hex characters of the SHA-1 of "<entry key>|S<season>".
        val name = MessageDigest.getInstance("SHA-1").digest(key.toByteArray()).joinToString("") { "%02x".format(it) }.take(24)
        return File(f, "$name.bin")
    }

    private fun read(c: Context, key: String): Season? {
        val f = file(c, key); if (!f.isFile) return null
        return try {
            DataInputStream(GZIPInputStream(f.inputStream().buffered())).use { d ->
                if (d.readInt() != MAGIC) return null
                val out = Season()
                // The episode count is bounded to 16 so a corrupt header cannot drive the loop.
                val n = d.readInt(); if (n < 0 || n > KEEP_EPS * 4) return null
                fun longs(max: Int): LongArray {
                    // Sizes above the array length are rejected before allocating. Shorter arrays
                    // fill only the start and leave the rest at 0.
                    val m = d.readInt(); if (m < 0 || m > max) throw IOException("taille")
                    return LongArray(m) { d.readLong() }
                }
                repeat(n) {
                    out.eps += Ep(d.readInt(), d.readLong()).apply {
                        at = d.readLong(); introS = d.readLong(); introE = d.readLong(); credS = d.readLong()
                        longs(HEAD_SLOTS).copyInto(head); longs(TAIL_SLOTS).copyInto(tail)
                    }
                }
                out.introSrc = d.readInt(); out.introScore = d.readInt()
                // Size 0 is how `write` stores a missing reference.
                out.intro = longs(HEAD_SLOTS).takeIf { it.isNotEmpty() }
                out.creditsSrc = d.readInt(); out.creditsScore = d.readInt()
                out.credits = longs(TAIL_SLOTS).takeIf { it.isNotEmpty() }
                // Pas de source ni de score pour une zone absente.
                if (out.intro == null) { out.introSrc = 0; out.introScore = 0 }
                if (out.credits == null) { out.creditsSrc = 0; out.creditsScore = 0 }
                out
            }
        } catch (_: Throwable) { f.delete(); null }  // illisible ≠ vide : on l'écarte pour repartir propre
    }

    private fun write(c: Context, key: String, s: Season) {
        // The field order here must match `read` exactly.
        val f = file(c, key); val tmp = File(f.parentFile, f.name + ".tmp")
        DataOutputStream(GZIPOutputStream(tmp.outputStream().buffered())).use { d ->
            d.writeInt(MAGIC); d.writeInt(s.eps.size)
            fun longs(a: LongArray?) { d.writeInt(a?.size ?: 0); a?.forEach(d::writeLong) }
            s.eps.forEach { e ->
                d.writeInt(e.ep); d.writeLong(e.len); d.writeLong(e.at)
                d.writeLong(e.introS); d.writeLong(e.introE); d.writeLong(e.credS)
                longs(e.head); longs(e.tail)
            }
            d.writeInt(s.introSrc); d.writeInt(s.introScore); longs(s.intro)
            d.writeInt(s.creditsSrc); d.writeInt(s.creditsScore); longs(s.credits)
        }
        // The old file is deleted before the rename. If the rename fails, the temporary file is
        // removed and no eviction or copy happens.
        if (f.exists()) f.delete()
        if (!tmp.renameTo(f)) { tmp.delete(); return }
        // Éviction des saisons les moins récemment écrites au-delà de KEEP_SEASONS.
        runCatching {
            (f.parentFile?.listFiles(FileFilter { it.name.endsWith(".bin") })
                ?.sortedByDescending { it.lastModified() } ?: emptyList())
                .drop(KEEP_SEASONS).forEach { it.delete() }
        }
        // Copie partagée pour le diagnostic, si le dossier existe.
        runCatching {
            val dst = File(c.getExternalFilesDir(null), "diag-empreintes")
            if (dst.isDirectory) f.copyTo(File(dst, f.name), overwrite = true)
        }
    }

    /** La session de visionnage : capture l'image de l'épisode, apprend en cours de lecture, consigne au fil de l'eau. */
    class Session(
        private val app: Context,
        private val seasonKey: String,
        private val epNum: Int,
        private val len: Long,
        private val onMarks: () -> Unit,
    ) {
        /** Cliché réduit, créé à la première capture. */
        private var bmp: Bitmap? = null
        /**
         * Only one copy is in flight at a time. Calls to `capture` made meanwhile are dropped.
         */
        @Volatile private var pending = false   // PixelCopy déjà en vol ?
        @Volatile private var closed = false
        /**
         * For example, a 20-min episode stops its head at 540 000 ms (45 %) instead of 12 min.
         */
        private val headEnd = minOf(HEAD_MS, len * 45 / 100)   // tête : 12 min au plus, jamais au-delà de 45 %
        private val tailStart = tailBase(len)
        private val head = LongArray(HEAD_SLOTS)
        private val tail = LongArray(TAIL_SLOTS)
        private var frames = 0; private var relief = 0
        private var season = Season()
        private val errors = AtomicInteger(0)
        private var copyMs = 0L   // durée cumulée de la copie d'image : consignée à la sauvegarde
        private var tIntro: FingerMatch.Tracker? = null
        private var tCred: FingerMatch.Tracker? = null
        /** Zones de cet épisode, déjà connues ou repérées en cours de lecture. */
        @Volatile var intro: Skip.Seg? = null; private set
        @Volatile var credits: Skip.Seg? = null; private set
        // Tampon de pixels réutilisé à chaque cliché.
        private val px = IntArray(FRAME_WIDTH * FRAME_HEIGHT)

        init {
            // Chargement de la saison (et des zones déjà connues de cet épisode) hors du fil de lecture.
            Finger.handler.post {
                try {
                    season = read(app, seasonKey) ?: Season()
                    // Same episode means the same number and a length within 2 s. Its stored
                    // prints are copied so this viewing overwrites them slot by slot.
                    season.eps.find { it.ep == epNum && abs(it.len - len) <= 2_000 }?.let { mine ->
                        mine.head.copyInto(head); mine.tail.copyInto(tail)
                        // A known intro under 5 s is ignored, and a known end outside the second
                        // half is ignored too.
                        if (mine.introS >= 0 && mine.introE - mine.introS >= 5_000)
                            intro = Skip.Seg(mine.introS, mine.introE, SOURCE)
                        if (mine.credS > len / 2 && mine.credS < len)
                            credits = Skip.Seg(mine.credS, len, SOURCE)
                    }
                    // Trackers are built only for zones this episode does not already have.
                    if (intro == null) season.intro?.let { tIntro = FingerMatch.Tracker(it) }
                    if (credits == null) season.credits?.let { tCred = FingerMatch.Tracker(it) }
                    val autres = season.eps.count { it.ep != epNum }
                    Log.i(TAG, "Comparaison : épisode $epNum · $autres autre(s) épisode(s) de la saison en mémoire · " +
                        "générique de référence : ${season.intro?.let { "${it.size / 2} s (${srcName(season.introSrc)})" } ?: "aucun"} · " +
                        "fin de référence : ${season.credits?.let { "${it.size / 2} s" } ?: "aucune"}" +
                        (intro?.let { " · générique de cet épisode déjà connu : ${it.startMs / 1000}–${it.endMs / 1000} s" } ?: ""))
                    if (intro != null || credits != null) onMarks()
                } catch (e: Throwable) {
                    Log.w(TAG, "Comparaison : lecture impossible (${e.javaClass.simpleName})")
                }
            }
        }

        /** Faut-il un cliché à cette position ? Oui en tête et en fin d'épisode, tant que la session est ouverte. */
        fun wants(pos: Long) = !closed && (pos in 0 until headEnd || pos >= tailStart && pos < len)

        /** Copie la surface vers le cliché réduit ; le traitement se fait sur le fil des empreintes. */
        fun capture(sv: SurfaceView, pos: Long) {
            if (pending || closed) return
            val b = bmp ?: Bitmap.createBitmap(FRAME_WIDTH, FRAME_HEIGHT, Bitmap.Config.ARGB_8888).also { bmp = it }
            pending = true
            val t0 = SystemClock.elapsedRealtime()
            try {
                // The callback runs on `Finger.handler`, the same thread as the loading in `init`
                // and as `save`. Because the load was posted first, `frame` always sees the loaded
                // prints and trackers.
                PixelCopy.request(sv, b, { r ->
                    runCatching {
                        if (r == PixelCopy.SUCCESS) {
                            b.getPixels(px, 0, FRAME_WIDTH, 0, 0, FRAME_WIDTH, FRAME_HEIGHT)
                            // This measures from the request until the pixels are read, including
                            // delivery to the handler.
                            copyMs += SystemClock.elapsedRealtime() - t0
                            frame(pos, FingerMatch.hash(px, FRAME_WIDTH, FRAME_HEIGHT))
                        } else errors.incrementAndGet()   // l'image n'a pas été copiée : l'échec est compté
                    }.onFailure { errors.incrementAndGet() }
                    // Cleared only after the result is handled, including on failure, so capturing
                    // can resume.
                    pending = false
                }, Finger.handler)
            } catch (_: Throwable) { pending = false; errors.incrementAndGet() }   // rejet immédiat de la copie
        }

        private fun frame(pos: Long, x: Long) {
            if (closed) return; frames++
            if (!FingerMatch.blank(x)) relief++
            val slot = (pos / SLOT).toInt()
            if (pos < headEnd) {
                if (slot in head.indices) head[slot] = x
                val t = tIntro ?: return
                // The zone, the log and `onMarks` are updated only when `feed` returns true.
                if (!t.feed(slot, x)) return
                intro = t.start.takeIf { it != NONE }?.let { Skip.Seg((it * SLOT).coerceAtLeast(0), (it + t.size) * SLOT, SOURCE) }
                    ?.takeIf { it.endMs - it.startMs >= 5_000 && it.endMs < len }  // un vrai générique, pas un accord de deux pixels
                Log.i(TAG, if (t.start == NONE) "Comparaison : repérage du générique abandonné à ${pos / 1000} s (les images ne correspondent plus)"
                    else "Comparaison : générique repéré à ${pos / 1000} s → ${(t.start * SLOT).coerceAtLeast(0) / 1000}–${(t.start + t.size) * SLOT / 1000} s")
                onMarks()
            } else if (pos >= tailStart) {
                val tslot = ((pos - tailStart) / SLOT).toInt()
                if (tslot in tail.indices) tail[tslot] = x
                val t = tCred ?: return
                // The tracker gets the absolute slot, not `tslot`. That is why `t.start * SLOT`
                // below is already a position in the episode.
                if (!t.feed(slot, x)) return
                credits = t.start.takeIf { it != NONE }?.let { Skip.Seg((it * SLOT).coerceAtLeast(0), len, SOURCE) }
                    ?.takeIf { it.startMs > len / 2 }   // un « générique de fin » qui commence en première moitié n'en est pas un
                Log.i(TAG, if (t.start == NONE) "Comparaison : repérage du générique de fin abandonné à ${pos / 1000} s"
                    else "Comparaison : générique de fin repéré à ${pos / 1000} s → début à ${(t.start * SLOT).coerceAtLeast(0) / 1000} s")
                onMarks()
            }
        }

        /** Enregistre l'épisode (s'il y a assez d'images utiles) et apprend, hors du fil de lecture,
         *  avec les zones connues par ailleurs (chapitres, IntroDB). */
        fun close(chapIntro: Skip.Seg?, dbIntro: Skip.Seg?, chapCredits: Skip.Seg?) {
            // `closed` is set on the calling thread, so copies already queued stop in `frame`.
            // `save` is posted after them.
            if (closed) return; closed = true
            Finger.handler.post {
                try { save(chapIntro, dbIntro, chapCredits) }
                catch (e: Throwable) {
                    Log.w(TAG, "Comparaison : enregistrement impossible (${e.javaClass.simpleName})")
                    CrashReport.anomaly(app, "empreintes", "enregistrement des empreintes impossible (${e.javaClass.simpleName})", Log.getStackTraceString(e))
                }
            }
        }

        private fun save(chapIntro: Skip.Seg?, dbIntro: Skip.Seg?, chapCredits: Skip.Seg?) {
            // This runs before the threshold below, so black or refused viewings count even though
            // they are not saved.
            deviceCheck()
            // At least 40 frames (20 s) are needed, at least one with relief, and 40 non-empty
            // slots across head and tail.
            if (frames < 40 || relief == 0 ||
                head.count { it != 0L } + tail.count { it != 0L } < 40) return   // trop court ou tout noir
            // Même numéro mais autre durée : autre fichier, l'ancien est remplacé.
            val same = season.eps.find { it.ep == epNum }
            // A length differing by more than 2 s is treated as another file, and the old entry is
            // replaced.
            val ep = if (same == null || abs(same.len - len) > 2_000) {
                if (same != null) season.eps.remove(same)
                Ep(epNum, len).also { season.eps += it }
            } else same
            head.copyInto(ep.head); tail.copyInto(ep.tail); ep.at = System.currentTimeMillis()
            intro?.let { ep.introS = it.startMs; ep.introE = it.endMs }
            credits?.let { ep.credS = it.startMs }
            val t0 = SystemClock.elapsedRealtime()
            // Learning runs before eviction, so this episode is compared with every episode
            // loaded.
            learn(season, ep, chapIntro, dbIntro, chapCredits)
            // Au-delà de KEEP_EPS, les plus anciens sont écartés (jamais l'épisode courant).
            while (season.eps.size > KEEP_EPS) {
                // The current episode is never evicted. If it is the only one left, the loop
                // stops.
                val oldest = season.eps.filter { it !== ep }.minByOrNull { it.at } ?: break
                season.eps.remove(oldest)
            }
            write(app, seasonKey, season)
            val moy = if (frames > 0) copyMs / frames else 0L
            Log.i(TAG, "Comparaison : épisode $epNum enregistré ($frames images, $moy ms par image, " +
                "${errors.get()} échec(s)) · générique de référence : ${season.intro?.let { "${it.size / 2} s (${srcName(season.introSrc)})" } ?: "aucun"}" +
                (if (ep.introS >= 0) " · dans cet épisode : ${ep.introS / 1000}–${ep.introE / 1000} s" else "") +
                " · fin : ${season.credits?.let { "${it.size / 2} s" + (if (ep.credS >= 0) ", ici à ${ep.credS / 1000} s" else "") } ?: "aucune"}" +
                " · calcul ${SystemClock.elapsedRealtime() - t0} ms")
        }

        /** Capture défaillante : images toutes noires (120 images sans relief) ou copie toujours refusée
         *  (aucune image, 60 échecs). Deux lectures de suite éteignent la comparaison sur cet appareil
         *  (« fingerOff ») et le signalent ; une lecture avec du relief remet le compteur à zéro. */
        private fun deviceCheck() {
            val d = dev(app)
            // 120 frames is 60 s of images with none showing relief.
            val noires = frames >= 120 && relief == 0
            val refusees = frames == 0 && errors.get() >= 60
            if (noires || refusees) {
                // `apply` writes asynchronously. Every bad viewing increments the count, so 2 in a
                // row turn capture off.
                val n = d.getInt("fingerBad", 0) + 1; d.edit().putInt("fingerBad", n).apply()
                Log.w(TAG, "Comparaison : ${if (noires) "images toutes noires" else "copie d'image refusée"} ($n lecture(s) de suite)")
                if (n >= 2) {
                    d.edit().putBoolean("fingerOff", true).apply()
                    CrashReport.anomaly(app, if (noires) "capture-noire" else "capture-refusee",
                        if (noires) "copie de l'image vidéo toujours noire : repérage des génériques par comparaison éteint sur cet appareil"
                        else "copie de l'image vidéo refusée : repérage des génériques par comparaison éteint sur cet appareil")
                }
            } else if (relief > 0 && d.getInt("fingerBad", 0) != 0) d.edit().putInt("fingerBad", 0).apply()
        }
    }
}
