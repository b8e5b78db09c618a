package fr.alvonor.montv

import android.app.Dialog
import androidx.mediarouter.media.MediaRouter
import kotlin.jvm.internal.Ref

/** Choix d'une sortie Cast depuis le HUD : fermer la boîte, puis diffuser par VLC si l'audio doit être converti, sinon sélectionner la route. */
internal class HudRouteAction(private val dialog: Ref.ObjectRef<Dialog?>, private val route: MediaRouter.RouteInfo, private val activity: PlayerActivity) : Function0<Unit> {
        override fun invoke() {
            // The dialog is dismissed before any route handling runs.
            dialog.element?.dismiss()
            val a = Cast.address(route)
            // VLC casting needs the route address, so when Cast.address returns null the route is
            // selected even if audio needs conversion.
            if (a != null && activity.needsAudioConversion()) activity.startVlcCast(a.first, a.second, route.name)
            else { Cast.selectRoute(route); Actions.toast(activity, s(activity, R.string.lecteur_cast_connexion_a, route.name)) }
        }
    }
