package fr.alvonor.montv

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings

// Maintient le service d'accessibilité HomeWatcherService actif et propose la
// configuration de l'accueil une fois par version.
object HomeKeeper {

    private fun serviceId(c: Context) =
        "${c.packageName}/fr.alvonor.montv.HomeWatcherService"

    fun canWrite(c: Context) =
        c.checkSelfPermission("android.permission.WRITE_SECURE_SETTINGS") ==
            PackageManager.PERMISSION_GRANTED

    private fun enabledList(c: Context): List<String> =
        Settings.Secure.getString(c.contentResolver, "enabled_accessibility_services")
            .orEmpty().split(':').filter { it.isNotBlank() }

    fun serviceOn(c: Context): Boolean {
        val me = ComponentName(c, HomeWatcherService::class.java)
        return enabledList(c).any {
            it.equals(me.flattenToString(), true) ||
                it.equals(me.flattenToShortString(), true)
        }
    }

    // Si le service est actif, mémorise le souhait et la version installée ;
    // sinon, avec WRITE_SECURE_SETTINGS et si RegleHomeKeeper l'autorise, le
    // réinscrit dans les services d'accessibilité activés.
    fun ensure(c: Context): Boolean {
        if (IsoMode.actif(c)) return false // pas d'auto-activation en mode Iso
        if (!Device.isTv(c)) return false
        val prefs = c.getSharedPreferences("montv", Context.MODE_PRIVATE)
        val code = Updater.installedCode(c)
        if (serviceOn(c)) {
            prefs.edit().putBoolean("homeWanted", true).putLong("homeSvcCode", code).apply()
            return true
        }
        if (!canWrite(c)) return false
        if (!RegleHomeKeeper.reactiver(
                prefs.getBoolean("homeWanted", false),
                prefs.getLong("homeSvcCode", 0L),
                code,
            )
        ) return false
        return try {
            val entries = enabledList(c) + ComponentName(c, HomeWatcherService::class.java).flattenToString()
            Settings.Secure.putString(c.contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, entries.joinToString(":"))
            Settings.Secure.putInt(c.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
            prefs.edit().putLong("homeSvcCode", code).apply()
            true
        } catch (e: Exception) { false }
    }

    // Propose la configuration de l'accueil, au plus une fois par version installée.
    fun askOnce(a: Activity) {
        if (!Device.isTv(a) || Parcours.actif(a)) return
        val prefs = a.getSharedPreferences("montv", Context.MODE_PRIVATE)
        if (HomeSetup.ready(a)) { // déjà configuré
            prefs.edit().putBoolean("homeWanted", true).apply()
            return
        }
        val code = Updater.installedCode(a)
        if (prefs.getLong("homeAsked", 0) == code) return // déjà posée pour cette version
        prefs.edit().putLong("homeAsked", code).apply()
        val raison = if (prefs.getBoolean("homeWanted", false))
            PremierTextes.t("premier_accueil_maj")
        else PremierTextes.t("premier_accueil_recommande")
        HomeSetup.show(a, raison)
    }

}
