/*
 * Extension functions that expose Rx matching, replacing and splitting on any CharSequence, each
 * delegating to the given Rx.
 */
@file:JvmName("RxKt")

package fr.alvonor.montv

// Extensions Kotlin sur Rx — appelables sur CharSequence.
fun String.rx(): Rx = Rx(this)

fun CharSequence.replace(r: Rx, replacement: String): String = r.replace(this, replacement)
fun CharSequence.replace(r: Rx, transform: (Rx.Hit) -> CharSequence): String =
    r.replace(this, transform)
/**
 * Splices the replacement literally into the first match's range, so $ references are not
 * expanded; with no match the text comes back unchanged.
 */
fun CharSequence.replaceFirst(r: Rx, replacement: String): String {
    val m = r.find(this) ?: return this.toString()
    return this.toString().replaceRange(m.range, replacement)
}
fun CharSequence.split(r: Rx): List<String> = r.split(this)
operator fun CharSequence.contains(r: Rx): Boolean = r.containsMatchIn(this)
fun CharSequence.matches(r: Rx): Boolean = r.matches(this)
