package fr.alvonor.montv

import android.content.Context
import java.io.File
import java.io.IOException

/**
 * Index léger des offres déjà vues : une ligne « clé\tclé-titre » par entrée dans seen.txt.
 *
 * Lecture fichier faite UNE fois au chargement (load), ensuite l'ensemble vit en mémoire ; les ajouts en
 * mémoire mettent aussi à jour le fichier. Reconstruit une fois depuis l'historique si le fichier n'existe pas.
 */
object Seen {
    private val keys = HashSet<String>()
    // Déduplication secondaire PAR TITRE (kind + titre normalisé) : une même offre avec une nouvelle clé
    // est reconnue tant qu'une entrée du même titre est encore dans le fichier (compacté avec seen.txt).
    private val titles = HashSet<String>()

    // Nombre de clés au-delà duquel le fichier est compacté aux (MAX - 2400) dernières lignes.
    private const val MAX = 12000
    @Volatile private var loaded = false

    private fun file(c: Context) = File(Profils.dossier(c), "seen.txt")

    /** Charge l'index en mémoire (idempotent, une seule lecture). */
    @Synchronized
    fun load(c: Context) {
        if (loaded) return
        // The flag is set before reading, so a read that throws midway leaves a partial index that
        // is not retried until recharger.
        loaded = true
        val f = file(c)
        if (f.exists()) {
            // Une ligne sans tabulation (ou commençant par une tabulation) est ignorée.
            f.useLines { lines ->
                for (l in lines) {
                    val i = l.indexOf('\t')
                    // An index above zero skips lines without a tab and lines whose key would be
                    // empty.
                    if (i > 0) {
                        keys.add(l.substring(0, i))
                        val t = l.substring(i + 1)
                        // Title keys of four characters or fewer are never used for deduplication,
                        // the same rule addNoLoad and ajouterLot apply.
                        if (t.length > 4) titles.add(t)
                    }
                }
            }
        } else {
            // Amorçage depuis l'historique : offres VOD/SERIES (clé d'item ET clé de titre), puis les clés
            // masquées, aimées et non aimées (clé d'item seule).
            for (h in Store.history(c)) {
                if (h.kind == Kind.VOD || h.kind == Kind.SERIES)
                    addNoLoad(c, h.key, h.kind, h.title.substringBefore(" · "))
            }
            (Store.resumeHidden(c) + Store.likes(c) + Store.dislikes(c)).forEach { addNoLoad(c, it, null, null) }
        }
    }

    /** Invalide le cache mémoire : le prochain load relira le fichier. */
    @Synchronized
    fun recharger() { keys.clear(); titles.clear(); loaded = false }

    /** Ajoute une clé (idempotent) ; si le titre (kind + titre normalisé) est fourni, il sert de 2ᵉ clé de dédup. */
    @Synchronized
    fun add(c: Context, key: String, kind: Kind?, title: String?) { load(c); addNoLoad(c, key, kind, title) }

    private fun addNoLoad(c: Context, key: String, kind: Kind?, title: String?) {
        // With no kind or a blank title the title key stays empty, so only the item key counts.
        val nk = if (kind != null && !title.isNullOrBlank()) kind.name + ":" + Catalog.norm(title) else ""
        // Déjà tout vu (clé d'item ET clé de titre) → rien à écrire.
        if (key in keys && (nk.isEmpty() || nk in titles)) return
        // Compaction runs before the new key is added and rebuilds both sets from the kept lines,
        // so older keys are forgotten.
        if (keys.size >= MAX) compact(c)
        keys.add(key)
        if (nk.length > 4) titles.add(nk)
        // A known key that only lacked its title key is appended again, so one key can appear on
        // several lines.
        try { file(c).appendText("$key\t$nk\n") } catch (_: Exception) { /* non critique */ }
    }

    /** Réécrit le fichier en ne gardant que les lignes les plus récentes. */
    private fun compact(c: Context) {
        try {
            // This counts lines, not distinct keys: 12000 - 2400 = 9600 lines are kept.
            val lignes = file(c).readLines().takeLast(MAX - 2400)
            rewrite(c, lignes)
        } catch (_: Exception) { /* non critique */ }
    }

    /** Réécrit seen.txt (via tmp+rename) et resynchronise les deux ensembles en mémoire. */
    private fun rewrite(c: Context, lignes: List<String>) {
        val tmp = File(Profils.dossier(c), "seen.tmp")
        tmp.writeText(if (lignes.isEmpty()) "" else lignes.joinToString("\n") + "\n")
        // If the first rename fails, the old file is deleted and the rename is tried once more.
        if (!tmp.renameTo(file(c))) {
            file(c).delete()
            if (!tmp.renameTo(file(c))) throw IOException("renommage de seen.tmp impossible")
        }
        // The sets are rebuilt only after the rename succeeds; if anything throws before this,
        // memory is left as it was.
        keys.clear(); titles.clear()
        for (l in lignes) { val i = l.indexOf('\t'); if (i > 0) { keys.add(l.substring(0, i)); val t = l.substring(i + 1); if (t.length > 4) titles.add(t) } }
    }

    /** Retire une clé (persiste). */
    @Synchronized
    fun remove(c: Context, key: String) {
        load(c); if (key !in keys) return
        try {
            // Every line for this key is dropped, including repeated ones.
            val restant = file(c).readLines().filterNot { it.startsWith("$key\t") }
            rewrite(c, restant)
        } catch (_: Exception) { /* non critique */ }
    }

    /** Clés vues en mémoire, hors marqueurs commençant par « ~ ». */
    @Synchronized
    fun keys(c: Context): List<String> { load(c); return keys.filterNot { it.startsWith("~") } }

    /** Contenu brut du fichier (clé, clé-titre) en une seule lecture. */
    @Synchronized
    fun entrees(c: Context): List<Pair<String, String>> {
        load(c)
        val out = ArrayList<Pair<String, String>>(keys.size)
        // This reads the file, not memory, so repeated keys come back as many times as they are
        // stored.
        val f = file(c); if (!f.exists()) return out
        try {
            f.useLines { ls ->
                for (l in ls) { val i = l.indexOf('\t'); if (i > 0) out.add(l.substring(0, i) to l.substring(i + 1)) }
            }
        } catch (_: Exception) {}
        return out
    }

    /** Ajoute un lot d'entrées (clé, clé-titre) en UNE écriture. Idempotent ; s'arrête à MAX. */
    @Synchronized
    fun ajouterLot(c: Context, lot: List<Pair<String, String>>): Int {
        load(c)
        val sb = StringBuilder(); var n = 0
        for ((key, tk) in lot) {
            // Une tabulation ou un saut de ligne corromprait le format du fichier : l'entrée est ignorée.
            if (key.isEmpty() || '\t' in key || '\n' in key || '\t' in tk || '\n' in tk) continue
            val nk = if (tk.length > 4) tk else ""
            if (key in keys && (nk.isEmpty() || nk in titles)) continue
            if (keys.size >= MAX) break
            keys.add(key); if (nk.isNotEmpty()) titles.add(nk)
            sb.append(key).append('\t').append(nk).append('\n'); n++
        }
        if (n > 0) { try { file(c).appendText(sb.toString()) } catch (_: Exception) { /* non critique */ } }
        return n
    }
    @Synchronized
    fun hasKey(key: String): Boolean = key in keys
    @Synchronized
    fun hasTitle(kindAndNormTitle: String): Boolean = kindAndNormTitle in titles
}
