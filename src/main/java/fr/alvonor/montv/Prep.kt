/*
 * Pairs film and series card lists; visible only in this file.
 */
package fr.alvonor.montv

private class Prep(val films: List<Card>, val series: List<Card>)
