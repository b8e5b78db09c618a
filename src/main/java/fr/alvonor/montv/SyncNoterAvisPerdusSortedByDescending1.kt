/*
 * Orders AvisARetablir entries by note, highest first, by reversing the arguments to
 * compareValues.
 */
package fr.alvonor.montv

import java.util.Comparator

class SyncNoterAvisPerdusSortedByDescending1<T>() : Comparator<Sync.AvisARetablir> {
override fun compare(a: Sync.AvisARetablir, b: Sync.AvisARetablir): Int = compareValues(b.note, a.note)
}
