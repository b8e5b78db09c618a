/*
 * When invoked, deletes the "ytRefresh" preference and writes the change synchronously through
 * commit().
 */
package fr.alvonor.montv

import android.content.SharedPreferences

internal class YtAccountRemoveRefresh(
    private val prefs: SharedPreferences,
) : () -> Unit {
    override fun invoke() {
        prefs.edit().remove("ytRefresh").commit()
    }
}
