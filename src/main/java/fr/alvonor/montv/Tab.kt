package fr.alvonor.montv

/** Un onglet de TabRow : sa clé et son libellé. */
class Tab(val key: String, val label: String)
