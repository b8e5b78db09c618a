package fr.alvonor.montv

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Outils des tests : attendre un fil de fond en faisant tourner le fil principal, lire l'écran. */
object Attente {
    fun jusqua(ms: Long = 60_000, cond: () -> Boolean) {
        val fin = System.currentTimeMillis() + ms
        while (true) {
            // L'horloge de Robolectric (System.currentTimeMillis de l'appli) avance avec le fil principal.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (cond()) return
            check(System.currentTimeMillis() < fin) { "délai dépassé" }
            Thread.sleep(50)
        }
    }

    fun vues(a: Activity): List<View> {
        val l = ArrayList<View>()
        fun par(v: View) { l.add(v); if (v is ViewGroup) for (k in 0 until v.childCount) par(v.getChildAt(k)) }
        par(a.window.decorView)
        return l
    }

    fun textes(a: Activity): List<String> = vues(a).mapNotNull { (it as? TextView)?.text?.toString() }

    fun cliquer(a: Activity, texte: String) =
        vues(a).first { (it as? TextView)?.text?.toString() == texte }.performClick()
}
