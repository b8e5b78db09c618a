/*
 * Builds a full-screen phone-setup page: a title, an intro, the QR card from QrCarte (or an error
 * text when the card can't be built), a validity note and a Back button. It won't open while
 * Verrou requires a lock; it shows a toast and finishes instead. The layout nests a vertical
 * column in a padded container, then a frame that caps the width on TV, then a scroll view. The
 * QrCarte made in onCreate is stopped in onDestroy, which ends its QR refresh and its server.
 */
package fr.alvonor.montv

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Écran QR plein format : affiche l'URL, le QR et le code de saisie depuis le téléphone,
 * avec un bouton Retour focussé à l'ouverture.
 */
class QrActivity : LbcActivity() {

    /**
     * True only on a TV device when the intent doesn't set "tactile". It picks the larger title,
     * the larger QR and the 760 dp width. Lazy, so the intent is read only after the activity
     * exists.
     */
    private val tv by lazy { Device.isTv(this) && !intent.getBooleanExtra("tactile", false) }
    private var carte: QrCarte? = null
    /**
     * Passed only as the format argument of the note text. Nothing here enforces it.
     */
    private val VALIDITE_MIN = 10   // durée annoncée dans la note

    private fun dp(v: Int) = Ui.dp(this, v)

    // Refusé (toast + fermeture) tant que le verrou est requis
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // The return skips building the UI and creating QrCarte, so carte stays null for
        // onDestroy.
        if (Verrou.requis(this)) { Actions.toast(this, s(this, R.string.qr_toast_protege)); finish(); return }

        // Constructing QrCarte tries to start the phone-setup server at once.
        carte = QrCarte(this, tv)
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            clipChildren = false; clipToPadding = false
        }
        col.addView(tv(s(this, R.string.qr_titre), if (tv) 34f else 28f, 0xFFE8EAED.toInt(), light = true).apply { gravity = Gravity.CENTER_HORIZONTAL })
        col.addView(tv(s(this, R.string.qr_intro), 16f, 0xFFA7ADB8.toInt()).apply {
            gravity = Gravity.CENTER_HORIZONTAL; setLineSpacing(0f, 1.1f); setPadding(0, dp(10), 0, dp(22))
        })

        // carte returns null when the server failed to start. The elvis branch then puts the error
        // text in the same slot with the same margin. The QR is 240 dp on TV and 220 dp otherwise.
        carte?.carte(s(this, R.string.qr_scannez), if (tv) 240 else 220)?.let { col.addView(it, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(14) }) }
            ?: col.addView(tv(s(this, R.string.qr_erreur_port), 16f, 0xFFF28B82.toInt()).apply { gravity = Gravity.CENTER_HORIZONTAL }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(14) })
        col.addView(tv(s(this, R.string.qr_note, VALIDITE_MIN), 13f, 0xFFA7ADB8.toInt()).apply { gravity = Gravity.CENTER_HORIZONTAL; setLineSpacing(0f, 1.1f) },
            LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(18) })

        // Bouton Retour — focussé à l'ouverture
        val btn = TextView(this).apply {
            text = s(this@QrActivity, R.string.commun_retour); textSize = 18f; typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER; setTextColor(0xFFE8EAED.toInt()); minimumHeight = dp(58)
            isFocusable = true; isClickable = true
            // A StateListDrawable uses the first state that matches, so focused wins over pressed,
            // and the empty default must come last.
            background = StateListDrawable().apply {
                addState(intArrayOf(android.R.attr.state_focused),
                    Ui.avecAnneau(this@QrActivity, Ui.rounded(this@QrActivity, 0xFFF1F3F4.toInt(), 22), 22))
                addState(intArrayOf(android.R.attr.state_pressed), Ui.rounded(this@QrActivity, 0xFF343A44.toInt(), 22))
                addState(intArrayOf(), Ui.rounded(this@QrActivity, 0xFF272B33.toInt(), 22))
            }
        }
        // The focused background is light, so the text switches to dark to stay readable.
        btn.setOnFocusChangeListener { _, f -> btn.setTextColor(if (f) 0xFF0E1117.toInt() else 0xFFE8EAED.toInt()) }
        btn.setOnClickListener { finish() }
        col.addView(btn, LinearLayout.LayoutParams(-1, -2))

        val inner = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            clipChildren = false; clipToPadding = false
            setPadding(dp(if (tv) 24 else 20), dp(if (tv) 28 else 32), dp(if (tv) 24 else 20), dp(28))
            addView(col, LinearLayout.LayoutParams(-1, -2))
        }
        // Container large (760 dp sur TV) centré horizontalement
        val page = FrameLayout(this).apply {
            clipChildren = false; clipToPadding = false
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. On TV the column is 760 dp wide and
            // centred.
            addView(inner, FrameLayout.LayoutParams(if (tv) dp(760) else -1, -2).apply { gravity = Gravity.CENTER_HORIZONTAL })
        }
        val root = ScrollView(this).apply {
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0xFF161B24.toInt(), 0xFF0E1117.toInt()))
            // Fill-viewport stretches the page to the screen height when the content is shorter.
            isFillViewport = true; isVerticalScrollBarEnabled = false; clipChildren = false; clipToPadding = false
            addView(page, ViewGroup.LayoutParams(-1, -2))
        }
        setContentView(root)
        // Posted so focus is requested after the view tree is attached.
        btn.post { btn.requestFocus() }
    }

    private fun tv(s: String, size: Float, color: Int, bold: Boolean = false, light: Boolean = false) =
        TextView(this).apply { text = s; textSize = size; setTextColor(color)
            // When both flags are set, bold takes precedence over light.
            if (bold) typeface = Typeface.DEFAULT_BOLD else if (light) typeface = Typeface.create("sans-serif-light", Typeface.NORMAL) }

    /**
     * Stopping before nulling ends the refresh and the server with the screen. The safe call
     * covers the early-return case.
     */
    override fun onDestroy() { carte?.stop(); carte = null; super.onDestroy() }
}
