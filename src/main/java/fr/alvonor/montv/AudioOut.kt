/*
 * Lets the user choose where media sound plays and keeps a record of Bluetooth output changes. On
 * Android 14 and later, menu first builds its list from MediaRouter2 system routes through the
 * nested Sys object. If that fails or finds no routes, it builds the list from AudioManager
 * outputs and bonded Bluetooth devices instead. Both paths finish with tail, which appends the
 * test chime, the TV keep-alive toggle and the history, and then present, which replaces any open
 * dialog and records it in shown. Device callbacks registered by init write the history to shared
 * preferences and notify routeListener, while Sys.onChange rebuilds the open menu when the route
 * signature changes.
 */
package fr.alvonor.montv

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaRoute2Info
import android.media.MediaRouter2
import android.media.RouteDiscoveryPreference
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin

/** Choix de la sortie audio — l'enceinte, l'autre, le réveil, la garde silencieuse, le test. */
object AudioOut {

    /**
     * Back action passed to each dialog that present shows; open sets it, and dismissing the
     * current dialog clears it.
     */
    private var back: (() -> Unit)? = null

    /** Menu de sortie audio actuellement affiché. */
    internal var shown: Dialog? = null
    /**
     * Elapsed-realtime stamp shared by markSwitch and switchedByApp; zero means no switch was
     * recorded. Example: stamped at 100000 ms, a check at 105000 gives true and a check at 109000
     * gives false.
     */
    @Volatile private var switchAt = 0L

    /** Appelé quand une sortie audio apparaît ou disparaît. */
    @Volatile var routeListener: (() -> Unit)? = null

    /**
     * The only key this object stores here is "btLog", the Bluetooth history.
     */
    private fun prefs(c: Context) = c.getSharedPreferences("montv", Context.MODE_PRIVATE)

    /** Note que l'utilisateur vient de changer la sortie depuis l'écran. */
    internal fun markSwitch() { switchAt = SystemClock.elapsedRealtime() }

    /** Vrai si l'utilisateur a bougé le son depuis l'écran il y a moins de 8 s. */
    fun switchedByApp(): Boolean =
        switchAt != 0L && SystemClock.elapsedRealtime() - switchAt < 8_000

    // Types AudioDeviceInfo des sorties Bluetooth.
    internal val BT = setOf(8, 7, 26, 27, 30) // a2dp, sco, ble_headset, ble_speaker, ble_broadcast

    /** Adresse de la sortie Bluetooth actuelle ; vide si la sortie n'est pas une enceinte Bluetooth. */
    internal fun delayKey(c: Context): String =
        mediaRoute(c)?.takeIf { it.first in BT }?.second.orEmpty()

    /**
     * Gives a display name for the current media output. An unknown route gives the generic
     * current-output label, a non-Bluetooth route gives its type label, and a Bluetooth route
     * gives the product name of the matching output device; every string follows the app language
     * through LangueApp.
     */
    internal fun routeName(c: Context): String {
        val cur = LangueApp.envelopper(c)
        val media = mediaRoute(c)
        val id = R.string.audio_sortie_actuelle
        return when { media == null -> s(cur, id)
            media.first !in BT -> typeName(cur, media.first)
            else -> {
            // mediaRoute ne fournit qu'une adresse, pas de nom : on la cherche parmi les sorties
            // Bluetooth.
            val dev = try { (c.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
                .getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                .firstOrNull { it.type in BT && (media.second.isEmpty() || it.address == media.second) }
            } catch (_: Exception) { null }
            // An empty route address matches the first Bluetooth output; if nothing matches or the
            // lookup threw, the type label is used.
            if (dev != null) label(cur, dev) else typeName(cur, media.first)
        } }
    }

    /**
     * Maps an AudioDeviceInfo type to a localized label; any type not listed gets the generic
     * other label.
     */
    fun typeName(c: Context, t: Int): String {
        val id = when (t) {
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> R.string.audio_type_haut_parleur
            AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_LINE_ANALOG -> R.string.audio_type_prise
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> R.string.audio_type_bt_appel
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> R.string.audio_type_bt
            AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_BLE_SPEAKER,
            AudioDeviceInfo.TYPE_BLE_BROADCAST -> R.string.audio_type_bt_ble
            AudioDeviceInfo.TYPE_HDMI, AudioDeviceInfo.TYPE_HDMI_ARC, AudioDeviceInfo.TYPE_HDMI_EARC ->
                R.string.audio_type_hdmi
            AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_ACCESSORY,
            AudioDeviceInfo.TYPE_USB_HEADSET -> return "USB"
            AudioDeviceInfo.TYPE_REMOTE_SUBMIX -> R.string.audio_type_interne
            else -> R.string.audio_type_autre
        }
        return s(c, id)
    }

    /**
     * Only Bluetooth outputs show their product name, and only when it is not null or blank; every
     * other output is named by its type alone.
     */
    private fun label(c: Context, d: AudioDeviceInfo): String = when {
        d.type !in BT -> typeName(c, d.type)
        else -> d.productName?.toString()?.takeIf { it.isNotBlank() } ?: typeName(c, d.type)
    }

    /** Consigne l'appareil Bluetooth exposé à l'OS seulement quand son sens change. */
    internal fun log(c: Context, sign: String, d: AudioDeviceInfo) {
        // Only Bluetooth output types are ever written to the history.
        if (d.type !in BT) return
        // A device without a product name is stored with an empty name, so all unnamed devices
        // share one history key.
        val name = d.productName?.toString()?.takeIf { it.isNotBlank() } ?: ""
        // The history is one preference string of newline-separated "millis|sign|name" lines.
        val raw = prefs(c).getString("btLog", "").orEmpty()
        val lines = raw.split('\n').filter { it.isNotBlank() }

        // On ne note que les changements de sens pour un même appareil ; le journal garde les 30
        // dernières entrées.
        lines.lastOrNull { it.substringAfterLast('|') == name }?.split('|')?.getOrNull(1).let { if (it == sign) return }
        // After appending, takeLast(30) keeps the 30 newest lines; apply writes in the background.
        prefs(c).edit().putString("btLog",
            (lines + "${System.currentTimeMillis()}|$sign|$name").takeLast(30).joinToString("\n")).apply()
    }

    /**
     * Registers the add/remove callback on the main looper and refreshes KeepAlive once at once,
     * so it reflects the outputs present at start.
     */
    fun init(c: Context) {
        (c.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
            .registerAudioDeviceCallback(object : AudioDeviceCallback() {
                override fun onAudioDevicesAdded(a: Array<out AudioDeviceInfo>) {
                    // Logs each added device with "+" before KeepAlive and routeListener see the
                    // new state; a throwing listener is ignored.
                    a.forEach { log(c, "+", it) }
                    KeepAlive.update(c)
                    // Une sortie apparue ou retirée change ce qu'il y a à afficher (cf. [routeListener]).
                    try { routeListener?.invoke() } catch (_: Exception) {}
                }
                override fun onAudioDevicesRemoved(r: Array<out AudioDeviceInfo>) {
                    // Removals follow the same order, logged with "-".
                    r.forEach { log(c, "-", it) }
                    KeepAlive.update(c)
                    // Une sortie apparue ou retirée change ce qu'il y a à afficher (cf. [routeListener]).
                    try { routeListener?.invoke() } catch (_: Exception) {}
                }
            }, Handler(Looper.getMainLooper()))
        KeepAlive.update(c)
    }

    /** Appareils appairés qui peuvent jouer du son ; `null` si l'autorisation Bluetooth manque. */
    private fun bonded(a: Activity): List<BluetoothDevice>? {
        // On Android 12+ without BLUETOOTH_CONNECT, the null result makes menu offer the
        // permission request instead of bonded devices.
        if (Build.VERSION.SDK_INT >= 31 &&
            a.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
        ) return null
        return try {
            val adapter = (a.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
                ?: return emptyList()
            adapter.bondedDevices.filter { d ->
                val cls = d.bluetoothClass
                // Keeps devices with no class, audio/video devices and those that advertise the
                // rendering service.
                cls == null || cls.majorDeviceClass == BluetoothClass.Device.Major.AUDIO_VIDEO ||
                    cls.hasService(BluetoothClass.Service.RENDER)
            }
        } catch (_: Exception) { emptyList() }
    }

    /** Vrai si une sortie Bluetooth est présente, côté AudioManager ou côté MediaRouter2 (Android 14+). */
    internal fun btAudioPresent(a: Context): Boolean = try {
        // Checks AudioManager outputs first. Only on Android 14+, and only when none is Bluetooth,
        // it looks at MediaRouter2 routes using the same Bluetooth type set as menu14. Any
        // exception counts as absent.
        val am = a.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any { it.type in BT }) true
        else Build.VERSION.SDK_INT >= 34 && Sys.routes(a).any { it.type in setOf(8, 23, 26, 27, 30) }
    } catch (_: Exception) { false }

    /** Tente de reconnecter une enceinte appairée, puis vérifie toutes les 2 s (3 fois) si elle est
     *  revenue ; sinon ouvre sa fiche dans les réglages. */
    internal fun wake(a: Activity, d: BluetoothDevice) {
        val c = LangueApp.envelopper(a)
        // Reading the name may throw; a failure or a null name falls back to the default speaker
        // label.
        val name = (try { d.name } catch (_: Exception) { null }) ?: s(c, R.string.audio_enceinte_defaut)
        Actions.toast(a, s(c, R.string.audio_toast_reconnexion, name))
        // Below Android 12, calls the hidden A2DP connect method by reflection on a profile proxy.
        // Its result is only logged, and the proxy is closed right after.
        if (Build.VERSION.SDK_INT < 31) {
            try {
                val adapter = (a.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
                if (adapter != null) {
                    adapter.getProfileProxy(a.applicationContext, object : BluetoothProfile.ServiceListener {
                        override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
                            try {
                                Log.i("", "Sortie audio : connexion demandée à Android \u2192 " +
                                    BluetoothA2dp::class.java.getMethod("connect", BluetoothDevice::class.java)
                                        .invoke(proxy, d))
                            } catch (e: Exception) {
                                Log.w("", "Sortie audio : connexion refusée (${e.javaClass.simpleName})")
                            }
                            try { adapter.closeProfileProxy(BluetoothProfile.A2DP, proxy) } catch (_: Exception) {}
                        }
                        override fun onServiceDisconnected(profile: Int) {}
                    }, BluetoothProfile.A2DP)
                }
            } catch (_: Exception) {}
        }
        // The SDP fetch is requested on every version; its boolean result is only logged.
        val sdp = try { d.fetchUuidsWithSdp() } catch (_: Exception) { false }
        Log.i("", "Sortie audio : réveil de l'enceinte demandé ($sdp)")
        val h = Handler(Looper.getMainLooper())
        // tries counts failed checks; the checks run 2, 4 and 6 seconds after this call.
        var tries = 0
        h.postDelayed(object : Runnable {
            override fun run() {
                // Stops without a toast or menu once the activity is finishing or destroyed.
                if (a.isFinishing || a.isDestroyed) return
                if (btAudioPresent(a)) {
                    // (tries + 1) × 2 is the elapsed seconds; for example, success on the second
                    // check logs 4.
                    Log.i("", "Sortie audio : enceinte revenue après ${(tries + 1) * 2}")
                    Actions.toast(a, s(c, R.string.audio_toast_reconnectee, name))
                    // On success the chime plays 1200 ms later and the menu is rebuilt with
                    // firstTry false.
                    h.postDelayed({ chime() }, 1200)
                    menu(a, firstTry = false)
                    return
                }
                tries++
                if (tries < 3) {
                    // Reposts the same Runnable, so tries carries over between checks; after the
                    // third failure it is 3 and control falls through to the settings screen.
                    h.postDelayed(this, 2000)
                    return
                }
                Log.i("", "Sortie audio : enceinte pas revenue en 6 s \u2192 sa fiche dans les réglages du système")
                openBluetoothScreen(a, d, name)
            }
        }, 2000)
    }

    internal fun openBluetoothScreen(a: Activity, d: BluetoothDevice, name: String) {
        // A failing address read gives null, which skips the device-specific screen.
        val address = try { d.address } catch (_: Exception) { null }
        val c = LangueApp.envelopper(a)
        // When Bt.openSystemDevice returns false or there is no address, general settings open
        // with a TV- or phone-specific hint.
        if (address != null && Bt.openSystemDevice(a, address)) {
            Actions.toast(a, s(c, R.string.audio_toast_verifier_allumee, name))
        } else {
            Actions.toast(a, s(c,
                if (Device.isTv(a)) R.string.audio_toast_connecter_tv else R.string.audio_toast_connecter_tel, name))
            GtvPanel.system(a, android.provider.Settings.ACTION_SETTINGS)
        }
    }

    /** {Type, adresse} de la sortie multimédia actuelle, ou `null` si elle est inconnue. */
    internal fun mediaRoute(c: Context): Pair<Int, String>? =
        runCatching {
        // runCatching turns any exception in the lookup into null, the same result as an unknown
        // route.
        val am = c.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // From Android 13 the system is asked which device plays media-usage music; the first
        // device returned wins.
        if (Build.VERSION.SDK_INT < 33) {
            // Avant Android 13 on devine par la présence : Bluetooth, puis HDMI, puis le haut-parleur
            // intégré.
            val ds = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            // Guesses in this order: any Bluetooth output, then one of the HDMI-like types listed,
            // then the built-in speaker; null if none is present.
            val p = ds.firstOrNull { it.type in BT }
                ?: ds.firstOrNull { it.type in intArrayOf(AudioDeviceInfo.TYPE_HDMI, 10, 29) }
                ?: ds.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
            // The address is read only from API 28; earlier versions give an empty address, which
            // delayKey then returns as empty.
            p?.let { it.type to (if (Build.VERSION.SDK_INT >= 28) it.address ?: "" else "") }
        } else am.getAudioDevicesForAttributes(
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
            .firstOrNull()?.let { it.type to (it.address ?: "") }
        }.getOrNull()

    /**
     * Stores the back action before building the menu, so present hands it to the dialog.
     */
    fun open(a: Activity, onBack: (() -> Unit)?) {
        back = onBack
        menu(a)
    }

    /** Vrai si les autorisations Bluetooth « appareils à proximité » sont accordées (toujours avant
     *  Android 12). */
    private fun nearbyGranted(a: Context): Boolean =
        Build.VERSION.SDK_INT < 31 ||
            (a.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED &&
             a.checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED)

    /** Menu Android 14+ : les sorties du système (MediaRouter2), l'autorisation en tête si elle manque.
     *  Renvoie `false` pour se replier sur la liste des périphériques. */
    private fun menu14(a: Activity, firstTry: Boolean): Boolean {
        // The permission state decides the watch registration, the subtitles and what each entry
        // does when clicked.
        val granted = nearbyGranted(a)
        val c = LangueApp.envelopper(a)
        // If the callbacks cannot be registered, returning false makes menu use the device list.
        try { Sys.watch(a, granted) } catch (t: Exception) {
            Log.w("", "Sortie audio : écoute des sorties impossible (${t.javaClass.simpleName})")
            return false
        }
        // Failing lookups give empty data; an empty route list then goes through the retry below.
        val routes = try { Sys.routes(a) } catch (_: Exception) { emptyList() }
        val selected = try { Sys.selectedIds(a) } catch (_: Exception) { emptySet<String>() }
        Log.i("", "Sortie audio : ${routes.size} sortie(s) du système " +
            "${routes.map { "${it.type}${if (it.id in selected) " (actuelle)" else ""}" }} " +
            "\u00b7 autorisation ${if (granted) "accordée" else "absente"}")
        if (routes.isEmpty()) {
            // On the first attempt, shows a searching toast and retries once after 900 ms with
            // firstTry false. A second empty result returns false, so the device list is shown.
            if (firstTry) {
                // Annuaire pas encore rempli → on patiente un peu avant de réessayer.
                Handler(Looper.getMainLooper()).postDelayed({
                    if (!a.isFinishing && !a.isDestroyed) menu(a, firstTry = false)
                }, 900)
                Actions.toast(a, s(c, R.string.audio_toast_recherche))
                return true
            }
            return false
        }

        val entries = ArrayList<GtvEntry>()
        // Without nearby-devices permission, a request entry heads the list. The next menu call
        // sees the new state, and watch then registers its callbacks again.
        if (!granted) entries += GtvEntry(
            s(c, R.string.audio_autoriser_titre),
            s(c, R.string.audio_autoriser_desc), ""
        ) {
            a.requestPermissions(arrayOf(
                android.Manifest.permission.BLUETOOTH_CONNECT,
                android.Manifest.permission.BLUETOOTH_SCAN), 7431)
            Actions.toast(a, s(c, R.string.audio_toast_accepter))
        }
        // Types MediaRoute2Info des sorties Bluetooth (dont les aides auditives).
        val bt = setOf(8, 23, 26, 27, 30)
        // A Bluetooth route uses its own name when that name is not blank; every other route, and
        // a blank name, uses the type label.
        fun r14Title(r: MediaRoute2Info): String =
            r.name.toString().takeIf { r.type in bt && it.isNotBlank() } ?: typeName(c, r.type)
        // La sortie actuelle en premier.
        for (r in routes.sortedBy { if (selected.contains(it.id)) 0 else 1 }) {
            val on = selected.contains(r.id)
            val isBt = r.type in bt
            // Chooses the subtitle by three tests: whether the route is current, whether a
            // transfer is allowed, and whether it is Bluetooth.
            val text = when {
                isBt && on -> R.string.audio_r14_bt_actuelle
                isBt && granted -> R.string.audio_r14_bt_envoyer
                isBt -> R.string.audio_r14_bt_dispo
                on -> R.string.audio_sortie_actuelle
                granted -> R.string.audio_r14_envoyer
                else -> R.string.audio_r14_dispo
            }
            entries += GtvEntry((if (on) "" else "") + r14Title(r), s(c, text),
                if (isBt) "" else "") {
                // Clicking the current route plays the chime and refreshes. Without permission the
                // click only prompts. Otherwise markSwitch stamps the time before transferTo, so
                // switchedByApp covers the route change that follows.
                when {
                    on -> {
                        Actions.toast(a, s(c, R.string.audio_toast_deja_ici))
                        chime(); menu(a, firstTry = false)
                    }
                    !granted -> { // pas d'autorisation → demandée au‑dessus
                        Actions.toast(a, s(c, R.string.audio_toast_autoriser_d_abord))
                        menu(a, firstTry = false)
                    }
                    else -> try {
                        Log.i("", "Sortie audio : transfert demandé vers le type ${r.type}")
                        markSwitch(); Sys.select(a, r)
                        Actions.toast(a, s(c, R.string.audio_toast_son_passe, r14Title(r)))
                        // After 1500 ms the chime plays on whatever output is active, and the menu
                        // is rebuilt if the activity is still alive.
                        Handler(Looper.getMainLooper()).postDelayed({
                            chime()
                            if (!a.isFinishing && !a.isDestroyed) menu(a, firstTry = false)
                        }, 1500)
                    } catch (t: Exception) {
                        // A refused transfer is logged, sent to CrashReport and shown as a toast;
                        // the menu is left as it is.
                        Log.w("", "Sortie audio : transfert refusé (${t.javaClass.simpleName})")
                        CrashReport.anomaly(a, "sortie-audio", "transfert de la sortie audio refusé par Android " +
                            "(${t.javaClass.simpleName})", "", "type ${r.type}")
                        Actions.toast(a, s(c, R.string.audio_toast_refuse))
                    }
                }
            }
        }
        // Enceintes appairées qu'Android ne montre pas parmi ses sorties : proposées au réveil.
        val known = routes.filter { it.type in bt }.map { it.name.toString() }.toSet()
        // Bonded devices whose name matches no listed Bluetooth route get a wake entry; a null
        // name is compared as empty. With a null bonded list (no permission), none are added.
        bonded(a)?.filter { (it.name ?: "") !in known }?.forEach { d ->
            val name: String = d.name ?: s(c, R.string.audio_enceinte_defaut)
            entries += GtvEntry(name, s(c, R.string.audio_bt_non_connectee), "") { wake(a, d) }
        }
        // Hors TV : ouvrir le sélecteur de sortie du système.
        if (!Device.isTv(a)) entries += GtvEntry(
            s(c, R.string.audio_selecteur_titre),
            s(c, R.string.audio_selecteur_desc), "") {
            // A false result from the system output switcher, which includes any exception, shows
            // a no-panel toast.
            if (!Sys.systemSwitcher(a)) Actions.toast(a, s(c, R.string.audio_toast_pas_panneau))
        }
        tail(a, entries)
        present(a, s(c, if (granted) R.string.audio_desc_choisir else R.string.audio_desc_appareils), entries)
        // Refait le menu quand Android change la liste des sorties ou celle choisie, mais pas pour un
        // écran inchangé.
        val sig = signature(a)
        // Ignores changes when no dialog is showing or the activity is gone, and rebuilds only
        // when the signature differs, for example "A*|B" becoming "A|B*" after a transfer.
        Sys.onChange = { shown?.takeIf { it.isShowing && !a.isFinishing && !a.isDestroyed }?.let {
            if (signature(a) != sig) menu(a, firstTry = false) } }
        return true
    }

    /** Empreinte des sorties du système et de celles choisies. */
    internal fun signature(a: Context): String = try {
        val sel = Sys.selectedIds(a)
        Sys.routes(a).map { "${it.id}${if (it.id in sel) "*" else ""}" }
            .sorted().joinToString("|")
    } catch (_: Exception) { "" }

    private fun present(a: Activity, description: String, entries: List<GtvEntry>) {
        // A dialog still showing is dismissed first, so only one audio menu is open at a time.
        try { shown?.takeIf { it.isShowing }?.dismiss() } catch (_: Exception) {}
        val d = GtvMenu.show(a, s(LangueApp.envelopper(a), R.string.audio_titre), description, entries, back)
        shown = d
        d.setOnDismissListener {
            // Thanks to the identity check, only the dismissal of the dialog still held in shown
            // clears back and, on 14+, Sys.onChange. A replaced dialog's dismissal leaves its
            // successor's state alone.
            if (shown === d) {
                shown = null; back = null
                if (Build.VERSION.SDK_INT >= 34) Sys.onChange = null
            }
        }
    }

    /** Bip de test synthétisé (do mi sol do), sans fichier audio. MODE_STATIC : buffer unique,
     *  lecture immédiate, relâché derrière. */
    fun chime() {
        val t = Thread {
            try {
                val sr = 44_100
                val notes = doubleArrayOf(523.25, 659.25, 783.99, 1046.5)
                // 44100 × 0.30 gives 13230 samples per note and 52920 for four notes, so the
                // static buffer is 105840 bytes of 16-bit mono.
                val per = (sr * 0.30).toInt() // 300 ms par note
                val pcm = ShortArray(per * notes.size)
                notes.forEachIndexed { n, hz ->
                    for (i in 0 until per) {
                        // Each note's envelope rises linearly over its first 600 samples (about 14
                        // ms) and falls over its last 4000 (about 91 ms).
                        val env = min(1.0, i / 600.0) * min(1.0, (per - i) / 4000.0)
                        // The peak amplitude of 11000 keeps samples well inside the 16-bit range
                        // of ±32767.
                        pcm[n * per + i] = (sin(2 * PI * hz * i / sr) * 11000 * env).toInt().toShort()
                    }
                }
                val track = AudioTrack.Builder()
                    .setAudioAttributes(AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                    .setAudioFormat(AudioFormat.Builder().setSampleRate(sr)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                    .setBufferSizeInBytes(pcm.size * 2).setTransferMode(AudioTrack.MODE_STATIC).build()
                // In MODE_STATIC the whole buffer is written before play starts.
                track.write(pcm, 0, pcm.size); track.play()
                // 52920 × 1000 / 44100 gives 1200 ms of sound; the 400 ms margin puts the release
                // at about 1.6 s.
                Thread.sleep((pcm.size * 1000L / sr) + 400) // durée du son + marge
                track.release()
            } catch (_: Throwable) {}
        }
        // The thread is marked daemon, and any Throwable inside it is swallowed, so a failed chime
        // stays silent.
        t.isDaemon = true; t.start()
    }

    /** Ajoute en fin de menu le test du son, la garde (TV seulement) et l'historique Bluetooth. */
    private fun tail(a: Activity, e: ArrayList<GtvEntry>) {
        val c = LangueApp.envelopper(a)
        // The test entry plays the chime and rebuilds the menu with firstTry false.
        e += GtvEntry(s(c, R.string.audio_test_titre), s(c, R.string.audio_test_desc), "") {
            chime(); menu(a, firstTry = false)
        }
        // On TV only, the entry flips the keep-alive setting, reports the new state and reopens
        // the menu with a fresh first try.
        if (Device.isTv(a)) e += GtvEntry(
            s(c, R.string.audio_garde_titre),
            s(c, if (KeepAlive.enabled(a)) R.string.audio_garde_oui else R.string.audio_garde_non)
        ) {
            KeepAlive.setEnabled(a, !KeepAlive.enabled(a))
            Actions.toast(a, s(c, if (KeepAlive.enabled(a)) R.string.audio_toast_garde_on else R.string.audio_toast_garde_off))
            menu(a)
        }
        // Reads the history back newest first.
        val log = prefs(a).getString("btLog", "").orEmpty()
            .lines().filter { it.isNotBlank() }.reversed()
        // The entry appears only when at least one line exists; its subtitle counts all stored
        // lines, while the dialog lists the 12 newest.
        if (log.isNotEmpty()) e += GtvEntry(
            s(c, R.string.audio_histo_titre),
            n(c, R.plurals.audio_histo_desc, log.size, log.size)
        ) {
            val locale = LangueApp.locale(c)
            AlertMolette(a, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(s(c, R.string.audio_histo_dlg_titre))
                .setMessage(log.take(12).joinToString(System.lineSeparator()) { l ->
                    val p = l.split('|')
                    // A first field that is not a number is shown raw instead of as a date. "+"
                    // means connected and any other sign disconnected; an empty name shows the
                    // default speaker label.
                    val millis = p.getOrNull(0)?.toLongOrNull()
                    val date = if (millis != null) {
                        "${Fmt.date(millis, locale)} ${Fmt.heure(millis, locale)}"
                    } else (p.getOrNull(0).orEmpty())
                    val kind = if (p.getOrNull(1) == "+") R.string.audio_histo_connectee else R.string.audio_histo_deconnectee
                    s(c, kind, date, p.getOrNull(2).orEmpty().ifEmpty { s(c, R.string.audio_enceinte_defaut) })
                })
                .setPositiveButton(s(c, R.string.commun_ok), null)
                .show()
        }
    }

    /** Coupe l'audio Bluetooth (A2DP) des appareils connectés, par réflexion sur
     *  `BluetoothA2dp.disconnect`. */
    @SuppressLint("MissingPermission")
    internal fun disconnectBluetoothAudio(a: Activity) {
        // Returns without doing anything when there is no Bluetooth adapter.
        val adapter = (a.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter ?: return
        android.util.Log.i("", "disconnectBluetoothAudio : demande de proxy A2DP")
        adapter.getProfileProxy(a.applicationContext, object : BluetoothProfile.ServiceListener {
            override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
                android.util.Log.i("", "disconnectBluetoothAudio : proxy connecté, appareils=${proxy.connectedDevices.map { it.name }}")
                try {
                    // Looks up the hidden disconnect method once and calls it for each connected
                    // device. Failures are logged one by one, so one failure does not stop the
                    // rest.
                    val m = BluetoothA2dp::class.java.getMethod("disconnect", BluetoothDevice::class.java)
                    proxy.connectedDevices.forEach {
                        try {
                            val r = m.invoke(proxy, it)
                            android.util.Log.i("", "disconnect(${it.name}) -> $r")
                        } catch (ex: Exception) {
                            android.util.Log.w("", "disconnect(${it.name}) a échoué : $ex")
                        }
                    }
                } catch (ex: Exception) { android.util.Log.w("", "déconnexion A2DP : $ex") }
                // The proxy is closed after the loop, whatever the outcome.
                try { adapter.closeProfileProxy(BluetoothProfile.A2DP, proxy) } catch (_: Exception) {}
            }
            override fun onServiceDisconnected(profile: Int) {}
        }, BluetoothProfile.A2DP)
    }

    /** Menu de choix de la sortie audio. `firstTry` : premier affichage (sur Android 14+, l'annuaire
     *  peut ne pas être encore rempli). */
    fun menu(a: Activity, firstTry: Boolean = true) {
        // On Android 14+ the MediaRouter2 menu is tried first; a false result or a throw continues
        // to the device list.
        if (Build.VERSION.SDK_INT >= 34) {
            // This local Boolean hides the shown dialog field within this branch.
            val shown = try { menu14(a, firstTry) } catch (t: Throwable) {
                // Écran Android 14 impossible : repli sur la liste des périphériques.
                Log.w("", "Sortie audio : écran Android 14 impossible (${t.javaClass.simpleName})"); false
            }
            if (shown) return
        }
        val c = LangueApp.envelopper(a)

        val am = a.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // On écarte le sous-mixage distant et la téléphonie.
        val outputs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).filter {
            it.type != AudioDeviceInfo.TYPE_REMOTE_SUBMIX && it.type != AudioDeviceInfo.TYPE_TELEPHONY
        }
        // null means the permission is missing and empty means nothing is bonded; each case adds
        // its own leading entry below.
        val bonded = this@AudioOut.bonded(a)
        // Any Bluetooth output present is taken to mean Bluetooth carries the sound; this sets the
        // current flags and click actions below.
        val preferredBt = outputs.any { it.type in BT }
        // Rank 0 is the current output, 2 another non-Bluetooth output, and 3 a bonded device that
        // is not connected.
        class Row(val rank: Int, val entry: GtvEntry)
        val entries = ArrayList<Row>()

        if (bonded != null) {
            for (d in bonded) {
                // A null name falls back to the device address.
                val name = d.name ?: d.address
                // A bonded device counts as connected when some Bluetooth output matches its
                // address or its product name.
                val connected = outputs.any { it.type in BT &&
                    (it.address == d.address || it.productName?.toString() == name) }
                val group = if (connected) 0 else 3
                entries += Row(group, GtvEntry(
                    (if (connected) "" else "") + name,
                    s(c, if (connected) R.string.audio_row_bt_actuelle else R.string.audio_row_bt_hors)
                ) {
                    // A connected entry only confirms with a toast; a disconnected one starts the
                    // wake sequence.
                    if (connected) Actions.toast(a, s(c, R.string.audio_toast_son_enceinte)) else wake(a, d)
                })
            }
        }
        // Avec une sortie HDMI, le haut-parleur intégré n'est pas proposé.
        val hdmi = outputs.firstOrNull { it.type == AudioDeviceInfo.TYPE_HDMI ||
            it.type == AudioDeviceInfo.TYPE_HDMI_ARC || it.type == AudioDeviceInfo.TYPE_HDMI_EARC }

        // Bluetooth outputs are left to the bonded rows; the built-in speaker is hidden whenever
        // HDMI exists.
        val routes = outputs.filter { it.type !in BT && (hdmi == null || it.type != AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) }
        for (d in routes) {
            // A non-Bluetooth row is current only when no Bluetooth output exists: the HDMI device
            // if there is one, else the built-in speaker. Example: HDMI plus speaker and no
            // Bluetooth shows only the HDMI row, marked current.
            val active = !preferredBt && (d === hdmi || (hdmi == null && d.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER))
            // Below Android 12 the reflective A2DP disconnect is used; from 12 on, the user is
            // sent to settings instead.
            val deconnexionPossible = Build.VERSION.SDK_INT < 31
            val group = if (active) 0 else 2
            entries += Row(group, GtvEntry(
                (if (active) "" else "") + label(c, d),
                s(c, when {
                    active -> R.string.audio_sortie_actuelle
                    !preferredBt -> R.string.audio_disponible
                    deconnexionPossible -> R.string.audio_deconnecter_desc
                    else -> R.string.audio_revenir_desc
                })
            ) { when {
                // While Bluetooth is active on older versions, markSwitch stamps the time, A2DP is
                // disconnected and the menu is rebuilt 1200 ms later.
                preferredBt && deconnexionPossible -> {
                    markSwitch(); disconnectBluetoothAudio(a)
                    Actions.toast(a, s(c, R.string.audio_toast_deconnexion))
                    Handler(Looper.getMainLooper()).postDelayed({ menu(a, firstTry = false) }, 1200)
                }
                preferredBt -> if (!Device.isTv(a)) GtvPanel.system(a, android.provider.Settings.ACTION_BLUETOOTH_SETTINGS)
                    else { Actions.toast(a, s(c, R.string.audio_toast_deconnecter_tv)); GtvPanel.system(a, android.provider.Settings.ACTION_SETTINGS) }
                else -> Actions.toast(a, s(c, R.string.audio_toast_son_ici))
            } })
        }
        val entries0 = ArrayList<GtvEntry>()
        // The permission request comes first when bonded devices cannot be read.
        if (bonded == null) entries0.add(GtvEntry(s(c, R.string.audio_afficher_titre), s(c, R.string.audio_afficher_desc)) {
            a.requestPermissions(arrayOf(android.Manifest.permission.BLUETOOTH_CONNECT), 7431)
            Actions.toast(a, s(c, R.string.audio_toast_accepter))
        })
        // Permission accordée mais aucun appareil appairé : inviter à en ajouter un.
        else if (bonded.isEmpty()) entries0.add(GtvEntry(s(c, R.string.audio_ajouter_titre), s(c, R.string.audio_ajouter_desc)) {
            GtvPanel.system(a, android.provider.Settings.ACTION_SETTINGS)
        })
        // The permission or add-device entry stays first, followed by rows in rank order; the
        // stable sort keeps the bonded order within a rank.
        entries0.addAll(entries.sortedBy { it.rank }.map { it.entry })

        tail(a, entries0)

        present(a, s(c, R.string.audio_desc_appareils), entries0)
    }

    /** Accès aux sorties du système par MediaRouter2 (Android 14+). */
    internal object Sys {
        /**
         * Controller callback currently registered, kept so watch can unregister it.
         */
        private var ctrlCb: MediaRouter2.ControllerCallback? = null
        /**
         * Called from both router callbacks on the main executor; menu14 sets it and present
         * clears it.
         */
        @Volatile var onChange: (() -> Unit)? = null
        private var routeCb: MediaRouter2.RouteCallback? = null
        /**
         * Permission state at the last registration; a change forces the callbacks to be
         * registered again.
         */
        private var withPermission = false

        /** Écoute les changements de sorties ; réinscrit les callbacks si l'autorisation a changé. */
        fun watch(c: Context, granted: Boolean) {
            val router = MediaRouter2.getInstance(c.applicationContext)
            val oldRouteCb = routeCb
            // Callbacks already registered with the same permission state: nothing changes, so
            // repeated menu calls do not pile up callbacks.
            if (oldRouteCb != null && withPermission == granted) return
            if (oldRouteCb != null) {
                try { router.unregisterRouteCallback(oldRouteCb) } catch (_: Exception) {}
            }
            val oldCtrlCb = ctrlCb
            if (oldCtrlCb != null) {
                try { router.unregisterControllerCallback(oldCtrlCb) } catch (_: Exception) {}
            }
            val rc = object : MediaRouter2.RouteCallback() {
                override fun onRoutesUpdated(routes: List<MediaRoute2Info>) {
                    onChange?.invoke()
                }
            }
            val cc = object : MediaRouter2.ControllerCallback() {
                override fun onControllerUpdated(controller: MediaRouter2.RoutingController) {
                    onChange?.invoke()
                }
            }
            // Discovery asks for live-audio routes without active scanning.
            val preference = RouteDiscoveryPreference.Builder(
                listOf("android.media.route.feature.LIVE_AUDIO"), false).build()
            // Both callbacks run on the main executor, so onChange and the menu rebuild stay on
            // the UI thread.
            router.registerRouteCallback(c.applicationContext.mainExecutor, rc, preference)
            router.registerControllerCallback(c.applicationContext.mainExecutor, cc)
            routeCb = rc
            ctrlCb = cc
            withPermission = granted
        }

        /**
         * Keeps only system routes.
         */
        fun routes(c: Context): List<MediaRoute2Info> =
            MediaRouter2.getInstance(c.applicationContext).routes.filter { it.isSystemRoute }

        /**
         * Ids of the routes the system controller currently plays to.
         */
        fun selectedIds(c: Context): Set<String> =
            MediaRouter2.getInstance(c.applicationContext).systemController.selectedRoutes.map { it.id }.toSet()

        fun select(c: Context, route: MediaRoute2Info) {
            // transferTo may throw; menu14 catches the exception and reports it.
            MediaRouter2.getInstance(c.applicationContext).transferTo(route)
        }

        /**
         * Returns the framework's answer, and false if the call throws.
         */
        fun systemSwitcher(c: Context): Boolean = try {
            MediaRouter2.getInstance(c.applicationContext).showSystemOutputSwitcher()
        } catch (_: Exception) { false }
    }
}
