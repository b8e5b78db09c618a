/*
 * GtvRows builds menu rows from GtvEntry records and appends them to a dialog's vertical
 * LinearLayout, with e.kind choosing the layout: 1 gives a non-focusable section header, 2 a
 * switch, 3 a row with no action, and any other value a row with a chevron. Style carries every
 * color, size and spacing value, and tv swaps the pressed and focused state list for Ui.focusBg
 * and Ui.focusFx. Each row's focus listener recolors its title, summary, icon, chevron and switch,
 * and writes the focused flag that the switch closure reads. Clicks pass cle and rang to
 * MemoLigne.noter when cle is set and rang is 0 or more.
 */
package fr.alvonor.montv

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

object GtvRows {
  /**
   * Sizes such as padH, padV, minH, radius and gap are in dp and are converted per use. A sumLines
   * of 0 or less leaves the summary unlimited and not ellipsized.
   */
  class Style(val tv: Boolean, val normal: Int, val focus: Int, val text: Int, val muted: Int,
    val mutedFocus: Int, val dark: Int, val titleSp: Float, val sumSp: Float,
    val minH: Int, val radius: Int, val padH: Int, val padV: Int, val sumLines: Int, val gap: Int)

  /**
   * Each call makes a new drawable, so every state and view gets its own instance, and rDp is
   * converted to pixels before it becomes the corner radius.
   */
  fun shape(a: Activity, color: Int, rDp: Int) =
    GradientDrawable().apply { setColor(color); cornerRadius = Ui.dp(a, rDp).toFloat() }

  /**
   * Returns null for headers and the row view otherwise. The default rang of -1 turns off noting
   * even when cle is given.
   */
  fun add(a: Activity, d: Dialog, parent: LinearLayout, e: GtvEntry, st: Style,
          cle: String? = null, rang: Int = -1, racine: (() -> Unit)? = null): View? {
    fun noter(s: String?, i: Int) { if (s != null && i >= 0) MemoLigne.noter(s, i) }
    fun dp(v: Int) = Ui.dp(a, v)
    val ctx = LangueApp.envelopper(a)
    // Genre 1 : en-tête de section, non focalisable.
    if (e.kind == 1) {
      val h = TextView(a).apply {
        text = AffichageRegles.apostrophes(e.title).uppercase(LangueApp.locale(ctx))
        textSize = 12f; setTextColor(ACCENT); setTypeface(Typeface.DEFAULT_BOLD)
        letterSpacing = 0.12f; setPadding(dp(6), 0, 0, 0); isFocusable = false
      }
      parent.addView(h, LinearLayout.LayoutParams(-1, -2).apply {
        // The first child of parent gets only 2dp above it, and later headers get 20dp to separate
        // sections.
        topMargin = if (parent.childCount == 0) dp(2) else dp(20); bottomMargin = dp(8)
      }); return null
    }
    // Genre 3 : ligne sans action (focalisable seulement en mode TV).
    val estInfo = e.kind == 3
    val row = LinearLayout(a).apply {
      orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
      isFocusable = !estInfo || st.tv; isClickable = !estInfo
      setPadding(dp(st.padH), dp(st.padV), dp(st.padH), dp(st.padV)); minimumHeight = dp(st.minH)
      // A StateListDrawable uses the first state set that matches, so pressed comes before
      // focused, and the empty set must stay last as the fallback.
      background = if (st.tv) Ui.focusBg(a, st.normal, st.focus, st.radius, 1) else
        StateListDrawable().apply {
          addState(intArrayOf(android.R.attr.state_pressed), shape(a, PRESSED, st.radius))
          addState(intArrayOf(android.R.attr.state_focused), shape(a, st.focus, st.radius))
          addState(intArrayOf(), shape(a, st.normal, st.radius))
        }
    }
    var chev: TextView? = null; var chevImg: android.widget.ImageView? = null
    var iconLabel: TextView? = null; var iconImg: android.widget.ImageView? = null
    var chip: FrameLayout? = null
    if (!e.icon.isNullOrEmpty()) {
      iconImg = Ic.image(a, e.icon, CHIP_ICON)
      if (iconImg != null) {
        val box = FrameLayout(a).apply { background = shape(a, CHIP, 13) }
        box.addView(iconImg, FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER))
        chip = box
        row.addView(box, LinearLayout.LayoutParams(dp(42), dp(42)).apply { rightMargin = dp(14) })
      } else {
        iconLabel = TextView(a).apply {
          text = e.icon; textSize = 20f; gravity = Gravity.CENTER; setTextColor(st.text)
          background = shape(a, ICON_BG, 12)
        }
        row.addView(iconLabel, LinearLayout.LayoutParams(dp(40), dp(40)).apply { rightMargin = dp(14) })
      }
    }
    val textCol = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
    val title = TextView(a).apply { text = Ic.text(a, AffichageRegles.apostrophes(e.title)); textSize = st.titleSp; setTextColor(st.text) }
    val sum = TextView(a).apply {
      text = Ic.text(a, AffichageRegles.apostrophes(e.summary ?: ""))
      textSize = st.sumSp; setTextColor(st.muted)
      visibility = if (e.summary.isNullOrEmpty()) View.GONE else View.VISIBLE
      setPadding(0, dp(2), 0, 0)
      if (st.sumLines > 0) { maxLines = st.sumLines; ellipsize = TextUtils.TruncateAt.END }
    }
    textCol.addView(title); textCol.addView(sum)
    // Width 0 with weight 1 lets the text column take the leftover width, which pushes the switch
    // or chevron to the end of the row.
    row.addView(textCol, LinearLayout.LayoutParams(0, -2, 1f))

    // The focus listener and applySwitch share this flag. It only matters when the switch is off,
    // where the track takes SW_OFF_FOCUS instead of SW_OFF.
    var focused = false
    var applySwitch: () -> Unit = {}
    when (e.kind) {
      // Genre 2 : interrupteur.
      2 -> {
        val track = FrameLayout(a)
        val thumb = View(a).apply { background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.WHITE) } }
        track.addView(thumb, FrameLayout.LayoutParams(dp(18), dp(18), Gravity.START or Gravity.CENTER_VERTICAL))
        // The state is read from e.isOn on every repaint. A null callback, a null result or a
        // thrown exception all count as off.
        applySwitch = {
          val on = try { e.isOn?.invoke() == true } catch (_: Exception) { false }
          track.background = shape(a, if (on) ACCENT else if (focused) SW_OFF_FOCUS else SW_OFF, 12)
          thumb.layoutParams = FrameLayout.LayoutParams(dp(18), dp(18),
            (if (on) Gravity.END else Gravity.START) or Gravity.CENTER_VERTICAL).apply {
            leftMargin = dp(3); rightMargin = dp(3) }
          row.contentDescription = s(ctx, if (on) R.string.menu_cd_actif else R.string.menu_cd_inactif, e.title)
        }
        applySwitch()
        row.addView(track, LinearLayout.LayoutParams(dp(44), dp(24)).apply { leftMargin = dp(12) })
        row.setOnClickListener {
          noter(cle, rang)
          // Before toggling, the click reads the state again instead of using a cached value: if
          // isOn gives true, onChange gets false. The repaint that follows reads isOn again, so
          // the switch shows whatever state onChange actually left.
          val cur = try { e.isOn?.invoke() == true } catch (_: Exception) { false }
          e.onChange?.invoke(!cur); applySwitch()
        }
      }
      3 -> {}
      else -> {
        chevImg = Ic.image(a, "chevron-right", st.muted)
        if (chevImg != null) row.addView(chevImg, LinearLayout.LayoutParams(dp(20), dp(20)).apply { leftMargin = dp(8) })
        else { chev = TextView(a).apply { text = "›"; textSize = 26f; setTextColor(st.muted); setPadding(dp(10), 0, 0, 0) }; row.addView(chev) }
        // The dialog is dismissed before e.action runs, and noter and GtvMenu.noterParent run
        // before either of them.
        row.setOnClickListener { noter(cle, rang); GtvMenu.noterParent(a, racine); d.dismiss(); e.action() }
      }
    }
    row.setOnFocusChangeListener { v, has ->
      focused = has
      title.setTextColor(if (has) st.dark else st.text); sum.setTextColor(if (has) st.mutedFocus else st.muted)
      chev?.setTextColor(if (has) st.dark else st.muted)
      chevImg?.setColorFilter(if (has) st.dark else st.muted)
      iconLabel?.apply { setTextColor(if (has) st.dark else st.text); background = shape(a, if (has) ICON_BG_FOCUS else ICON_BG, 12) }
      iconImg?.setColorFilter(if (has) CHIP_ICON_FOCUS else CHIP_ICON)
      chip?.background = shape(a, if (has) CHIP_FOCUS else CHIP, 13)
      // Rows that are not switches keep the empty default closure, so this call does nothing for
      // them.
      applySwitch()
      if (st.tv) Ui.focusFx(v, has, 1.03f, true)
      // The requested rectangle reaches 24dp above and 44dp below the row. For a row with height
      // h, that is y from -24dp to h+44dp, so a scroll parent also brings some of the neighbouring
      // rows into view.
      if (has && st.tv) v.requestRectangleOnScreen(
        Rect(0, -dp(24), v.width, v.height + dp(44)), false)
    }
    parent.addView(row, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(st.gap) })
    return row
  }

  private const val ACCENT = 0xFF22D3EE.toInt()
  private const val PRESSED = 0xFF3A3D41.toInt()
  private const val CHIP = 0x2622D3EE
  private const val ICON_BG = 0xFF3A3D41.toInt()
  private const val ICON_BG_FOCUS = 0xFFD2D5DA.toInt()
  private const val CHIP_FOCUS = 0xFF22D3EE.toInt()
  private const val CHIP_ICON = 0xFF7DE3F4.toInt()
  private const val CHIP_ICON_FOCUS = 0xFF06222A.toInt()
  private const val SW_OFF = 0xFF555555.toInt()
  private const val SW_OFF_FOCUS = 0xFF8A9096.toInt()
}
