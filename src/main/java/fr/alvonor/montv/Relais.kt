/*
 * Runs a local HTTP relay: adresse registers an upstream URL under a numbered path guarded by a
 * random token, and an accepting thread hands each incoming socket to a bounded pool that runs
 * servir. servir checks the token and id, opens the upstream connection, forwards headers and then
 * bytes, and when the upstream stream ends early it reopens it with a Range starting at the bytes
 * already sent. The maps, host set and active-flow set are shared across threads, hence concurrent
 * collections and atomic counters. The optional Lutte is told of each cut, attempt and resume;
 * fermer stops everything and runs its body once.
 */
package fr.alvonor.montv

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * Relais HTTP local : sert des ressources amont sous une adresse locale protégée par un jeton
 * et reprend par Range les flux que le fournisseur coupe en cours de lecture.
 */
class Relais private constructor(
    private val serveur: ServerSocket,
    private val journal: (String) -> Unit,
    maxFils: Int,
    private val exclusif: Boolean,
    private val delais: LongArray,
    private val lectureMs: Int,
    private val connexionMs: Int,
    private val lutte: Lutte?
) {
    /**
     * Set by lancer before the thread starts; fermer interrupts it so a sleep between failed
     * accepts ends at once.
     */
    @Volatile private var accepteur: Thread? = null
    /**
     * Sixteen random bytes turned into the text that must appear in every served path; jetonOk
     * compares against it.
     */
    private val jeton: String = ByteArray(16).also { SecureRandom().nextBytes(it) }
        .joinToString("") { "".format(it) }
    /**
     * Maps each id handed out by adresse to its upstream URL; only the last ENTREES_GARDEES ids
     * are kept.
     */
    private val entrees = ConcurrentHashMap<Int, String>()
    /**
     * Content type and final size learnt from the last GET of an id, so HEAD can answer without
     * going upstream.
     */
    private val fiches = ConcurrentHashMap<Int, Fiche>()
    /**
     * Ids already requested once by GET; a second request on the same id is read as a seek by the
     * player.
     */
    private val vus: MutableSet<Int> = ConcurrentHashMap.newKeySet()
    /**
     * System.nanoTime of the last cut that could not be hidden, or 0 if none yet.
     */
    private val derniereNonMasquee = AtomicLong(0L)

    /**
     * taille is -1 when the upstream did not give a usable size.
     */
    private class Fiche(val type: String?, val taille: Long)
    /**
     * Lower-cased host names seen to answer a Range request with a full 200 or to declare
     * Accept-Ranges none.
     */
    private val rangeIgnore: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * Flows accepted but not yet finished; couperLecture, fermer and exclusive mode cut them from
     * other threads.
     */
    private val actifs: MutableSet<Flux> = ConcurrentHashMap.newKeySet()
    private val compteurId = AtomicInteger(0)
    /**
     * Gives each flow a growing sequence number, so exclusive mode can tell which reading flow is
     * older.
     */
    private val compteurFlux = AtomicLong(0)
    private val ferme = AtomicBoolean(false)

    /**
     * With a SynchronousQueue nothing is queued: once maxFils threads are busy, execute throws
     * RejectedExecutionException and lancer answers 503; idle threads, core ones included, end
     * after 20 seconds.
     */
    private val pool: ThreadPoolExecutor = ThreadPoolExecutor(
        maxFils, maxFils, 20, TimeUnit.SECONDS, SynchronousQueue()
    ) { Thread(it, "relais-flux").apply { isDaemon = true } }
        .also { it.allowCoreThreadTimeOut(true) }

    /**
     * Public counters read by resume and by callers; they are never reset by the relay itself.
     */
    val reprises = AtomicLong()
    val coupuresNonMasquees = AtomicLong()
    val msMasques = AtomicLong()
    val octetsServis = AtomicLong()
    val connexionsAmont = AtomicLong()
    val requetes = AtomicLong()
    /**
     * Set to 0 at the start of each GET, to 503 when Lutte has stopped resumes, otherwise to the
     * first upstream status.
     */
    val dernierCodeFournisseur = AtomicInteger(0)

    val port: Int get() = serveur.localPort
    fun fluxActifs(): Int = actifs.size
    fun resume(): String =
        "reprises=${reprises.get()} non masquées=${coupuresNonMasquees.get()} " +
            "masquées=${msMasques.get()} ms servis=${octetsServis.get() / 1024}" + ""

    /**
     * Returns false only for hosts already put in rangeIgnore; an unparsable URL counts as
     * supporting Range.
     */
    fun supporteRange(url: String): Boolean = try {
        URL(url).host.lowercase() !in rangeIgnore
    } catch (e: Exception) { true }

    /**
     * Adresse locale servant la ressource amont ; seules les dernières entrées sont gardées.
     */
    fun adresse(urlReelle: String): String {
        // Ids start at 1 and only grow, so an old address is never reused for another URL.
        val id = compteurId.incrementAndGet()
        entrees[id] = urlReelle
        // Drops the id that just fell out of the window: issuing id 20 removes id 4, leaving ids 5
        // to 20, i.e. 16 entries; a request for id 4 then gets 404.
        entrees.remove(id - ENTREES_GARDEES)
        fiches.remove(id - ENTREES_GARDEES)
        vus.remove(id - ENTREES_GARDEES)
        // The path has three parts after splitting, token then id with an extension, which servir
        // checks in that order.
        return "http://127.0.0.1:$port/$jeton/$id.${extension(urlReelle)}"
    }

    /** Coupe tous les flux en cours. */
    fun couperLecture() {
        // Copies the set first so couper can run while flows remove themselves concurrently.
        actifs.toList().forEach { it.couper() }
    }

    fun fermer() {
        // compareAndSet lets only the first call go on, so later or concurrent calls return
        // without doing anything.
        if (!ferme.compareAndSet(false, true)) return
        // Closing the server socket makes the blocked accept throw, and the accepting loop then
        // sees ferme and exits.
        try { serveur.close() } catch (_: IOException) {}
        actifs.toList().forEach { it.couper() }
        entrees.clear()
        fiches.clear()
        vus.clear()
        // shutdownNow interrupts pool threads, which ends any attendre sleep in a resume wait.
        pool.shutdownNow()
        accepteur?.interrupt()
    }

    /**
     * Waits up to ms milliseconds in slices of at most 50 ms, returning early as soon as the flow
     * is abandoned or the relay closed.
     */
    private fun attendre(f: Flux, ms: Long) {
        // Deadline in nanoseconds: ms 1500 gives now plus 1_500_000_000.
        val fin = System.nanoTime() + ms * 1_000_000
        while (!f.abandon && !ferme.get()) {
            val reste = (fin - System.nanoTime()) / 1_000_000
            if (reste <= 0) return
            Thread.sleep(minOf(reste, 50))
        }
    }

    /**
     * Starts the single daemon accepting thread; each accepted socket becomes a Flux registered in
     * actifs before it is handed to the pool.
     */
    private fun lancer() {
        accepteur = Thread({
            while (!ferme.get()) {
                val s = try {
                    serveur.accept()
                } catch (e: IOException) {
                    // An accept failure after fermer ends the thread; any other failure is retried
                    // after 50 ms.
                    if (ferme.get()) return@Thread
                    try { Thread.sleep(50) } catch (_: InterruptedException) { return@Thread }
                    continue
                }
                // Registered before execute so a flow is already visible to couperLecture and
                // fermer while it waits for a thread.
                val f = Flux(s, compteurFlux.incrementAndGet())
                actifs.add(f)
                try {
                    pool.execute {
                        try {
                            servir(f)
                        } catch (e: Exception) {
                            journal("Relais : erreur interne (${e.javaClass.simpleName})")
                        } finally {
                            // Removing and cutting in finally closes the socket and upstream
                            // connection whatever way servir ended.
                            actifs.remove(f)
                            f.couper()
                        }
                    }
                } catch (e: RejectedExecutionException) {
                    // The pool is full: the flow never ran, so it is removed by hand and the
                    // player gets an empty 503 before the socket closes.
                    actifs.remove(f)
                    try {
                        s.getOutputStream().write(
                            "HTTP/1.1 503 Service Unavailable\r\nConnection: close\r\nContent-Length: 0\r\n\r\n".toByteArray(Charsets.UTF_8)
                        )
                    } catch (_: IOException) {}
                    try { s.close() } catch (_: IOException) {}
                }
            }
        }, "relais-accepte").apply { isDaemon = true }
        accepteur!!.start()
    }

    /**
     * Reads byte by byte up to the blank line ending the headers, so nothing of a body is
     * consumed; returns null on end of stream, on more than MAX_ENTETES bytes, or on a request
     * line with fewer than two parts.
     */
    private fun lireRequete(input: InputStream): Requete? {
        val out = ByteArrayOutputStream()
        var etat = 0
        while (out.size() < MAX_ENTETES) {
            val b = input.read()
            if (b < 0) return null
            out.write(b)
            // Counts the sequence CR LF CR LF: CR from state 0 or 2 moves to 1 or 3, LF from 1 or
            // 3 moves to 2 or 4, and any other byte resets to 0, so state 4 means the headers are
            // complete.
            etat = when {
                b == '\r'.code && (etat == 0 || etat == 2) -> etat + 1
                b == '\n'.code && (etat == 1 || etat == 3) -> etat + 1
                else -> 0
            }
            if (etat == 4) break
        }
        if (etat != 4) return null
        // ISO-8859-1 maps each byte to one char, so no header byte is lost or rejected while
        // decoding.
        val texte = out.toString("ISO-8859-1")
        val lignes = texte.split("\r\n")
        val premiere = lignes[0].split(*charArrayOf())
        if (premiere.size < 2) return null
        val entetes = HashMap<String, String>()
        for (ligne in lignes.drop(1)) {
            val i = ligne.indexOf(':')
            // Header names are trimmed and lower-cased so servir can look them up in lower case; a
            // repeated header keeps its last value and lines without a colon are skipped.
            if (i > 0) entetes[ligne.substring(0, i).trim().lowercase()] = ligne.substring(i + 1).trim()
        }
        return Requete(premiere[0].uppercase(), premiere[1], entetes)
    }

    private class Requete(val methode: String, val chemin: String, val entetes: Map<String, String>)

    /**
     * MessageDigest.isEqual takes time that does not depend on where the two byte arrays first
     * differ.
     */
    private fun jetonOk(s: String): Boolean =
        MessageDigest.isEqual(s.toByteArray(Charsets.UTF_8), jeton.toByteArray(Charsets.UTF_8))

    /**
     * Replaces CR and LF with spaces so a value cannot add lines to the response head.
     */
    private fun propre(s: String?): String = (s ?: "").replace("\r", " ").replace("\n", " ")

    /**
     * Reason phrase for the status line; for other codes the upstream message is reused after
     * cleaning, or Error when it is missing or empty.
     */
    private fun raison(code: Int, amont: String?): String = when (code) {
        200 -> ""
        206 -> "Partial Content"
        416 -> "Range Not Satisfiable"
        404 -> "Not Found"
        405 -> "Method Not Allowed"
        else -> propre(amont).ifEmpty { "Error" }
    }

    /**
     * Writes the status line, the given headers with cleaned values and Connection: close, then
     * flushes; the body, if any, follows on the same stream.
     */
    private fun ecrireTete(out: OutputStream, code: Int, raison: String, entetes: List<Pair<String, String>>) {
        val sb = StringBuilder("HTTP/1.1 ").append(code).append(' ').append(raison).append("\r\n")
        for ((k, v) in entetes) sb.append(k).append(": ").append(propre(v)).append("\r\n")
        sb.append("Connection: close\r\n\r\n")
        out.write(sb.toString().toByteArray(Charsets.ISO_8859_1))
        out.flush()
    }

    /**
     * Sends a head-only reply with Content-Length 0; write failures are swallowed since the player
     * may already be gone.
     */
    private fun repondreVide(
        out: OutputStream,
        code: Int,
        amont: String? = null,
        plus: List<Pair<String, String>> = emptyList()
    ) {
        try {
            ecrireTete(out, code, raison(code, amont), listOf("Content-Length" to "0") + plus)
        } catch (_: IOException) {}
    }

    /**
     * Ouvre la connexion amont en suivant au plus cinq redirections, chacune sur une connexion neuve.
     */
    private fun ouvrirAmont(
        f: Flux,
        url: String,
        methode: String,
        entetes: Map<String, String>,
        range: String?
    ): HttpURLConnection {
        // Rounds 0 to 5 each open a fresh connection: a redirect on round 5 throws, so at most
        // five redirects are followed.
        var courante = URL(url)
        repeat(6) { tour ->
            val c = courante.openConnection() as HttpURLConnection
            // Registering the connection in the flow lets couper disconnect it from another
            // thread, and closes the previous round's connection.
            f.nouvelleAmont(c)
            // Checked after registering so a cut that happened just before cannot leave this new
            // connection open.
            if (f.abandon) { c.disconnect(); throw IOException("abandon") }
            // Redirects are followed by hand so each hop is counted, registered and sent the same
            // headers and Range.
            c.instanceFollowRedirects = false
            c.useCaches = false
            c.connectTimeout = connexionMs
            c.readTimeout = lectureMs
            c.requestMethod = methode
            // Asking for identity encoding keeps byte offsets equal to the bytes relayed, which
            // the Range resumes rely on.
            c.setRequestProperty("Accept-Encoding", "identity")
            c.setRequestProperty("Connection", "close")
            for ((k, v) in entetes) c.setRequestProperty(k, v)
            if (range != null) c.setRequestProperty("Range", range)
            connexionsAmont.incrementAndGet()
            // Reading responseCode sends the request and waits for the status, bounded by the
            // connect and read timeouts.
            when (c.responseCode) {
                in 301..303, 307, 308 -> {
                    val vers = c.getHeaderField("Location")
                    c.disconnect()
                    if (vers == null || tour == 5) throw IOException("redirection")
                    // A relative Location is resolved against the current URL.
                    courante = URL(courante, vers)
                }
                else -> return c
            }
        }
        // Each round either returns or throws, so this line only gives the function its end.
        throw IOException("redirection")
    }

    /**
     * One player connection; abandon is set before any socket is closed, so the copy loop reads a
     * failure after it as a cut by the relay, not by the upstream.
     */
    private class Flux(val sock: Socket, val seq: Long) {
        @Volatile var abandon = false
        /**
         * True once the flow has passed the checks and is about to read upstream; exclusive mode
         * only cuts such flows.
         */
        @Volatile var lecture = false
        private val amontRef = AtomicReference<HttpURLConnection?>(null)
        fun couper() {
            abandon = true
            try { sock.close() } catch (_: IOException) {}
            fermerAmont()
        }
        /**
         * Swapping through the AtomicReference ensures one connection is disconnected by only one
         * caller, even when couper races with servir.
         */
        fun nouvelleAmont(c: HttpURLConnection) { amontRef.getAndSet(c)?.runCatching { disconnect() } }
        fun fermerAmont() { amontRef.getAndSet(null)?.runCatching { disconnect() } }
    }

    /**
     * Serves one request: checks the path, answers HEAD from cache, then relays a GET and hides
     * upstream cuts by resuming with Range.
     */
    private fun servir(f: Flux) {
        val sock = f.sock
        // Five seconds to send the headers, then no timeout, since a paused player may leave the
        // socket idle for long.
        sock.soTimeout = 5000
        sock.tcpNoDelay = true
        val clientIn = sock.getInputStream()
        val req = lireRequete(clientIn) ?: return
        sock.soTimeout = 0
        val clientOut = sock.getOutputStream()

        val bouts = req.chemin.substringBefore('?').split(*charArrayOf())
        // A path whose three parts do not check out, or whose token differs, gets the same 404 as
        // an unknown id.
        if (bouts.size != 3 || !jetonOk(bouts[1])) return repondreVide(clientOut, 404)
        // The id is the text before the first dot of the last part, e.g. 7 for 7.ts.
        val id = bouts[2].substringBefore('.').toIntOrNull() ?: return repondreVide(clientOut, 404)
        val urlReelle = entrees[id] ?: return repondreVide(clientOut, 404)
        if (req.methode != "GET" && req.methode != "HEAD") {
            return repondreVide(clientOut, 405)
        }
        // HEAD never goes upstream: type falls back to DEFAULT_TYPE and length is given only once
        // a GET has recorded a size of 0 or more.
        if (req.methode == "HEAD") {
            val fiche = fiches[id]
            val entetes = buildList {
                add("Content-Type" to (fiche?.type ?: DEFAULT_TYPE))
                if (fiche != null && fiche.taille >= 0L) add("Content-Length" to fiche.taille.toString())
                add("Accept-Ranges" to "bytes")
            }
            try { ecrireTete(clientOut, 200, "", entetes) } catch (_: IOException) {}
            return
        }
        // Only GETs that passed the checks are counted, which relaisFautif compares before and
        // after a try.
        requetes.incrementAndGet()
        dernierCodeFournisseur.set(0)
        // When Lutte reports resumes stopped, the GET is refused with 503 before any upstream
        // connection.
        if (lutte?.arretee != null) {
            dernierCodeFournisseur.set(503)
            journal("Relais : lecture refusée (reprises arrêtées, la ligne est utilisée ailleurs)")
            return repondreVide(clientOut, 503)
        }

        val amont = HashMap<String, String>()
        // En-têtes du lecteur transmis au fournisseur.
        amont["User-Agent"] = req.entetes["user-agent"] ?: ""
        amont["Accept"] = req.entetes["accept"] ?: "*/*"
        req.entetes["referer"]?.let { amont["Referer"] = it }
        req.entetes["cookie"]?.let { amont["Cookie"] = it }
        val rangeLecteur = req.entetes["range"]
        // Le lecteur revient sur un titre déjà ouvert : hors coupure non masquée récente, c'est un saut.
        if (lutte != null && !vus.add(id)) {
            // A return to an id within 10 seconds of a cut that could not be hidden is taken as a
            // reconnect after that cut, not as a seek.
            val dernier = derniereNonMasquee.get()
            if (dernier == 0L || System.nanoTime() - dernier > EXCLUSION_NOUVELLE_LECTURE_NS) {
                lutte.saut()
                journal("Relais : nouvelle connexion du lecteur sur ce titre (saut demandé) : l'ancien flux, fermé par nous, n'est pas une coupure du fournisseur")
            }
        }
        // Marked before the exclusive check so a newer flow, starting later, can cut this one in
        // turn.
        f.lecture = true
        // Un seul flux en lecture à la fois : les plus anciens sont coupés.
        if (exclusif) actifs.forEach { if (it !== f && it.lecture && it.seq < f.seq) it.couper() }

        // Sends the player's own Range, or none, on the first upstream request.
        val entree = try {
            ouvrirAmont(f, urlReelle, req.methode, amont, rangeLecteur)
        } catch (e: IOException) {
            // An abandoned flow was cut on purpose, so nothing is logged or written back.
            if (!f.abandon) {
                journal("Relais : fournisseur injoignable (${e.javaClass.simpleName})")
                repondreVide(clientOut, 502)
            }
            return
        }
        val codePremiere = entree.responseCode
        dernierCodeFournisseur.set(codePremiere)
        val messagePremiere = try { entree.responseMessage } catch (_: IOException) { null }
        // Any status other than 200 or 206 is passed to the player as an empty reply with the same
        // code and reason, keeping Content-Range for 416-like refusals.
        if (codePremiere != HttpURLConnection.HTTP_OK && codePremiere != HttpURLConnection.HTTP_PARTIAL) {
            journal("Relais : réponse du fournisseur $codePremiere")
            val refus = buildList {
                entree.getHeaderField("Content-Range")?.let { add("Content-Range" to it) }
            }
            repondreVide(clientOut, codePremiere, messagePremiere, refus)
            f.fermerAmont()
            return
        }

        val type = entree.getHeaderField("Content-Type")
        val acceptRanges = entree.getHeaderField("Accept-Ranges")
        val contentLength = entree.getHeaderField("Content-Length")?.trim()?.toLongOrNull() ?: -1L
        val contentRange = entree.getHeaderField("Content-Range")
        // Groups 1, 2 and 3 of CONTENT_RANGE are read as first byte, last byte and total size of a
        // 206.
        val portee = if (codePremiere == HttpURLConnection.HTTP_PARTIAL && contentRange != null)
            CONTENT_RANGE.find(contentRange) else null
        val debut = portee?.groupValues?.get(1)?.toLongOrNull()
        val fin = portee?.groupValues?.get(2)?.toLongOrNull()

        val initial: Long
        val finAttendue: Long
        val total: Long
        when {
            // Example: 206 with groups 500, 999, 2000 gives initial 500, finAttendue 999, total
            // 2000.
            portee != null && debut != null && fin != null -> {
                initial = debut
                finAttendue = fin
                total = portee.groupValues[3].toLongOrNull() ?: -1L
            }
            codePremiere == HttpURLConnection.HTTP_OK -> {
                initial = 0L
                // Example: 200 with Content-Length 1000 gives bytes 0 to 999; without a length the
                // end stays unknown at -1.
                finAttendue = if (contentLength >= 0L) contentLength - 1 else -1L
                total = contentLength
            }
            else -> {
                initial = 0L
                finAttendue = -1L
                total = -1L
            }
        }
        // Byte count to send: 999 - 500 + 1 = 500 in the 206 example; -1 when the end is unknown,
        // which turns off resumes.
        val tailleServie = if (finAttendue >= initial && finAttendue >= 0L) finAttendue - initial + 1 else -1L
        // Size recorded for HEAD: the total from Content-Range when known, the length of a 200,
        // else -1.
        val tailleFinale = when {
            total >= 0L -> total
            codePremiere != HttpURLConnection.HTTP_OK -> -1L
            else -> contentLength
        }
        // Overwrites any earlier fiche of this id with what this response says.
        fiches[id] = Fiche(type, tailleFinale)

        // True only when the player asked for a range starting after byte 0; bytes=0- does not
        // count.
        val premierRangeDemande = rangeLecteur != null &&
            (RANGE_DEMANDE.find(rangeLecteur)?.groupValues?.get(1)?.toLongOrNull() ?: 0L) > 0L
        // A 200 to such a range, or Accept-Ranges none, marks the host so supporteRange returns
        // false for it later.
        if (codePremiere == HttpURLConnection.HTTP_OK && (premierRangeDemande || acceptRanges?.trim().equals("none", ignoreCase = true))) {
            try { rangeIgnore.add(URL(urlReelle).host.lowercase()) } catch (_: Exception) {}
            journal("Relais : le fournisseur ignore Range (simple tuyau, sans reprise)")
        }

        val entetesClient = ArrayList<Pair<String, String>>()
        if (type != null) entetesClient.add("Content-Type" to type)
        // Content-Length is the size of this slice, not the whole resource, so the player knows
        // when the body ends.
        if (tailleServie >= 0L) entetesClient.add("Content-Length" to tailleServie.toString())
        if (contentRange != null && codePremiere == HttpURLConnection.HTTP_PARTIAL) {
            entetesClient.add("Content-Range" to contentRange)
        }
        // Advertises byte ranges when the upstream returned 206 or declared Accept-Ranges with any
        // value but none.
        if (codePremiere == HttpURLConnection.HTTP_PARTIAL ||
            acceptRanges != null && !acceptRanges.trim().equals("none", ignoreCase = true)) {
            entetesClient.add("Accept-Ranges" to "bytes")
        }
        try {
            // The player gets the upstream status, 200 or 206, and reason; a failed write ends the
            // flow without reading upstream.
            ecrireTete(clientOut, codePremiere, raison(codePremiere, messagePremiere), entetesClient)
        } catch (_: IOException) { f.fermerAmont(); return }

        val buffer = ByteArray(65536)
        var entrees = try { entree.inputStream } catch (_: IOException) { f.fermerAmont(); return }
        // Absolute offset of the next byte to send; a resume asks for exactly this byte.
        var lu = initial
        // Bytes still owed to the player; an unknown size reads until upstream ends.
        var restant = if (tailleServie < 0L) Long.MAX_VALUE else tailleServie
        var coupureDebut = 0L
        var echecs = 0
        var numCoupure = 0
        // Number of reconnect attempts per outage, one per entry of delais unless Lutte narrows it
        // to one.
        var tentativesMax = delais.size
        var uneSeule = false
        // Each pass reads once; an empty or failed read starts or continues a cut, and a
        // successful resume goes back to reading.
        while (!f.abandon && restant > 0) {
            val n = try {
                // A read error is turned into -1 so it is handled like an early end of stream.
                entrees.read(buffer, 0, minOf(buffer.size.toLong(), restant).toInt())
            } catch (e: IOException) {
                -1
            }
            // Un abandon coupe volontairement l'entrée : cette chute n'est jamais comptée comme panne.
            if (f.abandon) break

            if (n > 0) {
                // A player write failure means the player is gone, so the flow ends with no
                // resume.
                try { clientOut.write(buffer, 0, n) } catch (_: IOException) { break }
                lu += n
                restant -= n
                octetsServis.addAndGet(n.toLong())
                // Des octets arrivent après une coupure : elle est masquée.
                if (coupureDebut != 0L) {
                    // Time from the cut to the first byte after it, added to msMasques.
                    val ms = (System.nanoTime() - coupureDebut) / 1_000_000
                    msMasques.addAndGet(ms)
                    journal("Relais : coupure masquée n°$numCoupure" + "" + "$lu octets, flux repris après $ms" + "")
                    lutte?.repriseReussie()
                    coupureDebut = 0L
                    echecs = 0
                }
                continue
            }

            // With no known size there is no offset to check a resume against, so the upstream end
            // is taken as the normal end.
            if (tailleServie < 0L) {
                // Sans taille connue, la fin du flux amont est sa fin normale.
                break
            }
            // coupureDebut stays set until bytes arrive, so a resume that fails before any byte
            // does not tell Lutte of a new cut and keeps counting echecs against the same budget.
            if (coupureDebut == 0L) {
                coupureDebut = System.nanoTime()
                journal("Relais : flux amont fermé à $lu octets sur ${if (total >= 0L) total.toString() else "?"}")
                f.fermerAmont()
                if (lutte != null) {
                    // Lutte's verdict decides whether to stop, try once, or use the full delay
                    // table.
                    val verdict = lutte.coupure("Relais")
                    if (f.abandon) break
                    if (verdict == Lutte.Verdict.ARRET) {
                        // Reprises arrêtées : la coupure est comptée non masquée.
                        derniereNonMasquee.set(System.nanoTime())
                        coupuresNonMasquees.incrementAndGet()
                        journal("Relais : coupure non masquée à $lu octets (arrêt : la ligne est utilisée ailleurs)")
                        break
                    }
                    uneSeule = verdict == Lutte.Verdict.UNE_SEULE
                    tentativesMax = if (uneSeule) 1 else delais.size
                }
            }
            // Closes the dead connection before any new attempt.
            f.fermerAmont()
            // refus is the state passed to RelaisDirect.delaiAvantEssai and refusApres between
            // attempts of this outage.
            var refus = 0
            var refusee = false
            var reprise = false
            while (!f.abandon && echecs < tentativesMax) {
                try {
                    // The wait before each attempt is computed by RelaisDirect from the failures
                    // and refusals so far and the delay table.
                    attendre(f, RelaisDirect.delaiAvantEssai(echecs, refus, delais))
                } catch (_: InterruptedException) {
                    break
                }
                // Counted before the attempt so an abandon right after the wait still uses up a
                // try.
                echecs++
                if (f.abandon) break
                // If RelaisDirect.lecteurParti reports the player gone, the flow is abandoned
                // instead of fetching bytes no one will read.
                if (RelaisDirect.lecteurParti(sock)) {
                    f.abandon = true
                    journal("Relais : lecteur parti pendant la reprise, reprise abandonnée")
                    break
                }
                lutte?.tentative()
                // Example: lu 700, finAttendue 999, total 2000 gives bytes=700-999; with total
                // 1000 the end is the last byte, so bytes=700- is sent.
                val plage = "bytes=${lu}-" +
                    if (finAttendue >= 0L && (total < 0L || finAttendue != total - 1)) finAttendue.toString() else ""
                try {
                    val tentative = ouvrirAmont(f, urlReelle, "GET", amont, plage)
                    val codeReprise = tentative.responseCode
                    // A resume is kept only if the 206 starts at lu and its total, when given,
                    // matches the known one; anything else would splice wrong bytes.
                    if (codeReprise == HttpURLConnection.HTTP_PARTIAL) {
                        val enTete = tentative.getHeaderField("Content-Range").orEmpty()
                        val dernier = CONTENT_RANGE.find(enTete)
                        val debutRecu = dernier?.groupValues?.get(1)?.toLongOrNull()
                        val compatible = dernier != null && debutRecu != null && debutRecu == lu && (
                            total < 0L || (dernier.groupValues[3].toLongOrNull() ?: total) == total
                        )
                        if (compatible) {
                            entrees = tentative.inputStream
                            reprises.incrementAndGet()
                            numCoupure++
                            reprise = true
                            break
                        }
                        // A 206 at another offset ends retries for this outage.
                        journal("Relais : reprise refusée (Content-Range inattendu)")
                        tentative.disconnect()
                        refusee = true
                        break
                    }
                    tentative.disconnect()
                    // A 200 to a Range request marks the host as ignoring Range, as on the first
                    // reply.
                    if (codeReprise == HttpURLConnection.HTTP_OK) {
                        try { rangeIgnore.add(URL(urlReelle).host.lowercase()) } catch (_: Exception) {}
                    }
                    // 200, 401, 403 and 416 end the retries; other codes feed refusApres and try
                    // again.
                    if (codeReprise != HttpURLConnection.HTTP_OK &&
                        codeReprise != HttpURLConnection.HTTP_UNAUTHORIZED &&
                        codeReprise != HttpURLConnection.HTTP_FORBIDDEN &&
                        codeReprise != 416) {
                        refus = RelaisDirect.refusApres(refus, codeReprise)
                        continue
                    }
                    journal("Relais : reprise refusée par le fournisseur (code $codeReprise)")
                    refusee = true
                    break
                } catch (e: IOException) {
                    // A network failure clears the refusal state before the next wait.
                    refus = 0
                }
            }
            // The new stream replaces the old one and copying goes on from lu.
            if (reprise) continue
            if (!f.abandon) {
                derniereNonMasquee.set(System.nanoTime())
                coupuresNonMasquees.incrementAndGet()
                journal("Relais : coupure non masquée à $lu octets (${if (refusee) "reprise refusée" else "essais épuisés: $echecs"})")
                // After the one attempt allowed by UNE_SEULE fails, Lutte is told through
                // arreterDoute.
                if (uneSeule) lutte?.arreterDoute("Relais")
            }
            // The cut stays hidden only through a resume; every other path here ends the flow.
            break
        }

        // coupureDebut is 0 when no cut was pending at the end, including a cut already hidden.
        if (coupureDebut == 0L) {
            lutte?.fermeturePropre()
        }
        f.fermerAmont()
        // Half-closing tells the player the body is over; the finally in lancer then closes the
        // socket.
        try { sock.shutdownOutput() } catch (_: IOException) {}
    }

    companion object {
        /** Après une coupure non masquée, une reconnexion du lecteur dans ce délai n'est pas un saut. */
        private const val EXCLUSION_NOUVELLE_LECTURE_NS = 10_000_000_000L

        /**
         * Default delay table for ouvrir; its length is the number of resume attempts per outage.
         */
        val DELAIS: LongArray = longArrayOf()
        private val EXT = Regex("")
        private val CONTENT_RANGE = Regex("", RegexOption.IGNORE_CASE)
        /**
         * Captures start and end of the player's Range; only the start is used, to spot requests
         * beyond byte 0.
         */
        private val RANGE_DEMANDE = Regex("""bytes=(\d*)-(\d*)""", RegexOption.IGNORE_CASE)
        /**
         * Header block limit, in bytes, for lireRequete.
         */
        private const val MAX_ENTETES = 16384
        /**
         * Number of recent ids adresse keeps mapped.
         */
        private const val ENTREES_GARDEES = 16
        private const val DEFAULT_TYPE = "application/octet-stream"

        fun convient(url: String): Boolean = extension(url) !in setOf("", "", "")
        /**
         * Query and fragment are cut, then EXT is applied to the last path segment; bin is used
         * when it finds nothing.
         */
        fun extension(url: String): String = EXT.find(url.substringBefore('?').substringBefore('#')
            .substringAfterLast('/'))?.groupValues?.get(1)?.lowercase() ?: "bin"

        /** Vrai si aucune requête n'a atteint le relais ou si le fournisseur n'a pas répondu par une erreur HTTP. */
        fun relaisFautif(requetesAvant: Long, requetesApres: Long, codeFournisseur: Int): Boolean =
            requetesApres == requetesAvant || codeFournisseur !in 400..599

        /**
         * Binds an ephemeral port with a backlog of 128 and starts the accepting thread; returns
         * null and logs the exception class if binding or setup fails.
         */
        fun ouvrir(
            journal: (String) -> Unit = {},
            maxFils: Int = 12,
            exclusif: Boolean = true,
            delais: LongArray = DELAIS,
            lectureMs: Int = 20_000,
            connexionMs: Int = 10_000,
            lutte: Lutte? = null
        ): Relais? = try {
            val server = ServerSocket(0, 128, InetAddress.getByAddress(byteArrayOf()))
            Relais(server, journal, maxFils, exclusif, delais, lectureMs, connexionMs, lutte).also { it.lancer() }
        } catch (e: Exception) {
            journal("Relais : démarrage impossible (${e.javaClass.simpleName})")
            null
        }
    }
}
