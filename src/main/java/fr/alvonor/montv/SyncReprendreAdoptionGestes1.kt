/*
 * Returns true only when SauvegardeLocale.export gives a non-null value that is an existing
 * regular file.
 */
package fr.alvonor.montv

import android.content.Context

internal class SyncReprendreAdoptionGestes1(private val context: Context) : () -> Boolean {
  override fun invoke(): Boolean {
        val f = SauvegardeLocale.export(context)
        return f != null && f.isFile
    }
}
