package fr.alvonor.montv

import android.content.Context

// Recalcule la règle de langue, puis lève la garde si elle est toujours la nôtre.
internal class LangRefresh(val app: Context, val pose: Pair<List<Item>, String>) : () -> Unit {
    override fun invoke() {
        // The guard is cleared even if langRule throws, unless another pair replaced it.
        try {
            Catalog.langRule(app)
        } finally {
            if (Catalog.gardeDemande === pose) Catalog.gardeDemande = null
        }
    }
}
