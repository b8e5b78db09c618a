package fr.alvonor.montv

import android.util.Log

/** Trace les messages du choix de l'adresse de lecture. */
internal object UrlLectureChoixLogger : Function1<String, Unit> {
        /**
         * Behaves like UrlDirectLogger, writing each message unchanged to MonTVDiag.
         */
        override fun invoke(choisie: String) { Log.i("MonTVDiag", choisie) }
    }
