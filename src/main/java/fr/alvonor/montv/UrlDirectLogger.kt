package fr.alvonor.montv

import android.util.Log

/** Trace les messages du choix de l'adresse du direct. */
            internal object UrlDirectLogger : Function1<String, Unit> {
                /**
                 * Logged as-is at info level under MonTVDiag; nothing is filtered.
                 */
                override fun invoke(direct: String) { Log.i("MonTVDiag", direct) }
            }
