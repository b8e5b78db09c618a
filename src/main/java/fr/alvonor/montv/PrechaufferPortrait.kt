/*
 * Warms the user's profile portrait by building it from the context.
 */
package fr.alvonor.montv

import android.content.Context

internal class PrechaufferPortrait(private val app: Context) : () -> Unit {
        override fun invoke() {
            Profil.portrait(app)
        }
    }
