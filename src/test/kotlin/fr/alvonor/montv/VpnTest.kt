package fr.alvonor.montv

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService
import org.torproject.jni.TorService
import java.net.Proxy
import java.net.ProxySelector
import java.net.URI
import java.net.URL

// Modes réseau : bloqueur de pubs (VPN local), WARP, Tor et l'obligation de VPN avant la lecture.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TunVpn::class, TunVpn.Protection::class])
class VpnTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    companion object { @JvmStatic @BeforeClass fun serveurs() = StandIns.demarrer() }

    private fun services(): List<Intent> = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService }.toList()

    // Question DNS (IPv4/UDP vers le faux DNS 10.19.0.1:53) pour [nom].
    private fun question(nom: String): ByteArray {
        val q = nom.split('.').flatMap { listOf(it.length.toByte()) + it.toByteArray().toList() } + listOf<Byte>(0, 0, 1, 0, 1)
        val dns = byteArrayOf(0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0) + q.toByteArray()
        val ip = ByteArray(28)
        ip[0] = 0x45; ip[9] = 17
        byteArrayOf(10, 19, 0, 2, 10, 19, 0, 1).copyInto(ip, 12)
        ip[20] = 0x9C.toByte(); ip[21] = 0x40; ip[23] = 53; ip[25] = (8 + dns.size).toByte()
        return ip + dns
    }

    @Test
    fun bloqueurDePubsConsentementTunnelEtArret() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        services()
        // Coupe-circuit unique : la première reprise arrête le bloqueur, la suivante non.
        AdBlock.resume(a)
        assertTrue(services().any { it.action == AdBlockVpnService.ACTION_STOP })
        AdBlock.resume(a)
        assertTrue(services().isEmpty())
        assertFalse(AdBlock.enabled(a))
        ShadowVpnService.setPrepareResult(Intent("consentement"))
        var err: String? = "?"
        AdBlock.start(a) { err = it }
        val dem = shadowOf(a).nextStartedActivityForResult
        assertEquals(AdBlock.REQ_CONSENT, dem.requestCode)
        shadowOf(a).receiveResult(dem.intent, Activity.RESULT_OK, null)
        assertNull(err)
        assertTrue(AdBlock.enabled(a))
        val lance = services().single { it.component?.className == AdBlockVpnService::class.java.name }
        val svc = Robolectric.buildService(AdBlockVpnService::class.java, lance).create().startCommand(0, 1).get()
        // Une autre appli cherche un nom par le tun : le DNS relayé (socket protégée) répond, l'hôte publicitaire non.
        assertEquals("127.0.0.1", TunVpn.resoudre("iptv.example"))
        // Le tunnel local : domaine publicitaire (et sous-domaine) → 0.0.0.0.
        val traiter = AdBlockVpnService::class.java.getDeclaredMethod("handlePacket", ByteArray::class.java, Int::class.javaPrimitiveType)
            .apply { isAccessible = true }
        fun rep(nom: String) = question(nom).let { traiter.invoke(svc, it, it.size) as ByteArray? }
        for (nom in listOf("ads.g.doubleclick.net", "Amazon-AdSystem.com.")) {
            val r = rep(nom)!!
            assertEquals(1, r[28 + 7].toInt())
            assertArrayEquals(ByteArray(4), r.copyOfRange(r.size - 4, r.size))
        }
        // Action d'arrêt : le service s'arrête lui-même ; l'arrêt depuis les réglages l'envoie.
        svc.onDestroy()
        assertNull(TunVpn.resoudre("iptv.example"))
        val sc = Robolectric.buildService(AdBlockVpnService::class.java, Intent(AdBlockVpnService.ACTION_STOP)).create().startCommand(0, 2)
        assertTrue(shadowOf(sc.get()).isStoppedBySelf)
        AdBlock.stop(a)
        assertFalse(AdBlock.enabled(a))
        assertEquals(AdBlockVpnService.ACTION_STOP, services().last().action)
    }

    @Test
    fun warpInscriptionPuisTunnel() {
        assertNull(Warp.register(app))
        assertTrue(Warp.registered(app))
        ShadowVpnService.setPrepareResult(null)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var fin: String? = "?"
        Warp.connect(a) { fin = it }
        Hote.jusqua { fin != "?" }
        assertNull(fin)
        assertTrue(Warp.up() && Warp.wanted(a) && VpnGuard.active(a))
        // La trace du stand-in ne voit passer aucun tunnel : warp=off.
        assertEquals(s(app, R.string.warp_test_inactif, "ZZ"), Warp.check(app))
        var coupe = false
        Warp.forget(a) { coupe = true }
        Hote.jusqua { coupe }
        assertFalse(Warp.up() || Warp.wanted(a) || Warp.registered(a))
    }

    @Test
    fun torServiceProxyEtArret() {
        val ctl = Robolectric.buildService(TorService::class.java).create()
        // Robolectric ne lie pas les services seul : on tient le rôle de l'hôte.
        shadowOf(RuntimeEnvironment.getApplication())
            .setComponentNameAndServiceForBindService(ComponentName(app, TorService::class.java), ctl.get().onBind(null))
        Tor.setEnabled(app, true)
        assertTrue(services().any { it.component?.className == TorService::class.java.name })
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(Tor.ready())
        ctl.startCommand(0, 1)
        Hote.jusqua { Tor.ready() }
        assertTrue(Tor.ready() && Tor.await(app))
        val port = ctl.get().socksPort
        assertEquals(listOf("--socks=127.0.0.1:$port"), Tor.vlcOptions(app))
        val p = ProxySelector.getDefault().select(URI("http://iptv.example/")).single()
        assertEquals(Proxy.Type.SOCKS, p.type())
        assertTrue(p.address().toString().endsWith(":$port"))
        // Une requête du fournisseur passe par le port SOCKS et arrive au stand-in.
        val texte = URL("http://iptv.example/player_api.php?username=demo&password=demo2026").readText()
        assertTrue(texte.contains("Active"))
        Tor.setEnabled(app, false)
        assertEquals(s(app, R.string.tor_etat_desactive), Tor.summary(app))
        assertEquals(Proxy.NO_PROXY, ProxySelector.getDefault().select(URI("http://iptv.example/")).single())
    }

    @Test
    fun domainesPublicitairesEtRoutageDirectOuTor() {
        val bloque = AdBlockVpnService.Companion::class.java.getDeclaredMethod("isBlocked", String::class.java).apply { isAccessible = true }
        for (h in listOf("doubleclick.net", "ADS.DoubleClick.net.", "x.y.amazon-adsystem.com")) assertTrue(h, bloque.invoke(AdBlockVpnService, h) as Boolean)
        for (h in listOf("xdoubleclick.net", "doubleclick.net.exemple.fr", "google.com", "")) assertFalse(h, bloque.invoke(AdBlockVpnService, h) as Boolean)
        Tor.setEnabled(app, true)
        val sel = ProxySelector.getDefault()
        fun direct(h: String) = sel.select(URI("http://$h/")).single() == Proxy.NO_PROXY
        for (h in listOf("localhost", "10.0.0.5", "127.0.0.1", "192.168.1.20", "172.16.0.1", "172.31.9.9", "169.254.1.1",
            "kevin-moniaux.com", "tv.kevin-moniaux.com")) assertTrue(h, direct(h))
        for (h in listOf("iptv.example", "172.32.0.1", "192.169.0.1", "xkevin-moniaux.com", "8.8.8.8")) assertFalse(h, direct(h))
        // Tor pas encore prêt : le port 9 (injoignable), jamais une connexion directe.
        assertTrue(sel.select(URI("http://iptv.example/")).single().address().toString().endsWith(":9"))
        Tor.setEnabled(app, false)
    }

    @Test
    fun vpnObligatoireAvantLaLecture() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        VpnGuard.setRequired(a, true)
        val file = listOf(Entry("http://iptv.example/live/demo/demo2026/1.ts", "TF1", "LIVE:1", kind = Kind.LIVE))
        while (shadowOf(a).nextStartedActivity != null) Unit
        Actions.play(a, file, 0)
        val d = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertTrue(d.isShowing)
        assertNull(shadowOf(a).nextStartedActivity)
        // « Lire quand même » lance le lecteur.
        d.getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PlayerActivity::class.java.name, shadowOf(a).nextStartedActivity?.component?.className)
        // Un autre VPN actif sur l'appareil suffit : la lecture part sans question.
        val cm = a.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_VPN) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        ShadowDialog.reset()
        Actions.play(a, file, 0)
        assertNull(ShadowDialog.getLatestDialog())
        assertNotNull(shadowOf(a).nextStartedActivity)
    }
}
