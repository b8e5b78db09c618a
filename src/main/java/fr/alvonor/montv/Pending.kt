/*
 * Holds a single shared Item, or null, that any code can read or replace.
 */
package fr.alvonor.montv

object Pending { var item: Item? = null }
