/*
 * Writes each given message as an info log under the MonTVDiag tag.
 */
package fr.alvonor.montv

import android.util.Log

internal object LutteLogger : Function1<String, Unit> {
        override fun invoke(msg: String) { Log.i("MonTVDiag", msg) }
    }
