/*
 * Accepts a video only when its channel name (item.sub) gets a Profil.youtube value above -2.0.
 */
package fr.alvonor.montv

internal object YtAccountFreshPickAbove : (YtAccount.Video) -> Boolean {
    override fun invoke(it: YtAccount.Video): Boolean = Profil.youtube(it.item.sub) > -2.0
}
