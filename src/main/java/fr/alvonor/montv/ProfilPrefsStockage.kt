package fr.alvonor.montv

/** Stockage du profil de lecture dans les préférences du profil. */
        class ProfilPrefsStockage(private val activity: PlayerActivity) : ProfilLecture.Stockage {
            override fun lire(cle: String): String? = activity.profilPrefs.getString(cle, null)
            override fun ecrire(cle: String, valeur: String?) {
                // A null value removes the key, matching lire's null default; apply writes to disk
                // asynchronously.
                activity.profilPrefs.edit().also { if (valeur == null) it.remove(cle) else it.putString(cle, valeur) }.apply()
            }
        }
