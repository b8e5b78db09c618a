package fr.alvonor.montv

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.bumptech.glide.Glide
import java.util.HashSet

/**
 * Gestion de la mémoire : libération des caches dérivés de l'appli, balayage des
 * applications en arrière-plan (au démarrage et en lecture) et journal de diagnostic.
 */
object Mem {

    private fun prefs(c: Context) =
        c.getSharedPreferences("montv", Context.MODE_PRIVATE)

    /** Libération automatique active ? (vrai par défaut) */
    fun auto(c: Context): Boolean = prefs(c).getBoolean("memAuto", true)
    fun setAuto(c: Context, v: Boolean) = prefs(c).edit().putBoolean("memAuto", v).apply()

    /** Libération automatique des applications en tâche de fond. Sans choix explicite
     *  de l'utilisateur, MemApps décide selon l'appareil (mémoire faible, Chromecast). */
    fun appsAuto(c: Context): Boolean {
        val memoire = prefs(c)
        // `contains` separates "never chosen" (null, so MemApps decides from the device) from an
        // explicit false.
        val decide = if (memoire.contains("memDemarrage")) memoire.getBoolean("memDemarrage", false) else null
        return MemApps.actif(decide,
            appareilFaible(c.applicationContext), DeviceInfo.estChromecast())
    }

    fun setAppsAuto(c: Context, v: Boolean) =
        prefs(c).edit().putBoolean("memDemarrage", v).apply()

    /** Dernière libération mesurée (Mo gagnés), ou -1 si aucune — pour la ligne de diagnostic. */
    fun dernierMo(c: Context): Long = prefs(c).getLong("memDernierMo", -1L)

    /** Applications que le nettoyeur ne touche jamais, choisies par l'utilisateur. */
    fun protegees(c: Context): Set<String> =
        try { HashSet(prefs(c).getStringSet("memProtegees", emptySet()) ?: emptySet()) } catch (e: Throwable) { emptySet() }

    fun protegee(c: Context, paquet: String, oui: Boolean) {
        // Builds a new set from the copy returned by `protegees`, because Android forbids
        // modifying the set that `getStringSet` returns.
        val actuels = protegees(c).toMutableSet()
        if (oui) actuels.add(paquet) else actuels.remove(paquet)
        prefs(c).edit().putStringSet("memProtegees", actuels).apply()
    }

    /** Déclencheur « démarrage » : balayage des applications en arrière-plan. */
    fun surDemarrage(c: Context) = balayer(c.applicationContext, MemApps.Moment.DEMARRAGE)

    /**
     * Lance, si MemApps le décide, un balayage en arrière-plan après un court délai.
     * Un seul balayage à la fois ; il est abandonné si l'état de lecture ne
     * correspond plus au moment demandé.
     */
    private val balayage = java.util.concurrent.atomic.AtomicBoolean(false)
    @Volatile private var dernierBalayage = 0L
    @Volatile private var demarrageFait = false
    private fun balayer(app: Context, moment: MemApps.Moment) {
        try {
            val maintenant = android.os.SystemClock.elapsedRealtime()
            val pression = moment == MemApps.Moment.LECTURE && memoireBasse(app)
            if (!MemApps.doitBalayer(appsAuto(app),
                    moment, appareilFaible(app), Probe.playing,
                    dernierBalayage, maintenant, demarrageFait, pression)) return
            // Only one sweep runs at a time. The flag is claimed only after MemApps has agreed,
            // and it is released on every exit path: the abandon branch, the end of the thread,
            // and the outer catch.
            if (!balayage.compareAndSet(false, true)) return
            // This is set before the thread runs, so it stays true even if the startup sweep is
            // later abandoned.
            if (moment == MemApps.Moment.DEMARRAGE) demarrageFait = true
            Thread {
                try {
                    android.os.Process.setThreadPriority(
                        android.os.Process.THREAD_PRIORITY_BACKGROUND)
                    // Délai plus long au démarrage qu'en lecture avant de balayer.
                    Thread.sleep(if (moment == MemApps.Moment.DEMARRAGE) 4_000L else 2_500L)
                    // Abandons the sweep if the playback state changed during the delay: a startup
                    // sweep is dropped once playback has begun, and a playback sweep is dropped
                    // once playback has stopped.
                    if (Probe.playing == (moment == MemApps.Moment.DEMARRAGE)) {
                        balayage.set(false)
                        return@Thread
                    }
                    // The timestamp is taken after the delay and only for a sweep that actually
                    // proceeds, so abandoned sweeps do not count toward `dernierBalayage`.
                    dernierBalayage = android.os.SystemClock.elapsedRealtime()
                    libererApps(app, moment)
                } catch (e: Throwable) { }
                balayage.set(false)
            }.start()
        } catch (e: Throwable) { balayage.set(false) }
    }

    /** Le balayage proprement dit : libère les paquets retenus par le plan de MemApps et mesure le gain. */
    private fun libererApps(app: Context, moment: MemApps.Moment) {
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
        val pm = app.packageManager
        val avant = avail(am)
        // Paquets ayant une lecture audio en cours.
        val audio = HashSet<String>()
        var audioIncertain = false
        try {
            val audioManager = app.getSystemService(Context.AUDIO_SERVICE) as android.media.AudioManager
            for (config in audioManager.activePlaybackConfigurations) {
                try {
                    // `getClientUid` is called reflectively. If it fails at startup,
                    // `audioIncertain` is set. During playback, a failure assigns false.
                    val uid = config.javaClass.getMethod("getClientUid").invoke(config) as Int
                    pm.getPackagesForUid(uid)?.let { audio.addAll(it) }
                } catch (e: Throwable) { audioIncertain = moment == MemApps.Moment.DEMARRAGE }
            }
        } catch (e: Throwable) { }
        // Paquets des processus visibles ou perceptibles.
        val visibles = HashSet<String>()
        try {
            am.runningAppProcesses?.forEach { rp ->
                if (rp.importance <= android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE)
                    visibles.addAll(rp.pkgList)
            }
        } catch (e: Throwable) { }
        // If installed apps cannot be listed, the method returns without killing anything and
        // without recording a gain.
        val apps = try {
            pm.getInstalledApplications(0).filter { it.enabled }.map { ai ->
                MemApps.Appli(
                    paquet = ai.packageName,
                    systeme = (ai.flags and android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0,
                    son = ai.packageName in audio,
                    premierPlan = ai.packageName in visibles)
            }
        } catch (e: Throwable) { return }
        // Accueil(s) réellement déclaré(s), plutôt qu'une liste fixe de paquets.
        val accueil = try {
            pm.queryIntentActivities(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0)
                .map { it.activityInfo.packageName }.toSet()
        } catch (e: Throwable) { emptySet<String>() }
        val contexte = MemApps.Contexte(
            app.packageName,
            accueil,
            // Méthodes de saisie par défaut et activées.
            paquets(app, "default_input_method") + paquets(app, "enabled_input_methods"),
            paquets(app, "enabled_accessibility_services"),
            protegees(app),
            audioIncertain)
        val plan = MemApps.plan(true, apps, contexte)
        for (p in plan.liberer) {
            try { am.killBackgroundProcesses(p) } catch (e: Throwable) { }
        }
        // Mesure du gain, conservée pour le diagnostic et inscrite dans le journal.
        Thread.sleep(800)
        val ap = avail(am)
        // The gain is clamped at 0 because other activity can lower free memory meanwhile. Integer
        // division truncates, for example a 1.5 MiB gain is stored as 1.
        val mo = ((ap - avant) / (1024L * 1024L)).coerceAtLeast(0L)
        try { prefs(app).edit().putLong("memDernierMo", mo).apply() } catch (e: Throwable) { }
        Log.i("MonTVDiag", MemApps.ligne(
            plan.liberer.size, plan.protegees, mo, avant / (1024L * 1024L), ap / (1024L * 1024L)))
    }

    /** Paquets listés dans un réglage Secure séparé par « : » (forme paquet/composant). */
    private fun paquets(context: Context, clef: String): Set<String> = try {
        (android.provider.Settings.Secure.getString(context.contentResolver, clef) ?: "")
            .split(':')
            .filter { it.isNotBlank() }
            .map { it.substringBefore('/') }
            .toSet()
    } catch (e: Throwable) { emptySet() }

    private fun avail(am: android.app.ActivityManager): Long {
        val mi = android.app.ActivityManager.MemoryInfo()
        am.getMemoryInfo(mi)
        return mi.availMem
    }

    @Volatile private var dernierNiveau = 0
    @Volatile private var derniereGc = 0L
    @Volatile private var faible: Boolean? = null

    /**
     * Appareil « peu gourmand » ? Déclaré comme tel (isLowRamDevice) ou moins de
     * 3 Go de mémoire totale. Résultat mémorisé.
     */
    fun appareilFaible(c: Context): Boolean = faible ?: run {
        val resultat = try {
            val am = c.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
            val mi = android.app.ActivityManager.MemoryInfo()
            am.getMemoryInfo(mi)
            // `3L` forces Long arithmetic. The threshold is 3 221 225 472 bytes, which would
            // overflow Int.
            am.isLowRamDevice || mi.totalMem < 3L * 1024 * 1024 * 1024
        } catch (e: Throwable) { false }
        // The result is cached for the life of the process, including a false caused by an
        // exception. Concurrent first calls may compute it twice, with the same result.
        faible = resultat
        resultat
    }

    /**
     * Mémoire basse ? Vrai si le système le signale, ou, avec [avecSeuil], s'il reste
     * moins de 300 Mo disponibles.
     */
    fun memoireBasse(c: Context, avecSeuil: Boolean = true): Boolean {
        return try {
            val am = c.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
            val mi = android.app.ActivityManager.MemoryInfo()
            am.getMemoryInfo(mi)
            // 300 MiB is 314 572 800 bytes.
            mi.lowMemory || (avecSeuil && mi.availMem < 300L * 1024 * 1024)
        } catch (e: Throwable) { false }
    }

    /** Mémoire occupée du tas Java (Mo). */
    private fun tasMo(): Long {
        val rt = Runtime.getRuntime()
        return (rt.totalMemory() - rt.freeMemory()) / (1024L * 1024L)
    }

    /** Journal de diagnostic : tas Java + natif (Mo), dernier niveau d'onTrimMemory, importance, mémoire libre. */
    fun journal(c: Context, evenement: String) {
        try {
            val natif = android.os.Debug.getNativeHeapAllocatedSize() / (1024L * 1024L)
            val info = android.app.ActivityManager.RunningAppProcessInfo()
            android.app.ActivityManager.getMyMemoryState(info)
            // Mémoire restante du système.
            val am = c.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
            val mi = android.app.ActivityManager.MemoryInfo()
            am.getMemoryInfo(mi)
            val libLibreMo = mi.availMem / (1024L * 1024L)
            Log.i("MonTVDiag", "Mémoire : ${tasMo()} Mo (tas), $natif Mo (natif), niveau onTrimMemory $dernierNiveau · $evenement · importance ${info.importance} · libre $libLibreMo Mo")
        } catch (e: Throwable) { }
    }

    /** Une libération à la fois : le verrou est pris avant de lancer le Thread,
     *  pour qu'une rafale d'appels n'en crée pas plusieurs. */
    private val liberation = java.util.concurrent.atomic.AtomicBoolean(false)

    /** Libération des dérivés (catalogue, index de diffusion, éventuellement cache Glide), puis GC limité à une fois par minute. */
    private fun libererDerives(app: Context, raison: String,
                               delaiAvantMs: Long = 0L, pourLecture: Boolean = false,
                               purgerDecodeCourant: Boolean = false) {
        // The lock is taken on the calling thread, so a burst of calls cannot start several
        // threads. It is released at 234, 258 or in the outer catch.
        if (!liberation.compareAndSet(false, true)) return
        try {
        // Thread en priorité basse : jamais sur le thread principal.
        Thread {
            try {
                android.os.Process.setThreadPriority(
                    android.os.Process.THREAD_PRIORITY_BACKGROUND)
                if (delaiAvantMs > 0) Thread.sleep(delaiAvantMs)
                // A playback-triggered release is dropped if playback ended during the delay.
                if (pourLecture && !Probe.playing) {
                    liberation.set(false)
                    return@Thread
                }
                val avant = tasMo()
                val catalogueRendu = Catalog.libererDerives(!Probe.playing)
                // `catalogueRendu` comes after the `||`, so `CastIndex.liberer` always runs and is
                // never short-circuited.
                val rendu = CastIndex.liberer(app, pourLecture) || catalogueRendu
                if (purgerDecodeCourant) {
                    // Glide's `trimMemory` must be called on the main thread, so it is posted to
                    // the main looper.
                    Handler(Looper.getMainLooper()).post {
                        try { Glide.get(app).trimMemory(
                            android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) }
                        catch (e: Throwable) { }
                    }
                    // Laisse au thread principal le temps de traiter la purge Glide.
                    Thread.sleep(300)
                }
                val maintenant = android.os.SystemClock.elapsedRealtime()
                // GC runs only when something was released, and at most once every 60 s. Because
                // `derniereGc` starts at 0 on the elapsedRealtime scale, the first GC is possible
                // once uptime exceeds 60 s.
                if (rendu && maintenant - derniereGc > 60_000) {
                    derniereGc = maintenant
                    System.gc()
                }
                android.util.Log.i("MonTVDiag", "Mémoire : libération ($raison) · " +
                    (if (rendu) "rendu oui" else "rendu non") +
                    " · tas $avant → ${tasMo()} Mo")
            } catch (e: Throwable) { }
            liberation.set(false)
        }.start()
        } catch (e: Throwable) { liberation.set(false) }
    }

    /** Début de lecture : journal, libération différée sur appareil faible, puis balayage. */
    fun surLecture(c: Context) {
        try {
            val app = c.applicationContext
            Thread { android.os.Process.setThreadPriority(
                android.os.Process.THREAD_PRIORITY_BACKGROUND)
                journal(app, "début de lecture") }.start()
            if (appareilFaible(app))
                // Waits 2 s after playback starts. `pourLecture` cancels the release if playback
                // has stopped by then.
                libererDerives(app, "début de lecture", 2000L, pourLecture = true, purgerDecodeCourant = true)
            balayer(app, MemApps.Moment.LECTURE)
        } catch (e: Throwable) { }
    }

    /** Point d'entrée via onTrimMemory : journalise les changements de niveau et libère
     *  les dérivés à partir du niveau 10 (à partir de 20, seulement sur appareil faible). */
    fun surTrim(c: Context, niveau: Int) {
        val app = c.applicationContext
        // The level is updated on every call, but only changes are logged. `journal` runs later on
        // another thread and may print a newer level.
        val changement = niveau != dernierNiveau
        dernierNiveau = niveau
        if (changement) Thread { android.os.Process.setThreadPriority(
            android.os.Process.THREAD_PRIORITY_BACKGROUND); journal(app, "changement de niveau") }.start()
        // 10 is `TRIM_MEMORY_RUNNING_LOW` and 20 is `TRIM_MEMORY_UI_HIDDEN`. Levels 10 to 19
        // release on every device, and 20 and above release only on a low-memory device.
        if (niveau < 10) return
        if (niveau >= 20 && !appareilFaible(app)) return
        libererDerives(app, "niveau $niveau")
    }

    // Paquets arrêtés par free() : accueil et économiseur d'écran Google TV.
    private val TARGETS = listOf(
        "com.google.android.apps.tv.launcherx",
        "com.google.android.apps.tv.dreamx"
    )

    /** Libère les processus de TARGETS (sauf l'appli elle-même) sur une TV et renvoie les Mo gagnés à [done]. */
    fun free(c: Context, done: ((Long) -> Unit)? = null) {
        // On a non-TV device, `done` receives 0 synchronously on the caller's thread. Otherwise it
        // is invoked on a background thread.
        if (!Device.isTv(c)) { done?.invoke(0L); return }
        Thread {
            android.os.Process.setThreadPriority(
                android.os.Process.THREAD_PRIORITY_BACKGROUND)
            val am = c.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
            val before = avail(am)
            try {
                TARGETS.forEach { pkg ->
                    if (pkg != c.packageName) am.killBackgroundProcesses(pkg)
                }
            } catch (e: Exception) { }
            // Gives the killed processes time to exit before free memory is measured again.
            Thread.sleep(700)
            // Negative differences are clamped to 0, and the division truncates to whole MiB.
            val gagne = ((avail(am) - before) / (1024 * 1024)).coerceAtLeast(0L)
            done?.invoke(gagne)
        }.start()
    }
}
