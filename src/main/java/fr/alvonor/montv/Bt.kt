package fr.alvonor.montv

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.InputDevice
import java.lang.reflect.InvocationTargetException
import kotlin.math.roundToInt

/**
 * Menu Bluetooth : les appareils associés (état de connexion, batterie, sortie du son) et l'accès
 * aux réglages Bluetooth du SYSTÈME (liste des appareils, fiche d'un appareil, association).
 * L'état de connexion est lu directement quand le système le permet, sinon déduit de la sortie
 * audio, du service Bluetooth ou des périphériques d'entrée présents.
 */
object Bt {

    private const val TAG = "MonTVDiag"

    /** Genres d'appareils (Dev.kind). */
    private const val OTHER = 0
    private const val AUDIO = 1
    private const val INPUT = 2

    /** Demande de la permission BLUETOOTH_CONNECT (Android 12+). */
    const val PERMISSION_REQUEST = 7432

    /** Ouvre une page des réglages du SYSTÈME à partir d'une slice. */
    private const val SLICE_ACTION = "android.settings.SLICE_SETTINGS"

    /** Fournisseurs de slices Bluetooth connus, essayés dans l'ordre. */
    private val SLICE_AUTHORITIES = listOf(
        "com.google.android.tv.btservices.settings.sliceprovider",
        "com.android.tv.settings.accessories.sliceprovider",
    )

    /**
     * Trouve l'autorité de la slice Bluetooth du SYSTÈME, ou null si on ne peut pas. Cela vérifie
     * que l'intention SLICE_SETTINGS est réellement servie sur CET appareil (activité exportée et
     * permission accordée), puis garde la première des autorités connues qui est installée.
     */
    private fun sliceAuthority(c: Context): String? = try {
        val pm = c.packageManager
        val ri = pm.resolveActivity(Intent(SLICE_ACTION), 0)
        val ai = ri?.activityInfo
        // Resolving the action is not enough: starting a non-exported activity, or one guarded by
        // a permission this app lacks, throws, so either case counts as no slice access.
        if (ai == null || !ai.exported || (ai.permission != null && c.checkSelfPermission(ai.permission) != PackageManager.PERMISSION_GRANTED)) null
        else SLICE_AUTHORITIES.firstOrNull { pm.resolveContentProvider(it, 0) != null }
    } catch (_: Exception) { null }

    /** Un accès direct (par la slice ou par le réglage Bluetooth du téléphone) est-il disponible ici ? */
    private fun direct(c: Context): Boolean {
        if (sliceAuthority(c) != null) return true
        // On a TV the phone-style Bluetooth settings screen does not count as direct access; only
        // the slice does there.
        return !Device.isTv(c) && try {
            Intent(Settings.ACTION_BLUETOOTH_SETTINGS).resolveActivity(c.packageManager) != null
        } catch (_: Exception) { false }
    }

    /**
     * Compare deux adresses Bluetooth. Le système peut masquer le préfixe de celle qu'il expose
     * (« XX:XX:XX:XX:XX:C6 ») : il n'en reste que le suffixe. On accepte donc aussi cette
     * correspondance partielle.
     */
    private fun sameAddress(x: String, y: String): Boolean {
        // An empty address never matches, so an audio output without an address falls back to
        // matching by name.
        if (x.isEmpty()) return false
        if (x.equals(y, true)) return true
        // Only x may be masked, so the masked address must come first. Both sides must be full
        // 17-character addresses, and only the last five characters are compared, e.g.
        // "XX:XX:XX:XX:AB:C6" matches "12:34:56:78:AB:C6".
        if (x.length == 17 && y.length == 17 && x.startsWith("XX", true)) {
            return x.takeLast(5).equals(y.takeLast(5), true)
        }
        return false
    }

    /** Lance l'intention. Renvoie true si l'écran visé a pu s'ouvrir, false sinon. */
    internal fun start(a: Activity, i: Intent): Boolean = try { a.startActivity(i); true } catch (_: Exception) { false }

    /** Ouvre une page des réglages Bluetooth du SYSTÈME par sa slice. Renvoie true si l'écran s'est ouvert. */
    private fun slice(a: Activity, path: String): Boolean {
        val authority = sliceAuthority(a) ?: return false
        val i = Intent(SLICE_ACTION).putExtra("slice_uri", "content://$authority/$path")
        return start(a, i)
    }

    /** La liste des appareils Bluetooth du système (chaque appareil s'y ouvre au toucher). */
    fun openSystemList(a: Activity): Boolean {
        val ok = slice(a, "general") || start(a, Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
        Log.i(TAG, "Bluetooth : écran des appareils du système → ${if (ok) "ouvert" else "introuvable"}")
        return ok
    }

    /** La fiche d'UN appareil dans les réglages système (de quoi le rallumer). Repli : la liste. */
    fun openSystemDevice(a: Activity, address: String): Boolean {
        val ok = slice(a, "device/$address")
        Log.i(TAG, "Bluetooth : fiche d'un appareil dans les réglages → ${if (ok) "ouverte" else "indisponible, liste à la place"}")
        // The list is tried only when the device page could not open, so the log above reports the
        // fallback before it happens.
        return ok || openSystemList(a)
    }

    /**
     * L'écran pour ASSOCIER une nouvelle manette. Sur Android TV il existe un écran dédié ;
     * ailleurs, ou s'il manque, la liste des appareils du système.
     * Renvoie true si MonTV a pu ouvrir l'un de ces écrans.
     */
    fun openPairing(a: Activity): Boolean {
        // Short-circuit: off a TV the dedicated pairing action is never tried.
        val dedie = Device.isTv(a) && start(a, Intent(PAIR_ACTION))
        Log.i(TAG, "Bluetooth : écran d'association → ${if (dedie) "ouvert" else "indisponible, liste à la place"}")
        return dedie || openSystemList(a)
    }

    /** Ouvre l'écran dédié d'association de manette du système (Android TV). */
    private const val PAIR_ACTION = "com.google.android.intent.action.CONNECT_INPUT"

    /** Android 12+ : a-t-on la permission Bluetooth ? (Avant 12, le simple fait d'être déclaré suffit.) */
    fun granted(c: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            c.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED

    /**
     * Null when the device has no Bluetooth or the service cannot be obtained; every caller treats
     * null as "Bluetooth unavailable".
     */
    private fun adapter(c: Context) = try { (c.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter } catch (_: Exception) { null }

    /** Sorties audio Bluetooth actuellement présentes. */
    private fun connectedA2dp(c: Context): List<AudioDeviceInfo> {
        val am = c.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return try {
            am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).filter { it.type in AudioOut.BT }
        } catch (_: Exception) { emptyList() }
    }

    private fun devices(c: Context, ad: BluetoothAdapter): List<Dev> {
        // Without the permission this may throw; the menu then shows an empty list instead of
        // failing.
        val bonded = try { ad.getBondedDevices()?.toList() ?: emptyList() } catch (_: Exception) { emptyList() }
        val a2dp = connectedA2dp(c)
        // Le son passe-t-il en ce moment par une sortie Bluetooth ?
        val son = AudioOut.mediaRoute(c)
        // When this is true, son is never null, which the son!! used for routage relies on.
        val roulePar = son != null && son.first in AudioOut.BT
        // Service Bluetooth, pour lire l'état de connexion GATT en repli.
        val service = c.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        // Counts only devices whose connection state was read directly, for the log below.
        var decomptees = 0
        val out = bonded.mapNotNull { d ->
            try {
                // The user-set alias exists only from Android 11; blank or unreadable values fall
                // through to the name, then to the default label.
                val alias = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) (try { d.alias } catch (_: Exception) { null }) else null
                val name = alias?.takeIf { it.isNotBlank() }
                    ?: (try { d.name } catch (_: Exception) { null })?.takeIf { it.isNotBlank() }
                    ?: s(LangueApp.envelopper(c), R.string.bt_defaut_nom)
                val cls = try { d.bluetoothClass } catch (_: Exception) { null }
                // Audio is checked before input, so a device that matches both is classed as
                // AUDIO.
                val isAudio = cls?.majorDeviceClass == BluetoothClass.Device.Major.AUDIO_VIDEO ||
                    (cls?.hasService(BluetoothClass.Service.RENDER) == true)
                // The name pattern catches input devices whose class is missing or not PERIPHERAL.
                val isInput = cls?.majorDeviceClass == BluetoothClass.Device.Major.PERIPHERAL || inputWords.containsMatchIn(name)
                val kind = when { isAudio -> AUDIO; isInput -> INPUT; else -> OTHER }
                // L'appareil figure-t-il parmi les sorties audio Bluetooth (par adresse, sinon par nom) ?
                val audio = a2dp.any {
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && sameAddress(it.address ?: "", d.address)) ||
                        it.productName?.toString() == name
                }
                // État de connexion lu directement (BluetoothDevice.isConnected, par réflexion) quand c'est permis.
                val etat: Boolean? = runCatching {
                    // Any failure, including a blocked hidden method or a refused permission,
                    // gives null and hands over to the fallbacks below.
                    BluetoothDevice::class.java.getMethod("isConnected").invoke(d) as? Boolean
                }.getOrNull()
                if (etat != null) decomptees++
                // Sinon, replis : sortie audio présente, connexion GATT du service, puis périphérique d'entrée présent.
                val connected: Boolean? = when {
                    // Order matters. A direct read always wins. Being listed as an audio output
                    // means connected. An audio device missing from the outputs is taken as
                    // disconnected. A GATT link means connected. An input device is judged by
                    // whether it is present. Anything else stays null, meaning unknown.
                    etat != null -> etat
                    audio -> true
                    kind == AUDIO -> false
                    service != null && try {
                        service.getConnectionState(d, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED
                    } catch (_: Exception) { false } -> true
                    kind == INPUT -> inputPresent(name)
                    else -> null
                }
                // Cet appareil audio reçoit-il le son en ce moment ?
                val routage = kind == AUDIO && connected != false && roulePar &&
                    (sameAddress(son!!.second, d.address) || (audio && a2dp.size == 1))
                // routage needs a match on the address reported by the media route. Without one,
                // it accepts this device only when it is the single Bluetooth output.
                Dev(d, name, kind, connected, battery(d, name), routage)
            } catch (_: Exception) { null }
        }
        // batteryNote is overwritten for each device, so it reports the last battery read.
        Log.i(TAG, "Bluetooth : état de connexion lu directement pour $decomptees appareil(s) sur ${bonded.size} · batterie : $batteryNote")
        // Les connectés d'abord, puis le reste par nom.
        return out.sortedWith(compareBy<Dev> { if (it.connected == true) 0 else 1 }.thenBy { it.name.lowercase() })
    }

    /** Mots d'un nom d'appareil qui désignent une télécommande, une manette, un clavier ou une souris. */
    private val inputWords = Regex("(?i)remote|t[ée]l[ée]commande|manette|controller|gamepad|keyboard|clavier|mouse|souris")

    /** Un périphérique d'entrée de ce nom (externe, quand le système le précise) est-il présent ? */
    private fun inputPresent(name: String): Boolean = try {
        InputDevice.getDeviceIds().any { id ->
            val dev = InputDevice.getDevice(id)
            // Before Android 10 isExternal cannot be checked, so any input device with the same
            // name counts.
            dev != null && dev.name == name && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || dev.isExternal)
        }
    } catch (_: Exception) { false }

    /** Icône du menu selon le genre d'appareil. */
    private fun icon(v: Dev): String = when (v.kind) {
        AUDIO -> if (v.connected == false) "speaker-off" else "speaker"
        INPUT -> "gamepad"
        else -> "bluetooth"
    }

    /** Résultat de la dernière lecture directe de la batterie, pour le journal. */
    private var batteryNote = "non lue"

    /** Niveau de charge en pourcentage, ou -1 s'il n'est pas connu. */
    private fun battery(d: BluetoothDevice, name: String): Int {
        // D'abord la lecture directe (getBatteryLevel, par réflexion).
        var level: Int? = null
        // The hidden method may be missing or refused. The cause is taken from
        // InvocationTargetException so the log names the real exception.
        try {
            level = BluetoothDevice::class.java.getMethod("getBatteryLevel").invoke(d) as? Int
        } catch (e: Throwable) {
            val cause = (e as? InvocationTargetException)?.targetException
            batteryNote = "lecture directe refusée (${(cause ?: e).javaClass.simpleName})"
        }
        if (level != null) batteryNote = "lecture directe permise"
        // A value outside 0..100, such as a negative "unknown", falls through to the input-device
        // fallback even though the read succeeded.
        if (level != null && level in 0..100) return level
        // Repli : le niveau publié par le périphérique d'entrée correspondant (Android 12+).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) try {
            for (id in InputDevice.getDeviceIds()) {
                val dev = InputDevice.getDevice(id) ?: continue
                if (dev.name != name || !dev.isExternal) continue
                val b = dev.batteryState
                // capacity is a fraction from 0 to 1 and NaN when unknown, e.g. 0.874 → 87.
                if (b.isPresent && !b.capacity.isNaN()) return (b.capacity * 100).roundToInt().coerceIn(0, 100)
            }
        } catch (_: Throwable) {}
        // -1 means unknown. summary and the battery count both skip it.
        return -1
    }

    /** Libellé court de l'état pour la vignette : « Aucun », « 1 connecté », « 3 connectés »… */
    fun tileState(c: Context): String? = try {
        val ad = adapter(c)
        val r = LangueApp.envelopper(c)   // la vignette suit la langue de l'application
        when {
            ad == null -> s(r, R.string.bt_tuile_indispo)
            !ad.isEnabled -> s(r, R.string.bt_tuile_desactive)
            // Without the permission the tile shows nothing rather than a misleading count.
            !granted(c) -> null                    // pas d'autorisation : la vignette reste muette
            else -> {
                // Ce qui compte, c'est ce qui est CONNECTÉ en ce moment, pas ce qui a seulement été associé.
                val count = devices(c, ad).count { it.connected == true }
                // count is passed twice: once to choose the plural form, once as the format
                // argument.
                if (count == 0) s(r, R.string.bt_tuile_aucun) else n(r, R.plurals.bt_tuile_connectes, count, count)
            }
        }
    } catch (_: Throwable) { null }

    /** Ses capacités en une ligne : état de connexion, qui reçoit le son, batterie. */
    private fun summary(lc: Context, v: Dev): String {
        val parts = mutableListOf(
            when (v.connected) {
                true -> s(lc, R.string.bt_etat_connecte)
                false -> s(lc, R.string.bt_etat_non_connecte)
                else -> s(lc, R.string.bt_etat_associe)
            },
        )
        if (v.audioActive) parts += s(lc, R.string.bt_son_actuel)
        if (v.battery >= 0) parts += s(lc, R.string.bt_batterie, v.battery)
        return parts.joinToString(" · ")
    }

    /** Le menu Bluetooth. */
    fun menu(a: Activity) {
        val lc = LangueApp.envelopper(a)   // les libellés du menu suivent la langue de l'application
        val tv = Device.isTv(a)
        val ad = adapter(a)
        val autorise = granted(a)
        // isEnabled may throw; that case is treated like Bluetooth off.
        val actif = ad != null && try { ad.isEnabled } catch (_: Exception) { false }
        val entries = mutableListOf<GtvEntry>()

        // Only the first failing condition adds an entry, so the user always sees just one
        // blocking step.
        when {
            ad == null -> entries += GtvEntry.info(
                s(lc, R.string.bt_indispo_titre), s(lc, R.string.bt_indispo_desc), "bluetooth-off")
            !autorise -> entries += GtvEntry(
                s(lc, R.string.bt_afficher_titre), s(lc, R.string.bt_afficher_desc), "unlock"
            ) {
                // The result comes back through PERMISSION_REQUEST.
                a.requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN), PERMISSION_REQUEST)
            }
            !actif -> entries += GtvEntry(
                s(lc, R.string.bt_activer_titre), s(lc, R.string.bt_activer_desc), "power"
            ) {
                // La demande officielle d'activation du Bluetooth ; sinon la liste des appareils du système,
                // et en dernier recours les réglages généraux.
                if (!start(a, Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)) && !openSystemList(a)) {
                    GtvPanel.system(a, Settings.ACTION_SETTINGS)
                }
                // Every action ends by rebuilding the menu, and present closes the previous window
                // first.
                menu(a)
            }
        }

        if (ad != null) {
            entries += GtvEntry(
                s(lc, R.string.bt_associer_titre), s(lc, R.string.bt_associer_desc), "link"
            ) {
                // L'association se fait dans l'écran du SYSTÈME ; s'il n'y en a pas, on le dit et on ouvre
                // les réglages système.
                if (!openPairing(a)) {
                    Actions.toast(a, s(lc, if (tv) R.string.bt_toast_associer_tv else R.string.bt_toast_reglages_bt))
                    GtvPanel.system(a, Settings.ACTION_SETTINGS)
                }
                menu(a)
            }
        }

        // Stays empty when devices are not listed, which selects the description text further
        // down.
        var shownDevices: List<Dev> = emptyList()
        var txAudio: String? = null
        // Les appareils ne sont listés qu'avec l'autorisation et le Bluetooth activé.
        if (ad != null && autorise && actif) {
            val list = devices(a, ad)
            shownDevices = list
            // The first device receiving the sound names the output in the sound section.
            txAudio = list.firstOrNull { it.audioActive }?.name
            entries += GtvEntry.section(s(lc, if (list.isEmpty()) R.string.bt_section_aucun else R.string.bt_section_associes))
            list.forEach { d ->
                entries += GtvEntry(d.name, summary(lc, d), icon(d)) { onDevice(a, d) }
            }
            val connectes = list.count { it.connected == true }
            val avecBatterie = list.count { it.battery >= 0 }
            Log.i(TAG, "Bluetooth : ${list.size} appareil(s) associé(s) · $connectes connecté(s) · batterie connue pour $avecBatterie")
        }

        entries += GtvEntry.section(s(lc, R.string.bt_section_son))
        // Où passe le son : l'appareil Bluetooth qui le reçoit, une sortie Bluetooth, ou le type de sortie.
        val media = AudioOut.mediaRoute(a)
        entries += GtvEntry(
            s(lc, R.string.bt_son_titre),
            when {
                txAudio != null -> s(lc, R.string.bt_son_actuel_nom, txAudio)
                media != null && media.first in AudioOut.BT -> s(lc, R.string.bt_son_actuel_bt)
                media != null -> s(lc, R.string.bt_son_actuel_type, AudioOut.typeName(lc, media.first))
                else -> s(lc, R.string.bt_son_choisir)
            },
            "volume",
        ) { AudioOut.open(a) { menu(a) } }

        // Sur téléviseur seulement : l'option KeepAlive.
        if (tv) entries += GtvEntry.toggle(
            s(lc, R.string.audio_garde_titre), s(lc, R.string.bt_garde_desc), "clock",
            { KeepAlive.enabled(a) }, { KeepAlive.setEnabled(a, it) },
        )

        entries += GtvEntry.section(s(lc, R.string.bt_section_systeme))
        entries += GtvEntry(
            s(lc, if (tv) R.string.bt_systeme_tv_titre else R.string.bt_systeme_titre),
            s(lc, R.string.bt_systeme_desc), "remote"
        ) {
            // La liste des appareils Bluetooth du système ; à défaut, les réglages généraux (avec un guide sur TV).
            if (!openSystemList(a)) {
                if (tv) Actions.toast(a, s(lc, R.string.bt_toast_accessoires_tv))
                GtvPanel.system(a, Settings.ACTION_SETTINGS)
            }
            menu(a)
        }

        present(a,
            when {
                ad == null -> s(lc, R.string.bt_desc_sans_fil)
                !autorise -> s(lc, R.string.bt_desc_sans_fil)
                !actif -> s(lc, R.string.bt_desc_sans_fil)
                shownDevices.isEmpty() -> s(lc, if (tv) R.string.bt_desc_aucun_tv else R.string.bt_desc_aucun)
                // Only checked when devices are shown; without devices the "none" text takes
                // precedence.
                direct(a) -> s(lc, R.string.bt_desc_direct)   // accès direct disponible (slice ou réglage Bluetooth)
                else -> s(lc, R.string.bt_desc_indirect)
            },
            entries
        )
    }

    /** Ouvre la fiche de l'appareil dans les réglages système, sinon les réglages généraux, puis réaffiche le menu. */
    internal fun onDevice(a: Activity, v: Dev) {
        val lc = LangueApp.envelopper(a)
        // On ouvre la page de CET appareil dans les réglages Bluetooth du système, où l'on peut le rallumer.
        val address = try { v.d.address } catch (_: Exception) { null }
        // A missing or unreadable address goes straight to the general settings fallback.
        val ok = address != null && openSystemDevice(a, address)
        if (ok) Actions.toast(a, if (v.connected == false) s(lc, R.string.bt_toast_allumez, v.name) else s(lc, R.string.bt_toast_fiche_actions))
        else {
            Actions.toast(a, if (Device.isTv(a)) s(lc, R.string.bt_toast_fiche_tv, v.name) else s(lc, R.string.bt_toast_reglages_bt))
            GtvPanel.system(a, Settings.ACTION_SETTINGS)
        }
        menu(a)
    }

    /** La fenêtre Bluetooth affichée. On n'en garde qu'UNE à la fois : la précédente est fermée avant d'ouvrir la suivante. */
    private var shown: Dialog? = null

    /** Affiche le menu et le réaffiche quand l'état Bluetooth change ou quand la fenêtre revient au premier plan. */
    private fun present(a: Activity, description: String, e: List<GtvEntry>) {
        // The old window's dismiss listener clears shown only if it still points to that window,
        // so closing it cannot wipe the new one.
        try { shown?.takeIf { it.isShowing }?.dismiss() } catch (_: Exception) {}
        val dialog = GtvMenu.show(a, "Bluetooth", description, e).also { shown = it }
        val handler = Handler(Looper.getMainLooper())
        val reafficher = Runnable {
            // Seulement si c'est TOUJOURS cette fenêtre-là qui est affichée.
            if (shown === dialog && dialog.isShowing && !a.isFinishing && !a.isDestroyed) menu(a)
        }
        val r = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                // Debounce: a burst of Bluetooth broadcasts within 800 ms gives a single redraw.
                handler.removeCallbacks(reafficher)
                handler.postDelayed(reafficher, 800)   // un court délai avant de réafficher
            }
        }
        // On écoute via le contexte de l'application, et on se désinscrit à la fermeture (onDismiss).
        val appli = a.applicationContext
        // Tracks registration so onDismiss unregisters only a receiver that was actually
        // registered; unregistering an unknown receiver throws.
        var ecoute = false
        try {
            val f = IntentFilter().apply {
                addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
                addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            }
            // From Android 13 the receiver's export state is given explicitly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                appli.registerReceiver(r, f, Context.RECEIVER_EXPORTED)
            else appli.registerReceiver(r, f)
            ecoute = true
        } catch (_: Exception) {}

        // Quand la fenêtre perd le focus (un écran système s'ouvre par-dessus), on le note ; à son retour
        // au premier plan, on réaffiche le menu une fois.
        var absente = false
        try {
            // The first focus gain does nothing, because absente starts false. Only a return after
            // a loss triggers one redraw, 300 ms later.
            dialog.window?.decorView?.viewTreeObserver?.addOnWindowFocusChangeListener { aLeFocus ->
                when {
                    !aLeFocus -> absente = true
                    absente -> { absente = false; handler.removeCallbacks(reafficher); handler.postDelayed(reafficher, 300) }
                }
            }
        } catch (_: Exception) {}

        // If the activity is destroyed while the window is still showing, onDismiss never runs,
        // so the same cleanup happens when the activity is destroyed.
        val suivi = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityDestroyed(x: Activity) {
                if (x !== a) return
                handler.removeCallbacks(reafficher)
                if (ecoute) try { appli.unregisterReceiver(r) } catch (_: Exception) {}
                ecoute = false
                try { a.application.unregisterActivityLifecycleCallbacks(this) } catch (_: Exception) {}
                if (shown === dialog) shown = null
            }
            override fun onActivityCreated(x: Activity, b: Bundle?) {}
            override fun onActivityStarted(x: Activity) {}
            override fun onActivityResumed(x: Activity) {}
            override fun onActivityPaused(x: Activity) {}
            override fun onActivityStopped(x: Activity) {}
            override fun onActivitySaveInstanceState(x: Activity, b: Bundle) {}
        }
        try { a.application.registerActivityLifecycleCallbacks(suivi) } catch (_: Exception) {}

        dialog.setOnDismissListener {
            // Cancels any pending redraw so a closed menu is not reopened.
            handler.removeCallbacks(reafficher)
            if (ecoute) try { appli.unregisterReceiver(r) } catch (_: Exception) {}
            ecoute = false
            try { a.application.unregisterActivityLifecycleCallbacks(suivi) } catch (_: Exception) {}
            if (shown === dialog) shown = null
        }
    }

    /**
     * connected is null when unknown and battery is -1 when unknown. audioActive marks the device
     * currently receiving the sound.
     */
    class Dev(
        val d: BluetoothDevice,
        val name: String,
        val kind: Int,          // 1 = écouteurs / audio, 2 = manette / télécommande, 0 = autre
        val connected: Boolean?, // connecté ou non, ou null si inconnu
        val battery: Int,
        val audioActive: Boolean,
    )
}
