package fr.alvonor.montv

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.inspector.WindowInspector
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Prise en main : suit l'activité courante et le premier plan pour l'aide à distance, et pose
 * aux bons moments les verrous d'AideWeb (écrans sensibles, focus, clé de l'appareil).
 */
object PriseEnMain {
    /** Activités reprises, la dernière reprise en fin de liste, tenues faiblement. */
    private val reprises = CopyOnWriteArrayList<WeakReference<Activity>>()

    /** Activités démarrées (onStart non suivi d'onStop). */
    @Volatile private var demarrees = 0

    /**
     * Statistiques du lecteur, fournies par lui tant qu'une lecture tourne ; null hors lecture.
     */
    @Volatile var statsLecteur: (() -> JSONObject)? = null

    fun installer(app: Application) {
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(a: Activity, b: Bundle?) {}
            override fun onActivityStarted(a: Activity) {
                demarrees++
                AideWeb.sensibleDemarre(a)
            }
            override fun onActivityResumed(a: Activity) {
                reprises.removeIf { it.get() === a }; reprises.add(WeakReference(a))
                // Écran sensible verrouillé pendant une session web, focus suivi, accord
                // rouvert si une demande attend.
                AideWeb.appliquer(a)
                AideWeb.suivreFocus(a)
                AideWeb.surRetour(a)
                AideWeb.majFocus()
            }
            override fun onActivityPaused(a: Activity) {}
            override fun onActivityStopped(a: Activity) {
                demarrees = (demarrees - 1).coerceAtLeast(0)
                AideWeb.sensibleArrete(a)
            }
            override fun onActivityDestroyed(a: Activity) {
                reprises.removeIf { it.get() === a || it.get() == null }
            }
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
        })
        // La clé de l'appareil est déclarée au serveur une fois au démarrage.
        AideWeb.enregistrerCleAuDemarrage(app)
    }

    /** Une prise en main par l'assistance (rôle admin) tourne. */
    @Suppress("UNUSED_PARAMETER")
    fun actif(c: Context): Boolean =
        EcranDistantService.enCours && EcranDistantService.roleEnCours == AideWebRegles.ROLE_ADMIN

    /** Un écran de l'appli est visible. */
    fun premierPlan(): Boolean = demarrees > 0

    /** L'écran qui reste : la dernière activité reprise qui ne se ferme pas (ni finie ni détruite). */
    fun activiteCourante(): Activity? = reprises.mapNotNull { it.get() }.lastOrNull { !it.isFinishing && !it.isDestroyed }

    /** Racine de la fenêtre qui a le focus (un dialogue par exemple), sinon celle de l'activité. */
    fun racineFocalisee(a: Activity): View {
        if (Build.VERSION.SDK_INT >= 29) {
            WindowInspector.getGlobalWindowViews()
                .lastOrNull { it.isAttachedToWindow && it.hasWindowFocus() }?.let { return it }
        }
        return a.window.decorView
    }
}
