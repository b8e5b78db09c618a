package fr.alvonor.montv

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.lang.ref.WeakReference

/**
 * Bandeau fixé EN HAUT de l'écran pendant une session « Aide Web » :
 * nom de l'aidant, temps restant (mm:ss) et un bouton [Arrêter].
 *
 * Le texte est rafraîchi chaque seconde tant que l'Activity courante existe.
 */
object BandeauAideWeb {

  private const val TAG_VUE = "aideweb-bandeau"
  private const val TAG_TEXTE = "aideweb-bandeau-texte"

  private val handler = Handler(Looper.getMainLooper())
  /**
   * Held weakly so this object never keeps a finished Activity alive. Once it is collected, the
   * ticker stops on its own.
   */
  private var actuelle: WeakReference<Activity>? = null
  private var nom: String = ""
  private var fin: Long = 0L

  private val ticker = object : Runnable {
    override fun run() {
      // Returns without reposting, so the loop ends after retirer() or once the Activity is gone.
      // Only montrer() restarts it.
      val a = actuelle?.get() ?: return
      majTexte(a)
      handler.postDelayed(this, 1_000)
    }
  }

  /** Affiche (ou met à jour) le bandeau. `finEpoch` > 0 met à jour le compte à rebours. */
  fun montrer(a: Activity, aidant: String, finEpoch: Long) {
    nom = aidant
    // A finEpoch of 0 or less keeps the previous end time. While fin stays 0 the text shows "…".
    if (finEpoch > 0) fin = finEpoch
    try {
      val racine = a.window?.decorView as? ViewGroup ?: return
      // The tag check means a repeat call on the same Activity only refreshes the text and never
      // adds a second bar.
      if (racine.findViewWithTag<View>(TAG_VUE) == null) {
        val dpr = a.resources.displayMetrics.density
        // Converts dp to pixels and truncates. For example, with density 2.0, px(14) = 28.
        fun px(n: Int): Int = (n * dpr).toInt()
        val barre = LinearLayout(a).apply {
          tag = TAG_VUE
          orientation = LinearLayout.HORIZONTAL
          gravity = Gravity.CENTER_VERTICAL
          setPadding(px(14), px(4), px(6), px(4))
          // Fond + bordure : on garde le texte bien lisible.
          background = GradientDrawable().apply {
            setColor(0xF0B71C1C.toInt())
            cornerRadius = 10f * dpr
            setStroke(px(1), 0x99FFFFFF.toInt())
          }
          elevation = 12f * dpr
        }
        barre.addView(TextView(a).apply {
          tag = TAG_TEXTE
          textSize = 15f
          setTextColor(0xFFFFFFFF.toInt())
          // Only the button takes focus, so D-pad focus lands on [Arrêter].
          isFocusable = false
          maxLines = 2
        })
        barre.addView(Button(a).apply {
          text = a.getString(R.string.aideweb_arreter)
          textSize = 14f
          isFocusable = true
          setOnClickListener { AideWeb.arreter(a) }
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
          marginStart = px(12)
        })
        racine.addView(barre, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
          topMargin = px(8)
        })
      }
      // Points the ticker at the newest Activity. A bar left in an earlier Activity needs
      // retirerDe().
      actuelle = WeakReference(a)
      majTexte(a)
      // Un seul ruban par session : on ANNULE l'éventuel ticker en cours (sinon lancer
      // montrer() deux fois doublerait le compte à rebours) avant de le relancer.
      handler.removeCallbacks(ticker)
      handler.postDelayed(ticker, 1_000)
    } catch (_: Exception) {
      // non-bloquant
    }
  }

  /** Retire le bandeau (fin/expulsion/arrêt de session). */
  fun retirer() {
    handler.removeCallbacks(ticker)
    // Read before clearing, since only this Activity's bar is removed.
    val a = actuelle?.get()
    actuelle = null
    nom = ""
    fin = 0L
    a?.let { retirerDe(it) }
  }

  fun retirerDe(a: Activity) {
    try {
      val racine = a.window?.decorView as? ViewGroup ?: return
      racine.findViewWithTag<View>(TAG_VUE)?.let { racine.removeView(it) }
    } catch (_: Exception) { /* non-bloquant */ }
  }

  private fun majTexte(activite: Activity) {
    val vue = (activite.window?.decorView as? ViewGroup)?.findViewWithTag<TextView>(TAG_TEXTE) ?: return
    val restant = if (fin > 0) AideWebRegles.minSec(AideWebRegles.resteS(fin, System.currentTimeMillis())) else "…"
    val aidant = nom.ifBlank { activite.getString(R.string.aideweb_nom_absent) }
    vue.text = activite.getString(R.string.aideweb_bandeau, aidant, restant)
  }
}
