/*
 * Runs remote diagnostic commands and sends each result back as JSON text through a
 * caller-supplied callback. executer is the only entry point: it checks the command against the
 * allowlist, the role rule in AideWebRegles and the session state, then dispatches to a private
 * collector or action and wraps every outcome with executerRep. Long text, whether log output or a
 * base64 JPEG, is cut into MORCEAU-sized blocks numbered with part and parts. Several branches
 * block the calling thread: waits on the main thread, network timeouts and sleeps. A request
 * should therefore arrive on a worker thread.
 */
package fr.alvonor.montv

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Debug
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.os.SystemClock
import android.provider.Settings
import android.util.Base64
import android.util.Log

import com.bumptech.glide.Glide

import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONObject

/**
 * Outils de diagnostic sur commande à distance : état de l'appareil, mémoire, réseau, applis,
 * journaux LBC TV, capture d'écran, matériel, vidage de caches et arrêt forcé.
 *
 * Une commande hors de [COMMANDES] est refusée.
 */
object DiagDistant {
    /** Liste blanche des commandes. */
    val COMMANDES = setOf("appareil", "memoire", "reseau", "applis", "journaux",
        "vider_cache_lbctv", "purger_images", "arreter_lbctv", "capture", "materiel")

    /** Taille maximale d'un bloc de texte envoyé. */
    private const val MORCEAU = 150_000

    /** Fichier dont le téléchargement sert de test de débit. */
    private const val DEBIT_URL = "https://montv.example/montv/pem-debit.bin"

    /** Exécute une commande et envoie le retour par [envoyer]. */
    fun executer(c: Context, id: String, k: String, a: JSONObject, role: String = "admin",
                 envoyer: (String) -> Unit) {
        // Collectors get the application context, so nothing here holds on to an activity or
        // service context passed by the caller.
        val app = c.applicationContext
        // The three gates run in a fixed order: allowlist, role rule, then session. The first
        // refusal sends ok=false with an empty body, and nothing else runs.
        if (k !in COMMANDES) {
            executerRep(envoyer, id, k, false, "commande hors liste blanche", JSONObject())
            return
        }
        if (!AideWebRegles.diagAutorise(role, k)) {
            executerRep(envoyer, id, k, false, "commande refusée à l'aide web", JSONObject())
            return
        }
        // A web role depends only on AideWeb.roleWeb(). Any other role needs both
        // PriseEnMain.actif and a running EcranDistantService.
        val sessionActive = if (role == "web") AideWeb.roleWeb()
            else PriseEnMain.actif(app) && EcranDistantService.enCours
        if (!sessionActive) {
            executerRep(envoyer, id, k, false, "pas de session acceptée", JSONObject())
            return
        }
        // Any Throwable raised by a branch becomes one ok=false reply carrying the exception's
        // simple class name and message, so the caller always gets an answer.
        try {
            when (k) {
                "appareil" -> executerRep(envoyer, id, k, true, "", appareil(app))
                "memoire" -> executerRep(envoyer, id, k, true, "", memoire(app))
                "reseau" -> executerRep(envoyer, id, k, true, "",
                    reseau(app, a.optInt("debit", 0) == 1))
                "applis" -> executerRep(envoyer, id, k, true, "", applis(app))
                "journaux" -> {
                    // Clamps the requested line count, for example 50 becomes 100 and 9000 becomes
                    // 5000; a missing value gives 2000.
                    val n = a.optInt("lignes", 2000).coerceIn(100, 5000)
                    val texte = journaux(n)
                    // Le texte est envoyé en blocs d'au plus MORCEAU caractères.
                    val morceaux = generateSequence(0) { it + 1 }
                        .take(Math.max(1, (texte.length + MORCEAU - 1) / MORCEAU)).toList()
                    // The newline count covers the whole text and is repeated in every block.
                    // Example: 320,000 characters give (320000+149999)/150000 = 3 blocks, ending
                    // at offsets 150000, 300000 and 320000. Empty text still gives one block with
                    // an empty string.
                    val lignes = texte.count { it == '\n' }
                    morceaux.forEachIndexed { i, idx ->
                        val morceau = texte.substring(
                            idx * MORCEAU, minOf(texte.length, (idx + 1) * MORCEAU))
                        executerRep(envoyer, id, k, true, "",
                            JSONObject().put("texte", morceau).put("lignes", lignes),
                            i, morceaux.size)
                    }
                }
                "vider_cache_lbctv" -> {
                    // Interdit pendant une lecture : le lecteur tient des fichiers de cache.
                    if (PriseEnMain.statsLecteur != null) {
                        // Returns before any measurement, so the cache is left untouched.
                        executerRep(envoyer, id, k, false,
                            "lecture en cours : cache non vidé (fermer la lecture d'abord)",
                            JSONObject())
                        return
                    }
                    // Sizes are measured before and after deletion, so files that could not be
                    // deleted are not counted as freed. Integer division by 1048576 rounds down,
                    // so 5,000,000 bytes show as 4 MB.
                    val avant = taille(app.cacheDir)
                    vider(app.cacheDir)
                    val apres = taille(app.cacheDir)
                    executerRep(envoyer, id, k, true, "", JSONObject()
                        .put("message", "cache de LBC TV vidé : ${(avant - apres) / 1048576} Mo libérés")
                        .put("cache_avant_mo", avant / 1048576)
                        .put("cache_apres_mo", apres / 1048576))
                }
                "purger_images" -> {
                    // Caches des images : mémoire (vidée sur le thread principal, attendue au plus
                    // 3 s) puis disque.
                    val fait = CountDownLatch(1)
                    // The memory clear is posted to the main thread and this thread waits on the
                    // latch. The result of await is ignored, so after 3 s the disk clear goes
                    // ahead even if the memory clear has not run.
                    Handler(Looper.getMainLooper()).post {
                        try { Glide.get(app).clearMemory() }
                        catch (_: Throwable) {}
                        fait.countDown()
                    }
                    fait.await(3, TimeUnit.SECONDS)
                    // The disk cache is cleared on the current thread, which Glide requires to be
                    // a background thread. Errors from either clear are swallowed and the reply is
                    // still ok=true.
                    try { Glide.get(app).clearDiskCache() } catch (_: Throwable) {}
                    executerRep(envoyer, id, k, true, "",
                        JSONObject().put("message", "cache des images purgé (mémoire + disque)"))
                }
                "arreter_lbctv" -> {
                    // The reply is sent before shutdown, because the process is gone after
                    // killProcess.
                    executerRep(envoyer, id, k, true, "",
                        JSONObject().put("message", "arrêt forcé de LBC TV dans 1,5 s (la session se termine)"))
                    // Délais : laisser partir la réponse, puis arrêter le service et le processus.
                    Thread.sleep(1500)
                    // The first 1.5 s wait lets the reply leave before the service stops. The
                    // second wait gives the stop time to complete before the process is killed.
                    // The calling thread is blocked for about 3 s in total.
                    EcranDistantService.arreter(app, "arret_force_distance")
                    Thread.sleep(1500)
                    android.os.Process.killProcess(android.os.Process.myPid())
                }
                "capture" -> capture(app, a, role, sessionActive) { ok, texte, corps, idx, total ->
                    executerRep(envoyer, id, k, ok, texte, corps, idx, total)
                }
                "materiel" -> executerRep(envoyer, id, k, true, "",
                    DiagMateriel.collecter(app, a.optInt("gpu", 1) != 0))
            }
        } catch (e: Throwable) {
            executerRep(envoyer, id, k, false, "${e.javaClass.simpleName} : ${e.message ?: ""}", JSONObject())
        }
    }

    /** Un bloc de retour (diag_res). part/parts numérotent les blocs d'un retour découpé. */
    private fun executerRep(envoyer: (String) -> Unit, id: String, k: String, ok: Boolean,
                            message: String, corps: JSONObject, part: Int = 0, parts: Int = 1) {
        // Every block carries the same id and command. The message text goes through
        // EcranDistantService.masquer before it is sent.
        val rep = JSONObject().put("t", "diag_res").put("id", id).put("k", k).put("ok", ok)
            .put("m", EcranDistantService.masquer(message)).put("d", corps)
        // A single-block reply has no part or parts fields. Only split replies number their blocks
        // from 0.
        if (parts > 1) rep.put("part", part).put("parts", parts)
        envoyer(rep.toString())
    }

    /**
     * Capture d'écran par le contrôle complet, après les refus de [PemRegles] et sous quota.
     * L'image JPEG est envoyée en base64, découpée en blocs.
     */
    private fun capture(c: Context, a: JSONObject, role: String, sessionOk: Boolean,
                        rep: (Boolean, String, JSONObject, Int, Int) -> Unit) {
        // Refusals report the code, the matching message from PemRegles and whether the service
        // currently says capture is possible.
        val svc = PiloteDistantService.instance
        fun refus(code: String) {
            Log.i("MonTVPem", "capture refusée : $code")
            rep(false, PemRegles.captureMessage(code), JSONObject()
                .put("code", code).put("capture_possible", svc != null && svc.capturePossible()), 0, 1)
        }
        // Checks that need no quota come first: role, session, SDK level, service presence and
        // indicator visibility. A refusal here returns before any quota ticket is reserved.
        val refusImmediat = PemRegles.refusCapture(role == "web", sessionOk, Build.VERSION.SDK_INT,
            svc != null, svc?.voyantAffiche() ?: false)
        if (refusImmediat != null) { refus(refusImmediat); return }

        // Le billet de quota est rendu à la fin, quelle que soit l'issue.
        val billet = PemRegles.quotaCapture.reserver(SystemClock.elapsedRealtime())
        // A ticket refused by the quota is returned here without calling terminer. Only accepted
        // tickets reach the finally block below.
        val refusQuota = billet.refus
        if (refusQuota != null) {
            refus(refusQuota)
            return
        }
        try {
            // If a password field has focus, the capture is refused before the screen is read.
            if (svc!!.focusMotDePasse()) { refus("mot_de_passe_focalise"); return }
            val cap = svc.capturer(a.optInt("l", 0), a.optInt("q", 0))
            // After a successful capture, the session and the ticket are checked again. If the
            // session ended or the ticket is no longer valid, the image is discarded and reported
            // as pas_de_session. This check runs before the failure check.
            if (cap.ok && (!EcranDistantService.enCours || !PriseEnMain.actif(c) ||
                    !PemRegles.quotaCapture.valide(billet))) {
                // Session terminée pendant la capture ou billet plus valide : image jetée.
                rep(false, PemRegles.captureMessage("pas_de_session"),
                    JSONObject().put("code", "pas_de_session"), 0, 1)
                return
            }

            val jpeg = cap.jpeg
            if (!cap.ok || jpeg == null) {
                Log.i("MonTVPem", "capture échouée : ${cap.code}")
                rep(false, PemRegles.captureMessage(cap.code), JSONObject()
                    .put("code", cap.code).put("voyant_visible", cap.voyantVisible)
                    .put("ms", cap.ms), 0, 1)
                return
            }

            // NO_WRAP keeps the base64 free of line breaks, so cutting at fixed offsets leaves
            // every block usable. Example: a 409,600-byte JPEG becomes 546,136 characters and is
            // sent as 4 blocks.
            val base64 = Base64.encodeToString(jpeg, Base64.NO_WRAP)
            val blocs = generateSequence(0) { it + 1 }
                .take(Math.max(1, (base64.length + MORCEAU - 1) / MORCEAU)).toList()
            Log.i("MonTVPem", "capture : ${jpeg.size / 1024} Ko, ${cap.largeur}x${cap.hauteur}, ${cap.masques} masque(s)")
            // Each block repeats the full image metadata next to its slice of the text.
            for (i in blocs) rep(true, "", JSONObject()
                .put("texte", base64.substring(i * MORCEAU, minOf(base64.length, (i + 1) * MORCEAU)))
                .put("format", "jpeg").put("l", cap.largeur).put("h", cap.hauteur)
                .put("octets", jpeg.size).put("qualite", cap.qualite).put("paquet", cap.paquet)
                .put("voyant_visible", cap.voyantVisible).put("masques", cap.masques)
                .put("noire", cap.noire).put("ms", cap.ms), i, blocs.size)
        } finally {
            // Releases the quota ticket on every path after reservation: discard, failure, success
            // or exception.
            if (billet.refus == null) PemRegles.quotaCapture.terminer(billet)
        }
    }

    /**
     * Builds a static device snapshot. allume_depuis_min is the uptime in whole minutes, so
     * 7,200,000 ms gives 120.
     */
    private fun appareil(c: Context): JSONObject {
        val dm = c.resources.displayMetrics
        val o = JSONObject()
            .put("modele", "${Build.MANUFACTURER} ${Build.MODEL}")
            .put("appareil", Build.DEVICE)
            .put("android", Build.VERSION.RELEASE).put("sdk", Build.VERSION.SDK_INT)
            .put("abi", Build.SUPPORTED_ABIS.joinToString(","))
            .put("lbctv", "${BuildConfigCompat.versionName(c)} (${BuildConfigCompat.versionCode(c)})")
            .put("paquet", c.packageName)
            .put("ecran", "${dm.widthPixels}x${dm.heightPixels} ${dm.densityDpi} dpi")
            .put("langue", Locale.getDefault().toLanguageTag())
            .put("fuseau", TimeZone.getDefault().id)
            .put("allume_depuis_min", SystemClock.elapsedRealtime() / 60000)
            .put("tv", c.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK))
            .put("controle_complet", PiloteDistantService.instance != null)
            .put("capture_possible", PiloteDistantService.instance?.capturePossible() ?: false)
        // Bouton Home : état du réglage et des services, et paquets que LBC TV reconnaît comme Home.
        // JSONArray trié plutôt que Set.toString() : ordre stable et lisible.
        try {
            // The Home block has its own try. A failure there only adds home_erreur with the
            // exception class name, and the fields already collected are kept.
            val s = HomeWatcherService; val kp = HomeKeeper
            val accueils = s.accueilsDetectes
            // Falls back to a fresh detection when the service has not yet recorded any Home
            // packages.
            val detectes = if (accueils.isNotEmpty()) accueils
                else s.detectHomePackages(c)
            o.put("home_service", kp.serviceOn(c))
                .put("home_service_connecte", s.connecte)
                .put("overlay", Settings.canDrawOverlays(c))
                .put("role_home", HomeMode.isRoleHolder(c))
                .put("homeMode", HomeMode.mode(c))
                .put("homePkgs", JSONArray(detectes.sorted()))
                // Touches Home interceptées par le service.
                .put("home_touches_retenues", s.toucheInterceptee)
                // Box verrouillée : l'état en direct si le service est connecté, sinon celui
                // calculé par HomeWatcherService.boxVerrouillee.
                .put("home_box_verrouillee", if (s.connecte) s.verrouille else s.boxVerrouillee(c))
        } catch (e: Exception) { o.put("home_erreur", e.javaClass.simpleName) }
        return o
    }

    /**
     * Memory and storage figures in MB, using integer division. The one exception is the settings
     * folder, which is given in KB.
     */
    private fun memoire(c: Context): JSONObject {
        val am = c.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo().also(am::getMemoryInfo)
        val rt = Runtime.getRuntime()
        // totalPss is in KB, so dividing by 1024 gives MB. Any failure records -1 instead of
        // dropping the field.
        val pss = try { am.getProcessMemoryInfo(intArrayOf(android.os.Process.myPid()))[0].totalPss / 1024 } catch (_: Exception) { -1 }
        // Storage totals describe the volume that holds filesDir.
        val stat = StatFs(c.filesDir.absolutePath)
        val o = JSONObject()
            .put("ram_totale_mo", mi.totalMem / 1048576)
            .put("ram_libre_mo", mi.availMem / 1048576)
            .put("ram_basse", mi.lowMemory)
            .put("seuil_mo", mi.threshold / 1048576)
            .put("appareil_peu_de_ram", am.isLowRamDevice)
            .put("lbctv_pss_mo", pss)
            .put("tas_utilise_mo", (rt.totalMemory() - rt.freeMemory()) / 1048576)
            .put("tas_max_mo", rt.maxMemory() / 1048576)
            .put("natif_mo", Debug.getNativeHeapAllocatedSize() / 1048576)
            .put("stockage_total_mo", stat.totalBytes / 1048576)
            .put("stockage_libre_mo", stat.availableBytes / 1048576)
            .put("lbctv_cache_mo", (taille(c.cacheDir) + taille(c.codeCacheDir)) / 1048576)
            .put("lbctv_fichiers_mo", taille(c.filesDir) / 1048576)
            .put("lbctv_bases_mo", taille(File(c.applicationInfo.dataDir, "databases")) / 1048576)
            .put("lbctv_reglages_ko", taille(File(c.applicationInfo.dataDir, "shared_prefs")) / 1024)
        // cache_externe_mo is left out when there is no external cache directory or reading it
        // fails.
        try { c.externalCacheDir?.let { o.put("cache_externe_mo", taille(it) / 1048576) } } catch (_: Exception) {}
        return o
    }

    /** Réseau, et un test de débit optionnel. */
    private fun reseau(c: Context, debit: Boolean): JSONObject {
        // Describes the active network. connecte is false when there is no active network or no
        // capabilities for it, and in that case no type fields are added.
        val cm = c.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val o = JSONObject()
        val net = cm.activeNetwork
        val caps = net?.let { cm.getNetworkCapabilities(it) }
        o.put("connecte", net != null && caps != null)
        if (caps != null) {
            // Transports are tested in order, so a network with both VPN and Wi-Fi reports type
            // wifi while the vpn field stays true.
            o.put("type", when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
                else -> "autre"
            })
                .put("internet_valide", caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
                .put("non_facture", caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED))
                .put("vpn", caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
                // Bande passante en lien (annoncée) : indication, pas une mesure.
                .put("descendant_annonce_kbit_s", caps.linkDownstreamBandwidthKbps)
                .put("montant_annonce_kbit_s", caps.linkUpstreamBandwidthKbps)
            // The signal field exists only from API 29, and only when the system reports a value.
            if (Build.VERSION.SDK_INT >= 29 && caps.signalStrength != NetworkCapabilities.SIGNAL_STRENGTH_UNSPECIFIED)
                o.put("force_signal", caps.signalStrength)
            cm.getLinkProperties(net)?.let { lp ->
                o.put("interface", lp.interfaceName ?: "")
                    .put("dns_nombre", lp.dnsServers.size)
                    // DNS privé (DoT) actif.
                    .put("dns_prive", if (Build.VERSION.SDK_INT >= 28) lp.isPrivateDnsActive else false)
            }
        }
        // Résolution et joignabilité du serveur.
        try {
            // Times the name resolution of the server host. A failure records only the exception
            // class name.
            val t = SystemClock.elapsedRealtime()
            InetAddress.getAllByName("montv.example")
            o.put("dns_ms", SystemClock.elapsedRealtime() - t)
        } catch (e: Exception) { o.put("dns_erreur", e.javaClass.simpleName) }
        try {
            val t = SystemClock.elapsedRealtime()
            // Any HTTP status is recorded, so a 404 still counts as a reachable server. The timing
            // covers connecting and receiving the HEAD response.
            val cx = URL("https://montv.example/montv/").openConnection() as HttpURLConnection
            cx.requestMethod = "HEAD"; cx.connectTimeout = 8000; cx.readTimeout = 8000
            try {
                o.put("serveur_http", cx.responseCode)
                    .put("serveur_ms", SystemClock.elapsedRealtime() - t)
            } finally { cx.disconnect() }
        } catch (e: Exception) { o.put("serveur_erreur", e.javaClass.simpleName) }
        // Débit descendant, lecture bornée à 10 s.
        if (debit) try {
            // Caches are disabled so the timing measures the network rather than a local copy.
            val cx = URL(DEBIT_URL).openConnection() as HttpURLConnection
            cx.connectTimeout = 8000; cx.readTimeout = 8000; cx.useCaches = false
            val t = SystemClock.elapsedRealtime()
            var lus = 0L
            val tampon = ByteArray(65536)
            // The time limit is checked before each read, so a blocking read can add up to the 8 s
            // read timeout beyond 10 s. End of stream stops the loop earlier.
            cx.inputStream.use { s ->
                while (SystemClock.elapsedRealtime() - t < 10000) {
                    val n = s.read(tampon)
                    if (n < 0) break
                    lus += n
                }
            }
            // A floor of 1 ms avoids dividing by zero.
            val duree = (SystemClock.elapsedRealtime() - t).coerceAtLeast(1)
            // Bytes times 8 divided by ms gives kbit/s. Dividing by 10, rounding, then dividing by
            // 100 gives Mbit/s with two decimals. Example: 12,500,000 bytes in 10,000 ms give
            // 10000 kbit/s, which yields 10.0 Mbit/s.
            o.put("debit_octets", lus)
                .put("debit_s", duree / 1e3)
                .put("debit_mbit_s", Math.round(lus * 8.0 / duree / 10) / 100.0)
            cx.disconnect()
        } catch (e: Exception) { o.put("debit_erreur", e.javaClass.simpleName) }
        return o
    }

    /**
     * Quelles applis tournent. Une appli ne voit que ses propres processus ; l'appli au
     * PREMIER PLAN vient du contrôle complet, et les applis lançables listées sont celles
     * que le PackageManager laisse voir à LBC TV.
     */
    private fun applis(c: Context): JSONObject {
        val am = c.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val o = JSONObject()
        val pilote = PiloteDistantService.instance
        // The foreground package comes from the control service when it gives a non-empty name.
        // Otherwise it is this app's package if PriseEnMain.premierPlan() holds, else a fixed
        // explanatory text.
        o.put("premier_plan", pilote?.paquetActif()?.takeIf { it.isNotEmpty() }
            ?: if (PriseEnMain.premierPlan()) c.packageName else "inconnu (contrôle complet non activé)")
        val visibles = JSONArray()
        // A null process list leaves the array empty.
        am.runningAppProcesses?.forEach { visibles.put("${it.processName} · importance ${it.importance}") }
        o.put("processus_visibles", visibles)
            .put("note", "Android ne montre à une appli que ses propres processus ; " +
                "l'appli au premier plan vient du contrôle complet.")
        // Applis lançables visibles par LBC TV.
        val pm = c.packageManager
        val lancables = JSONArray()
        try {
            // TV launcher entries are queried before standard launcher entries. The set keeps each
            // package once, in first-seen order. An exception keeps what was already collected.
            val vus = HashSet<String>()
            for (categorie in listOf("android.intent.category.LEANBACK_LAUNCHER",
                    "android.intent.category.LAUNCHER")) {
                val requete = Intent(Intent.ACTION_MAIN).addCategory(categorie)
                pm.queryIntentActivities(requete, 0).forEach {
                    if (vus.add(it.activityInfo.packageName)) lancables.put(it.activityInfo.packageName)
                }
            }
        } catch (_: Exception) {}
        o.put("applis_lancables_visibles", lancables)
            .put("applis_lancables_note", "limité par Android 11+ aux applis déclarées par LBC TV")
        return o
    }

    /** Journaux logcat de LBC TV seul (filtrés par pid), masqués avant envoi. */
    private fun journaux(lignes: Int): String {
        // -d dumps the buffer and exits, -t keeps the last N lines, and --pid limits output to
        // this process. Error output is merged into the same stream.
        val p = ProcessBuilder("logcat", "-d", "-v", "threadtime",
            "-t", lignes.toString(), "--pid=${android.os.Process.myPid()}")
            .redirectErrorStream(true).start()
        // The whole output is read before waitFor, so a full pipe cannot stall logcat.
        val texte = p.inputStream.bufferedReader().use { it.readText() }
        p.waitFor()
        return EcranDistantService.masquer(texte)
    }

    /** Taille d'un fichier ou d'un dossier, parcours borné à 50 000 entrées. */
    private fun taille(f: File?): Long {
        // Returns 0 for a null or missing path and the length for a plain file. Directories are
        // walked with an explicit stack instead of recursion.
        var total = 0L
        if (f != null && f.exists()) {
            if (f.isFile) return f.length()
            val pile = ArrayDeque<File>()
            pile.add(f)
            var lus = 0
            // Every entry, directories included, counts toward the 50,000 limit. Past it, the
            // total covers only the entries visited so far.
            while (pile.isNotEmpty() && lus < 50_000) {
                val fichier = pile.removeLast()
                lus++
                if (fichier.isDirectory) fichier.listFiles()?.forEach { pile.add(it) }
                else total += fichier.length()
            }
        }
        return total
    }

    /** Vide un dossier sans jamais remonter d'erreur. */
    private fun vider(dir: File?) {
        // Deletes the children but keeps the folder itself. A null folder or an unreadable listing
        // does nothing. Failed deletions are ignored, so some files may remain.
        dir?.listFiles()?.forEach { try { it.deleteRecursively() } catch (_: Exception) {} }
    }
}
