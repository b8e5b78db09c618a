/*
 * Category record whose key joins kind and id, for example "LIVE:12".
 */
package fr.alvonor.montv

class Cat(
    val kind: Kind, val id: String, val raw: String, val name: String,
    val group: String, var special: Int, val theme: Int,
) { var count = 0; val key get() = "${kind.name}:$id" }
