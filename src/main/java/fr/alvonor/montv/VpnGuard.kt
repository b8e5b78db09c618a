package fr.alvonor.montv

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.provider.Settings

/**
 * Garde VPN : détecte un VPN actif (WARP intégré ou VPN de l'appareil),
 * propose les applis VPN tierces (1.1.1.1 / Proton / Windscribe / WireGuard / OpenVPN)
 * et peut exiger un VPN avant la lecture.
 *
 * Persistance SharedPreferences("montv") :
 *  - "vpnRequired" (Boolean, défaut false) : VPN obligatoire pour lire.
 */
object VpnGuard {

    // Applis VPN tierces connues + leur libellé affiché.
    private val APPS = listOf(
        "com.cloudflare.onedotonedotonedotone" to "1.1.1.1 + WARP (Cloudflare)",
        "ch.protonvpn.android" to "Proton VPN",
        "com.windscribe.vpn" to "Windscribe",
        "com.wireguard.android" to "WireGuard",
        "net.openvpn.openvpn" to "OpenVPN Connect",
        "de.blinkt.openvpn" to "OpenVPN for Android",
    )

    private fun prefs(c: Context) = c.getSharedPreferences("montv", Context.MODE_PRIVATE)

    /** L'utilisateur veut-il être obligé de passer par un VPN ? (défaut : non) */
    fun required(c: Context) = prefs(c).getBoolean("vpnRequired", false)
    fun setRequired(c: Context, v: Boolean) {
        // apply() writes in the background, but a following read already sees the new value, so
        // the toast after a toggle matches it.
        prefs(c).edit().putBoolean("vpnRequired", v).apply()
    }

    /** VRAI si le VPN intégré (WARP) est connecté, OU si un autre VPN est actif sur l'appareil. */
    fun active(c: Context): Boolean {
        // The built-in tunnel is checked first and counts as active on its own; only otherwise is
        // the active network asked for a VPN transport.
        if (Warp.up()) return true
        return try {
            val cm = c.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val caps = cm.getNetworkCapabilities(cm.activeNetwork)
            // No active network gives null capabilities, which reads as no VPN; any exception
            // above also yields false.
            caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        } catch (_: Exception) { false }
    }

    /** Apps VPN de la liste actuellement installées. */
    fun installed(c: Context): List<Pair<String, String>> {
        return APPS.filter {
            // An uninstalled package makes getApplicationInfo throw, so any exception counts as
            // absent; APPS order is kept in the result.
            try { c.packageManager.getApplicationInfo(it.first, 0); true } catch (_: Exception) { false }
        }
    }

    /** Résumé pour la case de réglages. */
    fun summary(c: Context): String {
        val base = if (active(c)) c.s(R.string.vpn_resume_actif) + " ✔"
            else c.s(R.string.vpn_resume_aucun)
        return if (required(c)) c.s(R.string.vpn_resume_obligatoire, base) else base
    }

    /**
     * Bloque tant que le VPN est obligatoire et qu'aucun tunnel n'est actif,
     * avec possibilité de l'ouvrir ou de lire quand même.
     * Sans effet si l'option est désactivée.
     */
    fun guard(a: Activity, go: () -> Unit) {
        // Plays at once when the option is off or a tunnel is up; otherwise go runs only from the
        // "play anyway" button, and Cancel never plays.
        if (!required(a) || active(a)) { go(); return }
        AlertMolette(a, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(a.s(R.string.vpn_dlg_aucun_titre))
            .setMessage(a.s(R.string.vpn_dlg_aucun_corps))
            .setPositiveButton(a.s(R.string.vpn_dlg_ouvrir)) { _, _ -> openVpn(a) }
            .setNeutralButton(a.s(R.string.vpn_dlg_lire_quand_meme)) { _, _ -> go() }
            .setNegativeButton(a.s(R.string.commun_annuler), null)
            .show()
    }

    /** Ouvre l'appli VPN installée (ou les réglages VPN), jamais d'install auto. */
    private fun launch(a: Activity, pkg: String) {
        // Prefers the TV launcher intent and falls back to the regular one; if the package has
        // neither, the system VPN settings open instead.
        val app = a.packageManager.getLeanbackLaunchIntentForPackage(pkg)
            ?: a.packageManager.getLaunchIntentForPackage(pkg)
        try { a.startActivity(app ?: Intent(Settings.ACTION_VPN_SETTINGS)) }
        catch (_: Exception) { Actions.toast(a, a.s(R.string.vpn_toast_ouverture_impossible)) }
    }

    /** Depuis le blocage "VPN requis" : ouvre un VPN installé, sinon les réglages VPN. */
    private fun openVpn(a: Activity) {
        // Picks the first installed app in APPS order, so the Cloudflare app wins whenever it is
        // present.
        val first = installed(a).firstOrNull()
        if (first != null) launch(a, first.first)
        else {
            try { a.startActivity(Intent(Settings.ACTION_VPN_SETTINGS)) }
            catch (_: Exception) { Actions.toast(a, a.s(R.string.vpn_toast_installer)) }
        }
    }

    /** Ouvre la fiche store (ou le store par défaut si échec), jamais d'install auto. */
    private fun store(a: Activity, pkg: String) {
        try {
            a.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pkg"))
            )
        } catch (_: Exception) { Actions.launchStore(a) }
    }

    /** Entrées "VPN intégré (WARP)" à afficher EN PREMIER dans le menu. */
    private fun warpEntries(a: Activity, e: MutableList<GtvEntry>) {
        if (!Warp.registered(a)) {
            e.add(GtvEntry(a.s(R.string.vpn_warp_activer_titre), a.s(R.string.vpn_warp_activer_sub), action = {
                AlertMolette(a, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle(a.s(R.string.vpn_warp_dlg_titre))
                    .setMessage(a.s(R.string.vpn_warp_dlg_corps))
                    .setPositiveButton(a.s(R.string.vpn_warp_dlg_oui)) { _, _ ->
                        Actions.toast(a, a.s(R.string.vpn_warp_toast_inscription))
                        // Registration runs off the main thread; toasts and the menu rebuild are
                        // posted back with runOnUiThread.
                        Thread {
                            val err = Warp.register(a)
                            a.runOnUiThread {
                                if (err != null) Actions.toast(a, err) else
                                    Warp.connect(a) { e2 ->
                                        Actions.toast(a, e2 ?: a.s(R.string.vpn_warp_toast_actif)); menu(a)
                                    }
                            }
                        }.start()
                    }
                    .setNegativeButton(a.s(R.string.commun_annuler), null).show()
            }))
            // Until registration succeeds, only the activation entry is shown and the other tunnel
            // controls are hidden.
            return
        }
        // This snapshot only sets the subtitle; the click reads Warp.up() again so a stale label
        // cannot pick the wrong action.
        val up = Warp.up()
        e.add(GtvEntry(a.s(R.string.vpn_warp_entree),
            if (up) a.s(R.string.vpn_warp_sub_connecte, "✔") else a.s(R.string.vpn_warp_sub_deconnecte),
            action = {
                if (Warp.up()) Warp.disconnect(a) { Actions.toast(a, a.s(R.string.vpn_warp_toast_coupe)); menu(a) }
                else Warp.connect(a) { err -> Actions.toast(a, err ?: a.s(R.string.vpn_warp_toast_actif)); menu(a) }
            }))
        e.add(GtvEntry(
            a.s(R.string.vpn_warp_auto_titre),
            a.s(if (Warp.autoConnect(a)) R.string.vpn_oui_changer else R.string.vpn_non_changer),
            action = {
                Warp.setAutoConnect(a, !Warp.autoConnect(a))
                menu(a)
            }
        ))
        e.add(GtvEntry(a.s(R.string.vpn_warp_tester_titre), a.s(R.string.vpn_warp_tester_sub), action = {
            Actions.toast(a, a.s(R.string.vpn_toast_verification))
            Thread { val s = Warp.check(a); a.runOnUiThread { Actions.toast(a, s) } }.start()
        }))
        e.add(GtvEntry(a.s(R.string.vpn_warp_oublier_titre), a.s(R.string.vpn_warp_oublier_sub), action = {
            Warp.forget(a) { Actions.toast(a, a.s(R.string.vpn_warp_toast_oublie)); menu(a) }
        }))
    }

    /**
     * Rebuilds the whole entry list on each call; the toggles call menu(a) again so their labels
     * show the new state.
     */
    fun menu(a: Activity) {
        val e = ArrayList<GtvEntry>()
        // VPN intégré (WARP) en premier.
        warpEntries(a, e)

        // Tor : accès statut + menu Tor.
        e.add(GtvEntry(a.s(R.string.tor_entree_titre),
            a.s(R.string.vpn_tor_sub, Tor.summary(a)),
            action = { Tor.menu(a) }))

        // Bloqueur de pubs : bascule marche/arrêt.
        e.add(GtvEntry(a.s(R.string.vpn_pub_titre),
            if (AdBlock.enabled(a)) a.s(R.string.vpn_pub_sub_actif, "✔") else a.s(R.string.vpn_pub_sub_inactif),
            action = {
                if (AdBlock.enabled(a)) {
                    AdBlock.stop(a)
                    Actions.toast(a, a.s(R.string.vpn_pub_toast_coupe))
                    // Stopping needs no callback, so the menu refreshes at once; starting
                    // refreshes only from its completion callback.
                    menu(a)
                } else AdBlock.start(a) { err ->
                    Actions.toast(a, err ?: a.s(R.string.vpn_pub_toast_actif)); menu(a)
                }
            }))

        // Bascule de l'obligation (non par défaut).
        e.add(GtvEntry(a.s(R.string.vpn_oblig_titre),
            a.s(if (required(a)) R.string.vpn_oui_changer else R.string.vpn_non_changer),
            action = {
                setRequired(a, !required(a))
                Actions.toast(a, a.s(if (required(a)) R.string.vpn_oblig_toast_oui else R.string.vpn_oblig_toast_non))
                menu(a)
            }))

        // Queried once and reused both for the launch entries and for deciding which install
        // offers to show.
        val vpnInstalled = installed(a)
        // Ouvrir une appli VPN installée (lancement direct).
        vpnInstalled.forEach { (pkg, label) ->
            e.add(GtvEntry(a.s(R.string.vpn_app_ouvrir, label), a.s(R.string.vpn_app_installee),
                action = { launch(a, pkg) }))
        }
        // Proposer d'installer WARP et Proton s'ils sont absents.
        if (vpnInstalled.none { it.first == "com.cloudflare.onedotonedotonedotone" })
            // Offered only when the package is not installed; the entry opens its store page and
            // never installs anything itself.
            e.add(GtvEntry(a.s(R.string.vpn_installer_warp_titre),
                a.s(R.string.vpn_installer_warp_sub),
                action = { store(a, "com.cloudflare.onedotonedotonedotone") }))
        if (vpnInstalled.none { it.first == "ch.protonvpn.android" })
            e.add(GtvEntry(a.s(R.string.vpn_installer_proton_titre),
                a.s(R.string.vpn_installer_proton_sub),
                action = { store(a, "ch.protonvpn.android") }))
        // Réglages VPN du système pour gérer le VPN à la main.
        e.add(GtvEntry(a.s(R.string.vpn_reglages_systeme),
            action = {
                try { a.startActivity(Intent(Settings.ACTION_VPN_SETTINGS)) }
                catch (_: Exception) { Actions.toast(a, a.s(R.string.vpn_toast_indisponible)) }
            }))

        GtvMenu.show(a, "VPN", a.s(R.string.vpn_menu_resume, summary(a)), e)
    }
}
