/*
 * Accepts a video only when its id appears in neither the opened set nor the rejected set.
 */
package fr.alvonor.montv

internal class YtAccountFreshPickUnseen(
    private val opened: Set<String>,
    private val rejected: Set<String>,
) : (YtAccount.Video) -> Boolean {
    override fun invoke(it: YtAccount.Video): Boolean = it.item.id !in opened && it.item.id !in rejected
}
