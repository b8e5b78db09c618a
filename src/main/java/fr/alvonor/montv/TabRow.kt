/*
 * Builds a horizontally scrolling strip of pill TextViews from a tab list and keeps one key as the
 * selected tab, repainting the pills whenever the selection changes. set() rebuilds everything and
 * also runs from init, while clicks go through select() before onSelect. The pills list pairs each
 * Tab with its view for select and focus.
 */
package fr.alvonor.montv

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Horizontally-scrollable row of focusable pills built in code, one per [Tab].
 *
 * The selected tab is shown with an inverted pill and bold text; [onSelect]
 * is called when a pill is clicked.
 *
 * The row owns the pill Views (it builds them) and registers them with [RowNav].
 */
class TabRow(private val c: Context, tabs: List<Tab>, selected: String?, private val onSelect: (Tab) -> Unit) {
    /**
     * Chooses between the TV and non-TV values for padding and text size.
     */
    private val tv = Device.isTv(c)
    private val pills = ArrayList<Pair<Tab, TextView>>()
    /**
     * This key may name no tab at all; set() corrects that.
     */
    private var current: String? = selected

    private val strip = LinearLayout(c).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        clipChildren = false; clipToPadding = false
    }
    val view = HorizontalScrollView(c).apply {
        isHorizontalScrollBarEnabled = false
        // Not focusable itself: the window's first focus comes before layout, when the scroller hands none to its
        // pills and would keep it, so the first key only moved it to a pill.
        isFocusable = false
        clipChildren = false; clipToPadding = false
        overScrollMode = View.OVER_SCROLL_NEVER
        setPadding(Ui.dp(c, if (tv) 24 else 10), Ui.dp(c, 6), Ui.dp(c, if (tv) 24 else 10), Ui.dp(c, 6))
        addView(strip)
    }

    /**
     * Kotlin runs initializers in textual order, so this block must stay below strip and view,
     * which set() uses.
     */
    init {
        set(tabs)
    }

    val selectedKey: String? get() = current

    /**
     * When on, -1 (opaque white as an ARGB int) is passed for both colours; otherwise two dark
     * greys are used.
     */
    private fun bg(on: Boolean) = Ui.focusBg(c,
        if (on) -1 else 0xFF2A2A2A.toInt(),
        if (on) -1 else 0xFF3A3A3A.toInt(), 20, 1)

    private fun paint(v: TextView, on: Boolean) {
        v.background = bg(on)
        v.setTextColor(if (on) 0xFF000000.toInt() else 0xFFE5E5E5.toInt())
        v.typeface = if (on) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }

    /** Rebuilds the pills for [tabs] and registers them with [RowNav]. */
    fun set(tabs: List<Tab>) {
        strip.removeAllViews()
        pills.clear()
        // Fall back to the first tab when the selected key is no longer present.
        if (current != null && tabs.none { it.key == current }) current = tabs.firstOrNull()?.key
        for (tab in tabs) {
            val v = TextView(c).apply {
                text = tab.label
                textSize = if (tv) 15f else 14f
                maxLines = 1; gravity = Gravity.CENTER
                setPadding(Ui.dp(c, 16), Ui.dp(c, if (tv) 9 else 8), Ui.dp(c, 16), Ui.dp(c, if (tv) 9 else 8))
                isFocusable = true; isClickable = true
                // select repaints before onSelect runs, so the callback already sees the new
                // selectedKey.
                setOnClickListener { select(tab.key); onSelect(tab) }
                onFocusChangeListener = View.OnFocusChangeListener { focusedV, hasFocus ->
                    Ui.focusFx(focusedV, hasFocus)
                    // Posting defers the scroll until after layout; the target is the pill's left
                    // edge minus 48 dp, clamped to 0.
                    if (hasFocus) view.post {
                        // Scroll so the focused pill stays visible with a margin.
                        view.smoothScrollTo((focusedV.left - Ui.dp(c, 48)).coerceAtLeast(0), 0)
                    }
                }
            }
            paint(v, tab.key == current)
            strip.addView(v, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                rightMargin = Ui.dp(c, 8)
            })
            pills += (tab to v)
        }
        // Called once every pill has been added, so RowNav sees the complete strip.
        RowNav.bords(strip)
    }

    /** Marks [key] as the selected tab and repaints every pill. */
    fun select(key: String?) {
        current = key
        // A null key, or a key matching no tab, paints every pill as unselected.
        for ((t, v) in pills) paint(v, t.key == key)
    }

    /** Give focus to the current tab, falling back to the first. Returns true if focus was taken. */
    fun focus(): Boolean {
        // Falls back to the first pill; with no pills it returns false.
        val v = (pills.firstOrNull { it.first.key == current } ?: pills.firstOrNull())?.second
        return v?.requestFocus() == true
    }

    val size: Int get() = pills.size
}
