/*
 * Creates a new Handler bound to the main looper on every call.
 */
package fr.alvonor.montv

import android.os.Handler
import android.os.Looper

internal object SyncPrincipal2 : () -> Handler {
  override fun invoke(): Handler = Handler(Looper.getMainLooper())
}
