/*
 * Builds a JSON report of the device's hardware and system state from Android platform services
 * and from readable /proc and /sys files, for diagnostics. The public collecter runs each section
 * builder through a local wrapper that turns a thrown exception into an error entry, so one
 * failing section never stops the others. The file-reading helpers lire and noms return null or an
 * empty list instead of throwing, which lets sections record that a file was unreadable and carry
 * on. The GPU section creates and then tears down an EGL context only when asked. Finally limiter
 * shrinks the largest sections when the serialized result is too long.
 */
package fr.alvonor.montv

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.display.DisplayManager
import android.hardware.usb.UsbManager
import android.media.AudioManager
import android.net.wifi.WifiManager
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.opengl.GLES20
import android.os.BatteryManager
import android.os.Build
import android.util.DisplayMetrics
import android.bluetooth.BluetoothManager
import java.io.File
import java.io.FileInputStream
import org.json.JSONArray
import org.json.JSONObject

/** Collecte de diagnostics matériel au format JSON. */
object DiagMateriel {

    /**
     * Cap on entries kept in the audio, paired Bluetooth and USB device arrays; the matching
     * "nombre" fields still report the full count.
     */
    private const val MAX_LISTE = 40

    /** Collecte toutes les sections ; le GPU (EGL) seulement si [gpu]. Robuste : une
     *  section en erreur n'avorte pas les autres. */
    fun collecter(c: Context, gpu: Boolean): JSONObject {
        val s = JSONObject()
        // Stores the section under nom; if the builder throws, it stores {"erreur": exception
        // class simple name} instead, and the outer runCatching also absorbs a failure of that
        // fallback put.
        fun sect(nom: String, f: () -> JSONObject) {
            runCatching { s.put(nom, f()) }.onFailure {
                runCatching { s.put(nom, JSONObject().put("erreur", it.javaClass.simpleName)) }
            }
        }
        sect("systeme") { systeme(c) }
        sect("son") { son() }
        sect("audio") { audio(c) }
        sect("bluetooth") { bluetooth(c) }
        sect("usb") { usb(c) }
        sect("wifi") { wifi(c) }
        sect("batterie") { batterie(c) }
        sect("capteurs") { capteurs(c) }
        sect("cameras") { cameras(c) }
        sect("affichage") { affichage(c) }
        // When the GPU probe is disabled no EGL call is made, but the key is still present as
        // {"ignore": true} so the key set stays the same either way.
        if (gpu) sect("gpu") { DiagMateriel.gpu() } else s.put("gpu", JSONObject().put("ignore", true))
        return limiter(s)
    }

    /** Replie les gros blocs, dans l'ordre, tant que le JSON dépasse 60 000 caractères. */
    private fun limiter(s: JSONObject): JSONObject {
        // Replacement order; sections not listed here (systeme, wifi, batterie, cameras, gpu) are
        // never replaced, so the result can stay above the limit after all six are folded.
        val ordre = listOf("capteurs", "usb", "bluetooth", "audio", "son", "affichage")
        for (k in ordre) {
            // Re-serializes the whole object on each pass; e.g. at 75 000 characters with a 20
            // 000-character capteurs section, folding capteurs brings it to about 55 000 and the
            // loop stops before usb.
            if (s.toString().length <= 60_000) break
            s.put(k, JSONObject().put("tronque", true))
        }
        return s
    }

    // ---- helpers (lecture sysfs / proc, lecture seule) ----

    private fun lire(chemin: String, max: Int): String? = runCatching {
        // Reads at most max bytes, so longer files are cut silently; any exception, such as a
        // missing or permission-denied path, makes the whole call return null.
        val b = ByteArray(max)
        FileInputStream(File(chemin)).use { fis ->
            var lu = 0
            // read may return fewer bytes than requested, so it loops until the buffer is full or
            // read returns -1 at end of file.
            while (lu < max) {
                val n = fis.read(b, lu, max - lu)
                if (n < 0) break else lu += n
            }
            // Decodes only the bytes actually read, using the platform default charset.
            String(b, 0, lu)
        }
    }.getOrNull()

    /**
     * Lists entry names of a directory, filtered and sorted alphabetically; a path that is not a
     * listable directory, or any exception, yields an empty list.
     */
    private fun noms(dir: String, filtre: (String) -> Boolean = { true }): List<String> =
        runCatching { (File(dir).list() ?: emptyArray<String>()).filter(filtre).sorted() }
            .getOrDefault(emptyList())

    // ---------------------------------------------------------------- SYSTÈME
    private fun systeme(c: Context): JSONObject {
        val pm = c.packageManager
        val o = JSONObject()
            .put("fabricant", MaterielRegles.nettoyer(Build.MANUFACTURER))
            .put("modele", MaterielRegles.nettoyer(Build.MODEL))
            .put("appareil", MaterielRegles.nettoyer(Build.DEVICE))
            .put("materiel", MaterielRegles.nettoyer(Build.HARDWARE))
            .put("carte", MaterielRegles.nettoyer(Build.BOARD))
            .put("sdk", Build.VERSION.SDK_INT)
            .put("abi", Build.SUPPORTED_ABIS.joinToString(","))
            .put("iso", IsoMode.actif(c))
            .put("tv", pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK))
        // Build.SOC_MANUFACTURER and Build.SOC_MODEL exist only from API 31, hence the guard.
        if (Build.VERSION.SDK_INT >= 31) o.put("soc", MaterielRegles.nettoyer("${Build.SOC_MANUFACTURER} ${Build.SOC_MODEL}"))
        return o
    }

    // -------------------------------------------------------------------- SON
    private fun son(): JSONObject {
        val o = JSONObject()
        val cartes = lire("/proc/asound/cards", 8000)
        // Lets the consumer tell an unreadable /proc/asound/cards apart from a readable file that
        // lists no cards.
        o.put("proc_asound_lisible", cartes != null)
        o.put("cartes", JSONArray().also { arr ->
            cartes?.let { texte ->
                MaterielRegles.parseCartes(texte).forEach {
                    arr.put(JSONObject().put("index", it.index).put("id", it.id).put("nom", it.nom))
                }
            }
        })
        // The pcm key is only added when the file is readable.
        lire("/proc/asound/pcm", 8000)?.let { texte ->
            val lignes = JSONArray()
            MaterielRegles.lignes(texte, 24, 100).forEach { lignes.put(it) }
            o.put("pcm", lignes)
        }
        val codecs = JSONArray()
        // Keeps per-card directories: "card0" passes, while "cards" is rejected because its fifth
        // character is not a digit.
        noms("/proc/asound") { it.startsWith("card") && it.length > 4 && it[4].isDigit() }
            .take(8).forEach { cardir ->
                noms("/proc/asound/$cardir") { it.startsWith("codec#") }.take(8).forEach { f ->
                    if (codecs.length() >= 16) return@forEach
                    val txt = lire("/proc/asound/$cardir/$f", 20_000)
                    // Unreadable codec files still get an entry with lisible false and no parsed
                    // fields.
                    val e = JSONObject().put("carte", cardir).put("fichier", f).put("lisible", txt != null)
                    if (txt != null) MaterielRegles.parseCodec(txt).forEach { (k, v) -> e.put(k, v) }
                    codecs.put(e)
                }
            }
        o.put("codecs", codecs)
        return o
    }

    // ------------------------------------------------------------------ AUDIO
    private fun audio(c: Context): JSONObject {
        val am = c.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val o = JSONObject()
        val periph = JSONArray()
        // GET_DEVICES_ALL returns both input and output devices; "sortie" separates them via
        // isSink.
        val devs = am.getDevices(AudioManager.GET_DEVICES_ALL)
        devs.take(MAX_LISTE).forEach { d ->
            val p = JSONObject()
                .put("id", d.id)
                .put("type", MaterielRegles.typeAudio(d.type))
                .put("sortie", d.isSink)
                .put("nom", MaterielRegles.nettoyer(d.productName?.toString()))
            // AudioDeviceInfo.getAddress is only available from API 28.
            if (Build.VERSION.SDK_INT >= 28) p.put("adresse", MaterielRegles.nettoyer(d.address, 40))
            // Empty channel-count or sample-rate arrays are left out rather than written as [].
            val canaux = JSONArray(); d.channelCounts.take(4).forEach { canaux.put(it) }
            if (canaux.length() > 0) p.put("canaux", canaux)
            val rates = JSONArray(); d.sampleRates.take(6).forEach { rates.put(it) }
            if (rates.length() > 0) p.put("taux", rates)
            periph.put(p)
        }
        o.put("peripheriques", periph).put("nombre", devs.size)
        val volumes = JSONArray()
        intArrayOf(AudioManager.STREAM_VOICE_CALL, AudioManager.STREAM_SYSTEM,
            AudioManager.STREAM_RING, AudioManager.STREAM_MUSIC,
            AudioManager.STREAM_ALARM, AudioManager.STREAM_NOTIFICATION).forEach { st ->
            val e = JSONObject().put("flux", MaterielRegles.nomFlux(st))
            // Each stream is queried separately, so a failure on one stream records its error and
            // the others still appear.
            runCatching { e.put("volume", am.getStreamVolume(st)).put("max", am.getStreamMaxVolume(st)) }
                .onFailure { e.put("erreur", it.javaClass.simpleName) }
            // A failing mute query just omits "muet" for that stream.
            runCatching { e.put("muet", am.isStreamMute(st)) }
            volumes.put(e)
        }
        o.put("volumes", volumes)
        o.put("micro_coupe", am.isMicrophoneMute)
            .put("musique_active", am.isMusicActive)
            .put("mode_sonnerie", am.ringerMode)
        // Failure here silently leaves out volume_fixe.
        runCatching { o.put("volume_fixe", am.isVolumeFixed) }
        return o
    }

    // -------------------------------------------------------------- BLUETOOTH
    private fun bluetooth(c: Context): JSONObject {
        val pm = c.packageManager
        val o = JSONObject()
            .put("fonction", pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH))
            .put("fonction_le", pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
        // The safe cast means a missing Bluetooth service reports adaptateur false instead of
        // throwing.
        val bm = c.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter = bm?.adapter
        o.put("adaptateur", adapter != null)
        if (adapter != null) {
            runCatching { o.put("active", adapter.isEnabled).put("etat", MaterielRegles.etatBluetooth(adapter.state)) }
                .onFailure { o.put("etat_erreur", it.javaClass.simpleName) }
            // Listing bonded devices can throw SecurityException when the Bluetooth permission is
            // not granted; that case is reported as "permission_refusee", any other failure by
            // class name.
            runCatching {
                val bonded = adapter.bondedDevices ?: emptySet()
                val arr = JSONArray()
                bonded.take(MAX_LISTE).forEach { d ->
                    arr.put(JSONObject()
                        .put("adresse", MaterielRegles.nettoyer(d.address, 20))
                        .put("nom", MaterielRegles.nettoyer(d.name, 40))
                        .put("classe", MaterielRegles.classeBluetooth(d.bluetoothClass?.majorDeviceClass ?: 0))
                        .put("type", d.type))
                }
                o.put("appaires", arr).put("appaires_nombre", bonded.size)
            }.onFailure { o.put("appaires_erreur", if (it is SecurityException) "permission_refusee" else it.javaClass.simpleName) }
        }
        // The sysfs listing is done whether or not an adapter was found.
        o.put("sys_class_bluetooth", JSONArray().also { a ->
            noms("/sys/class/bluetooth").take(16).forEach { a.put(MaterielRegles.nettoyer(it, 40)) }
        })
        return o
    }

    // -------------------------------------------------------------------- USB
    private fun usb(c: Context): JSONObject {
        val pm = c.packageManager
        val o = JSONObject().put("hote", pm.hasSystemFeature(PackageManager.FEATURE_USB_HOST))
        // Without a USB service the section ends here with gestionnaire false and no device list.
        val um = c.getSystemService(Context.USB_SERVICE) as? UsbManager
            ?: return o.put("gestionnaire", false)
        val liste = um.deviceList.values.toList()
        val arr = JSONArray()
        liste.take(MAX_LISTE).forEach { d ->
            val e = JSONObject()
                .put("vid_pid", "${MaterielRegles.hex4(d.vendorId)}:${MaterielRegles.hex4(d.productId)}")
                .put("classe", MaterielRegles.classeUsb(d.deviceClass))
                .put("sous_classe", d.deviceSubclass)
            // Name lookups are isolated so a failure records noms_erreur but keeps the device's
            // IDs and classes.
            runCatching {
                e.put("produit", MaterielRegles.nettoyer(d.productName))
                    .put("fabricant", MaterielRegles.nettoyer(d.manufacturerName))
            }.onFailure { e.put("noms_erreur", it.javaClass.simpleName) }
            // Records at most the first 8 interface classes per device.
            val ifs = JSONArray()
            (0 until minOf(d.interfaceCount, 8)).forEach { i ->
                ifs.put(MaterielRegles.classeUsb(d.getInterface(i).interfaceClass))
            }
            e.put("interfaces", ifs)
            arr.put(e)
        }
        return o.put("peripheriques", arr).put("nombre", liste.size)
    }

    // ------------------------------------------------------------------- WIFI
    private fun wifi(c: Context): JSONObject {
        val pm = c.packageManager
        val o = JSONObject()
            .put("fonction", pm.hasSystemFeature(PackageManager.FEATURE_WIFI))
            .put("direct", pm.hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT))
        val wm = (c.applicationContext.getSystemService(Context.WIFI_SERVICE)) as? WifiManager
        o.put("gestionnaire", wm != null)
        if (wm != null) {
            runCatching { o.put("active", wm.isWifiEnabled).put("etat", MaterielRegles.etatWifi(wm.wifiState)) }
                .onFailure { o.put("etat_erreur", it.javaClass.simpleName) }
            // A failure of this deprecated query is ignored and bande_5ghz is simply absent.
            runCatching {
                @Suppress("DEPRECATION")
                o.put("bande_5ghz", wm.is5GHzBandSupported)
            }
        }
        // Interfaces réseau lues dans sysfs.
        o.put("interfaces_reseau", JSONArray().also { a ->
            noms("/sys/class/net").take(16).forEach { a.put(MaterielRegles.nettoyer(it, 20)) }
        })
        return o
    }

    // -------------------------------------------------------------- BATTERIE
    private fun batterie(c: Context): JSONObject {
        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns its
        // last Intent without registering anything, so there is nothing to unregister.
        val i = c.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        // A null Intent or a missing EXTRA_PRESENT is reported as no battery, and none of the
        // other fields are written.
        val present = i?.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false) ?: false
        val o = JSONObject().put("presente", present)
        if (i != null && present) {
            val niveau = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            // The level is scaled by EXTRA_SCALE, which defaults to 100 when the extra is absent.
            val echelle = i.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
            // Status, plug state and health are kept as raw platform integers; temperature is in
            // tenths of a degree Celsius, e.g. 312 means 31.2 °C.
            o.put("niveau_pc", MaterielRegles.pourcent(niveau, echelle))
                .put("etat", i.getIntExtra(BatteryManager.EXTRA_STATUS, -1))
                .put("branchee", i.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0))
                .put("sante", i.getIntExtra(BatteryManager.EXTRA_HEALTH, -1))
                .put("temperature_dixiemes_c", i.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1))
        }
        return o
    }

    // --------------------------------------------------------------- CAPTEURS
    private fun capteurs(c: Context): JSONObject {
        val sm = c.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val liste = sm.getSensorList(Sensor.TYPE_ALL)
        val arr = JSONArray()
        // Keeps up to 60 sensors, not MAX_LISTE, while nombre reports the full list size.
        liste.take(60).forEach { s ->
            arr.put(JSONObject().put("nom", MaterielRegles.nettoyer(s.name, 60)).put("type", s.type)
                .put("fabricant", MaterielRegles.nettoyer(s.vendor, 30)))
        }
        return JSONObject().put("nombre", liste.size).put("liste", arr)
    }

    // ---------------------------------------------------------------- CAMERAS
    private fun cameras(c: Context): JSONObject {
        val pm = c.packageManager
        val o = JSONObject().put("fonction", pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY))
        val cm = c.getSystemService(Context.CAMERA_SERVICE) as? CameraManager
            ?: return o.put("gestionnaire", false)
        // If the ID list cannot be read, the section returns early with the error and no nombre or
        // ids.
        val ids = runCatching { cm.cameraIdList }.getOrElse { return o.put("erreur", it.javaClass.simpleName) }
        val arr = JSONArray()
        ids.take(16).forEach { id ->
            val e = JSONObject().put("id", MaterielRegles.nettoyer(id, 20))
            // Characteristics are read per camera so one failing camera only gets face_erreur.
            runCatching {
                val car = cm.getCameraCharacteristics(id)
                e.put("face", MaterielRegles.faceCamera(car.get(CameraCharacteristics.LENS_FACING)))
            }.onFailure { e.put("face_erreur", it.javaClass.simpleName) }
            arr.put(e)
        }
        return o.put("nombre", ids.size).put("ids", arr)
    }

    // ----------------------------------------------------------- AFFICHAGE/HDMI
    private fun affichage(c: Context): JSONObject {
        val dm = c.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        val o = JSONObject()
        // Écrans logiques.
        val ecrans = JSONArray()
        dm.displays.take(8).forEach { disp ->
            val m = DisplayMetrics()
            // getRealMetrics gives the full display size, including areas taken by system
            // decorations.
            @Suppress("DEPRECATION") disp.getRealMetrics(m)
            val e = JSONObject()
                .put("id", disp.displayId)
                .put("nom", MaterielRegles.nettoyer(disp.name))
                .put("taille", "${m.widthPixels}x${m.heightPixels}")
                .put("dpi", m.densityDpi)
                .put("hz", Math.round(disp.refreshRate * 10) / 10.0)
            val modes = JSONArray()
            disp.supportedModes.take(12).forEach { mo ->
                modes.put("${mo.physicalWidth}x${mo.physicalHeight}@${Math.round(mo.refreshRate)}")
            }
            e.put("modes", modes)
            ecrans.put(e)
        }
        o.put("ecrans", ecrans)
        // HDMI par connecteur DRM.
        val hdmi = JSONArray()
        var sorties = 0; var branchees = 0
        // Entries with a dash, such as "card0-HDMI-A-1", are connectors; "card0" itself is
        // excluded.
        noms("/sys/class/drm") { '-' in it }.take(16).forEach { card ->
            val statut = lire("/sys/class/drm/$card/status", 32) ?: ""
            val e = JSONObject().put("nom", MaterielRegles.nettoyer(card, 40)).put("statut", MaterielRegles.nettoyer(statut, 20))
            // Only connectors accepted by estHdmi count toward sorties_hdmi, and among those only
            // the ones whose status passes branche count as plugged in.
            if (MaterielRegles.estHdmi(card)) {
                sorties++
                if (MaterielRegles.branche(statut)) branchees++
            }
            // The modes key is only added when the modes file is readable.
            lire("/sys/class/drm/$card/modes", 600)?.let { txt ->
                val mlist = JSONArray()
                MaterielRegles.lignes(txt, 6, 20).forEach { mlist.put(it) }
                e.put("modes", mlist)
            }
            hdmi.put(e)
        }
        o.put("connecteurs", hdmi)
            .put("sorties_hdmi", sorties)
            .put("sorties_hdmi_branchees", branchees)
        return o
    }

    // -------------------------------------------------------- GPU (désactivable)
    /** Interroge le GPU via un pbuffer EGL 1×1 (une seule opération GL, aucune
     *  boucle de rendu), puis libère contexte/surface/display. */
    @Suppress("DEPRECATION")
    private fun gpu(): JSONObject {
        val o = JSONObject()
        // These start as the EGL "no object" sentinels so the finally block can tell which objects
        // were actually created and must be released.
        var dpy: EGLDisplay = EGL14.EGL_NO_DISPLAY
        var ctx: EGLContext = EGL14.EGL_NO_CONTEXT
        var sur: EGLSurface = EGL14.EGL_NO_SURFACE
        return try {
            dpy = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
            // An early return inside try still runs the finally cleanup.
            if (dpy == EGL14.EGL_NO_DISPLAY) return o.put("erreur", "pas_d_affichage_egl")
            val ver = IntArray(2)
            // eglInitialize writes the EGL major version into ver[0] and the minor into ver[1].
            if (!EGL14.eglInitialize(dpy, ver, 0, ver, 1)) return o.put("erreur", "egl_initialisation")
            // Key/value attribute pairs terminated by EGL_NONE: an ES2-capable, pbuffer-capable
            // config with 8-bit red, green and blue channels.
            val cfgAttr = intArrayOf(
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_NONE
            )
            val configs = arrayOfNulls<EGLConfig>(1)
            val n = IntArray(1)
            // At most one matching config is requested; a call that fails or matches nothing ends
            // the probe with egl_aucune_config.
            if (!EGL14.eglChooseConfig(dpy, cfgAttr, 0, configs, 0, 1, n, 0) || n[0] < 1
                || configs[0] == null
            ) return o.put("erreur", "egl_aucune_config")
            // Client version 2 matches the ES2 renderable type requested in the config.
            ctx = EGL14.eglCreateContext(dpy, configs[0], EGL14.EGL_NO_CONTEXT,
                intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0)
            sur = EGL14.eglCreatePbufferSurface(dpy, configs[0],
                intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE), 0)
            // A context must be made current on a surface before any GLES20 call returns
            // meaningful strings.
            if (ctx == EGL14.EGL_NO_CONTEXT || sur == EGL14.EGL_NO_SURFACE
                || !EGL14.eglMakeCurrent(dpy, sur, sur, ctx)
            ) return o.put("erreur", "egl_contexte")
            // UNIQUE opération GL : requêtes de chaînes. Aucune boucle, aucun draw call.
            o.put("renderer", MaterielRegles.nettoyer(GLES20.glGetString(GLES20.GL_RENDERER), 100))
                .put("fabricant", MaterielRegles.nettoyer(GLES20.glGetString(GLES20.GL_VENDOR), 60))
                .put("version", MaterielRegles.nettoyer(GLES20.glGetString(GLES20.GL_VERSION), 100))
            // Counts extension names by splitting on single spaces and dropping empty tokens, so
            // "A B " counts as 2.
            GLES20.glGetString(GLES20.GL_EXTENSIONS)?.let { o.put("extensions_nombre", it.split(' ').count { e -> e.isNotEmpty() }) }
            o
        } catch (e: Throwable) {
            // Catching Throwable also covers errors such as a missing native library, not only
            // exceptions.
            o.put("erreur", e.javaClass.simpleName)
        } finally {
            // Cleanup unbinds the context first, then destroys the surface and context, terminates
            // the display and releases the thread; runCatching keeps a cleanup failure from
            // replacing the result already computed.
            runCatching {
                if (dpy != EGL14.EGL_NO_DISPLAY) {
                    EGL14.eglMakeCurrent(dpy, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
                    if (sur != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(dpy, sur)
                    if (ctx != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(dpy, ctx)
                    EGL14.eglTerminate(dpy)
                }
                EGL14.eglReleaseThread()
            }
        }
    }
}
