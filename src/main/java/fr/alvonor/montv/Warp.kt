/*
 * Registers a fresh key pair with the WARP registration endpoint and stores the returned peer and
 * address data in shared preferences. It then builds a WireGuard config from that data and brings
 * it up through one lazily created GoBackend, for this app's package only. connect refuses until
 * register has stored a private key. When the system VPN consent is missing, connect parks its
 * callback in pendingAfterConsent, and onConsent resumes it from the activity result. The backend
 * reports tunnel state through onStateChange into state, while the persisted warpOn flag records
 * user intent, which resume reads.
 */
package fr.alvonor.montv

import android.app.Activity
import android.content.Context
import android.net.VpnService
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.config.InetEndpoint
import com.wireguard.config.InetNetwork
import com.wireguard.config.Interface
import com.wireguard.config.Peer
import com.wireguard.crypto.KeyPair
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.time.Instant
import org.json.JSONObject

/**
 * Cloudflare WARP via userspace WireGuard (wireguard-android, GoBackend).
 * Register (cloudflareclient API) → connect creates a local VPN tunnel that
 * routes only montv's own traffic (includeApplication).
 */
object Warp {
    private const val API = "https://api.cloudflareclient.com/v0a977/reg"
    /**
     * onConsent ignores any activity result whose requestCode differs from this value.
     */
    const val REQ_CONSENT = 5151

    /**
     * The backend writes this through onStateChange, possibly from its own thread; up() reads it.
     */
    @Volatile var state: Tunnel.State = Tunnel.State.DOWN
    /**
     * Created once on the first successful path in connect under synchronized(this) and reused
     * afterwards; while it is still null, disconnect changes nothing.
     */
    private var backend: GoBackend? = null
    /**
     * Holds connect's callback across the consent activity; onConsent takes and clears it, so a
     * second result cannot invoke it again.
     */
    private var pendingAfterConsent: ((String?) -> Unit)? = null

    /**
     * The same Tunnel instance is passed to every setState call, so UP and DOWN target one named
     * tunnel.
     */
    private val tunnel = object : Tunnel {
        override fun getName() = "montv"
        override fun onStateChange(newState: Tunnel.State) {
            state = newState
        }
    }

    fun prefs(c: Context) = Secrets.prefs(c)
    /**
     * Only the private key is checked; register writes it in the same edit as the peer, endpoint
     * and addresses.
     */
    fun registered(c: Context) = prefs(c).getString("warpPriv", null) != null
    /** User preference: reconnect automatically in resume(). */
    fun autoConnect(c: Context) = prefs(c).getBoolean("warpAuto", true)
    fun setAutoConnect(c: Context, v: Boolean) = prefs(c).edit().putBoolean("warpAuto", v).apply()
    /** The user explicitly wants the tunnel active (persisted in prefs) →
     * resume() reopens it. Distinct from Tunnel.State. */
    fun wanted(c: Context) = prefs(c).getBoolean("warpOn", false)
    private fun setWanted(c: Context, v: Boolean) = prefs(c).edit().putBoolean("warpOn", v).apply()
    fun up(): Boolean = state == Tunnel.State.UP

    /** Registers WARP (1st time) → stores the keys in prefs. Returns an error or null. */
    fun register(c: Context): String? { return try {
        // Only the public half is sent; the private half is stored after a successful reply.
        val kp = KeyPair()
        val body = JSONObject()
            .put("key", kp.publicKey.toBase64())
            .put("install_id", "").put("fcm_token", "")
            .put("tos", Instant.now().toString())
            .put("model", "Android").put("serial_number", "")
            .put("locale", "fr_FR").put("type", "Android")
        val conn = URL(API).openConnection() as HttpURLConnection
        conn.apply {
            requestMethod = "POST"; connectTimeout = 10000; readTimeout = 15000
            doOutput = true
            setRequestProperty("User-Agent", "okhttp/3.12.1")
            setRequestProperty("CF-Client-Version", "a-6.3-3596")
            setRequestProperty("Content-Type", "application/json")
        }
        // Sending the body and reading responseCode are blocking network I/O, which Android
        // rejects on the main thread.
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
        val code = conn.responseCode
        // A non-2xx reply, e.g. 403, returns the refusal message with that code and stores
        // nothing.
        if (code !in 200..299) return s(c, R.string.warp_err_inscription_refusee, code)
        val resp = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        val cfg = resp.getJSONObject("config")
        val peer = cfg.getJSONArray("peers").getJSONObject(0)
        // A missing v6 entry is stored as an empty string, which config() skips.
        val iface = cfg.getJSONObject("interface").getJSONObject("addresses")
        prefs(c).edit()
            .putString("warpPriv", kp.privateKey.toBase64())
            .putString("warpPeer", peer.getString("public_key"))
            .putString("warpEndpoint", peer.getJSONObject("endpoint").getString("host"))
            .putString("warpV4", iface.optString("v4"))
            .putString("warpV6", iface.optString("v6"))
            .apply()
        // null signals success to the caller.
        null
    } catch (e: Exception) {
        // Any failure, including a missing JSON key, ends here with the exception message or a
        // generic fallback.
        s(c, R.string.warp_err_inscription, e.message ?: s(c, R.string.warp_erreur_inconnue))
    } }

    /**
     * Rebuilt from prefs on each connect; a default applies only when its key is absent. Each
     * address is a single host (/32, /128).
     */
    private fun config(c: Context): Config {
        val p = prefs(c)
        val iface = Interface.Builder()
            .parsePrivateKey(p.getString("warpPriv", "")!!)
            .addAddress(InetNetwork.parse("${p.getString("warpV4", "172.16.0.2")}/32"))
            .apply { p.getString("warpV6", "")?.takeIf { it.isNotBlank() }?.let { addAddress(InetNetwork.parse("$it/128")) } }
            .addDnsServer(InetAddress.getByName("1.1.1.1"))
            .addDnsServer(InetAddress.getByName("1.0.0.1"))
            .includeApplication(c.packageName) // only montv's own traffic goes through WARP
            .setMtu(1280)
            .build()
        // The allowed IPs cover all of IPv4 and IPv6, so every packet from the included app goes
        // to this peer.
        val peer = Peer.Builder()
            .parsePublicKey(p.getString("warpPeer", "")!!)
            .setEndpoint(InetEndpoint.parse(p.getString("warpEndpoint", "engage.cloudflareclient.com:2408")!!))
            .addAllowedIps(listOf(InetNetwork.parse("0.0.0.0/0"), InetNetwork.parse("::/0")))
            .build()
        return Config.Builder().setInterface(iface).addPeer(peer).build()
    }

    /** Brings up the tunnel (prepare() + one-off consent if needed). */
    fun connect(a: Activity, done: (String?) -> Unit) {
        // Without registration, the callback gets the error at once on the calling thread.
        if (!registered(a)) return done(s(a, R.string.warp_err_pas_active))
        // prepare returns an Intent while consent is missing and null once it is granted.
        val prep = VpnService.prepare(a)
        if (prep != null) {
            pendingAfterConsent = done
            // The outcome arrives in Activity.onActivityResult, which has to forward it to
            // onConsent.
            a.startActivityForResult(prep, REQ_CONSENT)
            return
        }
        // setState blocks, so it runs on a worker thread, and the result is handed back on the UI
        // thread.
        Thread {
            val err = try {
                (synchronized(this) { backend ?: GoBackend(a.applicationContext).also { backend = it } })
                    .setState(tunnel, Tunnel.State.UP, config(a))
                // The wish is persisted only after setState succeeds, so resume never retries a
                // connect that failed.
                setWanted(a, true)
                null
            } catch (e: Exception) {
                s(a, R.string.warp_err_connexion, e.message ?: s(a, R.string.warp_erreur_inconnue))
            }
            a.runOnUiThread { done(err) }
        }.start()
    }

    /** To call from Activity.onActivityResult(requestCode, resultCode). */
    fun onConsent(a: Activity, requestCode: Int, resultCode: Int) {
        if (requestCode != REQ_CONSENT) return
        val done = pendingAfterConsent
        pendingAfterConsent = null
        // After approval, prepare returns null, so this second connect goes straight to the worker
        // thread; a refusal reports the authorization error instead.
        if (resultCode == Activity.RESULT_OK) connect(a) { done?.invoke(it) }
        else done?.invoke(s(a, R.string.warp_err_autorisation))
    }

    fun disconnect(a: Activity, done: () -> Unit = {}) {
        // This is cleared first, on the calling thread, so resume stops reopening the tunnel even
        // if teardown fails.
        setWanted(a, false) // explicit user desire: do not resume
        Thread {
            // Teardown errors are swallowed, and done runs either way.
            try { backend?.setState(tunnel, Tunnel.State.DOWN, null) } catch (_: Exception) {}
            a.runOnUiThread { done() }
        }.start()
    }

    /** Disconnects and erases stored registration (fresh restart). */
    fun forget(a: Activity, done: () -> Unit) {
        // The keys are removed only after teardown completes; warpAuto is left as it was.
        disconnect(a) {
            prefs(a).edit().remove("warpPriv").remove("warpPeer").remove("warpEndpoint")
                .remove("warpV4").remove("warpV6").apply()
            done()
        }
    }

    /** Auto-resume: if WARP is wanted and the VPN consent is still granted,
     * reopens the tunnel; errors are ignored here. */
    fun resume(a: Activity) {
        // The prepare check makes resume reconnect only when consent already exists, so it never
        // opens the consent screen.
        if (registered(a) && wanted(a) && autoConnect(a) && !up() && VpnService.prepare(a) == null)
            connect(a) {}
    }

    /** Verifies that traffic really goes through Cloudflare (cdn-cgi/trace warp=on). */
    fun check(c: Context): String = try {
        val conn = URL("https://www.cloudflare.com/cdn-cgi/trace")
            .openConnection() as HttpURLConnection
        conn.connectTimeout = 8000; conn.readTimeout = 8000
        val map = conn.inputStream.bufferedReader().use { it.readText() }
            .lines().mapNotNull { l -> l.split("=", limit = 2).takeIf { it.size == 2 }?.let { it[0] to it[1] } }.toMap()
        // Any value other than "on", or no warp line at all, reports inactive; a missing loc shows
        // "?".
        if (map["warp"] == "on") s(c, R.string.warp_test_actif, "✔", map["loc"] ?: "?")
        else s(c, R.string.warp_test_inactif, map["loc"] ?: "?")
    } catch (e: Exception) {
        s(c, R.string.warp_err_verification, e.message ?: s(c, R.string.warp_erreur_inconnue))
    }
}
