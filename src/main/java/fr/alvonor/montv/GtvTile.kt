package fr.alvonor.montv

/** Tuile : libellé, icône, état facultatif et action. */
class GtvTile(val label: String, val icon: String, val state: (() -> String?)? = null, val action: () -> Unit)
