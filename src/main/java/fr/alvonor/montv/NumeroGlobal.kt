/*
 * Handles channel-number entry by remote keys on the navigation pages and on screens that attach
 * Zap themselves. On resume a page gets the Zap overlay attached, and on destroy it is detached.
 * touche classifies each key-down, asks SaisieNumeroRegles for a decision and forwards it to Zap.
 * After a successful cancel it remembers that press, so the matching key-up is swallowed. ouvrir
 * builds a zapping list on a background thread, then opens the channel only if the activity is
 * still shown with focus.
 */
package fr.alvonor.montv

import android.app.Activity
import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout

object NumeroGlobal {
    // Relâchement de touche à absorber après une annulation de saisie.
    private var relacheCode = -1
    /**
     * Together with relacheCode this identifies one pending key-up by key code and down time; -1
     * means none is pending.
     */
    private var relacheDown = -1L

    fun pageNavigation(a: Activity): Boolean =
        a is MainActivity || a is BrowseActivity || a is DetailActivity ||
            a is SeriesActivity || a is AppsActivity

    fun surReprise(a: LbcActivity) {
        if (!pageNavigation(a)) return
        // A failed warm-up is ignored so the overlay is still attached.
        runCatching { Numerotation.prechauffer(a) }
        // Prevents attaching Zap twice to the same activity.
        if (Zap.estSur(a)) return
        val hote = a.findViewById<View>(android.R.id.content) as? FrameLayout ?: return
        Zap.attach(a, hote) { ch -> if (!a.isFinishing && !a.isDestroyed) a.ouvrirChaineNumero(ch) }
    }

    fun surDestruction(a: Activity) {
        if (pageNavigation(a)) Zap.detach(a)
    }

    fun touche(a: Activity, ev: KeyEvent): Boolean {
        // Les pages, et le lecteur qui rattache le zap lui-même.
        if (!pageNavigation(a) && !Zap.estSur(a)) return false
        if (ev.action == KeyEvent.ACTION_UP) {
            // Example: a cancel on a press with downTime 1000 stores that code and time, so only
            // that press's key-up is consumed before the pair resets.
            if (ev.keyCode == relacheCode && ev.downTime == relacheDown) {
                relacheCode = -1
                relacheDown = -1L
                return true
            }
            return false
        }
        // Events other than down and up, such as ACTION_MULTIPLE, pass through.
        if (ev.action != KeyEvent.ACTION_DOWN) return false

        val classe = SaisieNumeroRegles.classer(ev.keyCode, ev.unicodeChar)
        // Decision 1 feeds the digit, 2 validates and 3 cancels; any other value leaves the key to
        // the activity.
        var absorbee = when (SaisieNumeroRegles.decider(
            classe, ev.repeatCount, Zap.saisieEnCours(),
        ) { autorise(a) }) {
            1 -> Zap.key(ev.keyCode, ev)
            2 -> Zap.valider()
            // The release is recorded only when annuler reports success.
            3 -> Zap.annuler().also { ok ->
                if (ok) {
                    relacheCode = ev.keyCode
                    relacheDown = ev.downTime
                }
            }
            else -> false
        }
        Zap.journalTouche(a, ev, absorbee)
        return absorbee
    }

    /**
     * The first argument is always true here.
     */
    private fun autorise(a: Activity) = SaisieNumeroRegles.captureAutorisee(
        true,
        Zap.estSur(a),
        Catalog.ready,
        Verrou.requis(a),
        a.currentFocus?.onCheckIsTextEditor() == true,
        a.hasWindowFocus(),
    )

    fun ouvrir(a: Activity, ch: Item) {
        // Blocked channels are refused before any background work starts.
        if (Blocage.item(ch)) {
            Blocage.refuser(a)
            return
        }
        Thread {
            // Any failure while building the list falls back to the single channel.
            val file = runCatching { file(a, ch) }.getOrElse { listOf(ch) }
            a.runOnUiThread {
                // Checked again on the UI thread because the activity may have closed or lost
                // focus during the background work.
                if (!a.isFinishing && !a.isDestroyed && Zap.estSur(a) && a.hasWindowFocus())
                    Actions.open(a, ch, file)
            }
        }.start()
    }

    /**
     * A channel counts as present if its id matches an item or one of that item's alts.
     */
    private fun contient(l: List<Item>, ch: Item) = l.any { c -> c.id == ch.id || c.alts.any { it.id == ch.id } }

    // Liste de zapping : mosaïque, sinon chaînes nationales, sinon catégorie de la chaîne.
    private fun file(a: Activity, ch: Item): List<Item> {
        // The mosaic list wins. Otherwise the nationals are used if they contain the channel, then
        // its category, and finally the channel alone.
        Numerotation.fileMosaique(a, ch)?.let { return it }
        val live = Catalog.visible(a, Catalog.live)
        val nationales = Channels.nationals(a, live)
        if (contient(nationales, ch)) return nationales
        ch.cat?.let { cat ->
            val categorie = Channels.category(a, live, cat)
            if (contient(categorie, ch)) return categorie
        }
        return listOf(ch)
    }
}
