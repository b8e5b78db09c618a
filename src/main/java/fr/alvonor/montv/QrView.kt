/*
 * Shows a text as a QR code. setTexte encodes only when the text changes and stores the result,
 * then asks for a redraw. onDraw paints that stored grid inside a white four-module border,
 * centered and scaled to whole pixels per module.
 */
package fr.alvonor.montv

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

class QrView(c: Context) : View(c) {

    private val blanc = Paint().apply { color = Color.WHITE; isAntiAlias = false; style = Paint.Style.FILL }
    private val noir = Paint().apply { color = Color.BLACK; isAntiAlias = false; style = Paint.Style.FILL }

    private var qr: QrCode.Qr? = null
    private var texteCourant: String? = null

    fun setTexte(texte: String?) {
        if (texte == texteCourant) return
        texteCourant = texte
        // Encoding failures, overlong text and null text all leave qr null, so onDraw draws
        // nothing and encode() returns false.
        qr = try { if (texte != null) QrCode.encoder(texte) else null } catch (e: Exception) { null }
        invalidate()
    }

    /** Le QR a-t-il été encodé avec succès ? */
    fun encode(): Boolean = qr != null

    override fun onMeasure(w: Int, h: Int) {
        val maxW = MeasureSpec.getSize(w)
        // An unbounded height lets the width alone set the square side.
        val maxH = if (MeasureSpec.getMode(h) == MeasureSpec.UNSPECIFIED) Int.MAX_VALUE else MeasureSpec.getSize(h)
        val cote = minOf(maxW, maxH)
        setMeasuredDimension(cote, cote)
    }

    override fun onDraw(canvas: Canvas) {
        val q = qr ?: return
        val marge = 4 // zone silencieuse (modules)
        val total = q.taille + 2 * marge
        // For example, a 300 px view with version 1 (21 + 8 = 29 modules) gets 10 px cells, a 290
        // px square and a 5 px offset.
        val cellule = (minOf(width, height) / total).coerceAtLeast(1)
        val cote = total * cellule
        val x0 = (width - cote) / 2
        val y0 = (height - cote) / 2
        canvas.drawRect(x0.toFloat(), y0.toFloat(), (x0 + cote).toFloat(), (y0 + cote).toFloat(), blanc)
        for (y in 0 until q.taille) for (x in 0 until q.taille) {
            if (q.modules[y][x]) {
                val px = x0 + (x + marge) * cellule
                val py = y0 + (y + marge) * cellule
                canvas.drawRect(px.toFloat(), py.toFloat(), (px + cellule).toFloat(), (py + cellule).toFloat(), noir)
            }
        }
    }
}
