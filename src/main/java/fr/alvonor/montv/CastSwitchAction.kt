package fr.alvonor.montv

import android.app.Dialog
import kotlin.jvm.internal.Ref

/** Avertissement audio du Cast : fermer la boîte, passer à l'autre version, relancer le Cast. */
internal class CastSwitchAction(private val dialog: Ref.ObjectRef<Dialog?>, private val activity: PlayerActivity, private val backup: Backup) : Function0<Unit> {
                override fun invoke() {
                    dialog.element?.dismiss()
                    // Switch before reloading: castLoad reads activity.entry() afterwards, so it
                    // casts the newly selected version.
                    activity.switchVersion(backup)
                    activity.castLoad(activity.entry())
                }
            }
