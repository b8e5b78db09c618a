/*
 * Holds an optional action that opens the local page. @Volatile makes a newly set action visible
 * across threads.
 */
package fr.alvonor.montv

import android.app.Activity

/**
 * Action d'ouverture de la page locale ; indisponible tant qu'aucune n'est posée.
 */
object PageLocaleLien {
    /** Ouvre la page locale depuis l'activité donnée. */
    @Volatile var ouvrir: ((Activity) -> Unit)? = null

    fun disponible(): Boolean = ouvrir != null
}
