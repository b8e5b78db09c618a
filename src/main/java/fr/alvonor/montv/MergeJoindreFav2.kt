/*
 * Turns a FavSync into JSON text, built by FormatSync.favVersJson and written out by
 * JsonMini.ecrire.
 */
package fr.alvonor.montv

internal object MergeJoindreFav2 : Function1<FavSync, String> {
    operator override fun invoke(it: FavSync): String {
        return JsonMini.ecrire(FormatSync.favVersJson(it))
    }
}
