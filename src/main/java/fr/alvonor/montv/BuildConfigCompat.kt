/*
 * Reads the installed package's version code and name, returning 0 or an empty string when the
 * lookup throws.
 */
package fr.alvonor.montv

import android.content.Context
import android.os.Build

// Version code/name lus avant et après l'API 28.
@Suppress("DEPRECATION")
object BuildConfigCompat {
    fun versionCode(c: Context): Long = try {
        val pi = c.packageManager.getPackageInfo(c.packageName, 0)
        // longVersionCode exists only from API 28; older devices widen the int versionCode.
        if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else pi.versionCode.toLong()
    } catch (_: Exception) { 0L }

    fun versionName(c: Context): String = try {
        c.packageManager.getPackageInfo(c.packageName, 0).versionName ?: ""
    } catch (_: Exception) { "" }
}
