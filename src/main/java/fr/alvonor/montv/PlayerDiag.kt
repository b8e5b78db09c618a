package fr.alvonor.montv

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.URLEncoder

/**
 * Diagnostic de lecture : état du réseau, du relais, de la mémoire et de la ligne Xtream,
 * chacun rendu sous forme de texte court.
 */
object PlayerDiag {

    /**
     * Returns a short text and never throws: any failure gives "réseau illisible" instead.
     */
    fun reseau(c: Context): String {
        var s = "aucun réseau actif"
        try {
            val cm = c.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // No active network, or no capabilities for it, keeps the default "aucun réseau
            // actif".
            val n = cm.activeNetwork ?: return s
            val cap = cm.getNetworkCapabilities(n) ?: return s
            // Order matters when a network has several transports: Ethernet wins over Wi-Fi, and
            // Wi-Fi wins over mobile.
            val t = when {
                cap.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
                else -> "autre"
            }
            val valide = cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            // Force du signal Wi-Fi et vitesse du lien. Absent en Ethernet/mobile.
            var radio = ""
            // Separate catch, so a Wi-Fi read failure only drops the signal part and the rest of
            // the line is kept.
            if (t == "wifi") try {
                val wm = c.applicationContext.getSystemService(Context.WIFI_SERVICE) as android.net.wifi.WifiManager
                val info = wm.connectionInfo
                radio = " signal=${info.rssi} dBm lien=${info.linkSpeed} Mbit/s"
            } catch (_: Exception) {}
            // Kbps divided by 1000 in integer arithmetic: 2500 Kbps shows as 2 Mbit/s.
            s = "$t internet=${if (valide) "validé" else "non validé"} descente=${cap.linkDownstreamBandwidthKbps / 1000} Mbit/s$radio"
        } catch (_: Exception) { s = "réseau illisible" }
        return s
    }

    /** État du relais : son résumé s'il est présent et actif, sinon « inactif ». */
    fun relais(r: Relais?, actif: Boolean): String = if (r == null || !actif) "inactif" else "actif ${r.resume()}"

    /** RAM libre, avec l'alerte de mémoire basse du système. */
    fun memoire(c: Context): String {
        var s = "?"
        try {
            val am = c.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val mi = ActivityManager.MemoryInfo()
            am.getMemoryInfo(mi)
            // availMem is in bytes; 536870912 bytes shows as 512 Mo.
            s = "libre=${mi.availMem / (1024 * 1024)} Mo${if (mi.lowMemory) " MÉMOIRE BASSE" else ""}"
        } catch (_: Exception) {}
        return s
    }

    /**
     * Nombre de connexions Xtream actives sur le compte. L'API renvoie `active_cons`
     * (en connexion) et `max_connections` (autorisées). Toute erreur donne un texte de repli.
     */
    fun ligne(cfg: Cfg): String {
        // Non-Xtream lists return at once, without any network call.
        if (cfg.mode != "xtream") return "liste non Xtream"
        return try {
            val base = cfg.server.trim().trimEnd('/').let { if (it.startsWith("http")) it else "http://$it" }
            val url = "$base/player_api.php?username=${URLEncoder.encode(cfg.user, "UTF-8")}&password=${URLEncoder.encode(cfg.pass, "UTF-8")}"
            val c = (java.net.URL(url).openConnection() as java.net.HttpURLConnection).apply {
                // Each timeout is 2.5 s, so a dead server blocks for about 5 s at most.
                connectTimeout = 2500; readTimeout = 2500
                setRequestProperty("User-Agent", "VLC/3.0.20 LibVLC/3.0.20")
            }
            // disconnect runs in finally, so the connection is released even when reading throws.
            val txt = try { c.inputStream.bufferedReader().use { it.readText() } } finally { c.disconnect() }
            val u = org.json.JSONObject(txt).optJSONObject("user_info") ?: return "réponse sans user_info"
            // A missing key, a blank value or a read error all show as "?".
            fun num(k: String) = try { u.opt(k)?.toString()?.trim()?.ifEmpty { null } ?: "?" } catch (_: Exception) { "?" }
            "connexions actives=${num("active_cons")} sur ${num("max_connections")} autorisée(s) · statut=${num("status")}"
        } catch (e: Exception) {
            "lecture impossible (${e.javaClass.simpleName})"
        }
    }
}
