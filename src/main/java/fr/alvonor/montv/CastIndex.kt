package fr.alvonor.montv

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.util.concurrent.atomic.AtomicBoolean

// Index local des acteurs : on parcourt les films et les séries, on interroge la fiche de chacun et on
// enregistre ses acteurs dans un fichier local, que la recherche "par acteur" consulte ensuite.
// Indexation lente, en arrière-plan, avec pauses entre les requêtes.
object CastIndex {
    /**
     * Each start() gets its own stop flag, so stop() only marks the run currently published; an
     * older thread keeps checking its own flag.
     */
    private class Arret { @Volatile var demande = false }

    @Volatile private var thread: Thread? = null
    @Volatile private var arret = Arret()

    // Sérialise les indexations complètes : une seule à la fois écrit dans cast.txt.
    private val ecriture = Any()
    // Protège la publication du fil d'indexation et la libération du stock.
    private val verrouFil = Any()
    // Progression de l'indexation, lue par percent().
    @Volatile var indexed = 0; @Volatile var total = 0

    // Vrai si l'appel vient du fil principal.
    private fun surFilPrincipal() = Looper.myLooper() == Looper.getMainLooper()

    private val ui = Handler(Looper.getMainLooper())
    @Volatile private var appCtx: Context? = null

    private val enRecharge = java.util.concurrent.atomic.AtomicBoolean(false) // un seul rechargement de fond à la fois
    private fun file(ctx: Context) = File(ctx.filesDir, "cast.txt")

    // Avant tout accès au stock : hors du fil principal, rechargement synchrone ;
    // sur le fil principal, rechargement dans un fil de fond.
    private fun recharger() {
        val ctx = appCtx ?: return
        if (!stock.doitRecharger(SystemClock.elapsedRealtime())) return
        // On the main thread, reading the file would block, so the reload runs in the background
        // and this call sees the current stock.
        if (surFilPrincipal()) rechargerSiLiberee() else load(ctx)
    }

    fun castOf(key: String): List<String> {
        // En pleine lecture, on ne recharge pas un stock libéré : la fiche reste affichée sans
        // acteurs et se complétera plus tard.
        if (stock.aRecharger && Probe.playing) return emptyList()
        recharger()
        return stock.de(key)
    }

    // Charge le stock depuis cast.txt (une ligne "clé\tacteur1|acteur2|...").
    fun load(ctx: Context) {
        val app = ctx.applicationContext
        appCtx = app
        val f = file(app!!)
        val ok = stock.charger(SystemClock.elapsedRealtime(), { f.exists() }) { mem: ActeursMem, noms: Internes ->
            f.bufferedReader().useLines { lignes ->
                for (ligne in lignes) {
                    val i = ligne.indexOf('\t')
                    if (i < 0) continue
                    mem.add(ligne.substring(0, i), ligne.substring(i + 1).split('|').filter { it.isNotEmpty() }, noms)
                }
            }
        }
        if (ok) indexed = stock.taille
    }

    // Attend la fin de l'indexeur en cours (10 s au plus) puis tente de libérer le stock en mémoire.
    fun liberer(ctx: Context, pourLecture: Boolean = false): Boolean {
        val fil = thread
        if (fil != null && fil.state != Thread.State.TERMINATED) {
            try { fil.join(10000) } catch (_: InterruptedException) {}
        }
        appCtx = ctx.applicationContext
        return synchronized(verrouFil) {
            stock.liberer {
                val t = thread
                (t == null || t.state == Thread.State.TERMINATED) && (!pourLecture || Probe.playing)
            }
        }
    }

    // Recharge en arrière-plan un stock libéré.
    fun rechargerSiLiberee() {
        if (!stock.aRecharger) return
        val ctx = appCtx ?: return
        // Only one background reload at a time. The flag is reset even if load() or thread
        // creation throws.
        if (!enRecharge.compareAndSet(false, true)) return
        try {
            Thread {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
                try { load(ctx) } catch (_: Throwable) {}
                enRecharge.set(false)
            }.start()
        } catch (_: Throwable) {
            enRecharge.set(false)
        }
    }

    // Indexé si une entrée existe (même sans acteur).
    private fun isDone(key: String): Boolean = stock.dejaIndexe(key)

    // Acteurs indexés en mémoire.
    private val stock = ActeursStock()

    // Clés des titres où figure l'acteur (nom insensible à la casse).
    fun find(name: String): List<String> { recharger(); return stock.acteur(name.lowercase()) }

    // Démarre l'indexation complète en arrière-plan, sauf si un indexeur tourne déjà sans arrêt demandé.
    fun start(ctx: Context) {
        val app = ctx.applicationContext
        val monArret = Arret()
        // Priorité la plus basse : l'indexation ne prend que le CPU laissé libre.
        val t = Thread {
            Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST)
            // Run after the previous indexer has left this lock, so two runs never append to
            // cast.txt at once. A stop requested while waiting skips the run entirely.
            synchronized(ecriture) {
                if (!monArret.demande) indexer(app, monArret)
            }
        }
        t.priority = Thread.MIN_PRIORITY
        // Publie le nouvel arrêt+fil atomiquement (cohérent pour stop()) ; ne remplace un fil que s'il est hors service.
        synchronized(verrouFil) {
            val fil = thread
            // Returning here leaves t unstarted; the running indexer keeps going.
            if (fil != null && fil.isAlive && !arret.demande) return  // un indexeur est toujours à la tâche
            arret = monArret
            thread = t
        }
        t.start()
    }

    // Indexation : les films (VOD) D'ABORD, puis les séries.
    private fun indexer(app: Context, mon: Arret) {
        load(app)                  // chargement du stock depuis cast.txt
        // The stock can be freed while loading; in that case no indexing is done.
        if (stock.aRecharger) return // stock libéré : pas d'indexation
        Meta.load(app)
        // Les films récents d'abord, puis les séries récentes.
        val items = (Catalog.visible(app, Catalog.vod).sortedByDescending { it.added } +
                     Catalog.visible(app, Catalog.series).sortedByDescending { it.added })
        total = items.size
        val w = BufferedWriter(FileWriter(file(app), true))  // ajout : on garde ce qu'on a déjà indexé
        try {
            for (item in items) {
                if (mon.demande || Thread.currentThread().isInterrupted) break
                val key = "${item.kind.name}:${item.id}"
                // Titles already indexed only reload cached metadata, with no request.
                if (isDone(key)) { if (item.kind == Kind.VOD) Meta.fromCache(app, key); Studio.fromCache(app, key); continue }  // déjà vu (même scrappé vide)
                val cast = try {
                    val ti = Catalog.info(app, item)
                    when {
                        ti == null -> emptyList()  // pas de fiche : enregistré sans acteur
                        else -> {
                            // métadonnées (genre/pays/durée) enregistrées dans la même passe
                            val mins = if (item.kind == Kind.VOD) Meta.parseMinutes(ti.duration) else 0
                            Meta.put(app, key, ti.genre, ti.country, ti.year, ti.director, mins)
                            ti.cast ?: emptyList()
                        }
                    }
                } catch (_: Exception) { null }
                // Checked after the request so that a stop during a slow call drops its result.
                if (mon.demande) break
                // A failed request writes nothing, so the title is retried on the next run. The
                // longer 1.5 s pause slows retries while the source is failing.
                if (cast == null) { try { Thread.sleep(1500) } catch (_: InterruptedException) { break }; continue }
                if (stock.ajouter(key, cast)) indexed = stock.taille   // et index en mémoire : pas de relecture complète
                // An empty actor list still gets a line, so isDone() skips the title next time.
                w.write("$key\t${cast.joinToString("|")}\n")  // une ligne même sans acteur : le titre compte comme indexé
                // Flushes whenever the count is a multiple of 25. A failed add leaves the count
                // unchanged, so that flush can repeat.
                if (indexed % 25 == 0) w.flush()
                try { Thread.sleep(300) } catch (_: InterruptedException) { break }  // pause entre deux requêtes
            }
            // Rattrapage des métadonnées de films encore absentes ; celles introuvables sont marquées vides
            // pour ne pas y revenir.
            for (item in items) {
                if (mon.demande || Thread.currentThread().isInterrupted) break
                if (item.kind != Kind.VOD) continue
                val key = "${item.kind.name}:${item.id}"
                if (Meta.has(key)) continue
                Meta.fromCache(app, key)   // relecture du cache disque
                if (Meta.has(key)) continue
                val ti = try { Catalog.info(app, item) } catch (_: Exception) { null }
                if (mon.demande) break
                if (ti != null) Meta.put(app, key, ti.genre, ti.country, ti.year, ti.director, Meta.parseMinutes(ti.duration))
                if (!Meta.has(key)) Meta.markEmpty(app, key)
                try { Thread.sleep(300) } catch (_: InterruptedException) { break }
            }
        } finally {
            w.flush()
            w.close()
        }
    }

    fun stop() { arret.demande = true; thread?.interrupt() }  // arrêt immédiat : la pause s'interrompt et le fil sort

    /**
     * The multiply uses Long to avoid Int overflow. For example, 37 of 120 gives 3700 / 120 = 30.
     * Indexed counts everything loaded from the file, so it can exceed total; the result is capped
     * at 100.
     */
    fun percent() = if (total == 0) 0 else ((indexed.toLong() * 100) / total).toInt().coerceAtMost(100)
}
