/*
 * Holds one titled row of items; wide defaults to false.
 */
package fr.alvonor.montv

data class Row(val title: String, val items: List<Item>, val wide: Boolean = false)
