/*
 * Keeps the app's optional Tor routing in one singleton: a stored "torOn" flag starts or stops the
 * embedded TorService, and its STATUS broadcasts and binder feed refresh(), which publishes the
 * SOCKS port and the ready flag. The ProxySelector installed by init() then sends each non-local
 * host through that port, and vlcOptions() hands the same port to the player. Once Tor is up, a
 * background probe asks each configured provider through Tor and moves those answering 403 to
 * direct connections. A "torBooting" flag is written before each start and cleared on success, so
 * the next init() can switch Tor off after a start that never finished.
 */
package fr.alvonor.montv

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.net.ProxySelector
import org.torproject.jni.TorService

/**
 * Mode Tor : routage de l'appli et du lecteur intégré via le service Tor
 * (port SOCKS réel déclaré par le service) + traduction des erreurs en
 * français simple.
 */
object Tor {

    // ---------------------------------------------------------------
    // PRÉFÉRENCES + ÉTAT
    // ---------------------------------------------------------------

    @Volatile var appCtx: Context? = null
    private fun prefs(c: Context) = c.getSharedPreferences("montv", Context.MODE_PRIVATE)

    /**
     * Holds the stored flag after the first read; setEnabled and the crash branch of init
     * overwrite it, so later reads skip SharedPreferences.
     */
    private var enabledCache: Boolean? = null
    fun enabled(c: Context): Boolean = enabledCache ?: prefs(c).getBoolean("torOn", false).also { enabledCache = it }
    /**
     * Both conditions are needed: an "ON" status can arrive before the binder has supplied a port,
     * and then port stays 0.
     */
    fun ready(): Boolean = ready && port > 0

    /**
     * Last status string taken from the service broadcast; stop() puts back "OFF".
     */
    @Volatile private var status = "OFF"
    @Volatile private var ready = false
    @Volatile private var port = 0
    private var service: TorService? = null
    /**
     * Makes start() and stop() idempotent, so the receiver and the binding are registered at most
     * once per session.
     */
    @Volatile private var started = false

    // ---------------------------------------------------------------
    // CYCLE DE VIE
    // ---------------------------------------------------------------

    fun setEnabled(c: Context, v: Boolean) {
        // The cache is set before the write, so enabled() sees the change at once even though
        // apply() writes to disk asynchronously.
        enabledCache = v
        prefs(c).edit().putBoolean("torOn", v).apply()
        if (v) start(c) else stop(c)
    }

    fun summary(c: Context): String = when {
        // The crashed state is only reported while Tor is off, which is how init leaves it after
        // an unfinished start.
        prefs(c).getBoolean("torCrashed", false) && !enabled(c) -> s(c, R.string.tor_etat_plante)
        !enabled(c) -> s(c, R.string.tor_etat_desactive)
        ready() -> if (blocked.isNotEmpty()) {
            s(c, R.string.tor_etat_connecte_bloque, "✔")
        } else {
            s(c, R.string.tor_etat_connecte) + " ✔"
        }
        else -> s(c, R.string.tor_etat_connexion, status)
    }

    /** Appelé au lancement : prépare le filet de sécurité et le sélecteur de
     *  proxy, et reprend Tor s'il était actif. */
    fun init(c: Context) {
        // Wraps the current default, so hosts that are not routed through Tor still go to the
        // previous selector.
        ProxySelector.setDefault(Selector(ProxySelector.getDefault()))
        val p = prefs(c)
        // Filet anti-boucle : si la dernière tentative de démarrage n'a pas
        // abouti, on n'y retourne pas tout de suite — on le signale a l'écran.
        if (p.getBoolean("torBooting", false)) {
            // torBooting is still true only when the last start neither reached a usable port in
            // refresh() nor went through stop(). It is cleared here so this check fires once, and
            // Tor is left off.
            p.edit().putBoolean("torBooting", false).putBoolean("torOn", false).putBoolean("torCrashed", true).apply()
            enabledCache = false
        }
        try { android.system.Os.setenv("OPENSSL_armcap", "0", true) } catch (_: Exception) {}
        // After the crash branch above, enabled() returns false, so Tor is not restarted.
        if (enabled(c)) start(c)
    }

    @Synchronized
    private fun start(c: Context) {
        if (started) return
        started = true
        ready = false
        port = 0
        status = "STARTING"
        // Reset so that await() waits for a fresh provider probe in this session.
        probed = false
        // Cleared only by refresh() on a usable port or by stop(); if the process dies before
        // either, the next init() sees it.
        prefs(c).edit().putBoolean("torBooting", true).apply()
        val app = c.applicationContext
        // Registered before the service starts, so status broadcasts sent while it boots are
        // received.
        LocalBroadcastManager.getInstance(app)
            .registerReceiver(receiver, IntentFilter(ACTION_STATUS))
        try {
            // startService keeps the service running, and bindService supplies the binder that
            // refresh() reads socksPort from.
            app.startService(Intent(app, TorService::class.java))
            app.bindService(Intent(app, TorService::class.java), conn, Context.BIND_AUTO_CREATE)
        } catch (e: Exception) {
            Log.w("MonTV", "Tor : démarrage impossible : $e")
            try { LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver) } catch (_: Exception) {}
            // Clearing started lets a later setEnabled(true) try again; torBooting stays true, so
            // the next launch reports a crash.
            started = false
        }
    }

    @Synchronized
    private fun stop(c: Context) {
        if (!started) return
        val app = c.applicationContext
        try { LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver) } catch (_: Exception) {}
        // Each teardown step has its own try, so a failure in one does not skip the rest.
        try { app.unbindService(conn) } catch (_: Exception) {}
        try { app.stopService(Intent(app, TorService::class.java)) } catch (_: Exception) {}
        prefs(c).edit().putBoolean("torBooting", false).apply()
        started = false
        ready = false
        port = 0
        status = "OFF"
        service = null
        probed = false
        // Emptied so the next session probes the providers again from scratch.
        blocked.clear()
    }

    private val conn = object : ServiceConnection {
        override fun onServiceConnected(n: ComponentName?, b: IBinder?) {
            // Any other binder type leaves service null, and refresh() then reads a port of 0.
            service = (b as? TorService.LocalBinder)?.service
            // Called here as well because the "ON" broadcast may have arrived before the binding
            // was made.
            refresh()
        }
        override fun onServiceDisconnected(n: ComponentName?) {
            service = null
            ready = false
        }
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, i: Intent?) {
            // A broadcast without a status leaves the state as it is; the elvis return exits
            // onReceive.
            status = i?.getStringExtra(EXTRA_STATUS) ?: return
            refresh()
        }
    }

    /**
     * Runs on every broadcast and on binding. On "ON" with a positive port it publishes the port,
     * then ready, then clears torBooting and starts the probe, which needs appCtx set. Any other
     * status clears ready but keeps the old port.
     */
    private fun refresh() {
        if (status == "ON") {
            // A failing getter counts as 0, leaving ready false until the next broadcast or
            // binding.
            val p = try { service?.socksPort ?: 0 } catch (_: Exception) { 0 }
            if (p > 0) {
                port = p
                ready = true
                appCtx?.let {
                    prefs(it).edit().putBoolean("torBooting", false).apply()
                    probeProviders(it)
                }
            }
        } else {
            ready = false
        }
    }

    /** Attend que Tor soit prêt, le test fournisseurs compris (90 s au plus) */
    fun await(c: Context): Boolean {
        // Blocks the calling thread. Returns true at once when Tor is off, and false if
        // interrupted.
        if (!enabled(c)) return true
        // The two waits share one deadline: if Tor becomes ready after 80 s, the probe gets only
        // the last 10 s, and ready() may be returned true before the probe ends.
        val end = System.currentTimeMillis() + 90_000
        while (!ready() && System.currentTimeMillis() < end) {
            try { Thread.sleep(300) } catch (_: InterruptedException) { return false }
        }
        // Le test des fournisseurs vient juste après le premier circuit :
        // attend qu'il soit terminé pour ne pas lancer le flux trop tôt
        while (!probed && System.currentTimeMillis() < end) {
            try { Thread.sleep(200) } catch (_: InterruptedException) { return false }
        }
        return ready()
    }

    /** Exécute go() dès que Tor est prêt — l'annonce à l'écran le temps de
     *  l'attente pour ne pas bloquer l'interface. */
    fun whenReady(a: Activity, go: () -> Unit) {
        // Runs go() synchronously on the caller's thread when there is nothing to wait for.
        if (!enabled(a) || ready()) { go(); return }
        Actions.toast(a, s(a, R.string.tor_toast_attente))
        // A background thread is used because await() may sleep for up to 90 s; the result is
        // posted back to the UI thread.
        Thread {
            val ok = await(a)
            a.runOnUiThread {
                if (ok) go() else Actions.toast(a, s(a, R.string.tor_toast_pas_pret))
            }
        }.start()
    }

    // ---------------------------------------------------------------
    // ROUTAGE : quoi passe par Tor
    // ---------------------------------------------------------------

    private val DIRECT_HOSTS = listOf("kevin-moniaux.com")
    /**
     * Lowercase hosts that answered 403 through Tor. It is written by the probe thread and read by
     * the selector and vlcOptions, hence a concurrent set.
     */
    private val blocked = java.util.concurrent.CopyOnWriteArraySet<String>()
    /**
     * Set once a probe pass ends, whether it succeeded or failed; await() waits on it.
     */
    @Volatile private var probed = false
    /**
     * Prevents a second pass from starting while one is running, since refresh() can fire several
     * times.
     */
    @Volatile private var probing = false

    /** Au passage par Tor, le serveur peut refuser la connexion (403) : les
     *  fournisseurs concernés passent alors en connexion directe. */
    @Synchronized
    private fun probeProviders(c: Context) {
        // One pass per session: only stop() resets probed.
        if (probed || probing) return
        probing = true
        Thread {
            try {
                for (cfg in Store.sources(c)) {
                    val host = hostOf(cfg) ?: continue
                    // Hosts without a parseable URL, and hosts already sent direct, are not
                    // probed.
                    if (direct(host)) continue
                    try {
                        // The proxy is given explicitly, so this request goes through Tor whatever
                        // the installed selector would choose.
                        val conn = java.net.URL(rootOf(cfg, host)).openConnection(
                            java.net.Proxy(java.net.Proxy.Type.SOCKS, java.net.InetSocketAddress.createUnresolved("127.0.0.1", port)))
                                as java.net.HttpURLConnection
                        conn.connectTimeout = 20000
                        conn.readTimeout = 20000
                        // Redirects are not followed, so the code read is the root's own answer.
                        // Only 403 marks a host; other codes and exceptions leave it on Tor.
                        conn.instanceFollowRedirects = false
                        if (conn.responseCode == 403) {
                            blocked.add(host.lowercase())
                            Log.i("MonTV", "Tor refusé par $host : connexion directe pour ce fournisseur")
                        }
                        conn.disconnect()
                    } catch (_: Exception) {}
                }
            } finally {
                // Quoi qu'il arrive (sortie de réseau, panne), on libère l'attente
                probed = true
                // Set in finally, so that await() is never left waiting on a crashed pass.
                probing = false
            }
        }.start()
    }

    private fun hostOf(c: Cfg): String? = try {
        val u = if (c.mode == "xtream") {
            c.server.trim().let { if (it.startsWith("http")) it else "http://$it" }
        } else c.m3u
        java.net.URI(u).host
    } catch (_: Exception) { null }

    private fun rootOf(c: Cfg, host: String): String = try {
        val u = java.net.URI(if (c.mode == "xtream") {
            c.server.trim().let { if (it.startsWith("http")) it else "http://$it" }
        } else c.m3u)
        "${u.scheme ?: "http"}://$host${if (u.port > 0) ":${u.port}" else ""}/"
    } catch (_: Exception) { "http://$host/" }

    /**
     * Direct means no Tor. That covers a null host, localhost, hosts marked by the probe, the
     * listed host and its subdomains, and IPv4 literals in 10/8, 127/8, 192.168/16, 172.16–31 and
     * 169.254/16.
     */
    private fun direct(host: String?): Boolean {
        if (host == null) return true
        val h = host.lowercase()
        if (h == "localhost" || h in blocked) return true
        for (d in DIRECT_HOSTS) if (h == d || h.endsWith(".$d")) return true
        val m = Regex("""^(\d+)\.(\d+)\.(\d+)\.(\d+)$""").matchEntire(h) ?: return false
        val a = m.groupValues[1].toInt(); val b = m.groupValues[2].toInt()
        return a == 10 || a == 127 || (a == 192 && b == 168) || (a == 172 && b in 16..31) || (a == 169 && b == 254)
    }

    /** Sélecteur de proxy par hôte pour tout ce qui passe par Java/Android :
     *  Tor quand il est activé, sinon le sélecteur précédent. */
    private class Selector(private val old: java.net.ProxySelector?) : java.net.ProxySelector() {
        override fun select(uri: java.net.URI?): List<java.net.Proxy> {
            val c = appCtx
            // enabled() is checked on every call, so switching Tor on or off takes effect without
            // installing a new selector.
            if (c != null && enabled(c) && !direct(uri?.host)) {
                // Before ready() a SOCKS proxy is still returned, on port 9, instead of falling
                // back to the previous selector.
                return listOf(java.net.Proxy(java.net.Proxy.Type.SOCKS, java.net.InetSocketAddress.createUnresolved("127.0.0.1", if (ready()) port else 9)))
            }
            // Used when Tor is off or the host is direct; NO_PROXY is returned if there was no
            // previous selector.
            return old?.select(uri) ?: listOf(java.net.Proxy.NO_PROXY)
        }
        override fun connectFailed(uri: java.net.URI?, sa: java.net.SocketAddress?, e: java.io.IOException?) {}
    }

    /** Options VLC : le lecteur a son propre moteur de réseau (libvlc), il
     *  n'emprunte pas le sélecteur de proxy de l'appli — il faut le lui dire. */
    fun vlcOptions(c: Context): List<String> =
        if (enabled(c) && blocked.isEmpty()) listOf("--socks=127.0.0.1:${if (ready()) port else 9}") else emptyList()

    // ---------------------------------------------------------------
    // TRADUCTION DES ERREURS
    // ---------------------------------------------------------------

    /** Message parlant au lieu d'un nom d'exception */
    fun explain(c: Context, e: Exception?, normal: String): String {
        // Rewrites only while Tor is on. For example, "connect timed out" contains "timed out"
        // once lowercased and yields the advice string, while any other message keeps the caller's
        // text.
        if (!enabled(c) || e == null) return normal
        val msg = e.message ?: ""
        return if (msg.contains("403") || msg.lowercase().contains("timed out") ||
            msg.lowercase().contains("refused") || msg.contains("Unable to resolve"))
            s(c, R.string.tor_conseil_connexion)
        else normal
    }

    // ---------------------------------------------------------------
    // MENU
    // ---------------------------------------------------------------

    fun menu(a: Activity) {
        val items = ArrayList<GtvEntry>()
        items.add(GtvEntry(
            s(a, R.string.tor_entree_titre),
            if (enabled(a)) s(a, R.string.tor_entree_sub_desactiver, summary(a)) else s(a, R.string.tor_entree_sub_activer, summary(a))) {
            // Switching off happens at once; switching on first asks for confirmation in a dialog,
            // and both paths then open VpnGuard.menu.
            if (enabled(a)) {
                setEnabled(a, false)
                Actions.toast(a, s(a, R.string.tor_toast_desactive))
                VpnGuard.menu(a)
            } else {
                AlertMolette(a, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle(s(a, R.string.tor_dlg_titre))
                    .setMessage(s(a, R.string.tor_dlg_corps))
                    .setPositiveButton(s(a, R.string.tor_dlg_oui)) { _, _ ->
                        setEnabled(a, true)
                        Actions.toast(a, s(a, R.string.tor_toast_demarre))
                        VpnGuard.menu(a)
                    }
                    .setNegativeButton(s(a, R.string.commun_annuler), null)
                    .show()
            }
        })
        GtvMenu.show(a, "Tor", summary(a), items)
    }

    /**
     * Must match the action and extra of TorService's status broadcasts; refresh() treats the
     * value "ON" as up.
     */
    private const val ACTION_STATUS = "org.torproject.android.intent.action.STATUS"
    private const val EXTRA_STATUS = "org.torproject.android.intent.extra.STATUS"
}
