package fr.alvonor.montv

/**
 * Logique pure (JVM, sans Android) des gardes de saut au bord d'une
 * rangée horizontale. Décide l'action à mener selon la direction du D-pad,
 * la position de l'item courant, l'effectif et le compteur de répétitions.
 */
object RowNavRegle {

    enum class Act {
        DEFAULT,      // laisser le système déplacer le focus
        STAY,         // consommer sans déplacer (bord)
        JUMP_START    // maintien prolongé → saut au tout premier
    }

    /** Nombre de répétitions KeyDown (maintien prolongé) avant le saut au début. */
    const val REPEAT_JUMP = 8

    /** Position minimale à partir de laquelle le saut au début est permis ;
     *  en deçà, on se contente du verrou de bord. */
    const val MIN_DISTANCE = 4

    /**
     * @param dir      -1 = gauche, 1 = droite, 0 = autre (ignoré)
     * @param repeat   compteur d'événements répétés de la touche
     * @param pos      position de l'item focalisé dans la rangée
     * @param count    nombre d'items de la rangée
     */
    fun decide(dir: Int, repeat: Int, pos: Int, count: Int): Act {
        // An unknown direction, an empty row or an out-of-range position, NO_POSITION included,
        // defers to the system.
        if (dir == 0 || count <= 0 || pos < 0 || pos >= count) return Act.DEFAULT
        val border = if (dir < 0) 0 else count - 1
        return when {
            // The edge check comes first, so pushing left on item 0 stays whatever the repeat
            // count.
            pos == border -> Act.STAY
            // This applies to left only. Repeat 8 at pos 4 jumps, while pos 3 or repeat 7 moves
            // normally.
            dir < 0 && repeat >= REPEAT_JUMP && pos >= MIN_DISTANCE -> Act.JUMP_START
            else -> Act.DEFAULT
        }
    }

    /**
     * Garde BORD seule pour une GRILLE : consomme vers la gauche en première
     * colonne et vers la droite sur le dernier item. Contrairement à decide(),
     * pas de saut au maintien.
     */
    fun decideGrille(dir: Int, pos: Int, count: Int, colonnes: Int): Act {
        if (dir == 0 || count <= 0 || pos < 0 || pos >= count || colonnes <= 0) return Act.DEFAULT
        // With 3 columns, items 0, 3 and 6 stay on left. Right stays only on the last item, not at
        // each row end.
        if (dir < 0 && pos % colonnes == 0) return Act.STAY                         // colonne gauche
        if (dir > 0 && pos == count - 1) return Act.STAY                            // dernier item
        return Act.DEFAULT
    }

    /**
     * Garde BORD pour les boutons INDIVIDUELS d'une ligne : refuse de sortir
     * du premier bouton si on pousse vers la GAUCHE et du dernier si on pousse
     * vers la DROITE.
     *
     * @param index   index du bouton focalisé ; Act.STAY = consommer sans déplacer
     */
    fun decideBords(dir: Int, index: Int, count: Int): Act {
        if (dir == 0 || count <= 0 || index < 0 || index >= count) return Act.DEFAULT
        val border = if (dir < 0) 0 else count - 1
        // Same edge rule as decide, without the jump.
        return if (index == border) Act.STAY else Act.DEFAULT
    }
}
