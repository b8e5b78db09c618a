/*
 * Warms the language rule from the context first, then makes sure the adult data is ready, in that
 * order.
 */
package fr.alvonor.montv

import android.content.Context

internal class PrechaufferLangAdult(private val app: Context) : () -> Unit {
        override fun invoke() {
            Catalog.langRule(app)
            Catalog.ensureAdult()
        }
    }
