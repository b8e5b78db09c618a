package fr.alvonor.montv

import android.content.SharedPreferences

/** Où vit le jeton de renouvellement Google. */
interface StockageJeton {
    fun lire(): String?
    fun ecrire(v: String)
    fun effacer()
}

/** Stockage durable : le jeton de renouvellement sous [DriveConfig.CLE_JETON] dans les préférences de l'appareil. */
class StockageJetonPrefs(private val prefs: SharedPreferences) : StockageJeton {
    override fun lire(): String? = prefs.getString(DriveConfig.CLE_JETON, null)?.takeIf { it.isNotEmpty() }
    override fun ecrire(v: String) { prefs.edit().putString(DriveConfig.CLE_JETON, v).commit() }
    override fun effacer() { prefs.edit().remove(DriveConfig.CLE_JETON).commit() }
}
