package fr.alvonor.montv

import android.content.Context

/** Décide si l'accueil propose de rattacher un autre appareil. */
object LiaisonDeuxiemeAppareil {

    /** Vrai une fois la proposition faite. */
    @Volatile
    var proposee: Boolean = false

    /** Vrai si l'appareil est connecté et qu'une liaison attend confirmation ;
     *  toute erreur vaut « ne rien proposer ». */
    fun aProposer(c: Context): Boolean {
        if (proposee) return false
        return try { Sync.connecte(c) && Sync.etat(c).aConfirmer } catch (e: Throwable) { false }
    }
}
