package fr.alvonor.montv

/**
 * État complet de la synchronisation, avec quelques lectures dérivées.
 */

data class EtatSync(
    val v: Int = 1,
    val dev: String,
    val profil: String,
    val t: Long = 0L,
    val listes: Set<String> = emptySet(),
    val avis: Map<String, AvisSync> = emptyMap(),
    val fav: Map<String, FavSync> = emptyMap(),
    val hist: Map<String, HistSync> = emptyMap(),
    val seen: Set<String> = emptySet(),
    val unseen: Map<String, Long> = emptyMap(),
    val vu: Map<String, Long> = emptyMap(),
    val ytOuvert: Set<String> = emptySet(),
    val ytRejete: Set<String> = emptySet(),
    val ytChaines: Map<String, Long> = emptyMap(),
    val ytExtra: Map<String, JV> = emptyMap(),
    val chUse: Map<String, Long> = emptyMap(),
    val decl: Map<String, DeclSync> = emptyMap(),
    val lc: Map<String, LcSync> = emptyMap(),
    val masque: Map<String, Long> = emptyMap(),
    val extra: Map<String, JV> = emptyMap(),
    val code: CodeSync? = null,
    val pcc: Long = 0L,
    val pcg: Long = 0L,
    val pcp: Long = 0L
) {
    /** Total des entrées suivies. */
    fun compter(): Long =
        (listes.size + avis.size + fav.size + hist.size + seen.size +
            unseen.size + vu.size + ytOuvert.size + ytRejete.size +
            chUse.size + decl.size + lc.size + masque.size).toLong()

    /** Nombre d'entrées hors listes, jamais négatif. */
    fun np(): Long = (compter() - listes.size).coerceAtLeast(0L)

    /** Plus récente date portée par une entrée, retrait d'historique et code compris. */
    fun tMaxEntrees(): Long {
        // Starts at 0, so an empty state gives 0 and negative dates are never returned.
        var m = 0L
        avis.values.forEach { if (it.t > m) m = it.t }
        fav.values.forEach { if (it.t > m) m = it.t }
        // The retrait date counts too, so removing an entry can give the newest date.
        hist.values.forEach { if (it.ts > m) m = it.ts; if (it.retire > m) m = it.retire }
        unseen.values.forEach { if (it > m) m = it }
        vu.values.forEach { if (it > m) m = it }
        masque.values.forEach { if (it > m) m = it }
        decl.values.forEach { if (it.t > m) m = it.t }
        lc.values.forEach { if (it.t > m) m = it.t }
        code?.let { if (it.t > m) m = it.t }
        return m
    }

    /** État "vu" effectif : présent dans seen et revu après un éventuel retrait. */
    fun vuActif(cle: String): Boolean {
        if (cle !in seen) return false
        // With no retrait recorded, presence in seen is enough.
        val d = unseen[cle] ?: return true
        // A missing vu date counts as -1, so any retrait date wins. The test is strict: with
        // unseen=100, vu=100 stays inactive, and vu=101 is active again.
        return (vu[cle] ?: -1L) > d
    }

    /** Historique d'une chaîne : présent et pas retiré depuis la dernière session. */
    fun histActif(cle: String): Boolean =
        hist[cle]?.let { it.retire == 0L || it.ts > it.retire } ?: false

    /** Affichage effectif dans "Reprendre" : actif, pas masqué depuis. */
    fun reprendreVisible(cle: String): Boolean {
        val h = hist[cle] ?: return false
        if (!histActif(cle)) return false
        val m = masque[cle] ?: return true
        // Strictly later only: a session at ts=50 masked at 50 stays hidden.
        return h.ts > m
    }

    companion object {
        /**
         * All other fields keep their defaults: v=1, t=0, empty collections, no code.
         */
        fun vide(dev: String, profil: String) = EtatSync(dev = dev, profil = profil)
    }
}
