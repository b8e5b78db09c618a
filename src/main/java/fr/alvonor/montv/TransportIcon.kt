/*
 * Draws a white play or pause glyph scaled to the view's current size. Setting playing redraws it:
 * true shows the pause bars, false shows the triangle.
 */
package fr.alvonor.montv

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View

/** Icône lecture/pause dessinée à la main */
class TransportIcon(ctx: Context) : View(ctx) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt()
        style = Paint.Style.FILL
    }
    /**
     * Reused and reset on every draw instead of being allocated inside onDraw.
     */
    private val path = Path()

    var playing: Boolean = true
        set(v) { field = v; invalidate() }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // Nothing is drawn before layout has given the view a size.
        if (w <= 0 || h <= 0) return
        if (playing) {
            // deux barres de pause
            val bw = w * 0.11f
            val gap = w * 0.12f
            val cx = w / 2
            // The bars are 11% of the width, with a 12% gap, centred. At w=100 they span 33–44 and
            // 56–67, from 26% to 74% of the height.
            c.drawRoundRect(cx - gap / 2 - bw, h * 0.26f, cx - gap / 2, h * 0.74f, bw * 0.3f, bw * 0.3f, paint)
            c.drawRoundRect(cx + gap / 2, h * 0.26f, cx + gap / 2 + bw, h * 0.74f, bw * 0.3f, bw * 0.3f, paint)
        } else {
            // triangle de lecture
            path.reset()
            path.moveTo(w * 0.28f, h * 0.22f)
            // The tip sits at w − 0.238w, so at w=100 the triangle spans x 28 to 76.2 and is
            // centred vertically.
            path.lineTo(w - 0.85f * (w * 0.28f), h / 2)
            path.lineTo(w * 0.28f, h * 0.78f)
            path.close()
            c.drawPath(path, paint)
        }
    }
}
