/*
 * Restarts the app through SauvegardeLocale, using the captured activity, each time this
 * no-argument callback runs.
 */
package fr.alvonor.montv

import android.app.Activity

internal class SyncAdopterReference1(private val activity: Activity) : () -> Unit {
         override fun invoke() {
                        SauvegardeLocale.restartApp(activity)
        }
      }
