/*
 * Plain holder for one subscription entry's id, title, channel, ms, rank and desc.
 */
package fr.alvonor.montv

class YtAccountSubscriptionRaw(
    val id: String,
    val title: String,
    val channel: String,
    val ms: Long,
    val rank: Int,
    val desc: String,
)
