package fr.alvonor.montv

// Publiée il y a au plus 3 jours.
internal class YtAccountFreshPickRecent(
    private val now: Long,
) : (YtAccount.Video) -> Boolean {
    /**
     * 259_200_000 ms = 3 × 86_400_000. Zero publishedMs and future dates are rejected.
     */
    override fun invoke(it: YtAccount.Video): Boolean =
        (now - it.publishedMs).let { age -> it.publishedMs > 0 && age in 0L..259_200_000L }
}
