package fr.alvonor.montv

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.os.Build
import android.os.SystemClock
import android.view.Display
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.graphics.drawable.GradientDrawable
import java.io.ByteArrayOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Contrôle complet : service d'accessibilité « LBC TV : prise en main ». Il montre un voyant
 * rouge pendant une prise en main, dit quelle appli est au premier plan et prend les captures
 * d'écran demandées par l'assistance, champs de mot de passe masqués.
 */
class PiloteDistantService : AccessibilityService() {

    /** Le voyant rouge posé en surimpression, null tant qu'il n'est pas affiché. */
    private var voyant: View? = null

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
        majVoyant()
    }

    override fun onAccessibilityEvent(e: AccessibilityEvent?) {
        // Le voyant suit la session : posé quand elle tourne, retiré à sa fin.
        majVoyant()
    }

    override fun onInterrupt() {}

    override fun onUnbind(intent: android.content.Intent?): Boolean {
        retirerVoyant()
        if (instance === this) instance = null
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        retirerVoyant()
        if (instance === this) instance = null
        super.onDestroy()
    }

    private fun majVoyant() {
        if (EcranDistantService.enCours) poserVoyant() else retirerVoyant()
    }

    private fun poserVoyant() {
        if (voyant != null) return
        try {
            val d = resources.displayMetrics.density
            val v = View(this).apply {
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL; setColor(Color.RED)
                }
            }
            val lp = WindowManager.LayoutParams(
                (18 * d).toInt(), (18 * d).toInt(),
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT,
            ).apply { gravity = Gravity.TOP or Gravity.END; x = (12 * d).toInt(); y = (12 * d).toInt() }
            (getSystemService(WINDOW_SERVICE) as WindowManager).addView(v, lp)
            voyant = v
        } catch (_: Exception) { voyant = null }
    }

    private fun retirerVoyant() {
        val v = voyant ?: return
        voyant = null
        try { (getSystemService(WINDOW_SERVICE) as WindowManager).removeView(v) } catch (_: Exception) {}
    }

    /** Le voyant rouge est à l'écran. */
    fun voyantAffiche(): Boolean = voyant?.isAttachedToWindow == true

    /** La capture d'écran est permise au service (Android 11 et capacité accordée). */
    fun capturePossible(): Boolean =
        Build.VERSION.SDK_INT >= PemRegles.CAPTURE_SDK_MIN && try {
            (serviceInfo.capabilities and AccessibilityServiceInfo.CAPABILITY_CAN_TAKE_SCREENSHOT) != 0
        } catch (_: Exception) { false }

    /** Un champ de mot de passe a le focus de saisie. */
    fun focusMotDePasse(): Boolean = try {
        findFocus(AccessibilityNodeInfo.FOCUS_INPUT)?.isPassword == true
    } catch (_: Exception) { false }

    /** Paquet de l'appli au premier plan ("" si inconnu). */
    fun paquetActif(): String = try {
        rootInActiveWindow?.packageName?.toString() ?: ""
    } catch (_: Exception) { "" }

    /**
     * Capture l'écran, noircit les champs de mot de passe, puis l'encode en JPEG sous
     * [PemRegles.CAPTURE_MAX_OCTETS] en réduisant côté puis qualité. Bloquant : hors fil principal.
     */
    fun capturer(largeur: Int, qualite: Int): ResultatCapture {
        val debut = SystemClock.elapsedRealtime()
        val paquet = paquetActif()
        fun echec(code: String) = ResultatCapture(false, code, null, 0, 0, 0, 0, paquet,
            voyantAffiche(), false, SystemClock.elapsedRealtime() - debut)
        if (!capturePossible()) return echec("capture_non_autorisee")
        // Les zones à masquer sont relevées avant la prise : un arbre illisible refuse la capture.
        val zones = ArrayList<Rect>()
        val racine = try { rootInActiveWindow } catch (_: Exception) { null }
        if (racine == null || !zonesMotDePasse(racine, zones, 0)) return echec("masquage_incomplet")

        val fait = CountDownLatch(1)
        var image: Bitmap? = null
        var erreur = "erreur"
        try {
            takeScreenshot(Display.DEFAULT_DISPLAY, mainExecutor, object : TakeScreenshotCallback {
                override fun onSuccess(r: ScreenshotResult) {
                    try {
                        val hw = Bitmap.wrapHardwareBuffer(r.hardwareBuffer, r.colorSpace)
                        image = hw?.copy(Bitmap.Config.ARGB_8888, true)
                        hw?.recycle(); r.hardwareBuffer.close()
                    } catch (_: OutOfMemoryError) { erreur = "memoire" }
                    fait.countDown()
                }
                override fun onFailure(code: Int) {
                    erreur = if (code == ERROR_TAKE_SCREENSHOT_SECURE_WINDOW) "fenetre_securisee" else "erreur"
                    fait.countDown()
                }
            })
        } catch (_: Exception) { return echec("erreur") }
        if (!fait.await(PemRegles.CAPTURE_DELAI_MS, TimeUnit.MILLISECONDS)) return echec("delai")
        val brute = image ?: return echec(erreur)
        try {
            // Masquage : chaque champ de mot de passe devient un rectangle noir.
            val c = Canvas(brute)
            val noir = Paint().apply { color = Color.BLACK }
            for (z in zones) c.drawRect(z, noir)
            val noire = toutNoir(brute)
            val cap = PemRegles.ajusterJpeg(PemRegles.largeurCapture(largeur),
                PemRegles.qualiteCapture(qualite), PemRegles.CAPTURE_MAX_OCTETS) { cote, q ->
                val (l, h) = PemRegles.dimensionsCapture(brute.width, brute.height, cote)
                val reduite = Bitmap.createScaledBitmap(brute, l, h, true)
                ByteArrayOutputStream().use { o ->
                    if (reduite.compress(Bitmap.CompressFormat.JPEG, q, o)) o.toByteArray() else null
                }.also { if (reduite !== brute) reduite.recycle() }
            } ?: return echec("trop_gros")
            val (l, h) = PemRegles.dimensionsCapture(brute.width, brute.height, cap.cote)
            return ResultatCapture(true, "", cap.octets, l, h, cap.qualite, zones.size, paquet,
                voyantAffiche(), noire, SystemClock.elapsedRealtime() - debut)
        } catch (_: OutOfMemoryError) {
            return echec("memoire")
        } finally {
            brute.recycle()
        }
    }

    /** Relève les champs de mot de passe ; false si l'arbre est trop profond pour être sûr. */
    private fun zonesMotDePasse(n: AccessibilityNodeInfo, zones: MutableList<Rect>, prof: Int): Boolean {
        if (prof > 40) return false
        if (n.isPassword) zones.add(Rect().also { n.getBoundsInScreen(it) })
        for (i in 0 until n.childCount) {
            val e = n.getChild(i) ?: continue
            if (!zonesMotDePasse(e, zones, prof + 1)) return false
        }
        return true
    }

    /** Image noire : un échantillon de points tous noirs. */
    private fun toutNoir(b: Bitmap): Boolean {
        for (y in 0 until 8) for (x in 0 until 8) {
            val p = b.getPixel(x * (b.width - 1) / 7, y * (b.height - 1) / 7)
            if ((p and 0xFFFFFF) != 0) return false
        }
        return true
    }

    companion object {
        /** Service connecté, null sinon. */
        @Volatile var instance: PiloteDistantService? = null
            private set
    }
}
