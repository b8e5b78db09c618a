/*
 * Arranges visible children in rows: onMeasure runs the wrapping pass to size the view, and
 * onLayout repeats the same pass to place each child. Children in a row are gapH apart, rows are
 * gapV apart, and each row is as tall as its tallest child.
 */
package fr.alvonor.montv

import android.content.Context
import android.view.ViewGroup

/**
 * Dispose ses enfants de gauche à droite et passe à la ligne quand la largeur
 * disponible ne suffit plus.
 */
class FlowLayout(ctx: Context, private val gapH: Int, private val gapV: Int) : ViewGroup(ctx) {

    override fun onMeasure(wSpec: Int, hSpec: Int) {
        // Unspecified width means no wrap limit, so everything stays on one row.
        val maxW = if (MeasureSpec.getMode(wSpec) == MeasureSpec.UNSPECIFIED) Int.MAX_VALUE
                   else MeasureSpec.getSize(wSpec) - paddingLeft - paddingRight
        var x = 0; var y = 0; var rowH = 0; var used = 0
        for (k in 0 until childCount) {
            val ch = getChildAt(k)
            if (ch.visibility == GONE) continue
            ch.measure(if (maxW == Int.MAX_VALUE) MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                       else MeasureSpec.makeMeasureSpec(maxW, MeasureSpec.AT_MOST),
                       MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            // The x > 0 test keeps a child wider than maxW alone on its own row rather than
            // leaving an empty row before it.
            if (x > 0 && x + ch.measuredWidth > maxW) { y += rowH + gapV; x = 0; rowH = 0 }
            x += ch.measuredWidth + gapH; rowH = kotlin.math.max(rowH, ch.measuredHeight)
            // x carries a trailing gapH after each child, so it is subtracted here.
            used = kotlin.math.max(used, x - gapH)
        }
        val w = if (MeasureSpec.getMode(wSpec) == MeasureSpec.EXACTLY) MeasureSpec.getSize(wSpec)
                else used + paddingLeft + paddingRight
        // With no visible children, y and rowH stay 0 and only padding remains.
        setMeasuredDimension(w, y + rowH + paddingTop + paddingBottom)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val maxW = r - l - paddingLeft - paddingRight
        var x = 0; var y = 0; var rowH = 0
        for (k in 0 until childCount) {
            val ch = getChildAt(k); if (ch.visibility == GONE) continue
            // Must match the wrap test in onMeasure, or children land outside the measured height.
            if (x > 0 && x + ch.measuredWidth > maxW) { y += rowH + gapV; x = 0; rowH = 0 }
            ch.layout(paddingLeft + x, paddingTop + y, paddingLeft + x + ch.measuredWidth, paddingTop + y + ch.measuredHeight)
            x += ch.measuredWidth + gapH; rowH = kotlin.math.max(rowH, ch.measuredHeight)
        }
    }
}
