/*
 * Turns wheel scroll events on TV devices into D-pad arrow presses, so screens and dialogs driven
 * by focus can be browsed with a wheel. Activities and dialogs are wrapped in a Fenetre that gives
 * their context, decor view, current focus and key dispatcher. suivre remembers the focused view
 * when touch mode begins, and gerer uses that memory to restore focus before turning accumulated
 * scroll into key presses. Dialogs get this through brancher, which wraps their window callback.
 * The accumulators and timestamps are held by this single object and shared by every window.
 */
package fr.alvonor.montv

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Rect
import android.os.SystemClock
import android.view.ActionMode
import android.view.InputDevice
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.SearchEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.widget.AbsListView
import android.widget.HorizontalScrollView
import android.widget.ScrollView
import androidx.recyclerview.widget.RecyclerView
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sign

object MoletteNav {

    /**
     * Row selected in the focused AbsListView when touch mode began, keyed by decor view, or -1 if
     * the focused view was not a list. The weak keys let decor views be collected.
     */
    private val ligneAvantTactile = WeakHashMap<View, Int>()
    /**
     * Focused view per decor view at the moment touch mode began. The view is held weakly so a
     * closed screen is not kept alive.
     */
    private val avantTactile = WeakHashMap<View, WeakReference<View>>()

    /**
     * Gives Activity and Dialog one shape for the code below. The dialogue flag makes gerer skip
     * its check for a scrollable area.
     */
    private class Fenetre(
        val ctx: Context,
        val decor: View?,
        val focus: () -> View?,
        val touche: (KeyEvent) -> Boolean,
        val dialogue: Boolean = false
    )

    private fun de(a: Activity): Fenetre = Fenetre(a, a.window?.decorView, { a.currentFocus }, { a.dispatchKeyEvent(it) })

    private fun de(d: Dialog): Fenetre = Fenetre(d.context, d.window?.decorView, { d.currentFocus }, { d.dispatchKeyEvent(it) }, dialogue = true)

    fun suivre(a: Activity) = suivre(de(a))

    fun suivre(d: Dialog) = suivre(de(d))

    private fun suivre(f: Fenetre) {
        // Nothing is tracked unless Device.isTv reports true, or if the window has no decor view.
        if (!Device.isTv(f.ctx)) return
        val decor = f.decor ?: return
        // Remember the focused view (and list row) before touch mode takes the focus away
        decor.viewTreeObserver.addOnTouchModeChangeListener { enTactile ->
            if (enTactile) {
                val foc = decor.findFocus()
                if (foc != null) {
                    avantTactile[decor] = WeakReference(foc)
                    ligneAvantTactile[decor] = (foc as? AbsListView)?.selectedItemPosition ?: -1
                }
            }
        }
    }

    fun gerer(a: Activity, ev: MotionEvent): Boolean {
        // For these two activities the event is always left to the caller.
        if (a is PlayerActivity || a is TasteActivity) return false
        return gerer(de(a), ev)
    }

    fun gerer(d: Dialog, ev: MotionEvent): Boolean = gerer(de(d), ev)

    private fun gerer(f: Fenetre, ev: MotionEvent): Boolean {
        if (ev.actionMasked != MotionEvent.ACTION_SCROLL) return false
        if ((ev.source and InputDevice.SOURCE_CLASS_POINTER) == 0) return false
        if (!Device.isTv(f.ctx)) return false
        val decor = f.decor ?: return false
        // An activity with no visible RecyclerView, ScrollView or HorizontalScrollView keeps its
        // normal scroll handling. Dialogs are handled either way.
        if (!f.dialogue && !contientZoneQuiDefile(decor)) return false
        // The first wheel event leaves touch mode. It first tries the remembered view, used only
        // if it is still attached, in this same window and shown. Otherwise it falls back to the
        // current focus, then to the decor itself.
        if (decor.isInTouchMode) {
            val memorise = avantTactile[decor]?.get()
            val cible = if (memorise != null && memorise.isAttachedToWindow
                && memorise.rootView === decor && memorise.isShown) memorise else (f.focus() ?: decor)
            cible.requestFocusFromTouch()
        }
        // With nothing focused the event falls through to normal dispatch.
        if (f.focus() == null) return false

        var vscroll = ev.getAxisValue(MotionEvent.AXIS_VSCROLL)
        var hscroll = ev.getAxisValue(MotionEvent.AXIS_HSCROLL)
        // Shift + wheel scrolls horizontally
        if (hscroll == 0f && (ev.metaState and KeyEvent.META_SHIFT_ON) != 0) { hscroll = -vscroll; vscroll = 0f }
        // A zero delta is consumed even though nothing moves.
        if (vscroll == 0f && hscroll == 0f) return true

        val maintenant = SystemClock.uptimeMillis()
        // A pause longer than 300 ms resets both accumulators, so leftover fractions from an old
        // gesture do not add a step later.
        if (maintenant - dernierEvenement > OUBLI_MS) {
            accV = 0f
            accH = 0f
        }
        dernierEvenement = maintenant
        // A change of direction drops what was accumulated the other way
        if (vscroll != 0f && accV * vscroll < 0f) accV = 0f
        if (hscroll != 0f && accH * hscroll < 0f) accH = 0f
        accV += vscroll
        accH += hscroll
        // The larger accumulated axis wins. For example, accV 1.5 and accH -0.5 choose vertical,
        // give pas 1 and leave accV at 0.5.
        val vertical = abs(accV) >= abs(accH)
        val acc = if (vertical) accV else accH
        // The fractional part stays in the accumulator. For example, accV 4.2 gives pas 3 (the
        // cap) and keeps 1.2.
        val pas = min(abs(acc).toInt(), PAS_MAX_PAR_EVENEMENT)
        if (pas == 0) return true
        if (vertical) {
            accV -= sign(accV) * pas
        } else {
            accH -= sign(accH) * pas
        }
        // Steps are already taken out of the accumulator, so any step dropped by this 70 ms limit
        // is lost, not postponed.
        if (maintenant - dernierPas < PAS_MIN_MS) return true
        dernierPas = maintenant
        val code = if (vertical) {
            // Positive AXIS_VSCROLL maps to up. With Shift the sign was flipped above, so the same
            // wheel turn maps to left.
            if (acc > 0f) KeyEvent.KEYCODE_DPAD_UP else KeyEvent.KEYCODE_DPAD_DOWN
        } else {
            if (acc > 0f) KeyEvent.KEYCODE_DPAD_RIGHT else KeyEvent.KEYCODE_DPAD_LEFT
        }
        // A list that lost its selection in touch mode needs one extra press to select a row again
        val liste = f.focus() as? AbsListView
        if (liste != null && liste.selectedItemPosition == -1 && (ligneAvantTactile[decor] ?: -1) >= 0) {
            fleche(f, code)
        }
        repeat(pas) { fleche(f, code) }
        return true
    }

    private var accV = 0f
    private var accH = 0f
    private var dernierEvenement = 0L
    private var dernierPas = 0L
    private const val PAS_MIN_MS = 70L
    private const val OUBLI_MS = 300L
    private const val PAS_MAX_PAR_EVENEMENT = 3

    /**
     * Sends a synthetic down/up pair from the D-pad source through the window. Only if the down
     * event is not handled does it move focus itself. The up event is sent in every case.
     */
    private fun fleche(f: Fenetre, code: Int) {
        val t = SystemClock.uptimeMillis()
        val bas = KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0, 0, 0, 0, 0, InputDevice.SOURCE_DPAD)
        if (!f.touche(bas)) {
            deplacerFocus(f, when (code) {
                KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP
                KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN
                KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT
                else -> View.FOCUS_RIGHT
            })
        }
        f.touche(KeyEvent.changeAction(bas, KeyEvent.ACTION_UP))
    }

    /**
     * Moves focus to the next focusable view in the given direction and passes the old focus
     * rectangle as a hint. Nothing happens if there is no such view or the search returns the same
     * view.
     */
    private fun deplacerFocus(f: Fenetre, direction: Int) {
        val foc = f.focus() ?: return
        val cible = foc.focusSearch(direction) ?: return
        if (cible === foc) return
        val dv = f.decor as? ViewGroup
        val r = Rect()
        foc.getFocusedRect(r)
        if (dv != null) {
            try {
                // The rectangle is mapped from the old view's coordinates into the decor's, then
                // into the target's. These calls throw if either view is not under the decor,
                // which leads to the plain requestFocus fallback.
                dv.offsetDescendantRectToMyCoords(foc, r)
                dv.offsetRectIntoDescendantCoords(cible, r)
            } catch (_: Exception) {
                cible.requestFocus(direction)
                return
            }
        }
        cible.requestFocus(direction, r)
    }

    /**
     * Searches only down to depth 12. A view that is not VISIBLE is skipped together with its
     * whole subtree.
     */
    private fun contientZoneQuiDefile(v: View, prof: Int = 0): Boolean {
        if (v.visibility != View.VISIBLE) return false
        if (v is RecyclerView || v is ScrollView || v is HorizontalScrollView) return true
        if (v is ViewGroup && prof <= 12) {
            for (i in 0 until v.childCount) {
                if (contientZoneQuiDefile(v.getChildAt(i), prof + 1)) return true
            }
        }
        return false
    }

    /**
     * Returns the same dialog for chaining. A dialog without a window callback, or one already
     * wrapped, is returned unchanged, so calling this twice does not wrap twice.
     */
    fun brancher(d: Dialog): Dialog {
        val cbOrig = d.window?.callback ?: return d
        if (cbOrig is RappelMolette) return d
        d.window?.callback = RappelMolette(d, cbOrig)
        return d
    }

    /**
     * Passes every callback on to the original. It adds focus tracking on attach and AideWeb
     * notifications on attach, detach and window focus change, and failures from AideWeb are
     * swallowed by runCatching.
     */
    private class RappelMolette(private val d: Dialog, private val cb: Window.Callback) : Window.Callback {
        override fun dispatchKeyEvent(ev: KeyEvent?): Boolean = cb.dispatchKeyEvent(ev)
        override fun dispatchKeyShortcutEvent(ev: KeyEvent?): Boolean = cb.dispatchKeyShortcutEvent(ev)
        override fun dispatchTouchEvent(ev: MotionEvent?): Boolean = cb.dispatchTouchEvent(ev)
        override fun dispatchTrackballEvent(ev: MotionEvent?): Boolean = cb.dispatchTrackballEvent(ev)
        override fun onActionModeFinished(mode: ActionMode?) = cb.onActionModeFinished(mode)
        override fun onActionModeStarted(mode: ActionMode?) = cb.onActionModeStarted(mode)
        override fun onAttachedToWindow() {
            cb.onAttachedToWindow(); suivre(d)
            runCatching { AideWeb.surDialogue(d) }
        }
        override fun onContentChanged() = cb.onContentChanged()
        override fun onCreatePanelMenu(featureId: Int, menu: Menu): Boolean = cb.onCreatePanelMenu(featureId, menu)
        override fun onCreatePanelView(featureId: Int): View? = cb.onCreatePanelView(featureId)
        override fun onDetachedFromWindow() {
            cb.onDetachedFromWindow()
            runCatching { AideWeb.focusDialogue(d, false) }
        }
        override fun onMenuItemSelected(featureId: Int, item: MenuItem): Boolean = cb.onMenuItemSelected(featureId, item)
        override fun onMenuOpened(featureId: Int, menu: Menu): Boolean = cb.onMenuOpened(featureId, menu)
        override fun onPanelClosed(featureId: Int, menu: Menu) = cb.onPanelClosed(featureId, menu)
        override fun onPreparePanel(featureId: Int, v: View?, menu: Menu): Boolean = cb.onPreparePanel(featureId, v, menu)
        override fun onSearchRequested(): Boolean = cb.onSearchRequested()
        override fun onSearchRequested(e: SearchEvent?): Boolean = cb.onSearchRequested(e)
        override fun onWindowAttributesChanged(attrs: WindowManager.LayoutParams?) = cb.onWindowAttributesChanged(attrs)
        override fun onWindowFocusChanged(hasFocus: Boolean) {
            cb.onWindowFocusChanged(hasFocus)
            runCatching { AideWeb.focusDialogue(d, hasFocus) }
        }
        override fun onWindowStartingActionMode(c: ActionMode.Callback?) = cb.onWindowStartingActionMode(c)
        override fun onWindowStartingActionMode(c: ActionMode.Callback?, t: Int) = cb.onWindowStartingActionMode(c, t)
        override fun dispatchPopulateAccessibilityEvent(ev: AccessibilityEvent?): Boolean = cb.dispatchPopulateAccessibilityEvent(ev)
        /**
         * When gerer consumes a wheel event, the original callback never sees it.
         */
        override fun dispatchGenericMotionEvent(ev: MotionEvent): Boolean =
            gerer(d, ev) || cb.dispatchGenericMotionEvent(ev)
    }
}
