package fr.alvonor.montv

/**
 * History entries that differ only in retire produce identical strings here.
 */
internal object MergeJoindreHistBase2 : Function1<HistSync, String> {
    operator override fun invoke(it: HistSync): String {
        // Serialized with the removal timestamp cleared
        return JsonMini.ecrire(FormatSync.histVersJson(it.copy(retire = 0L)))
    }
}
