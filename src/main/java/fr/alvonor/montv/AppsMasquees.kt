package fr.alvonor.montv

// Applis masquées par défaut de la page d'accueil (packageName).
object AppsMasquees {

    val DEFAUT = setOf(
        "com.android.tv.settings",        // Paramètres TV
        "com.google.android.videos",      // Google TV / Films
        "com.google.android.play.games",  // Jeux Play
        "com.android.traceur",            // Traçage système
        "com.lego.android.tvleanback",
        "com.example.android.tvleanback", // Exemple leanback
        "com.android.stk",                // SIM Toolkit
        "com.android.development",
        "com.android.development_settings",
    )

    /**
     * Null means the user never chose, so the defaults apply. An empty set is a real choice and
     * hides nothing.
     */
    fun effectif(choixUtilisateur: Set<String>?): Set<String> = choixUtilisateur?.toSet() ?: DEFAUT

    // Choix de l'utilisateur + défauts qu'il n'a pas réaffichés.
    fun effectif(choixUtilisateur: Set<String>?, reaffichees: Set<String>): Set<String> =
        if (choixUtilisateur == null) DEFAUT - reaffichees else choixUtilisateur.toSet() + (DEFAUT - reaffichees)
}
