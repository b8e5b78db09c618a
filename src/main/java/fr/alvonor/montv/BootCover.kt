package fr.alvonor.montv

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView

/**
 * Au démarrage ou au réveil du boîtier, ramène MonTV au-dessus du lanceur et couvre l'écran
 * (voile noir par-dessus les autres applis, si l'affichage-dessus est accordé) jusqu'à ce que
 * le premier vrai écran s'affiche : il appelle [hide]. Le voile tombe de lui-même au bout de
 * [DUREE_MAX_MS].
 */
object BootCover {

    private const val TAG = "MonTVDiag"
    private const val DUREE_MAX_MS = 15_000L

    private val principal = Handler(Looper.getMainLooper())
    private var voile: View? = null

    /** Boot (réel ou simulé) : première tentative d'ouverture ; HomeWatcherService relance ensuite. */
    fun start(c: Context) {
        DemarrageAuto.tenterRelanceBoot(c.applicationContext)
    }

    /** Pose le voile puis ouvre l'appli au premier plan. [origine] : « boot » ou « reveil ». */
    fun amenerAuPremierPlan(c: Context, origine: String) {
        val app = c.applicationContext
        principal.post { couvrir(app) }
        val pm = app.packageManager
        val lancer = pm.getLeanbackLaunchIntentForPackage(app.packageName)
            ?: pm.getLaunchIntentForPackage(app.packageName) ?: return
        lancer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            .putExtra("origine", origine)
        Log.i(TAG, "Démarrage auto : MonTV ramenée au premier plan ($origine)")
        app.startActivity(lancer)
    }

    /** Le premier vrai écran est là : retire le voile. */
    fun hide(activity: Activity) {
        principal.post { retirer(activity.applicationContext) }
    }

    private fun couvrir(c: Context) {
        if (voile != null) return
        val dessus = try { Settings.canDrawOverlays(c) } catch (_: Exception) { false }
        if (!dessus) return
        val v = FrameLayout(c).apply {
            setBackgroundColor(Color.BLACK)
            addView(TextView(c).apply {
                text = c.applicationInfo.loadLabel(c.packageManager)
                setTextColor(Color.WHITE); textSize = 28f
            }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }
        val lp = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.OPAQUE)
        try {
            (c.getSystemService(Context.WINDOW_SERVICE) as WindowManager).addView(v, lp)
            voile = v
            principal.postDelayed({ retirer(c) }, DUREE_MAX_MS)
        } catch (e: Exception) {
            Log.w(TAG, "Voile de démarrage refusé (${e.javaClass.simpleName})")
        }
    }

    private fun retirer(c: Context) {
        val v = voile ?: return
        voile = null
        try { (c.getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(v) } catch (_: Exception) {}
    }
}
