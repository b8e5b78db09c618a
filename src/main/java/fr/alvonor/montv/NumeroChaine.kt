/*
 * Maps an Entry to an optional channel number, with version defaulting to 0.
 */
package fr.alvonor.montv

interface NumeroChaine {
    fun numero(e: Entry): Int?

    fun version(): Int = 0
}
