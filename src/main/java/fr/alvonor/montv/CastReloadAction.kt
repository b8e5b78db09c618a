package fr.alvonor.montv

import android.app.Dialog
import kotlin.jvm.internal.Ref

/** Avertissement audio du Cast : fermer la boîte et lancer le Cast tel quel. */
internal class CastReloadAction(private val dialog: Ref.ObjectRef<Dialog?>, private val activity: PlayerActivity, private val entry: Entry) : Function0<Unit> {
                /**
                 * Casts the entry captured when the warning opened, not the activity's current
                 * entry.
                 */
                override fun invoke() { dialog.element?.dismiss(); activity.castLoad(entry) }
            }
