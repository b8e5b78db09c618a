package fr.alvonor.montv

/**
 * Règles de focus communes aux écrans à panneau : niveaux de focus (menu → boutons → puces →
 * premier élément → éléments suivants) et calculs de placement du curseur.
 */
object FocusRegles {
    /**
     * Levels run from top to bottom and are used as indexes into the disponibles arrays of
     * bandeBas and bandeHaut.
     */
    const val MENU = 0
    const val BOUTONS = 1
    const val PUCES = 2
    const val PREMIERE = 3
    const val SUIVANTES = 4

    /**
     * Place le curseur dans une liste plate. [cles] : clé stable par élément. [cle] : clé du
     * focus à restaurer ; si elle est présente, son index est rendu. Sinon [ancienne] est
     * bornée à la liste. Rend `-1` quand la liste est vide.
     */
    fun placeApres(cles: List<String>, cle: String?, ancienne: Int): Int {
        if (cles.isEmpty()) return -1
        if (cle != null) {
            val hit = cles.indexOf(cle)
            if (hit >= 0) return hit
        }
        // A stale index is clamped: ancienne 7 on 3 items gives 2, and -1 gives 0.
        return ancienne.coerceIn(0, cles.size - 1)
    }

    /**
     * Variante pour les écrans à rangées. [cle] est d'abord cherchée dans la rangée [rangee],
     * puis dans les autres rangées dans l'ordre naturel. À défaut, la rangée non vide la plus
     * proche de [rangee] est retenue (d'abord vers le haut, puis vers le bas) et [place] y est
     * bornée. Rend `(-1, -1)` quand toutes les rangées sont vides.
     */
    fun placeApresRangees(rangees: List<List<String>>, cle: String?, rangee: Int, place: Int): Pair<Int, Int> {
        // After this check, at least one row is non-empty, so the outward search below always
        // finds a row.
        if (rangees.all { it.isEmpty() }) return -1 to -1
        cle?.let { c ->
            if (rangee in rangees.indices) rangees[rangee].indexOf(c).takeIf { it >= 0 }
                ?.let { return rangee to it }
            rangees.forEachIndexed { ri, list -> if (ri != rangee) list.indexOf(c).takeIf { it >= 0 }?.let { return ri to it } }
        }
        // An out-of-range rangee is first clamped to a valid row.
        val cursor = rangee.coerceIn(0, rangees.size - 1)
        // Distance 0 checks the clamped row itself. At each distance the lower index is tried
        // before the higher one.
        for (delta in 0 until rangees.size) {
            val descendant = cursor - delta
            if (descendant >= 0 && rangees[descendant].isNotEmpty()) return descendant to place.coerceIn(0, rangees[descendant].size - 1)
            val montant = cursor + delta
            if (montant < rangees.size && rangees[montant].isNotEmpty()) return montant to place.coerceIn(0, rangees[montant].size - 1)
        }
        return -1 to -1
    }

    /**
     * Bande BAS : cherche le premier niveau disponible strictement après [origine]. S'il n'y en
     * a aucun, [cible] est rendue telle quelle ; sinon la cible ne peut pas dépasser ce niveau
     * (une cible négative est remplacée par lui).
     */
    fun bandeBas(origine: Int, cible: Int, disponibles: BooleanArray): Int {
        // The search starts strictly after origine. Example: origine 1 with only level 3 available
        // gives prochaine 3, so a cible of 4 becomes 3.
        val prochaine = (origine + 1 until disponibles.size).firstOrNull { disponibles[it] } ?: return cible
        return if (cible < 0 || cible > prochaine) prochaine else cible
    }

    /**
     * Bande HAUT : ne joue que depuis [PREMIERE]. Cherche le premier niveau disponible au-dessus ;
     * s'il existe, la cible ne peut pas être plus haute que lui (une cible négative est
     * remplacée par lui). Sinon [cible] est rendue telle quelle.
     */
    fun bandeHaut(origine: Int, cible: Int, disponibles: BooleanArray): Int {
        if (origine != PREMIERE) return cible
        // Levels beyond the end of disponibles count as unavailable.
        val haut = (origine - 1 downTo 0).firstOrNull { it < disponibles.size && disponibles[it] } ?: return cible
        return if (cible < 0 || cible < haut) haut else cible
    }

    /**
     * Index de l'élément dont le centre est le plus proche de [cx], en préférant les éléments
     * entièrement visibles entre [visibleG] et [visibleD] ; à défaut, le plus proche parmi tous.
     * Rend `-1` quand il n'y a aucun élément.
     */
    fun plusProche(gauches: IntArray, droites: IntArray, cx: Int, visibleG: Int, visibleD: Int): Int {
        // The first pass keeps only fully visible items. The second pass, reached only if none
        // qualify, takes any item.
        for (exigerVisible in booleanArrayOf(true, false)) {
            var plusProche = -1
            var recule = Long.MAX_VALUE
            for (k in gauches.indices) {
                val x0 = gauches[k]; val x1 = droites[k]
                if (exigerVisible && (x0 < visibleG || x1 > visibleD)) continue
                // The sum is done in Long so two large Int edges cannot overflow. The centre uses
                // integer division.
                val recul = kotlin.math.abs((x0.toLong() + x1) / 2 - cx)
                if (recul < recule) { recule = recul; plusProche = k }
            }
            if (plusProche >= 0) return plusProche
        }
        return -1
    }
}
