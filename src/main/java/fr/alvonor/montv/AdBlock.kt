/*
 * Starts and stops the ad-blocking VPN service and records in the montv shared preferences whether
 * it is on. When system VPN consent is still needed, start launches the consent screen and parks
 * its callback until the activity passes the result to onConsent. resume restarts the service when
 * adblock is on and Warp.wanted is false. It asks for consent again only if it was never declined.
 */
package fr.alvonor.montv

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.util.Log

object AdBlock {
    const val REQ_CONSENT = 5152
    /**
     * Holds one callback at a time, so a second start before onConsent replaces the first, which
     * is then never called.
     */
    private var pendingAfterConsent: ((String?) -> Unit)? = null

    private fun prefs(c: Context) = c.getSharedPreferences("montv", 0)
    fun enabled(c: Context): Boolean = prefs(c).getBoolean("adblockOn", false)
    private fun setEnabled(c: Context, v: Boolean) = prefs(c).edit().putBoolean("adblockOn", v).apply()

    fun start(a: Activity, done: (String?) -> Unit) {
        val prepare = VpnService.prepare(a)
        if (prepare != null) {
            pendingAfterConsent = done
            a.startActivityForResult(prepare, REQ_CONSENT)
        } else {
            a.startService(Intent(a, AdBlockVpnService::class.java))
            setEnabled(a, true)
            done(null)
        }
    }

    fun stop(a: Activity) {
        a.startService(Intent(a, AdBlockVpnService::class.java).setAction("fr.alvonor.montv.ADBLOCK_STOP"))
        setEnabled(a, false)
    }

    fun onConsent(a: Activity, requestCode: Int, resultCode: Int) {
        if (requestCode != REQ_CONSENT) return
        val cb = pendingAfterConsent
        // Cleared before use, so a later result with the same request code finds no callback.
        pendingAfterConsent = null
        if (resultCode == Activity.RESULT_OK) {
            a.startService(Intent(a, AdBlockVpnService::class.java))
            setEnabled(a, true)
            cb?.invoke(null)
        } else {
            // Recorded so that resume stops prompting on its own; calling start directly still
            // prompts.
            prefs(a).edit().putBoolean("adblockDeclined", true).apply()
            cb?.invoke(s(a, R.string.adblock_refus_vpn))
        }
    }

    fun resume(a: Activity) {
        // The first resume that finds this flag unset sets it, turns adblock off, stops the
        // service and returns. Later resumes skip this branch.
        if (!prefs(a).getBoolean("adblockKillswitch488", false)) {
            prefs(a).edit().putBoolean("adblockKillswitch488", true).putBoolean("adblockOn", false).apply()
            stop(a); return
        }
        Log.i("MonTVDiag", "AdBlock.resume : enabled=${enabled(a)} warpWanted=${Warp.wanted(a)} declined=${prefs(a).getBoolean("adblockDeclined", false)} needsConsent=${VpnService.prepare(a) != null}")
        if (enabled(a) && !Warp.wanted(a)) {
            if (VpnService.prepare(a) != null) {
                // Only ask again for consent if the user has not declined it before.
                if (!prefs(a).getBoolean("adblockDeclined", false)) start(a) {}
                return
            }
            a.startService(Intent(a, AdBlockVpnService::class.java))
        }
    }
}
