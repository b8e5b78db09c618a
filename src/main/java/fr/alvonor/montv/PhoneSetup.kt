/*
 * Runs a small HTTP/1.1 server on the local network so a phone can configure the device. start
 * binds the first free port from 8765 to 8775, and an accept thread hands each connection to its
 * own worker thread, with a semaphore capping how many run at once. handle parses the request,
 * refuses non-local peers and bad hosts, serves the web page or passes API calls to route, and
 * repondre writes the JSON reply. Apart from i18n and sign-in, every API call needs a cookie
 * session, which opens after the displayed code or the QR token matches. Google and YouTube
 * sign-ins run on background threads and publish their progress through two Flux objects that the
 * state endpoints read; playlist, taste and settings endpoints check their JSON body and write
 * through Store and Profil.
 */
package fr.alvonor.montv

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.LocaleList
import java.io.BufferedInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.Semaphore

/**
 * Configuration depuis un téléphone du même réseau : l'appareil héberge une
 * petite page web locale ; on s'y connecte avec le code à 4 chiffres affiché
 * ou le jeton du QR, puis une session par cookie donne accès aux listes,
 * goûts et réglages.
 *
 * Sécurité :
 *  - seules les adresses du réseau local sont servies ;
 *  - après plusieurs essais ratés, un verrou croissant bloque les tentatives ;
 *  - une liste n'est enregistrée qu'après un test abouti, sauf demande
 *    explicite de forcer.
 */
class PhoneSetup(private val ctx: Context, private val onSaved: ((Cfg) -> Unit)? = null) {

    /**
     * Stays 0 until start binds a socket, then holds the bound port; url and urlQr build the
     * address from it.
     */
    var port: Int = 0
        private set
    /**
     * One generator shared by the code, the QR token, session ids and page nonces.
     */
    private val alea = SecureRandom()
    /**
     * nextInt(9000) gives 0 to 8999, and adding 1000 gives 1000 to 9999, so the code is always
     * exactly four digits; it is fixed for the life of this instance.
     */
    val code: String = alea.nextInt(9000).plus(1000).toString()

    /** Jeton inclus dans l'URL du QR, renouvelé après usage ou expiration. */
    @Volatile private var jeton: String = nouveauJeton()
    /**
     * Creation time of the current token; urlQr and tenterJeton both compare it against
     * JETON_VALIDE_MS.
     */
    @Volatile private var jetonDepuis: Long = System.currentTimeMillis()
    /**
     * 600000 ms, that is 10 minutes.
     */
    private val JETON_VALIDE_MS = 600000L

    /**
     * 10 random bytes written as 20 lowercase hex characters.
     */
    private fun nouveauJeton(): String =
        ByteArray(10).also { alea.nextBytes(it) }
            .joinToString("") { b -> "%02x".format(b) }

    /**
     * Uses the instance monitor, like tenterCode and tenterJeton, so a renewal cannot interleave
     * with a token check.
     */
    @Synchronized
    fun urlQr(): String {
        // Le jeton du QR est renouvelé une fois expiré.
        if (System.currentTimeMillis() - jetonDepuis > JETON_VALIDE_MS) {
            jeton = nouveauJeton()
            jetonDepuis = System.currentTimeMillis()
        }
        return url() + "" + jeton
    }
    /**
     * Volatile because start sets it from the caller's thread while stop may close it from
     * another.
     */
    @Volatile private var server: ServerSocket? = null

    private val app = ctx.applicationContext    // évite une fuite de vue d'activité
    // Au plus 12 connexions traitées en même temps.
    private val places = Semaphore(12)
    /**
     * Key is the SHA-256 hex of the session id, so the raw id exists only in the cookie; value is
     * [creation time, last activity] in ms. Guarded by synchronized(sessions), not by the instance
     * monitor.
     */
    private val sessions = HashMap<String, LongArray>()

    // ── Anti-force-brute du code : verrou exponentiel global. ──
    private var echecs = 0
    /**
     * Epoch ms until which both login paths answer 429; it is shared with echecs by code and token
     * attempts, so failures on either path feed the same lock.
     */
    private var verrouJusqua = 0L

    /**
     * Called for every code login; under the instance monitor, so the counter and lock stay
     * consistent across worker threads.
     */
    @Synchronized private fun tenterCode(saisi: String): Rep {
        val nl = System.currentTimeMillis()
        // While locked, nothing is compared and no failure is counted. Retry-After rounds up: with
        // 12500 ms left, 12500 / 1000 = 12, plus 1 gives 13 s.
        if (nl < verrouJusqua) {
            return Rep(429, mapOf("erreur" to "trop_essais"),
                attente = ((verrouJusqua - nl) / 1000).toInt() + 1)
        }
        // Both sides are padded with NUL to 8 chars and the input is cut to 8, so isEqual compares
        // same-length arrays whatever the input length; the length test then rejects inputs that
        // only match through padding, such as the code followed by one NUL.
        val ok = java.security.MessageDigest.isEqual(
            saisi.padEnd(8, '\u0000').take(8).toByteArray(), code.padEnd(8, '\u0000').toByteArray()) && saisi.length == code.length
        // A success clears the failure count before the session opens.
        if (ok) { echecs = 0; return ouvrirSession() }
        // On every fifth failure the lock is 30 s shifted left by (failures / 5 − 1), at most 4
        // shifts: 5 failures give 30 s, 10 give 60, 15 give 120, 20 give 240, 25 and beyond give
        // 480. Failures between multiples of 5 do not extend the lock.
        echecs += 1
        // Après 5 ratés : verrou exponentiellement croissant, plafonné à 10 min.
        if (echecs % 5 == 0) verrouJusqua = nl + minOf(600, 30L shl minOf(4, echecs / 5 - 1)) * 1000
        return Rep(401, mapOf("erreur" to "code_incorrect"))
    }

    /**
     * Same lock and counter as tenterCode, so QR and code attempts share one budget.
     */
    @Synchronized private fun tenterJeton(saisi: String): Rep {
        val nl = System.currentTimeMillis()
        if (nl < verrouJusqua) {
            return Rep(429, mapOf("erreur" to "trop_essais"),
                attente = ((verrouJusqua - nl) / 1000).toInt() + 1)
        }
        // An expired token fails even when the text matches, and the failure is still counted.
        val expire = nl - jetonDepuis > JETON_VALIDE_MS
        // Length is checked first so isEqual only sees arrays of equal length.
        val ok = !expire && saisi.length == jeton.length && java.security.MessageDigest.isEqual(
            saisi.toByteArray(), jeton.toByteArray())
        if (ok) {
            echecs = 0
            // The token is single use: after a success it is replaced, so the same QR URL cannot
            // open a second session, and urlQr will hand out the new one.
            jeton = nouveauJeton()
            jetonDepuis = nl
            return ouvrirSession()
        }
        // Same lock schedule as tenterCode: 30, 60, 120, 240, then 480 s on each fifth failure.
        echecs += 1
        if (echecs % 5 == 0) verrouJusqua = nl + minOf(600, 30L shl minOf(4, echecs / 5 - 1)) * 1000
        return Rep(401, mapOf("erreur" to if (expire) "qr_expire" else "qr_invalide"))
    }

    /**
     * Draws a 32-byte id (64 hex characters), keeps only its hash, and returns the raw id in the
     * cookie.
     */
    private fun ouvrirSession(): Rep {
        val nl = System.currentTimeMillis()
        val sid = ByteArray(32).also { alea.nextBytes(it) }
            .joinToString("") { b -> "%02x".format(b) }
        synchronized(sessions) {
            // Drops sessions idle for more than 20 minutes or older than 4 hours before counting.
            sessions.values.removeAll { nl - it[1] > SESSION_INACTIVE_MS || nl - it[0] > SESSION_MAX_MS }
            // If 8 or more sessions remain, the least recently used one (smallest last-activity
            // time) is evicted, so at most 8 exist after the insert.
            if (sessions.size >= 8) sessions.entries.minByOrNull { it.value[1] }?.key?.let(sessions::remove)
            sessions[sha(sid)] = longArrayOf(nl, nl)
        }
        // Max-Age is SESSION_MAX_MS / 1000 = 14400 s, matching the hard age limit checked on the
        // server side.
        return Rep(200, mapOf("" to true),
            cookie = "lbcsid=$sid; Path=/; HttpOnly; SameSite=Strict; Max-Age=${SESSION_MAX_MS / 1000}")
    }

    /**
     * Takes the value after the first "lbcsid=" entry; a null or missing cookie gives false. The
     * inactivity limit slides with each valid call, the age limit does not: a session used every
     * 10 minutes still ends 4 hours after it was opened.
     */
    private fun sessionValide(cookie: String?): Boolean {
        val sid = cookie?.split(*charArrayOf())?.map { it.trim() }?.firstOrNull { it.startsWith("lbcsid=") }
            ?.substringAfter('=') ?: return false
        val nl = System.currentTimeMillis()
        synchronized(sessions) {
            val session = sessions[sha(sid)] ?: return false
            if (nl - session[1] > SESSION_INACTIVE_MS || nl - session[0] > SESSION_MAX_MS) {
                // An expired session is removed as soon as it is seen.
                sessions.remove(sha(sid)); return false
            }
            session[1] = nl
        }
        return true
    }

    /**
     * Removes the session named by the cookie; with no cookie or an unknown id it does nothing.
     */
    private fun fermerSession(cookie: String?) {
        val sid = cookie?.split(*charArrayOf())?.map { it.trim() }?.firstOrNull { it.startsWith("lbcsid=") }
            ?.substringAfter('=') ?: return
        synchronized(sessions) { sessions.remove(sha(sid)) }
    }

    /**
     * Tries ports 8765 to 8775 in order and keeps the first that binds; returns false if all 11
     * fail. The accept loop runs on its own thread.
     */
    fun start(): Boolean {
        val srv = (8765..8775).firstNotNullOfOrNull { p ->
            try { ServerSocket(p).also { port = p } } catch (_: Exception) { null }
        } ?: return false
        server = srv
        Thread {
            while (!srv.isClosed) {
                // Once stop closes the socket, accept throws and the loop ends.
                val c = try { srv.accept() } catch (_: Exception) { break }
                // tryAcquire does not wait: with 12 connections in progress, the next one is
                // closed without a reply. The permit is released in finally even if handle throws.
                if (places.tryAcquire()) Thread {
                    try { handle(c) } finally { places.release() }
                }.start()
                else try { c.close() } catch (_: Exception) {}
            }
        }.start()
        return true
    }

    /**
     * Closes the listening socket, cancels the current Google flow token and drops every session,
     * so existing cookies stop working.
     */
    fun stop() {
        try { server?.close() } catch (_: Exception) {}
        flux.annul.annuler()
        synchronized(sessions) { sessions.clear() }
    }

    /**
     * Address shown to the user: first site-local IPv4 plus the bound port; when no such address
     * exists, a string resource takes the host's place.
     */
    fun url(): String = "http://" + (localIp() ?: s(ctx, R.string.setup_tel_adresse_inconnue)) + ":$port"

    /**
     * Keeps interfaces that are up and not loopback and returns the first IPv4 in a private range
     * (10/8, 172.16/12, 192.168/16); any error gives null.
     */
    private fun localIp(): String? = try {
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .filterIsInstance<Inet4Address>()
            .firstOrNull { it.isSiteLocalAddress }?.hostAddress
    } catch (_: Exception) { null }

    // ── HTTP minimal ──

    private fun ligne(entree: BufferedInputStream): String? {
        // Reads byte by byte so the stream stays positioned at the body for the later
        // Content-Length read; each byte becomes one char, so non-ASCII header bytes are not UTF-8
        // decoded.
        val buffer = StringBuilder()
        while (true) {
            val nb = entree.read()
            when {
                // At end of stream, a partial line is still returned; null only when nothing was
                // read, which ends the request or the header loop.
                nb < 0 -> return buffer.takeIf { it.isNotEmpty() }?.toString()
                nb == '\n'.code -> return buffer.toString().trimEnd(*charArrayOf())
                // A line over 4096 chars throws; handle's outer catch then closes the connection
                // with no reply.
                buffer.length >= 4096 -> throw IllegalArgumentException("ligne trop longue")
                else -> buffer.append(nb.toChar())
            }
        }
    }

    /**
     * Accepts loopback, site-local and link-local peers, plus IPv6 unique-local fc00::/7: an
     * address starting with fd gives 0xfd and 0xfe = 0xfc, so it passes. Any public address fails.
     */
    private fun InetAddress.reseauLocal(): Boolean {
        if (isLoopbackAddress || isSiteLocalAddress || isLinkLocalAddress) return true
        val b = address
        if (b.size == 16) {
            // fc00::/7 (local uniquement). Les adresses publiques IPv6 ne doivent pas
            // acquérir automatiquement une confiance identique à un accès LAN.
            if (b[0].toInt() and 0xfe == 0xfc) return true
        }
        return false
    }
    private val ipv4 = Regex("")
    /**
     * Null or over 60 chars is refused. A bracketed IPv6 host is kept up to and including ']',
     * otherwise the port is cut at ':'. The host passes if it matches ipv4, is localhost, or is
     * bracketed.
     */
    private fun String?.hoteValide(): Boolean {
        if (this == null || length > 60) return false
        val hote = if (startsWith("[")) substringBefore(']') + "]" else substringBefore(':')
        return hote.matches(ipv4) || hote == "localhost" || (hote.startsWith("[") && hote.endsWith("]"))
    }
    /**
     * chemin has no query or fragment, requete holds the query string, accepte the Accept-Language
     * value capped at 200 chars.
     */
    private class Req(val methode: String, val chemin: String, val hote: String?,
                      val origine: String?, val cookie: String?, val json: Boolean, val corps: String,
                      val requete: String = "", val accepte: String? = null)
    /**
     * attente above 0 adds Retry-After; cookie adds Set-Cookie.
     */
    private class Rep(
        val statut: Int,
        val corps: Map<String, Any?>,
        val cookie: String? = null,
        val attente: Int = 0
    )

    /**
     * Order: peer check, request line, headers, body, Host check, then page, favicon or API. The
     * socket is closed by use on every path.
     */
    private fun handle(c: Socket) {
        c.use {
            try {
                // Each read waits at most 8 s; a stalled client raises a timeout caught below, and
                // the connection closes without a reply.
                c.soTimeout = 8000
                // The peer is checked before anything is read from the socket.
                if (!c.inetAddress.reseauLocal()) {
                    return repondre(c, Rep(403, mapOf("erreur" to "reseau_local")))
                }
                val entree = BufferedInputStream(c.getInputStream())
                // A missing or malformed request line ends the connection silently.
                val req = ligne(entree) ?: return
                val req1 = req.split(*charArrayOf())
                if (req1.size < 2) return
                var longueur = 0; var hote: String? = null; var origine: String? = null
                var cookie: String? = null
                var json = false
                var decodageImpossible = false
                var accepte: String? = null
                var enTetes = 0
                while (true) {
                    val h = ligne(entree) ?: break
                    if (h.isEmpty()) break
                    // More than 60 header lines aborts without a reply.
                    if (++enTetes > 60) return
                    // The name is lowercased so matching ignores case; a repeated header
                    // overwrites the earlier value.
                    val nom = h.substringBefore(':').trim().lowercase()
                    val valeur = h.substringAfter(':', "").trim()
                    when (nom) {
                        "content-length" -> longueur = valeur.toIntOrNull() ?: -1
                        "transfer-encoding" -> decodageImpossible = true
                        "host" -> hote = valeur
                        "origin" -> origine = valeur
                        "cookie" -> cookie = valeur
                        "content-type" -> json = valeur.lowercase().startsWith("application/json")
                        "accept-language" -> accepte = valeur.take(200)
                    }
                }
                // Any Transfer-Encoding is refused. An unparsable Content-Length becomes -1 and
                // fails the 0..16384 range; with no header the length stays 0 and the body is
                // empty.
                if (decodageImpossible || longueur !in 0..16384) {
                    return repondre(c, Rep(413, mapOf("erreur" to "requete_refusee")))
                }
                // Reads exactly longueur bytes unless the stream ends first; a short body leaves
                // zero bytes at the end of the buffer, and these go into the string.
                val corps = if (longueur > 0) ByteArray(longueur).let { buf ->
                    var lu = 0
                    while (lu < longueur) {
                        val n = entree.read(buf, lu, longueur - lu)
                        if (n < 0) break
                        lu += n
                    }
                    String(buf, Charsets.UTF_8)
                } else ""
                // For "/api/etat?x=1#f", chemin is "/api/etat" and the query is "x=1".
                val requete = Req(req1[0], req1[1].substringBefore('?').substringBefore('#'), hote, origine,
                    cookie, json, corps, req1[1].substringAfter('?', "").substringBefore('#'), accepte)

                // The Host header is checked after the body has been read and before any routing.
                if (!hote.hoteValide()) return repondre(c, Rep(400, mapOf("erreur" to "adresse_refusee")))
                if (requete.methode == "GET" && (requete.chemin == "/" || requete.chemin == "/index.html"))
                    return page(c)
                if (requete.methode == "GET" && requete.chemin == "/favicon.ico")
                    return repondre(c, Rep(204, emptyMap()))
                // Any exception from route becomes a generic 500; I/O errors while replying fall
                // to the outer catch.
                val reponse = try {
                    route(requete, c.inetAddress.hostAddress ?: "")
                } catch (_: Exception) {
                    Rep(500, mapOf("erreur" to "erreur_interne"))
                }
                repondre(c, reponse)
            } catch (_: Exception) {}
        }
    }

    /**
     * Headers shared by the HTML page and JSON replies: no caching, no sniffing, no framing, no
     * referrer, and no camera, microphone or location.
     */
    private fun entetesSecurite(sb: StringBuilder) {
        sb.append("Cache-Control: no-store\r\nX-Content-Type-Options: nosniff\r\n")
            .append("X-Frame-Options: DENY\r\nReferrer-Policy: no-referrer\r\n")
            .append("Cross-Origin-Opener-Policy: same-origin\r\n")
            .append("Cross-Origin-Resource-Policy: same-origin\r\n")
            .append("Permissions-Policy: camera=(), microphone=(), geolocation=()\r\n")
    }
    /**
     * A fresh 16-byte nonce per response replaces __NONCE__ in the page, and the CSP only allows
     * scripts and style blocks carrying that nonce.
     */
    private fun page(c: Socket) {
        val nonce = ByteArray(16).also { alea.nextBytes(it) }
            .joinToString("") { "%02x".format(it) }
        // If the asset cannot be read, a minimal page built from a string resource is served
        // instead.
        val html = try {
            app.assets.open("page_locale.html").bufferedReader().use { it.readText() }
        } catch (_: Exception) {
            "<!doctype html><meta charset=utf-8><title>LBC TV</title><p>" +
                s(ctx, R.string.setup_page_indisponible) + ""
        }.replace("__NONCE__", nonce).toByteArray()
        // Content-Length uses the UTF-8 byte count, not the char count, since html is already
        // encoded.
        val sb = StringBuilder(
            "HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\n" +
            "Content-Length: ${html.size}\r\nConnection: close\r\n"
        ).append(
            "Content-Security-Policy: default-src 'none'; " +
                "script-src 'nonce-$nonce'; style-src 'nonce-$nonce'; " +
                "style-src-attr 'unsafe-inline'; connect-src 'self'; " +
                "img-src 'self' data:; base-uri 'none'; form-action 'none'; " +
                "frame-ancestors 'none'\r\n"
        )
        entetesSecurite(sb)
        sb.append("\r\n")
        c.getOutputStream().apply { write(sb.toString().toByteArray()); write(html); flush() }
    }

    /**
     * A 204 reply gets an empty body; any other status gets its map written by JsonLite.
     */
    private fun repondre(c: Socket, r: Rep) {
        val payload = if (r.statut == 204) ByteArray(0)
            else JsonLite.ecrire(r.corps).toByteArray()
        val sb = StringBuilder(
            "HTTP/1.1 ${r.statut} ${raison(r.statut)}\r\n" +
            "Content-Type: application/json; charset=utf-8\r\n" +
            "Content-Length: ${payload.size}\r\nConnection: close\r\n"
        )
        sb.append("Content-Security-Policy: default-src 'none'; frame-ancestors 'none'\r\n")
        // Set only on the 429 replies of tenterCode and tenterJeton.
        if (r.attente > 0) sb.append("Retry-After: ${r.attente}\r\n")
        r.cookie?.let { sb.append("Set-Cookie: $it\r\n") }
        entetesSecurite(sb)
        sb.append("\r\n")
        c.getOutputStream().apply {
            write(sb.toString().toByteArray()); write(payload); flush()
        }
    }
    /**
     * Reason phrase for the status line; unknown codes, such as 500, get "Error".
     */
    private fun raison(s: Int) = when (s) {
        200 -> ""; 204 -> "No Content"; 400 -> "Bad Request"; 401 -> "Unauthorized"; 403 -> "Forbidden"
        404 -> "Not Found"; 409 -> "Conflict"; 413 -> "Payload Too Large"; 422 -> "Unprocessable Entity"
        429 -> "Too Many Requests"; else -> "Error"
    }

    /**
     * Error body: "erreur" always, parameters only when non-empty, then extra, whose keys override
     * the earlier ones.
     */
    private fun err(s: Int, m: String, p: List<Any> = emptyList(), extra: Map<String, Any?> = emptyMap()) =
        Rep(s, mapOf("erreur" to m) + (if (p.isEmpty()) emptyMap() else mapOf("" to p)) + extra)
    /**
     * Success body with an optional message key, parameters when present, and extra merged last.
     */
    private fun ok(m: String? = null, p: List<Any> = emptyList(), extra: Map<String, Any?> = emptyMap()) =
        Rep(200, (if (m == null) emptyMap() else mapOf("message" to m)) +
            (if (p.isEmpty()) emptyMap() else mapOf("" to p)) + extra)
    /**
     * SHA-256 of the UTF-8 bytes as 64 lowercase hex characters; used for session keys and list
     * ids.
     */
    private fun sha(value: String): String =
        java.security.MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
            .joinToString("") { "%02x".format(it) }

    /**
     * Checks run in order: path prefix, method, POST content type and Origin, body parsing, public
     * endpoints, session, profile lock, then GET reads and POST writes.
     */
    private fun route(r: Req, ip: String): Rep {
        if (!r.chemin.startsWith("/api/")) return err(404, "introuvable")
        if (r.methode != "GET" && r.methode != "POST") return err(400, "methode_refusee")
        if (r.methode == "POST") {
            // Every POST must declare application/json, whether or not it has a body.
            if (!r.json) return err(400, "requete_refusee")
            // Le cookie Strict interdit déjà le CSRF cross-site. L'Origin constitue
            // une défense supplémentaire si un navigateur omet la protection SameSite.
            if (r.origine != null && r.origine != "http://" + r.hote)
                return err(403, "origine_refusee")
        }
        // An empty body gives an empty map; a body that does not parse or is not an object gives
        // 400.
        val body: Map<String, Any?> = if (r.corps.isEmpty()) emptyMap()
            else (try { JsonLite.objet(r.corps) } catch (_: Exception) { null }) ?: return err(400, "requete_illisible")
        // The page texts are served without a session, so the login screen can be translated.
        if (r.chemin == "/api/i18n" && r.methode == "GET") return i18n(r)
        // Connexion par le jeton du QR, sinon par le code affiché.
        if (r.chemin == "/api/connexion" && r.methode == "POST" && body["jeton"] is String)
            // A string "jeton" in the body sends the login to the token path; otherwise the code
            // path runs, and a missing code becomes an empty string counted as a failure.
            return tenterJeton((body["jeton"] as String).trim())
        if (r.chemin == "/api/connexion" && r.methode == "POST")
            return tenterCode(((body["code"] as? String) ?: "").trim())
        if (!sessionValide(r.cookie)) return err(401, "session")
        // While Verrou.requis is true, only logout works; everything else answers 403.
        if (r.chemin != "/api/deconnexion" && Verrou.requis(app)) return err(403, "profil_protege")
        // GET reads come first; anything else still here must be a POST, and an active child
        // profile blocks every write below.
        return if (r.chemin == "/api/deconnexion" && r.methode == "POST") {
            fermerSession(r.cookie); ok("session_fermee")
        }
        else if (r.chemin == "/api/etat" && r.methode == "GET") etat()
        else if (r.chemin == "/api/google/etat" && r.methode == "GET") Rep(200, fluxJson())
        else if (r.chemin == "/api/youtube/etat" && r.methode == "GET") Rep(200, fluxJson(fluxYt))
        else if (r.chemin == "/api/gouts" && r.methode == "GET") goutsLire()
        else if (r.chemin == "/api/reglages" && r.methode == "GET") reglagesLire()
        else if (r.methode != "POST") err(404, "introuvable")
        else if (Profils.enfantActif(app)) err(403, "profil_enfant")
        else when (r.chemin) {
            "/api/google/demarrer" -> googleDemarrer()
            "/api/google/annuler" -> { flux.annul.annuler(); flux.etat = "repos"; ok() }
            "/api/youtube/demarrer" -> youtubeDemarrer()
            "/api/youtube/annuler" -> { fluxYt.annul.annuler(); fluxYt.etat = "repos"; ok() }
            "/api/youtube/couper" -> { YtAccount.disconnect(app); fluxYt.etat = "repos"; fluxYt.message = ""; fluxYt.p = emptyList(); ok("youtube_coupe") }
            "/api/playlist/tester" -> listeTester(body)
            "/api/playlist/ajouter" -> listeEnregistrer(body, false)
            "/api/playlist/modifier" -> listeEnregistrer(body, true)
            "/api/playlist/supprimer" -> listeSupprimer(body)
            "/api/gouts" -> goutsEcrire(body)
            "/api/reglages" -> reglagesEcrire(body)
            else -> err(404, "introuvable")
        }
    }

    // ── État (sans secret) ──

    private fun couleurHex(i: Int) = "".format(Profils.COULEURS[i.coerceIn(0, Profils.COULEURS.size - 1)] and 0xFFFFFF)
    /**
     * Keeps only the first char: "alice" gives "a•••", an empty string stays empty.
     */
    private fun masquer(s: String) = if (s.isEmpty()) "" else s.take(1) + "•••"
    /**
     * Private preferences file holding device-wide values such as the Google mail.
     */
    private fun appareil(): SharedPreferences = app.getSharedPreferences("montv-appareil", Context.MODE_PRIVATE)

    /**
     * Builds the state read by the page: profiles, Google and YouTube status with their flows, and
     * the lists; secrets are masked or left out.
     */
    private fun etat(): Rep {
        val actif = Profils.actif(app)
        // The part before '@' is masked to its first char and the domain is kept; with no '@',
        // only the masked text remains.
        val mail = appareil().getString("gdMail", null)?.let {
            masquer(it.substringBefore('@')) + if (it.contains('@')) "@" + it.substringAfter('@') else "" }
        val google = mapOf(
            "disponible" to Sync.disponible(), "connecte" to Sync.connecte(app),
            "mail" to mail, "flux" to fluxJson())
        val youtube = YtAccount.connected(app).let { connecte ->
            if (!connecte && fluxYt.etat == "") {
                fluxYt.etat = "repos"; fluxYt.message = ""; fluxYt.p = emptyList()
            }
            mapOf(
                "disponible" to YtAccount.configured(), "permis" to YtAccount.permis(app),
                "connecte" to connecte, "expire" to YtAccount.expire(app),
                "flux" to fluxJson(fluxYt))
        }
        val nom = actif?.nom.orEmpty()
        val enfant = Profils.enfantActif(app)
        return Rep(200, mapOf(
            "profilActif" to nom,
            "enfant" to enfant,
            "profils" to Profils.liste(app).map { mapOf(
                "" to it.id, "" to it.nom, "couleur" to couleurHex(it.couleur),
                "enfant" to it.enfant, "actif" to (it.id == actif?.id)) },
            "google" to google,
            "youtube" to youtube,
            "playlists" to listes()))
    }

    /** N'accepte qu'une adresse https de google.com ou d'un de ses
     *  sous-domaines ; sinon, l'adresse d'appairage par défaut de Google. */
    private fun adresseSure(a: String): String {
        // A host like accounts.google.com passes; a host that merely ends in "google.com" without
        // the dot, an http scheme, or an unparsable address falls back to the default pairing
        // address.
        val op = try { URI(a) } catch (_: Exception) { null }
        val hote = op?.host?.lowercase()
        return if (op == null || op.scheme != "https" || hote == null ||
            (hote != "google.com" && !hote.endsWith(".google.com")))
            "https://www.google.com/device" else a
    }

    /** Traduit un code d'échec de synchronisation en clé de message et paramètres. */
    private fun msgSync(code: String?): Pair<String, List<Any>> {
        // The first matching branch wins, so order matters: "auth-refuse-reseau" matches the
        // auth-refuse prefix before the "-reseau" suffix and gives sync_refuse, while "drive-403"
        // gives sync_403.
        val c = code ?: ""
        return when {
            c == "config-absente" -> "google_non_configure" to emptyList()
            c.startsWith("auth-revoque") || c == "auth-absent" -> "sync_auth_revoque" to emptyList()
            c.startsWith("auth-code-refuse") -> "sync_code_refuse" to emptyList()
            c.startsWith("auth-expire") -> "sync_expire" to emptyList()
            c.startsWith("auth-refuse") -> "sync_refuse" to emptyList()
            c.startsWith("auth-identite") -> "sync_identite" to emptyList()
            c.endsWith("-reseau") || c.startsWith("auth-attente-reseau") -> "sync_reseau" to emptyList()
            c.endsWith("-quota") -> "sync_quota" to emptyList()
            c.endsWith("-403") -> "sync_403" to emptyList()
            c.endsWith("-401") -> "sync_401" to emptyList()
            c.endsWith("-absent") -> "sync_dossier_absent" to emptyList()
            c.endsWith("-serveur") -> "sync_serveur" to emptyList()
            c.endsWith("-json") || c.endsWith("") -> "sync_lecture_interrompue" to emptyList()
            else -> "sync_echec" to listOf(c)
        }
    }

    /**
     * Defaults to the Google flow; the YouTube state endpoint passes fluxYt.
     */
    private fun fluxJson(f: Flux = flux) = mapOf("etat" to f.etat, "code" to f.code,
        "adresse" to f.adresse, "message" to f.message, "" to f.p)

    /**
     * Each field is volatile because the worker thread writes it while request threads read it;
     * starts are serialized by synchronized on the Flux object.
     */
    private class Flux {
        @Volatile var code: String? = null
        @Volatile var etat: String = "repos"   // repos | demande | attente | erreur
        @Volatile var adresse: String = "https://www.google.com/device"
        @Volatile var message: String = ""
        @Volatile var p: List<Any> = emptyList()
        /** Propre à chaque lancement : l'annulation n'abandonne qu'un parcours. */
        @Volatile var annul: JetonAnnulation = JetonAnnulation()
    }
    /**
     * Google sign-in flow; stop cancels its token.
     */
    private val flux = Flux()
    /**
     * YouTube sign-in flow.
     */
    private val fluxYt = Flux()
    /**
     * 20 minutes without a request ends a session.
     */
    internal val SESSION_INACTIVE_MS = 20L * 60 * 1000
    /**
     * 4 hours after creation a session ends, whatever its activity.
     */
    internal val SESSION_MAX_MS = 4L * 60 * 60 * 1000

    /** Dernier cycle achevé → on repart à zéro. Une demande déjà en cours est
     *  gardée, sans quoi on afficherait deux codes pour une seule saisie. */
    private fun googleDemarrer(): Rep {
        // Refuses when sync is unavailable or already connected, before touching the flow.
        if (!Sync.disponible()) return err(409, "google_non_configure")
        if (Sync.connecte(app)) return err(409, "google_deja")
        synchronized(flux) {
            // A request or wait in progress is kept: the call returns ok without starting a second
            // thread.
            if (flux.etat == "demande" || flux.etat == "attente") return ok()
            // Each cycle gets its own cancellation token, so cancelling affects only this run.
            flux.annul = JetonAnnulation()
            flux.code = null; flux.message = ""; flux.p = emptyList()
            flux.etat = "demande"
        }
        // The thread keeps this token; later reads of flux.annul may see a newer one.
        val j = flux.annul
        Thread {
            try {
                val appareil = Sync.demanderCode(app, j)
                // If cancelled while the code was being requested, nothing is published.
                if (j.annulee()) return@Thread
                flux.adresse = adresseSure(appareil.adresse)
                flux.code = appareil.codeUtilisateur
                flux.etat = "attente"
                // Autorise publishes the message returned by ajouterCompte; the other outcomes
                // publish an error message through msgSync.
                when (val r = Sync.attendre(app, appareil, j)) {
                    is ResultatAttente.Autorise -> finGoogle(j, "", ajouterCompte(j))
                    is ResultatAttente.Refuse -> finGoogle(j, "erreur", msgSync("auth-refuse"))
                    is ResultatAttente.Expire -> finGoogle(j, "erreur", msgSync("auth-expire"))
                    is ResultatAttente.Echec -> finGoogle(j, "erreur", msgSync(r.code))
                    // Annulé : rien à écrire.
                    else -> {}
                }
            } catch (e: SyncErreur) {
                // A cancellation error leaves the state as the cancel request set it.
                if (e.genre != Genre.ANNULE) finGoogle(j, "erreur", msgSync(e.code))
            } catch (_: Throwable) {
                // ThreadDeath inclus : l'état ne doit JAMAIS rester bloqué sur
                // « attente ».
                finGoogle(j, "erreur", msgSync("sync-inattendu"))
            }
        }.start()
        return ok()
    }

    /** N'écrit l'état final que si ce cycle n'a pas été remplacé entre-temps. */
    private fun finGoogle(j: JetonAnnulation, etat: String, message: Pair<String, List<Any>>) {
        // Skips every write once the token is cancelled, so a late thread cannot overwrite the
        // idle state set by the cancel endpoint.
        if (!j.annulee()) {
            flux.message = message.first; flux.p = message.second
            flux.code = null; flux.etat = etat
        }
    }

    /** Relais du compte YouTube : même principe que Google. Le verrou
     *  d'activation pris ici est libéré par ce thread à la fin du parcours. */
    private fun youtubeDemarrer(): Rep {
        // Checks configuration, profile permission and existing connection, in that order, before
        // touching the flow.
        if (!YtAccount.configured()) return err(409, "youtube_non_configure")
        if (!YtAccount.permis(app)) return err(403, "youtube_enfant")
        if (YtAccount.connected(app)) return err(409, "youtube_deja")
        synchronized(fluxYt) {
            if (fluxYt.etat == "demande" || fluxYt.etat == "attente") return ok()
            // Takes the activation lock inside the flow's monitor; if another activation holds it,
            // 409 is returned and the flow is left unchanged.
            if (!YtAccount.prendreActivation()) return err(409, "youtube_en_cours")
            fluxYt.annul = JetonAnnulation()
            fluxYt.code = null; fluxYt.message = ""; fluxYt.p = emptyList()
            fluxYt.etat = "demande"
        }
        val j = fluxYt.annul
        Thread {
            try {
                // A throw from demanderCode ends with youtube_echec; a null result ends with
                // youtube_enfant.
                val r = try { YtAccount.demanderCode(app) } catch (_: Throwable) {
                    return@Thread finYoutube(j, "erreur", "youtube_echec")
                } ?: return@Thread finYoutube(j, "erreur", "youtube_enfant")
                if (j.annulee()) return@Thread
                fluxYt.adresse = adresseSure(r.adresse)
                fluxYt.code = r.code
                fluxYt.etat = "attente"
                // The wait gets a lambda so it can stop as soon as the token is cancelled.
                when (YtAccount.attendre(app, r, { j.annulee() })) {
                    YtAccount.Issue.ACTIVE -> {
                        val nom = Profils.actif(app)?.nom.orEmpty()
                        finYoutube(j, "", "youtube_active", listOf(nom))
                    }
                    YtAccount.Issue.REFUSE -> finYoutube(j, "erreur", "youtube_refuse")
                    YtAccount.Issue.PORTEE -> finYoutube(j, "erreur", "youtube_portee")
                    YtAccount.Issue.EXPIRE -> finYoutube(j, "erreur", "youtube_expire_code")
                    YtAccount.Issue.PROFIL_CHANGE -> finYoutube(j, "erreur", "youtube_profil_change")
                    YtAccount.Issue.ECHEC -> finYoutube(j, "erreur", "youtube_echec")
                    else -> {}
                }
            } catch (_: Throwable) {
                finYoutube(j, "erreur", "youtube_echec")
            } finally {
                // Runs on every exit from the thread, early returns included, so the activation
                // lock taken above is released.
                YtAccount.libererActivation()
            }
        }.start()
        return ok()
    }

    /**
     * Same rule as finGoogle: nothing is written once the token is cancelled.
     */
    private fun finYoutube(
        j: JetonAnnulation, etat: String, cle: String, p: List<Any> = emptyList()
    ) {
        if (!j.annulee()) {
            fluxYt.message = cle; fluxYt.p = p; fluxYt.code = null; fluxYt.etat = etat
        }
    }

    /**
     * Après autorisation Google : rattache le compte et, s'il est déjà membre,
     * fusionne le registre des profils trouvé dans le dossier synchronisé.
     */
    private fun ajouterCompte(annul: Annulation): Pair<String, List<Any>> {
        // During the first-run flow, the connection is handed over and nothing else is linked
        // here.
        if (Parcours.actif(app)) {
            // Pendant le parcours de premier lancement, la connexion est
            // poursuivie par le parcours lui-même.
            PremierAiguillage.connexionDepuisTelephone(app)
            return "google_parcours" to emptyList()
        }
        // If discovery fails or returns null, the message reports an unreadable folder and
        // confirmer is not called.
        val decouverte = runCatching { Sync.decouvrir(app, annul) }.getOrNull()
            ?: return "google_dossier_illisible" to emptyList()
        // Liaison à proposer : rien n'est rattaché ici.
        if (decouverte.liaison == ReferenceSynchro.Liaison.PROPOSER)
            // Returns before confirmer, so nothing is confirmed in this case.
            return "google_proposer" to emptyList()
        var importes = 0
        // A failed registry merge is swallowed, so the account is still confirmed below, with
        // importes left at 0.
        runCatching {
            if (decouverte.liaison == ReferenceSynchro.Liaison.DEJA_MEMBRE) {
                val bytes = decouverte.registreJson
                if (bytes != null && Profils.fusionnerRegistre(app, bytes)) {
                    // Profils importés : ni locaux, ni supprimés, ni enfants.
                    importes = decouverte.profils.count { !it.local && !it.supprime && !it.enfant }
                    Profils.invalider()
                }
            }
        }
        // Reached on every path that did not return earlier.
        Sync.confirmer(app)
        val nom = Profils.actif(app)?.nom.orEmpty()
        // With imports the message carries the active profile name and the count; otherwise only
        // the name.
        return if (importes > 0) "google_relie_n" to listOf(nom, importes)
                else "google_relie" to listOf(nom)
    }

    // ── Playlist ──

    // Identifiant d'une liste, tiré de sa configuration.
    private fun idListe(x: Cfg) = sha(x.mode + "|" + x.server + "|" + x.user + "|" + x.m3u).take(10)
    /**
     * Host plus port when one is given explicitly; a malformed URL gives an empty string.
     */
    private fun hoteDe(u: String) = try {
        URL(u).let { it.host + if (it.port > 0) ":${it.port}" else "" } } catch (_: Exception) { "" }

    /**
     * The first source is flagged premiere, num counts from 1, and the user name is masked;
     * passwords are never included.
     */
    private fun listes(): List<Map<String, Any>> = Store.sources(app).mapIndexed { i, x ->
        mapOf(
            "" to idListe(x), "mode" to x.mode, "premiere" to (i == 0), "num" to i + 1,
            "hote" to hoteDe(if (x.mode == "") x.m3u else x.server),
            "user" to (if (x.mode == "") "" else masquer(x.user)))
    }

    /**
     * Non-strings become empty; max + 1 chars are kept so a too-long value fails the length check
     * instead of being cut silently: 601 chars against a max of 600 is refused by urlValide.
     */
    private fun texte(d: Map<String, Any?>, k: String, max: Int) =
        (d[k] as? String)?.trim().orEmpty().take(max + 1)

    /**
     * Needs 8 to max chars, an http or https prefix, no whitespace or control chars, and a
     * non-empty host according to URL.
     */
    private fun urlValide(u: String, max: Int) = u.length in 8..max &&
        (u.startsWith("http://") || u.startsWith("https://")) &&
        u.all { !it.isWhitespace() && it.code >= 0x20 } &&
        try { URL(u).host.isNotEmpty() } catch (_: Exception) { false }

    /**
     * d holds an optional date in ms, sent as an extra field.
     */
    private class Msg(val code: String, val p: List<Any> = emptyList(), val d: Long? = null)
    private class Test(val ok: Boolean, val msg: Msg, val reseau: Boolean) {
        constructor(ok: Boolean, code: String, reseau: Boolean) : this(ok, Msg(code), reseau)
    }
    /**
     * Turns a Msg into the message key, its parameters and, when set, the date.
     */
    private fun json(m: Msg) = mapOf("message" to m.code, "" to m.p) +
        (if (m.d == null) emptyMap() else mapOf("" to m.d))

    /** En cours d'édition, on retombe sur les valeurs d'origine plutôt que
     *  d'exiger qu'elles soient retapées. */
    private fun lire(d: Map<String, Any?>, ancienne: Cfg?): Pair<Cfg?, Msg?> {
        // One mode only reads the m3u field; when it is blank during an edit, the old m3u is
        // reused if the old entry has the same mode.
        if (d["mode"] == "") {
            val m3u = texte(d, "", 600).ifEmpty {
                if (ancienne?.mode == "") ancienne.m3u else ""
            }
            return if (urlValide(m3u, 600)) Cfg("", "", "", "", m3u) to null else null to Msg("m3u_invalide")
        }
        // The old entry is used for fallbacks only if it is an xtream one.
        val a = ancienne?.takeIf { it.mode == "xtream" }
        // A blank server falls back to the old one, and both are put in canonical form so the
        // comparison below ignores formatting.
        val server = texte(d, "server", 300).ifEmpty { a?.server.orEmpty() }.let(Lid::serveurCanonique)
        // Les identifiants d'un compte ne voyagent pas vers un autre fournisseur
        // par simple oubli ; changer d'adresse impose donc de les ressaisir.
        val b = a?.takeIf { server.equals(Lid.serveurCanonique(it.server), true) }
        // User and password fall back to the old ones only through b, that is, when the server is
        // unchanged.
        val user = texte(d, "user", 100).ifEmpty { b?.user.orEmpty() }
        // Le mot de passe n'est repris que si le serveur est inchangé.
        val pass = (d["pass"] as? String).orEmpty().take(101).ifEmpty { b?.pass.orEmpty() }
        return when {
            !urlValide(server, 300) -> null to Msg("serveur_invalide")
            // When an old xtream entry exists but the server changed, the missing credentials are
            // reported as serveur_change rather than as a plain requirement.
            user.isEmpty() || user.length > 100 || pass.isEmpty() || pass.length > 100 ->
                null to if (a != null && b == null) Msg("serveur_change")
                    else Msg("identifiants_requis", listOf(100))
            else -> Cfg("xtream", server, user, pass, "") to null
        }
    }

    /**
     * SocketTimeoutException is caught first, since it is also an IOException, so a timeout is
     * never retried; any other IOException gets exactly one more attempt.
     */
    private fun tester(x: Cfg): Test = try {
        essai(x)
    } catch (_: SocketTimeoutException) {
        Test(false, "test_timeout", true)
    } catch (_: IOException) {
        // Une coupure immédiate (ConnectException, reset TLS…) peut bénéficier
        // d'un second passage… qu'il ne faut surtout pas offrir à un délai épuisé.
        try { essai(x) } catch (_: IOException) {
            Test(false, "test_timeout", true)
        } catch (_: Exception) { Test(false, "test_impossible", true) }
    }

    /**
     * Does one HTTP test and rethrows IOExceptions so tester can classify them; the connection is
     * closed in finally.
     */
    private fun essai(x: Cfg): Test {
        var conn: HttpURLConnection? = null
        return try {
            // Attend Tor avant le test, si le contexte de l'appli est connu.
            Tor.appCtx?.let { Tor.await(it) }
            if (x.mode == "") {
                conn = (URL(x.m3u).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 6000; readTimeout = 8000
                    setRequestProperty("User-Agent", "")
                    setRequestProperty("Connection", "close")
                }
                // A non-2xx status fails with the status code as parameter.
                if (conn.responseCode !in 200..299) return Test(false, Msg("test_m3u_refuse", listOf(conn.responseCode)), false)
                // Lecture BORNÉE (anti-OOM).
                val max = 1024 * 256
                // At most 256 KiB are read, however large the playlist.
                val tampon = ByteArray(max)
                var lu = 0
                conn.inputStream.use { `in` ->
                    while (lu < max) { val n = `in`.read(tampon, lu, max - lu); if (n < 0) break; lu += n }
                }
                val texte = String(tampon, 0, lu, Charsets.UTF_8).trimStart(*charArrayOf())
                if (!texte.startsWith("")) return Test(false, "test_m3u_pas_liste", false)
                // Counts #EXTINF entries; when the buffer filled up, the "plus" message reports
                // that the count covers only the part read.
                val n = Regex("#EXTINF").findAll(texte).count()
                return if (n > 0) Test(true, Msg(if (lu >= max) "test_m3u_plus" else "test_m3u_ok", listOf(n)), false)
                else Test(false, "test_m3u_vide", false)
            }
            // Builds the player_api request with the user and password URL-encoded.
            val url = x.server.trimEnd(*charArrayOf()) +
                "/player_api.php?username=" + URLEncoder.encode(x.user, "UTF-8") +
                "&password=" + URLEncoder.encode(x.pass, "UTF-8")
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 6000; readTimeout = 8000
                setRequestProperty("User-Agent", "")
                setRequestProperty("Connection", "close")
            }
            if (conn.responseCode !in 200..299) return Test(false, Msg("test_xtream_http", listOf(conn.responseCode)), false)
            // Lecture bornée de la réponse JSON.
            val max = 1024 * 512
            val tampon = ByteArray(max)
            var lu = 0
            conn.inputStream.use { `in` ->
                while (lu < max) { val n = `in`.read(tampon, lu, max - lu); if (n < 0) break; lu += n }
            }
            val corps = String(tampon, 0, lu, Charsets.UTF_8)
            val info = (JsonLite.objet(corps)?.get("user_info") as? Map<*, *>)
                ?: return Test(false, "test_xtream_inattendu", false)
            // auth must read "1" in its string form, so numeric 1 and "1" both pass.
            if (info["auth"]?.toString() != "1") return Test(false, "test_xtream_refuse", false)
            val statut = info["status"]?.toString().orEmpty()
            // An empty status is accepted; any other must equal Active, ignoring case, and is
            // shown cut to 30 chars.
            if (statut.isNotEmpty() && !statut.equals("Active", true))
                return Test(false, Msg("test_xtream_inactif", listOf(
                    statut.take(30)
                )), false)
            // exp_date is read as a number of seconds and multiplied by 1000 for ms; missing, zero
            // or non-numeric gives the plain ok message.
            val expiration = (info["exp_date"]?.toString()?.toDoubleOrNull())?.toLong()
            return Test(true, if (expiration != null && expiration > 0)
                Msg("test_xtream_ok_date", emptyList(),
                    expiration * 1000) else Msg("test_xtream_ok"), false)
        } catch (e: Exception) {
            // Non-IO failures, such as parse errors, give test_impossible.
            if (e is IOException) throw e
            Test(false, "test_impossible", true)
        } finally { conn?.disconnect() }
    }

    /**
     * Always answers 200; success or failure is inside the body, with the same message format as
     * the test.
     */
    private fun listeTester(d: Map<String, Any?>): Rep {
        val (x, e) = lire(d, null)
        if (x == null) return Rep(200, mapOf("" to false) + json(e ?: Msg("liste_invalide")))
        val t = tester(x)
        return Rep(200, mapOf("" to t.ok) + json(t.msg))
    }

    /**
     * Order: find the entry (edit), parse, check duplicates, test unless forced, then write and
     * mark the catalog as not ready.
     */
    private fun listeEnregistrer(d: Map<String, Any?>, modif: Boolean): Rep {
        val sources = Store.sources(app)
        // The id is a hash of the list's settings, so it still matches only if the entry is
        // unchanged since the page read it.
        val idx = if (modif) sources.indexOfFirst { idListe(it) == d[""] } else -1
        // The entry changed or disappeared since the page loaded.
        if (modif && idx < 0) return err(409, "liste_changee")
        val (x, e) = lire(d, if (modif) sources[idx] else null)
        if (x == null) return err(422, (e ?: Msg("liste_invalide")).code, (e ?: Msg("liste_invalide")).p)
        // Duplicate check skips the entry being edited.
        if (Store.dejaEnregistree(app, x, if (modif) idx else -1)) return err(422, "liste_deja")
        // Sans demande explicite de forcer, la liste doit d'abord passer le test.
        if (d["forcer"] != true) {
            // Only runs when forcer is not exactly true.
            val t = tester(x)
            // A failed test stores nothing; the reply carries proposerForcer and the test detail.
            if (!t.ok) return err(422, "liste_non_enregistree",
                extra = mapOf("proposerForcer" to true, "detail" to json(t.msg)))
        }
        if (modif) Store.replaceSource(app, idx, x)
        else {
            // When a callback was given, it receives the new list instead of Store.addSource.
            if (onSaved != null) onSaved.invoke(x)
            else Store.addSource(app, x)
        }
        // Any change marks the catalog as not ready.
        Catalog.setReady(false)
        return ok(if (modif) "liste_modifiee" else "liste_ajoutee")
    }

    /**
     * Needs confirmer set to true and an id matching a current entry.
     */
    private fun listeSupprimer(d: Map<String, Any?>): Rep {
        if (d["confirmer"] != true) return err(400, "confirmation_requise")
        val idx = Store.sources(app).indexOfFirst { idListe(it) == d[""] }
        if (idx < 0) return err(409, "liste_deja_changee")
        Store.removeSource(app, idx)
        Catalog.setReady(false)
        return ok("liste_supprimee")
    }

    // ── Goûts ──

    private class CarteAge(val emoji: String, val cle: String, val pt: List<Any>, val pl: List<Any> = emptyList())

    /**
     * Four age buckets, each a list of values declared together.
     */
    private val valsAge = listOf(listOf("0", "1"), listOf("2", "3"), listOf("4"), listOf("5"))

    /**
     * a is the current year: nouveautes covers a − 4 onward, recents a − 19 to a − 5, anciens a −
     * 34 to a − 20, classiques up to a − 34.
     */
    private fun cartesGouts(): Pair<List<Triple<String, String, String>>, List<CarteAge>> {
        val a = Profil.thisYear()
        val genres = GROUPS.map { Triple(it.emoji, it.titre(ctx), it.ligne(ctx)) }
        val annees = listOf(
            CarteAge("", "nouveautes", listOf(a - 4), listOf(a - 4)),
            CarteAge("", "recents", listOf(a - 19, a - 5), listOf(5, 19)),
            CarteAge("", "anciens", listOf(a - 34, a - 20), listOf(20, 34)),
            CarteAge("", "classiques", listOf(a - 34)))
        return genres to annees
    }

    /**
     * One axis value picks genres from GROUPS, any other picks age buckets; an out-of-range index
     * gives null.
     */
    private fun valsDe(axe: String, i: Int): List<String>? =
        if (axe == "") GROUPS.getOrNull(i)?.genres else valsAge.getOrNull(i)

    /**
     * Only the first value of a group is read as its state.
     */
    private fun goutsEtat(axe: Char, vals: List<String>) = Profil.declared(axe, vals[0])

    /**
     * Reloads the profile and lists genre and age cards with their current states.
     */
    private fun goutsLire(): Rep {
        Profil.load(app)
        val (genres, ages) = cartesGouts()
        return Rep(200, mapOf(
            "genres" to genres.mapIndexed { i, t -> mapOf("" to i, "" to t.first,
                "titre" to t.second, "ligne" to t.third, "etat" to goutsEtat('G', GROUPS[i].genres)) },
            "ages" to ages.mapIndexed { i, a -> mapOf("" to i, "" to a.emoji, "" to a.cle,
                "" to a.pt, "" to a.pl, "etat" to goutsEtat('E', valsAge[i])) }))
    }

    /**
     * Accepts 1 to 40 changes; malformed items are skipped silently. State -1 declares false, 0
     * clears (null), 1 declares true.
     */
    private fun goutsEcrire(d: Map<String, Any?>): Rep {
        val changes = d["changes"] as? List<*> ?: return err(400, "rien_a_enregistrer")
        if (changes.isEmpty() || changes.size > 40) return err(400, "changements_invalides")
        Profil.load(app)
        var enregistres = 0
        val touches = ArrayList<String>()
        for (item in changes) {
            val c = item as? Map<*, *> ?: continue
            val axe = c[""] as? String ?: continue
            val i = (c[""] as? Number)?.toInt() ?: continue
            val etat = (c[""] as? Number)?.toInt() ?: continue
            val vals = valsDe(axe, i) ?: continue
            if (etat !in -1..1) continue
            // The first char of the axis string is passed to Profil.declare for each value of the
            // group.
            for (v in vals) Profil.declare(app, axe[0], v, when (etat) {
                0 -> null; 1 -> true; else -> false }, touches)
            enregistres++
        }
        // If every item was skipped, nothing is committed.
        if (enregistres == 0) return err(400, "rien_a_enregistrer")
        // Commit first, then finish with the count and the keys touched.
        Profil.commit(app)
        Profil.finish(app, Profil.codeEv("", enregistres), touches)
        // Pendant le parcours, l'enregistrement valide aussi l'étape des goûts.
        if (Parcours.actif(app)) runCatching {
            Store.validerParcours(app, ParcoursMarqueurs.Quoi.GOUTS)
        }
        return ok("gouts_ok", listOf(enregistres))
    }

    // ── Réglages ──

    private fun codesLangue(courante: String): List<List<String>> {
        // Le nom de chaque langue reste affiché dans sa propre langue ; la
        // langue courante est ajoutée si elle manque à la liste.
        val liste = LANGUES.map { listOf(it.first, it.second) }.toMutableList()
        // An unknown current code is appended with the code itself as its name.
        if (liste.none { it[0] == courante }) liste.add(listOf(courante, courante))
        return liste
    }

    /**
     * Returns the language, buffer bounds, allowed values, multi-screen guard and whether a
     * parental PIN exists, without the PIN itself.
     */
    private fun reglagesLire(): Rep {
        val courante = Store.defLang(app)
        return Rep(200, mapOf(
            "langue" to courante, "langues" to codesLangue(courante),
            "tamponMin" to Store.cacheMin(app), "tamponMax" to Store.cacheMax(app),
            "valeursMin" to MINS, "valeursMax" to MAXS,
            "protectionMultiEcran" to Store.lineGuard(app),
            "codeParental" to (Store.pin(app).isNotEmpty())))
    }

    /**
     * The language is written before the buffer values are checked, so a later 400 keeps the
     * language change.
     */
    private fun reglagesEcrire(d: Map<String, Any?>): Rep {
        (d["langue"] as? String)?.let {
            // Accepted if listed or equal to the current one; the system language is stored as
            // null.
            if (it !in LANGUES.map { l -> l.first } && it != Store.defLang(app))
                return err(400, "langue_inconnue")
            Store.setDefLang(app, if (it == Store.systemLang()) null else it)
        }
        val min = (d["tamponMin"] as? Number)?.toInt()
        val max = (d["tamponMax"] as? Number)?.toInt()
        // Only values from MINS and MAXS are accepted.
        if (min != null && min !in MINS) return err(400, "tampon_min_invalide")
        if (max != null && max !in MAXS) return err(400, "tampon_max_invalide")
        // Raising min above max pulls max up: min 15000 with max 10000 gives max 15000. max is
        // clamped to at least min.
        min?.let { Store.setCacheMin(app, it); if (Store.cacheMax(app) < it) Store.setCacheMax(app, it) }
        max?.let { Store.setCacheMax(app, it.coerceAtLeast(Store.cacheMin(app))) }
        if (min != null || max != null)
            // The current caching value is clamped into the new range.
            Store.setNetworkCaching(app, Store.networkCaching(app).coerceIn(Store.cacheMin(app), Store.cacheMax(app)))
        (d["protectionMultiEcran"] as? Boolean)?.let { Store.setLineGuard(app, it) }
        return ok("reglages_ok")
    }

    /** Langues proposées, chacune nommée dans sa propre langue. */
    private val LANGUES = listOf(
        Pair("", "Français"),
        Pair("", "English"),
        Pair("", "Español"),
        Pair("", "Deutsch"),
        Pair("", "Italiano"),
        Pair("", "Português"),
        Pair("", "Nederlands"),
        Pair("", ""),
        Pair("", ""),
        Pair("", "Polski"),
        Pair("", "")
    )
    /**
     * Accepted minimum buffer values.
     */
    private val MINS = listOf(1000, 2000, 3000, 6000, 10000, 15000, 20000)
    /**
     * Accepted maximum buffer values.
     */
    private val MAXS = listOf(10000, 20000, 30000, 45000, 60000, 90000, 120000)

    /**
     * "pt-BR;q=0.8" becomes "pt" after cutting at ';', '-' and '_'.
     */
    private fun langueDeTag(tag: String): Langues.Langue? =
        Langues.parLangue(
            tag.trim().substringBefore(';').substringBefore('-').substringBefore('_')
        )

    /**
     * Priority: lang= in the query, then Accept-Language in order, then the app locale, then
     * English.
     */
    private fun langueDemandee(r: Req): Langues.Langue {
        val deQuery = r.requete.split(*charArrayOf()).firstOrNull { it.startsWith("lang=") }
        // URL-decoded first; a decoding error gives an empty tag, which falls through.
        val deQuery2 = deQuery?.let {
            // `+` est un espace dans une query string : on décode avant de lire le tag.
            try { URLDecoder.decode(it.substringAfter('='), "UTF-8") } catch (_: Exception) { "" }
        }.orEmpty()
        langueDeTag(deQuery2)?.let { return it }
        // Accept-Language : première langue reconnue, dans l'ordre donné.
        for (c in r.accepte.orEmpty().split(',')) {
            langueDeTag(c)?.let { return it }
        }
        // Falls back to English when the app locale is not known.
        return Langues.parLangue(LangueApp.locale(ctx).language) ?: Langues.ANGLAIS
    }

    /** Textes de la page web, par code de langue. */
    private val i18nCache = HashMap<String, Map<String, Any?>>()

    /**
     * Built once per language code and cached under the map's lock, so concurrent requests share
     * one build.
     */
    private fun i18n(r: Req): Rep {
        val langue = langueDemandee(r)
        return synchronized(i18nCache) {
        i18nCache.getOrPut(langue.code) {
            // La langue web n'est PAS celle du périphérique. On construit donc un
            // Resources dédié à partir de la même configuration.
            val config = Configuration(app.resources.configuration)
            // Only this copy of the configuration changes; the device locale is not touched.
            config.setLocale(langue.locale)
            config.setLocales(LocaleList(langue.locale))
            val resources = app.createConfigurationContext(config).resources
            val messages = LinkedHashMap<String, Any>()
            // A missing string falls back to its id.
            for ((id, ressource) in clesWeb) messages[id] = try {
                resources.getString(ressource)
            } catch (_: Exception) { id }
            val pluriels = LinkedHashMap<String, Any>()
            for ((id, ressource) in clesWebN) pluriels[id] = try {
                // Plural forms are sampled at the quantities 1, 1000000 and 2.
                mapOf(
                    "one" to resources.getQuantityString(ressource, 1),
                    "many" to resources.getQuantityString(ressource, 1_000_000),
                    "other" to resources.getQuantityString(ressource, 2)
                )
            } catch (_: Exception) { emptyMap<String, String>() }
            // The language picker lists every known language.
            val selecteur = Langues.LANGUES.map { listOf(it.code, it.nom) }
            mapOf(
                "lang" to langue.code,
                "tag" to langue.tag,
                "" to messages,
                "" to pluriels,
                "langues" to selecteur
            )
        }
        }.let { Rep(200, it) }
    }

    /** Clés de la page web et leurs ressources Android (textes, puis pluriels). */
    private val clesWeb: List<Pair<String, Int>> by lazy { PhoneSetupClesWeb() }
    /**
     * Built on first access, like clesWeb.
     */
    private val clesWebN: List<Pair<String, Int>> by lazy { PhoneSetupClesWebN() }
}
