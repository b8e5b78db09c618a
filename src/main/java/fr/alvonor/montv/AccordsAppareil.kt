package fr.alvonor.montv

import android.content.Context
import android.content.SharedPreferences

/**
 * Accords et identifiants propres à l'appareil (installId, statsUsage, diagDetaille,
 * rcCle, pemJeton, drapeaux de plantage) : fichier `montv-appareil`, jamais partagé
 * entre profils ni mis dans les sauvegardes.
 */
object AccordsAppareil {
    fun prefs(c: Context): SharedPreferences =
        c.applicationContext.getSharedPreferences("montv-appareil", Context.MODE_PRIVATE)
}
