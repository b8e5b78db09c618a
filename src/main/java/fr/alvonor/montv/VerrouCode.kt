/*
 * Decides each code attempt from two string entries per profile in the injected store: a failure
 * count and an absolute unblock time in milliseconds. essayer first checks for a block, then tests
 * the code. On failure it raises the count and, from three failures on, writes a deadline from
 * delaiMs. remettreAZero deletes both entries. Times come from the injected clock, so tests can
 * move time forward.
 */
package fr.alvonor.montv

/**
 * Le MOTEUR de verrouillage du code parental : compte les essais, bloque à
 * partir de 3 échecs, remet à zéro au bon code. Aucune dépendance Android : le
 * compteur est un [StockageCles] injecté et le temps un [Temps], donc la décision
 * se teste sur le JVM. Le code lui-même vit dans les préférences du profil (cf.
 * [CodeProfil] et Verrou) ; seul le COMPTEUR est rangé dans ce stockage.
 */
class VerrouCode(private val stock: StockageCles, private val temps: Temps = TempsSysteme) {

    /**
     * Aucun means there is no active code to check; Bloque carries the wait left, in ms.
     */
    sealed class Issue {
        object Aucun : Issue()
        class Bloque(val restantMs: Long) : Issue()
        object Bon : Issue()
        object Faux : Issue()
    }

    /** Remet le compteur à zéro pour [profil] (après changement ou retrait du code, ou un bon code). */
    fun remettreAZero(profil: String) {
        stock.effacer(ECHECS + profil); stock.effacer(BLOQUE + profil)
    }

    /** Durée restante (ms) de blocage pour [profil], 0 si libre. */
    fun restantMs(profil: String): Long {
        val b = stock.lire(BLOQUE + profil)?.toLongOrNull() ?: return 0L
        // A past deadline gives 0, and a deadline more than an hour away still reports at most
        // 3,600,000.
        return (b - temps.maintenantMs()).coerceIn(0L, 3_600_000L)
    }

    /**
     * A missing or non-numeric value counts as zero failures.
     */
    fun echecs(profil: String): Int = stock.lire(ECHECS + profil)?.toIntOrNull() ?: 0

    /**
     * Essaie [saisie] contre le [code] du profil et met à jour le compteur.
     * Bon code → remet à zéro et [Issue.Bon]. Faux → incrémente, pose le blocage
     * si besoin, renvoie [Issue.Faux] (ou [Issue.Bloque] si déjà bloqué).
     * Aucun code → [Issue.Aucun].
     */
    fun essayer(profil: String, code: CodeSync?, saisie: String): Issue {
        if (!CodeProfil.actif(code)) return Issue.Aucun
        val restant = restantMs(profil)
        // While a block is on, the entry is not checked and the counter is untouched, even for the
        // right code.
        if (restant > 0) return Issue.Bloque(restant)
        if (CodeProfil.verifier(saisie, code)) { remettreAZero(profil); return Issue.Bon }
        // Example: the third failure gives n = 3, so the deadline is now + 30,000 ms. The count
        // keeps rising, so the eighth and later failures each cost an hour.
        val n = echecs(profil) + 1
        stock.ecrire(ECHECS + profil, n.toString())
        val delai = delaiMs(n)
        if (delai > 0) stock.ecrire(BLOQUE + profil, (temps.maintenantMs() + delai).toString())
        return Issue.Faux
    }

    companion object {
        const val LONGUEUR = 6
        private const val ECHECS = "verrouEchecs_"
        private const val BLOQUE = "verrouBloque_"

        /** Nombre d'échecs à partir duquel un délai s'applique. */
        private const val SEUIL_ESSAIS = 3

        /** Code valide selon [CodeProfil]. */
        fun valide(code: String) = CodeProfil.valide(code)
        /** Délai de blocage (ms) après [echecs] échecs cumulés (croissant, plafonné à 1 h). */
        fun delaiMs(echecs: Int): Long = when {
            // Failures 1 and 2 cost nothing; each later failure replaces the deadline with a
            // longer one.
            echecs < 3 -> 0L
            echecs == 3 -> 30_000L
            echecs == 4 -> 60_000L
            echecs == 5 -> 120_000L
            echecs == 6 -> 300_000L
            echecs == 7 -> 900_000L
            else -> 3_600_000L
        }
    }
}
