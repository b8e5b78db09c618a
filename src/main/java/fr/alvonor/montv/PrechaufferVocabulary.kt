/*
 * Teaches the channel vocabulary from the current live items, using the given context.
 */
package fr.alvonor.montv

import android.content.Context

internal class PrechaufferVocabulary(private val app: Context) : () -> Unit {
        override fun invoke() {
            Channels.learnVocabulary(app, Catalog.live)
        }
    }
