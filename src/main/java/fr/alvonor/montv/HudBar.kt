/*
 * Horizontal seek bar in which frac holds progress from 0 to 1 and triggers a redraw on each set.
 * Down and move events update frac live, and only lifting the finger reports the fraction through
 * onSeek.
 */
package fr.alvonor.montv

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View

class HudBar(ctx: Context) : View(ctx) {
    var frac = 0.0f
        set(v) {
            field = v
            invalidate()
        }
    var onSeek: ((Float) -> Unit)? = null

    // Aperçu fluide : jamais de recréation Paint/RectF en onDraw.
    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x55FFFFFF }
    private val fill  = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFE50914.toInt() }
    private val knob  = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt() }
    private val r = RectF()

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                parent?.requestDisallowInterceptTouchEvent(true)
                // coerceAtLeast(1) avoids dividing by zero before layout; for example, x=150 on
                // width 300 gives 0.5, and x=-20 clamps to 0.
                frac = (e.x / width.coerceAtLeast(1)).coerceIn(0f, 1f)
                if (e.actionMasked == MotionEvent.ACTION_UP) onSeek?.invoke(frac)
                return true
            }
        }
        return super.onTouchEvent(e)
    }

    override fun onDraw(c: Canvas) {
        val h = height.toFloat(); val w = width.toFloat()

        val barH = h * 0.28f
        val cy = h / 2f
        // Track with rounded radius ∝ barH
        r.set(0f, cy - barH / 2f, w, cy + barH / 2f)
        c.drawRoundRect(r, barH / 2f, barH / 2f, track)
        // Fill
        val fx = (frac * w).coerceIn(0f, w)
        r.set(0f, cy - barH / 2f, fx, cy + barH / 2f)
        c.drawRoundRect(r, barH / 2f, barH / 2f, fill)
        // Knob — hit target ∝ h
        val knobX = fx.coerceIn(h * 0.40f, w - h * 0.40f)
        c.drawCircle(knobX, cy, h * 0.38f, knob)
    }
}
