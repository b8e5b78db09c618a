package fr.alvonor.montv

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.util.LruCache
import java.util.Date

/**
 * Les données du mini-guide, préparées hors du fil principal.
 *
 * Cette classe fait deux choses : composer les fiches sur un fil en arrière-plan, et les
 * retenir dans un cache.
 *
 * Elle ne compose jamais le guide entier : seulement les entrées autour de la chaîne ciblée.
 */
class MiniGuideDonnees(
    private val ctx: Context,
    private val numeros: NumeroChaine,
    private val pret: () -> Unit,
) {
    /** Les fiches déjà composées, par clé d'entrée. */
    private val cache = LruCache<String, Fiche>(TAILLE_CACHE)

    /** Le fil en arrière-plan, créé à la première demande. */
    private var bg: Handler? = null
    private var fil: HandlerThread? = null
    private val principal = Handler(Looper.getMainLooper())

    /** Les entrées en cours de composition : une seule composition par entrée. */
    private val enAttente = HashSet<String>()

    /** Une fiche peut encore se composer quand le cache est vidé : on jette alors la suite. */
    @Volatile private var generation = 0

    private var fileVue: List<Entry>? = null
    @Volatile private var epgVu: Long = -1L
    private var numVu: Int = Int.MIN_VALUE

    /** L'ordre de préparation : le centre d'abord, puis alternativement après et avant. */
    private val ordre = IntArray(7)

    /** La fiche déjà prête, ou null — jamais de calcul sur le fil principal. */
    fun fiche(e: Entry): Fiche? = cache.get(e.key)

    /**
     * Demande la composition des fiches autour de `centre` — jamais de la liste entière. `pret` est
     * rappelée chaque fois qu'une fiche arrive.
     */
    fun demander(entrees: List<Entry>, centre: Int) {
        // Int.MIN_VALUE means no numbering version is available, so the last known version is kept
        // and that alone does not clear the cache.
        val num = NumerosMiniGuide.version(numeros).let {
            if (it == Int.MIN_VALUE) numVu else it
        }
        // Compares what the cache was built from (list, EPG signature, numbering) with the current
        // values; vider must run before these are overwritten on the next line.
        if (MiniGuideRegles.cachePerime(MiniGuideRegles.memeFile(fileVue, entrees), epgVu, Epg.signature(), numVu, num)) vider()
        fileVue = entrees; numVu = num; epgVu = Epg.signature()
        entrees.getOrNull(centre)?.let { e ->
            // La chaîne du centre demande aussi son guide court.
            try { Epg.demanderCourt(ctx, e, "miniguide") { pret() } } catch (ex: Exception) {}
        }
        // ordre holds 1 + 2 × PORTEE slots, so changing PORTEE means resizing it. For centre 5 the
        // order is 5, 6, 4, 7, 3, 8, 2.
        ordre[0] = centre; var n = 1
        var d = 1
        while (d <= PORTEE) {
            ordre[n++] = centre + d; ordre[n++] = centre - d
            d++
        }
        for (i in 0 until n) {
            val j = ordre[i]
            // Near either end of the list some neighbours fall outside it and are skipped.
            if (j !in entrees.indices) continue
            val x = entrees[j]
            // add returns false when this entry is already queued, so each entry is composed at
            // most once at a time.
            if (cache.get(x.key) != null || !enAttente.add(x.key)) continue
            // The generation is captured at posting time; if vider runs before preparer finishes,
            // its result is dropped.
            val g = generation
            (bg ?: creerFil()).post { preparer(x, g) }
        }
    }

    /** Jette le cache et invalide les compositions en cours. */
    fun vider() {
        // Bumping the generation stops compositions already running from filling the cache or
        // calling pret.
        generation++
        cache.evictAll()
        enAttente.clear()
    }

    fun liberer() {
        generation++
        cache.evictAll(); enAttente.clear()
        // Pending posts are removed from both loopers; quitSafely lets the running task finish,
        // and the next demander creates a new thread.
        principal.removeCallbacksAndMessages(null)
        bg?.removeCallbacksAndMessages(null)
        fil?.quitSafely()
        fil = null; bg = null
    }

    private fun creerFil(): Handler {
        val h = HandlerThread("MiniGuide", Process.THREAD_PRIORITY_BACKGROUND)
        h.start()
        fil = h
        val b = Handler(h.looper)
        bg = b
        return b
    }

    private fun preparer(e: Entry, g: Int) {
        val f = MiniGuideRegles.composerOuVide({ composer(e) }, { ficheVide(e) })
        // The fiche is still computed when stale, but it is only stored if no vider happened in
        // between.
        if (g == generation) cache.put(e.key, f)
        principal.post {
            enAttente.remove(e.key)
            if (g == generation) pret()
        }
    }

    private fun ficheVide(e: Entry) = Fiche(NumerosMiniGuide.texte(numeros, e),
        e.title, emptyArray(), LongArray(0), LongArray(0), emptyArray(),
        emptyArray(), emptyArray())

    /** Compose la fiche complète d'une entrée. */
    private fun composer(e: Entry): Fiche {
        val loc = LangueApp.locale(ctx)
        val progs = MiniGuideRegles.limiterAutour(
            Epg.scheduleAutour(Epg.cleEntree(e)), System.currentTimeMillis(), { it.stop })
            .toTypedArray()
        val n = progs.size
        val titre = try { Catalog.displayTitle(e.title.substringBefore(" · ")) }
            catch (ex: Exception) { e.title }
        val fmt = MiniGuideRegles.formatHeure(loc, reglage24hSysteme(ctx))
        val sans = try { Epg.sans(
            ctx, e.title.substringBefore(" · "), Epg.cleEntree(e)) } catch (ex: Exception) { null }
        return Fiche(
            NumerosMiniGuide.texte(numeros, e), titre,
            progs,
            LongArray(n) { progs[it].start }, LongArray(n) { progs[it].stop },
            Array(n) { infosDe(progs[it]) },
            Array(n) { fmt.format(Date(progs[it].start)) },
            Array(n) { fmt.format(Date(progs[it].stop)) },
            Array(n) {
                MiniGuideRegles.sousTitre(progs[it].title, progs[it].sous) },
            sans?.titre ?: "",
            sans?.message.orEmpty())
    }

    private fun infosDe(p: Prog): String {
        val duree = MiniGuideRegles.dureeMinutes(p.start, p.stop)
        var categorie: String? = null
        var type: String? = null
        if (p.cat.isNotBlank()) {
            // With "Film | Comédie" the second part, "Comédie", is kept; with a single part, that
            // part is used.
            val h = p.cat.split('|').map { it.trim() }.filter { it.isNotEmpty() }
            categorie = h.getOrNull(1) ?: h.getOrNull(0)
            val c = TvKinds.classify(p.cat, duree.toLong())
            if (c.type != 0 && c.type != 11)
                type = TvKinds.nom(ctx, c.type)?.let { MiniGuideRegles.majuscule1(it) }
        }
        // A duration of zero or less shows nothing; 135 minutes gives 2 h and 15.
        val dureeTexte = when {
            duree <= 0 -> null
            duree < 60 -> ctx.getString(R.string.miniguide_duree_min, duree)
            else -> ctx.getString(R.string.miniguide_duree_h, duree / 60, duree % 60)
        }
        return MiniGuideRegles.ligneInfos(
            categorie, type, p.year.takeIf { it > 0 }?.toString(),
            dureeTexte, MiniGuideRegles.pictos(p.drap,
                ctx.getString(R.string.miniguide_picto_st),
                ctx.getString(R.string.miniguide_picto_ad)))
    }

    companion object {
        /** Le nombre d'entrées préparées de chaque côté du centre. */
        private const val PORTEE = 3
        const val TAILLE_CACHE = 48
    }
}

/** Le réglage 12/24 h du système, ou null s'il n'est pas fixé. */
fun reglage24hSysteme(ctx: Context): Boolean? =
    try { Settings.System.getString(
        ctx.contentResolver, "time_12_24") } catch (ex: Exception) { null }?.let {
        // Any other value, a missing setting or a failed read gives null.
        when (it) { "24" -> true; "12" -> false; else -> null } }
