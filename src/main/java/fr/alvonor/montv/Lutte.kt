package fr.alvonor.montv

import android.content.Context

/**
 * Lutte contre les coupures, une par lecture : à chaque coupure du flux (relais ou lecteur), décide s'il
 * faut la masquer en reprenant (transparente, une seule reprise), la traiter comme un saut du lecteur, ou
 * arrêter : la ligne est prise par un autre appareil, le fournisseur refuse, ou les reprises s'épuisent.
 * Chaque décision est journalisée et remise à [surDecision] (remontée des coupures).
 */
class Lutte(
    private val ctx: Context,
    private val cfg: Cfg?,
    private val surDecision: (Decision) -> Unit = {},
    private val journal: (String) -> Unit = LutteLogger,
    private val sondes: () -> Int = LutteSondesLambda,
) {
    enum class Verdict { TRANSPARENTE, UNE_SEULE, SAUT, ARRET }

    enum class Raison { LUTTE, AUTRE_APPAREIL, REFUS_FOURNISSEUR }

    /** Une décision : la ligne lue (max, actives), nos connexions (fantômes récents, locales) et l'âge de la reprise. */
    class Decision(
        val verdict: Verdict, val raison: Raison?, val source: String, val max: Int?, val active: Int?,
        val fantomes: Int, val locaux: Int, val depuisRepriseS: Long,
    )

    @Volatile var arretee = false
        private set

    private val debut = System.currentTimeMillis()
    private val coupures = ArrayList<Long>()
    private val fermetures = ArrayList<Long>()
    private var tentatives = 0
    private var derniereReprise = 0L
    private var sautAt = 0L

    /** Une coupure du flux, vue par [source] (« Relais » ou le lecteur). */
    fun coupure(source: String): Verdict {
        val maintenant = System.currentTimeMillis()
        val info = if (arretee) null else cfg?.let { runCatching { Line.lire(ctx, it, true) }.getOrNull() }
        val (verdict, raison) = synchronized(this) {
            fermetures.add(maintenant)
            fermetures.removeAll(EvaluerFantomesCritere(maintenant))
            val fantomes = sondes() + fermetures.size - 1
            when {
                arretee -> Verdict.ARRET to Raison.LUTTE
                sautAt > 0L && maintenant - sautAt < SAUT_MS -> { sautAt = 0L; Verdict.SAUT to null }
                info != null && info.max <= 0 -> Verdict.ARRET to Raison.REFUS_FOURNISSEUR
                info != null && info.active >= info.max && info.active > Line.localCount() + fantomes ->
                    Verdict.ARRET to Raison.AUTRE_APPAREIL
                else -> {
                    coupures.add(maintenant)
                    // Only the cuts of the last 10 minutes count against the budget.
                    coupures.removeAll(RepriseReussieCritere(maintenant))
                    when {
                        coupures.size > COUPURES_MAX || tentatives >= TENTATIVES_MAX -> Verdict.ARRET to Raison.LUTTE
                        // The previous restart held less than 10 minutes: one more try only.
                        derniereReprise > 0L && !RepriseReussieCritere(maintenant)(derniereReprise) -> Verdict.UNE_SEULE to null
                        else -> Verdict.TRANSPARENTE to null
                    }
                }
            }
        }
        if (verdict == Verdict.ARRET) arretee = true
        decider(verdict, raison, source, info, maintenant)
        return verdict
    }

    /** Une reprise est tentée après une coupure. */
    @Synchronized fun tentative() { tentatives++ }

    /** Le flux a repris : les tentatives repartent de zéro. */
    @Synchronized fun repriseReussie() { tentatives = 0; derniereReprise = System.currentTimeMillis() }

    /** Le lecteur saute dans le flux : la prochaine fermeture n'est pas une coupure du fournisseur. */
    @Synchronized fun saut() { sautAt = System.currentTimeMillis() }

    /** Arrêt sur un doute (flux qui ne revient pas) : plus aucune reprise. */
    fun arreterDoute(source: String) {
        if (arretee) return
        arretee = true
        decider(Verdict.ARRET, Raison.LUTTE, source, null, System.currentTimeMillis())
    }

    /** Fin normale de la lecture : après une séance assez longue, l'historique des coupures est oublié. */
    @Synchronized fun fermeturePropre() {
        if (FermeturePropreCritere(System.currentTimeMillis())(debut)) { coupures.clear(); tentatives = 0 }
    }

    private fun decider(v: Verdict, r: Raison?, source: String, info: Line.Info?, maintenant: Long) {
        val d = synchronized(this) {
            Decision(v, r, source, info?.max, info?.active, fermetures.size, Line.localCount(),
                if (derniereReprise > 0L) (maintenant - derniereReprise) / 1000 else -1L)
        }
        journal("Lutte : coupure ($source) → $v" + (r?.let { " ($it)" } ?: "") +
            (info?.let { ", ligne ${it.active}/${it.max}" } ?: "") + ", ${coupures.size} coupure(s) récente(s)")
        runCatching { surDecision(d) }
    }

    private companion object {
        const val COUPURES_MAX = 5
        const val TENTATIVES_MAX = 8
        const val SAUT_MS = 5_000L
    }
}
