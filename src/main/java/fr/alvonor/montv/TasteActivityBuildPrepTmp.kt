/*
 * Holds an Item together with its Double score pop, so the two can be sorted as one.
 */
package fr.alvonor.montv

class TasteActivityBuildPrepTmp(val item: Item, val pop: Double)
