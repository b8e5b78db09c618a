/*
 * Holds one programme entry with its start and stop times.
 */
package fr.alvonor.montv

data class Prog(val title: String, val desc: String, val cat: String, val start: Long, val stop: Long,
                val icon: String = "", val year: Int = 0, val sous: String = "", val drap: Int = 0)
