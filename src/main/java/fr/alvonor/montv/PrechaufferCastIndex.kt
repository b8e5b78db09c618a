/*
 * Warms the cast index by loading it with the given context.
 */
package fr.alvonor.montv

import android.content.Context

internal class PrechaufferCastIndex(private val app: Context) : () -> Unit {
        override fun invoke() {
            CastIndex.load(app)
        }
    }
