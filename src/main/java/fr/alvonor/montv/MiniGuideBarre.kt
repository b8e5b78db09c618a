/*
 * Draws a horizontal progress bar. regler clamps the fraction and redraws only on change,
 * onSizeChanged stretches the gradient across the width, and onDraw paints the track, the filled
 * part and a round thumb.
 */
package fr.alvonor.montv

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.view.View

/** Progression du mini-guide : une piste fine, la partie lue en dégradé, et un curseur rond. */
class MiniGuideBarre(c: Context) : View(c) {
    private val dens = c.resources.displayMetrics.density
    private val piste = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x668C95B5 }
    private val plein = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bouton = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val r = RectF()
    private var fraction = 0f
    /**
     * For example, 1.4 becomes 1, and setting the current value again skips invalidate.
     */
    fun regler(f: Float) { val nv = f.coerceIn(0f, 1f); if (nv != fraction) { fraction = nv; invalidate() } }
    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        // The width floor of 1 keeps the gradient from having zero length.
        plein.shader = LinearGradient(0f, 0f, w.coerceAtLeast(1).toFloat(), 0f,
            0xFF2F6BFF.toInt(), 0xFF5AB4FF.toInt(), Shader.TileMode.CLAMP)
    }
    override fun onDraw(cv: Canvas) {
        val w = width.toFloat(); val h = height / 2f
        val ep = 5f * dens          // épaisseur du trait
        // Serves as both the side inset and the thumb radius, so the thumb stays inside the view
        // at 0 and 1.
        val bo = 6f * dens
        val x0 = bo; val x1 = w - bo
        // A view too narrow for the insets draws nothing.
        if (x1 <= x0) return
        r.set(x0, h - ep / 2, x1, h + ep / 2)
        cv.drawRoundRect(r, ep / 2, ep / 2, piste)
        // For width 200 px at density 1: x0 = 6, x1 = 194, and fraction 0.5 gives cx = 100.
        val cx = x0 + (x1 - x0) * fraction
        // At fraction 0 the fill is skipped and only the thumb marks the start.
        if (cx > x0) {
            r.set(x0, h - ep / 2, cx, h + ep / 2)
            cv.drawRoundRect(r, ep / 2, ep / 2, plein)
        }
        cv.drawCircle(cx, h, bo, bouton)
    }
}
