/*
 * Treats the wait as cancelled when the wrapped Annulation is cancelled or when Sync.connecte
 * returns true.
 */
package fr.alvonor.montv

import android.content.Context

class SyncAttendreAnnulCode1(private val annul: Annulation,private val context: Context) : Annulation {
override fun annulee(): Boolean {
        if (annul.annulee()) return true
        if (!Sync.connecte(context)) return false
        return true
    }
}
