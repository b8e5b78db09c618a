/*
 * Runs seven live connection checks in order (reachability, latency, Wi-Fi signal, DNS, TCP,
 * account status via player_api, then memory and heat), reports each through the etape callback as
 * it finishes, and packs the raw results into a DiagConnexionRegles.Mesures. Earlier steps gate
 * later ones: the configured server's host and port drive both the DNS and socket tests, and the
 * account query runs only when that socket connected. Each I/O call is wrapped so that a failure
 * becomes 0, false or null instead of an exception.
 */
package fr.alvonor.montv

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

// Diag "connexion" : mesure des faits en direct (fetch/DNS/socket/user_info) + memoire/chaleur,
// rendus a [DiagConnexionRegles] sous forme de [DiagConnexionRegles.Mesures]. I/O best-effort :
// une mesure en echec donne -1/null. [etape](i, etat) rapporte en direct l'etat de chaque
// sous-etape (1 = ok, 0 = degrade, -1 = inconnu).
object DiagConnexion {

    /**
     * Number of sub-steps: in a normal run, each index from 0 to 6 is passed to etape once.
     */
    const val ETAPES = 7

    fun mesurer(
        c: Context,
        lectureDemandee: Boolean,
        incident: String?,
        etape: (Int, Int) -> Unit,
    ): DiagConnexionRegles.Mesures {
        // localRecent() peut lever -> false.
        val lecture = lectureDemandee || try { Line.localRecent(180000L) } catch (_: Throwable) { false }
        // The application context is used for every system service and config read below.
        val app = c.applicationContext

        // 1) RESEAU : fetch de la source ; si elle ne repond pas, generate_204 de SECOURS
        //    (joignabilite Internet). Reseau OK si l'un OU l'autre repond (< 400).
        //    RTT : mesure seulement si la source repond ; > 4 s => degrade.
        val t0 = System.currentTimeMillis()
        // The timing wraps the whole get call, so a failed fetch can still measure about 6000 ms;
        // that value is dropped later when the source did not answer.
        val srcCode = get("https://diag.example/montv/api.php?action=version", 6000)
        val rttMs = System.currentTimeMillis() - t0
        val reseauSrcOk = srcCode in 200..399
        // Null means the backup probe was skipped because the source answered; false means it was
        // tried and got 0 or a code of 400 or more.
        val reseauSecOk: Boolean? = if (reseauSrcOk) null else get(SECOURS, 5000) in 200..399
        etape(0, if (reseauSrcOk || reseauSecOk == true) 1 else 0)

        val enLigne = reseauSrcOk
        // If only the backup answered, step 1 stays unknown. Example: a 4500 ms fetch returning
        // 200 gives step 0 = 1 and step 1 = 0.
        etape(1, if (!enLigne) -1 else if (rttMs <= 4000) 1 else 0)

        // 2) WIFI (optionnel) : signal sous -75 dBm => degrade.
        val (wifiActif, wifiDbm) = wifi(app)
        // A Wi-Fi link with no readable RSSI (dbm null) counts as fine; on any other transport the
        // step is unknown.
        etape(2, if (!wifiActif) -1 else if (wifiDbm != null && wifiDbm < -75) 0 else 1)

        // 3) DNS (source + serveur du cfg). Un hote en IP litterale n'est pas resolu.
        val dnsSrc = resoudre(Uri.parse("https://diag.example/montv/").host)
        // A missing or unreadable config leaves host null, so the server-side DNS, TCP and
        // user_info checks are not attempted.
        val cfg = try { Store.cfg(app) } catch (_: Exception) { null }
        val (host, port) = serveur(cfg)
        // Hosts made only of digits, dots and colons are taken as literal addresses and left
        // untested (null).
        val dnsSrv = host?.let { if (it.all { ch -> ch.isDigit() || ch == '.' || ch == ':' }) null else resoudre(it) }
        // Any failed lookup degrades the step; both skipped gives unknown; otherwise at least one
        // lookup succeeded and neither failed.
        val etatDns = when {
            dnsSrc == false || dnsSrv == false -> 0
            dnsSrc == null && dnsSrv == null -> -1
            else -> 1
        }
        etape(3, etatDns)

        // 4) TCP vers le serveur, sauf si son DNS echoue.
        val tcpJoignable = if (host != null && dnsSrv != false) {
            try {
                // use closes the socket right after connecting, so only a connect completing
                // within 5 s is tested.
                Socket().use { it.connect(InetSocketAddress(host, port), 5000) }
                true
            } catch (e: Exception) { false }
        } else null
        etape(4, when (tcpJoignable) {
            true -> 1
            false -> 0
            null -> -1
        })

        // 5) XTREAM user_info (auth/statut du compte, active_cons, max_connections).
        var authOk: Boolean? = null; var maxConn: Int? = null; var active: Int? = null
        var xcHttp: Int? = null
        if (cfg != null && cfg.mode == "xtream" && tcpJoignable == true) {
            val con = try {
                val url = base(cfg) +
                    "/player_api.php?username=${URLEncoder.encode(cfg.user, "UTF-8")}" +
                    "&password=${URLEncoder.encode(cfg.pass, "UTF-8")}"
                (URL(url).openConnection() as HttpURLConnection).apply { connectTimeout = 6000; readTimeout = 8000 }
            } catch (e: Exception) { null }
            // Reading responseCode performs the request; an exception here leaves xcHttp null,
            // which makes step 5 unknown.
            val code = try {
                con?.run {
                    instanceFollowRedirects = true
                    responseCode
                }
            } catch (e: Exception) { null }
            // A non-2xx code is still recorded in xcHttp and degrades step 5 without any body
            // being parsed.
            if (con != null && code != null) {
                xcHttp = code
                try {
                    if (code in 200..299) {
                        // Lecture unique d'au plus 64 Ki caracteres.
                        val body = con.inputStream.bufferedReader().use {
                            val buf = CharArray(65536)
                            val n = it.read(buf)
                            // An empty stream gives an empty string, which JSONObject rejects, so
                            // ui stays null.
                            if (n > 0) String(buf, 0, n) else ""
                        }
                        val ui = try { JSONObject(body).optJSONObject("user_info") } catch (e: Exception) { null }
                        if (ui != null) {
                            // Missing fields default to accepted values, so authOk is false only
                            // when the reply explicitly gives auth other than 1 or a status other
                            // than Active; non-numeric counts become null.
                            authOk = ui.optInt("auth", 1) == 1 &&
                                ui.optString("status", "Active").equals("Active", ignoreCase = true)
                            active = ui.optString("active_cons", "").toIntOrNull()
                            maxConn = ui.optString("max_connections", "").toIntOrNull()
                        }
                    }
                } catch (e: Exception) {} finally { con.disconnect() }
            }
        }
        // SATURE : connexions du compte (hors lecture de l'app) >= plafond du compte (> 0).
        val saturant = active != null && maxConn != null && maxConn!! > 0 &&
            active!! - (if (lecture) 1 else 0) >= maxConn!!
        // A 2xx reply whose body could not be parsed (authOk null) still passes.
        etape(5, if (xcHttp == null) -1 else if (xcHttp!! in 200..299 && authOk != false && !saturant) 1 else 0)

        // 6) MEMOIRE + chaleur (Android 10+), une sous-etape.
        val mi = ActivityManager.MemoryInfo()
        // If getMemoryInfo fails, mi keeps its defaults and lowMemory stays false.
        try {
            (app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(mi)
        } catch (e: Exception) {}
        val chauffe = try {
            if (Build.VERSION.SDK_INT >= 29)
                (app.getSystemService(Context.POWER_SERVICE) as PowerManager)
                    .currentThermalStatus >= 3   // >= SEVERE
            else false
        } catch (e: Exception) { false }
        etape(6, if (mi.lowMemory || chauffe) 0 else 1)

        // RTT is only passed when the source answered; the fourth argument is always null here.
        return DiagConnexionRegles.Mesures(
            reseauSrcOk,
            reseauSecOk,
            if (enLigne) rttMs else null,
            null,
            wifiActif, wifiDbm,
            dnsSrc, dnsSrv, tcpJoignable,
            xcHttp, authOk, active, maxConn,
            lecture,
            mi.lowMemory,
            chauffe,
            incident,
        )
    }

    /** GET ; 0 si erreur. Sinon code HTTP. */
    private fun get(u: String, ms: Int): Int {
        // Returns 0 when the connection can't be opened or the request throws; any other value is
        // the server's status, including 4xx and 5xx.
        val con = try {
            (URL(u).openConnection() as HttpURLConnection).apply {
                connectTimeout = ms; readTimeout = ms; useCaches = false
            }
        } catch (e: Exception) { return 0 }
        return try {
            val code = con.responseCode
            // Reads at most 4096 bytes of the body and ignores errors there, so an error status
            // still comes back as its code.
            try { con.inputStream.use { it.read(ByteArray(4096)) } } catch (_: Exception) {}
            code
        } catch (e: Exception) { 0 } finally { con.disconnect() }
    }

    private fun resoudre(h: String?): Boolean? {
        // Null means not tested; false means the lookup threw.
        if (h.isNullOrEmpty()) return null
        return try { InetAddress.getAllByName(h).isNotEmpty() } catch (e: Exception) { false }
    }

    private fun wifi(c: Context): Pair<Boolean, Int?> {
        return try {
            val cm = c.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val n = cm.activeNetwork
            val caps = cm.getNetworkCapabilities(n)
            // Only the active network's transports count, so Wi-Fi that is connected but not the
            // default network reports inactive.
            val actif = caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
            var dbm: Int? = null
            if (actif) {
                dbm = try {
                    @Suppress("DEPRECATION")
                    val info = (c.getSystemService(Context.WIFI_SERVICE) as WifiManager).connectionInfo
                    // An RSSI outside -120..-1 is dropped as unreadable: 0 gives null, while -68
                    // is kept.
                    info?.rssi?.takeIf { it in -120 until 0 }
                } catch (e: Exception) { null }
            }
            actif to dbm
        } catch (e: Exception) { false to null }
    }

    private fun base(cfg: Cfg): String {
        val s = cfg.server.trim().trimEnd('/')
        return if (s.startsWith("http")) s else "http://$s"
    }
    /**
     * Xtream configs take host and port from server, other modes from the m3u URL; without an
     * explicit port, https maps to 443 and anything else to 80, and port 0 comes only with a null
     * host.
     */
    private fun serveur(cfg: Cfg?): Pair<String?, Int> {
        val u = cfg ?: return null to 0
        if (u.mode == "xtream") {
            val uri = runCatching { Uri.parse(base(u)) }.getOrNull() ?: return null to 0
            val h = uri.host ?: return null to 0
            val p = if (uri.port > 0) uri.port else if (uri.scheme?.equals("https", true) == true) 443 else 80
            return h to p
        }
        val uri = runCatching { Uri.parse(u.m3u.trim()) }.getOrNull() ?: return null to 0
        val h = uri.host ?: return null to 0
        return h to (if (uri.port > 0) uri.port else if (uri.scheme?.equals("https", true) == true) 443 else 80)
    }

    /**
     * Backup probe URL; any 200..399 reply from it counts as reachable.
     */
    private const val SECOURS = "https://connectivitycheck.gstatic.com/generate_204"
}
