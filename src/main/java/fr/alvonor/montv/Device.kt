/*
 * Answers screen questions: whether the device is a TV (cached after the first check), its width
 * in dp, and a grid column count derived from that width.
 */
package fr.alvonor.montv

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration

object Device {

    @Volatile private var tvCache: Boolean? = null

    fun isTv(c: Context): Boolean {
        // The cache lasts for the process; concurrent first calls may each compute the value
        // before it is stored.
        tvCache?.let { return it }
        val v = calculerTv(c)
        tvCache = v
        return v
    }

    private fun calculerTv(c: Context): Boolean {
        val ui = c.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        if (ui != null && ui.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) return true
        return c.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    }

    fun widthDp(c: Context): Int {
        val dm = c.resources.displayMetrics
        return (dm.widthPixels / dm.density).toInt()
    }

    /**
     * Example: 960 dp with cibleDp 180 gives 5 columns. Results are clamped to 2..max, so 300 dp
     * with cibleDp 180 gives 2 rather than 1.
     */
    fun colonnes(c: Context, cibleDp: Int, max: Int = 10): Int =
        (widthDp(c) / cibleDp).coerceIn(2, max)
}
