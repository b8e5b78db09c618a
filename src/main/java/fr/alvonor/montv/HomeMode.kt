package fr.alvonor.montv

import android.app.Activity
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.SystemClock
import android.provider.Settings

// Choix du mode d'accueil : MonTV ou l'Accueil Google.
object HomeMode {
    const val MONTV = HomeModeNoms.MONTV
    const val GOOGLE = HomeModeNoms.GOOGLE

    private fun prefs(c: Context): SharedPreferences =
        c.getSharedPreferences("montv", Context.MODE_PRIVATE)

    // En mode Iso, toujours MonTV.
    fun mode(c: Context): String {
        if (IsoMode.actif(c)) return MONTV
        return prefs(c).getString("homeMode", MONTV) ?: MONTV
    }

    fun setMode(c: Context, m: String) {
        prefs(c).edit().putString("homeMode", m).apply()
    }

    // Bascule entre les deux modes et renvoie le nouveau.
    fun toggle(c: Context): String {
        val nv = if (mode(c) == MONTV) GOOGLE else MONTV
        setMode(c, nv)
        return nv
    }

    // MonTV détient-il le rôle d'accueil (Android 10+) ?
    fun isRoleHolder(c: Context): Boolean {
        if (Build.VERSION.SDK_INT < 29) return false
        return try {
            val rm = c.getSystemService(Context.ROLE_SERVICE) as RoleManager
            rm.isRoleHeld(RoleManager.ROLE_HOME)
        } catch (e: Exception) { false }
    }

    // Demande le rôle d'accueil par dialogue système ; sinon repli sur HomeSetup.
    fun becomeHome(a: Activity) {
        if (Build.VERSION.SDK_INT >= 29) try {
            val rm = a.getSystemService(Context.ROLE_SERVICE) as RoleManager
            if (rm.isRoleAvailable(RoleManager.ROLE_HOME) && !rm.isRoleHeld(RoleManager.ROLE_HOME)) {
                a.startActivityForResult(rm.createRequestRoleIntent(RoleManager.ROLE_HOME), 4242)
                return
            }
        } catch (e: Exception) {}
        HomeSetup.show(a)
    }

    // Passe en mode google et, si MonTV tient le rôle d'accueil, ouvre les
    // réglages d'accueil du système.
    fun releaseToStock(a: Activity) {
        setMode(a, GOOGLE)
        Actions.toast(a, PremierTextes.t("premier_home_google_toast"))
        if (isRoleHolder(a)) {
            try {
                a.startActivity(Intent(Settings.ACTION_HOME_SETTINGS))
            } catch (e: Exception) {
            }
        }
    }

    // Ouvre l'Accueil Google : composant nommé d'abord, sinon un lanceur choisi
    // par RegleStock parmi les activités HOME installées.
    fun openStock(c: Context): Boolean {
        HomeWatcherService.stockDemandeAt = SystemClock.elapsedRealtime()
        try {
            c.startActivity(Intent(Intent.ACTION_MAIN).setComponent(STOCK)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return true
        } catch (e: Exception) {}
        return try {
            val homes = c.packageManager.queryIntentActivities(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0)
            val stock = RegleStock.choisir(homes.map {
                val app = it.activityInfo.applicationInfo
                val sys = app != null && (app.flags and
                        (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0
                RegleHome.Trouve(it.activityInfo.packageName, it.activityInfo.name, sys)
            }, c.packageName)
            if (stock == null) { // aucun lanceur retenu
                HomeWatcherService.stockDemandeAt = 0L
                false
            } else {
                c.startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                    .setClassName(stock.pkg, stock.classe).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                true
            }
        } catch (e: Exception) {
            HomeWatcherService.stockDemandeAt = 0L
            false
        }
    }

    private val STOCK = ComponentName("com.google.android.apps.tv.launcherx",
        "com.google.android.apps.tv.launcherx.home.HomeActivity")
}
