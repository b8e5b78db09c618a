package fr.alvonor.montv

/**
 * Décisions pures de la mosaïque, s'appuyant sur [NumerotationRegles].
 */
object MosaiqueRegles {

    /** Clé de l'onglet réservé. */
    const val ONGLET = "__ma"

    /**
     * Vrai si l'onglet courant porte la numérotation : toujours avec moins de
     * deux onglets ou sur l'onglet principal ; sur l'autre onglet seulement si
     * aucune clé n'est celle du principal.
     */
    fun ongletPrincipal(
        nbOnglets: Int,
        ongletCourant: String,
        principal: String,
        autre: String,
        cles: List<String>,
    ): Boolean =
        nbOnglets < 2 ||
            ongletCourant == principal ||
            (ongletCourant == autre && cles.none { it == principal })

    /**
     * Éléments de l'onglet principal, ou à défaut ceux de l'autre onglet.
     */
    fun <T> sourceAmorcage(
        visibles: List<T>,
        cleDe: (T) -> String,
        principal: String,
        autre: String,
    ): List<T> = visibles.filter { cleDe(it) == principal }
        .ifEmpty { visibles.filter { cleDe(it) == autre } }

    fun ordre(t: NumerotationRegles.Table): List<NumerotationRegles.Entree> = t.entrees
    fun contient(t: NumerotationRegles.Table, cle: String): Boolean =
        NumerotationRegles.numeroDe(t, cle) > 0
    fun ajouter(t: NumerotationRegles.Table, cle: String, nom: String, debutAuto: Int): NumerotationRegles.Resultat {
        val entree = NumerotationRegles.entreeDeCle(t, cle)
        // A key that already has a number is returned unchanged with that number. Calling this
        // twice assigns nothing new.
        if (entree != null) return NumerotationRegles.Resultat.Ok(t, entree.numero)
        val prochainLibre = NumerotationRegles.prochainLibre(t, debutAuto)
        // 0 : plus aucun numéro libre.
        return if (prochainLibre == 0) NumerotationRegles.Resultat.Plein
        else NumerotationRegles.affecter(t, cle, nom, prochainLibre)
    }
    fun retirer(t: NumerotationRegles.Table, cle: String): NumerotationRegles.Table =
        NumerotationRegles.desaffecter(t, cle)

    /** Numéro saisi (espaces ignorés) : 1 à 4 chiffres, entre 1 et 9999, sinon null. */
    fun saisie(texte: String): Int? {
        val s = texte.filterNot { it.isWhitespace() }
        if (s.isEmpty() || s.length > 4) return null
        // Only ASCII digits pass, so with at most 4 of them toInt cannot throw. For example, " 1
        // 2" gives 12, "0000" gives null and "+12" gives null.
        if (!s.all { it in '0'..'9' }) return null
        return s.toInt().takeIf { it in 1..9999 }
    }

    /** Plage d'indices de `rayon` de part et d'autre d'`index`, bornée à la taille. */
    fun fenetre(taille: Int, index: Int, rayon: Int): IntRange {
        // An index outside the range is clamped, and with taille 0 the result is empty. The end is
        // exclusive, so there are rayon indices before centre and rayon-1 after it. For example,
        // taille 10, index 12, rayon 3 gives centre 9 and the range 6 until 10.
        val centre = index.coerceIn(0, maxOf(taille - 1, 0))
        return (centre - rayon).coerceAtLeast(0) until (centre + rayon).coerceAtMost(taille)
    }

    /**
     * Tout ce que la boîte d'ajout affiche, d'un coup.
     */
    fun boite(t: NumerotationRegles.Table, debutAuto: Int, maxLibres: Int = 40, maxOccupes: Int = 60): Boite {
        val prochain = NumerotationRegles.prochainLibre(t, debutAuto)
        // 0 si « après le dernier » se confond avec le prochain libre.
        val vise = NumerotationRegles.apresDernier(t, debutAuto).takeIf { it != prochain } ?: 0
        return Boite(
            propose = prochain,
            libres = NumerotationRegles.libres(t, maxLibres),
            occupes = NumerotationRegles.occupesAutour(t, prochain, maxOccupes),
            totalOccupes = t.entrees.size,
            pages = NumerotationRegles.pagesCentaines(t),
            apresDernier = vise,
        )
    }

    class Boite(
        val propose: Int,
        val libres: List<Int>,
        val occupes: List<NumerotationRegles.Entree>,
        val totalOccupes: Int,
        val pages: List<NumerotationRegles.Page>,
        val apresDernier: Int = 0,
    )
}
