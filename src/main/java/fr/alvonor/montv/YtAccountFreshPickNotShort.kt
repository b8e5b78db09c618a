/*
 * Keeps only non-live videos of at least 180 seconds; when the duration is not positive, the title
 * must not contain "#short".
 */
package fr.alvonor.montv

internal object YtAccountFreshPickNotShort : (YtAccount.Video) -> Boolean {
    override fun invoke(it: YtAccount.Video): Boolean =
        it.live == "none" &&
            if (it.seconds > 0) it.seconds >= 180 else !it.item.title.contains("#short", true)
}
