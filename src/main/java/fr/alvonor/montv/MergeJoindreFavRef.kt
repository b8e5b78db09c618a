package fr.alvonor.montv

/** Référence liée à `Merge.joindreFav`, utilisée dans `joindre`. */
private class MergeJoindreFavRef(private val receiver: Merge) : Function2<FavSync, FavSync, FavSync> {
    /**
     * Forwards both favourites to joindreFav unchanged, first argument first.
     */
    override fun invoke(x: FavSync, y: FavSync): FavSync =
        with(receiver) { joindreFav(x, y) }
}
