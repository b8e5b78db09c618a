package fr.alvonor.montv

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * La carte QR « saisie depuis le téléphone » : une seule vue QR, dont le contenu est rafraîchi
 * toutes les 2 s tant que la carte n'est pas arrêtée ; [stop] coupe la rotation et le serveur.
 */
class QrCarte(private val act: Activity, private val tv: Boolean,
              onSaved: ((Cfg) -> Unit)? = null) {

    /**
     * The server object is created eagerly, as soon as the card is constructed.
     */
    val ps = PhoneSetup(act, onSaved)
    /** Faux si le serveur n'a pas pu démarrer → l'appelant affiche une erreur, pas un QR vide. */
    val demarre: Boolean = try { ps.start() } catch (e: Exception) { false }

    private val qrView = QrView(act)
    /**
     * Uses the main looper so the ticker updates qrView on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var arrete = false
    private val ticker = object : Runnable {
        override fun run() {
            // After stop(), carte() or vueQr() can still post the ticker. This check keeps it from
            // updating or rescheduling.
            if (arrete) return
            qrView.setTexte(ps.urlQr())           // rafraîchit le QR toutes les 2 s
            // Reposts itself, so there is only ever one pending chain as long as callers remove it
            // before posting.
            handler.postDelayed(this, 2000)
        }
    }
    private fun dp(v: Int) = Ui.dp(act, v)

    /** La carte (texte + QR + code), prête à insérer dans un écran. Null si [demarre] est faux. */
    fun carte(titre: String? = null, taille: Int = 220): LinearLayout? {
        // Returns before touching qrView, so no ticker is posted when the server is not running.
        if (!demarre) return null
        val titre = titre ?: s(act, R.string.qr_carte_titre)   // titre par défaut si non fourni
        // La vue est réutilisée d'un écran à l'autre (une seule instance) → on la détache de son
        // ancien parent avant de la reposer ici, puis on (re)lance la rotation.
        (qrView.parent as? ViewGroup)?.removeView(qrView)
        // Set right away so the QR is not blank for the first 2 s.
        qrView.setTexte(ps.urlQr())
        // Removing first keeps repeated carte() or vueQr() calls from stacking several ticker
        // chains.
        handler.removeCallbacks(ticker); handler.postDelayed(ticker, 2000)

        // Pictogramme téléphone (asset « phone »)
        val card = FrameLayout(act).apply { background = Ui.rounded(act, 0x2622D3EE, 13) }
        // The image may be null. The tinted box is then shown without an icon.
        Ic.image(act, "phone", 0xFF22D3EE.toInt())?.let {
            card.addView(it, FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER))
        }

        val txt = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
        txt.addView(carteText(titre, 18f, 0xFFE8EAED.toInt(), bold = true))
        txt.addView(carteText(s(act, R.string.qr_carte_corps), 14f, 0xFFA7ADB8.toInt(), bold = false).apply { setPadding(0, dp(4), 0, dp(10)); setLineSpacing(0f, 1.1f) })
        txt.addView(carteText(s(act, R.string.qr_carte_sans_scanner), 12f, 0xFFA7ADB8.toInt(), bold = false))
        txt.addView(carteText(ps.url().removePrefix("http://"), 18f, 0xFF22D3EE.toInt(), bold = true))
        // Code à saisir à la main sur le téléphone, au lieu de scanner.
        txt.addView(carteText(s(act, R.string.qr_carte_saisissez), 12f, 0xFFA7ADB8.toInt(), bold = false).apply { setPadding(0, dp(8), 0, 0) })
        txt.addView(carteText(ps.code, 28f, 0xFFE8EAED.toInt(), bold = true).apply { letterSpacing = 0.2f })

        return LinearLayout(act).apply {
            // On TV the QR sits on the left and the text takes the remaining width (width 0,
            // weight 1). Otherwise they are stacked.
            orientation = if (tv) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(18), dp(18), dp(18), dp(18))
            background = Ui.rounded(act, 0xFF272B33.toInt(), 22)
            addView(qrView, if (tv)
                LinearLayout.LayoutParams(dp(taille), dp(taille)).apply { rightMargin = dp(20) }
            else
                LinearLayout.LayoutParams(dp(taille), dp(taille)).apply { bottomMargin = dp(14) })
            addView(txt, if (tv) LinearLayout.LayoutParams(0, -2, 1f) else LinearLayout.LayoutParams(-1, -2))
            // The code's characters are separated by spaces so a screen reader reads them one by
            // one, e.g. "1234" becomes "1 2 3 4".
            contentDescription = s(act, R.string.qr_carte_cd, titre, ps.url().removePrefix("http://"), ps.code.toCharArray().joinToString(" "))
        }
    }

    private fun carteText(s: String, size: Float, color: Int, bold: Boolean) = TextView(act).apply {
        text = s; textSize = size; setTextColor(color)
        if (bold) typeface = android.graphics.Typeface.DEFAULT_BOLD
    }

    /** La seule vue QR (réutilisée), pour l'intégrer ailleurs que dans [carte]. Null si le serveur n'a pas démarré. */
    fun vueQr(): View? {
        if (!demarre) return null
        (qrView.parent as? ViewGroup)?.removeView(qrView)
        qrView.setTexte(ps.urlQr())
        handler.removeCallbacks(ticker); handler.postDelayed(ticker, 2000)
        return qrView
    }

    /** Arrêt : coupe la rotation et le serveur ([PhoneSetup.stop]). */
    fun stop() {
        // The flag is set first so a tick that still runs does nothing. The server is stopped
        // last.
        arrete = true
        handler.removeCallbacks(ticker)
        ps.stop()
    }
}
