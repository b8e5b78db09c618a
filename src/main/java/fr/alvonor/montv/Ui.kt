package fr.alvonor.montv

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

import kotlin.math.pow

object Ui {

    /**
     * The result is truncated, not rounded: 3 dp at density 1.5 gives 4 px.
     */
    fun dp(c: Context, v: Int) = (v * c.resources.displayMetrics.density).toInt()

    /** Drawable arrondi plein */
    fun rounded(c: Context, color: Int, r: Int = 6, stroke: Int = 0, strokeColor: Int = 0) =
        GradientDrawable().apply {
            setColor(color); cornerRadius = dp(c, r).toFloat()
            if (stroke > 0) setStroke(dp(c, stroke), strokeColor)
        }

    /** Vrai si la couleur est assez opaque et claire (luminance au-dessus de 150) */
    fun claire(fill: Int): Boolean {
        // Colours below alpha 192 never count as light. For example, 0x99444444 has alpha 153.
        if (Color.alpha(fill) < 192) return false
        // Luma weights: 0xFFE6E6E6 gives 230, which is light, while 0xFF666666 gives 102.
        val lum = Color.red(fill) * 0.299 + Color.green(fill) * 0.587 + Color.blue(fill) * 0.114
        return lum > 150
    }

    /** Reflet blanc vertical : alpha [haut] en haut, alpha [bas] en bas */
    fun reflet(c: Context, r: Int, haut: Int = REFLET_HAUT, bas: Int = REFLET_BAS): Drawable {
        val d = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(haut shl 24 or 0x00ffffff, bas shl 24 or 0x00ffffff),
        )
        d.cornerRadius = dp(c, r).toFloat()
        return d
    }

    const val REFLET_HAUT = 64
    const val REFLET_BAS = 24
    const val REFLET_CARTE_HAUT = 48

    const val TEINTE_ALPHA = 0x6B
    const val TEINTE_COULEUR = 0xFF8AB4F8.toInt()
    const val TEINTE_CARTE_ALPHA = 0x50

    const val LUEUR_ALPHA = 0.62f
    const val LUEUR_EXPOSANT = 1.8f
    const val LUEUR_RAYON_DP = 8f
    const val LUEUR_RAYON_PETIT_DP = 7f

    private val FOCUSED = intArrayOf(android.R.attr.state_focused)

    const val LUEUR_COULEUR = 0xFFFFFFFF.toInt()

    /**
     * Couches d'un fond en focus, du bas vers le haut : [fond], puis un reflet si la couleur de
     * focus n'est pas claire, ou un voile teinté si focus et repos sont clairs, puis la lueur.
     */
    private fun marque(c: Context, fond: Drawable, r: Int, claireFocus: Boolean, claireRepos: Boolean): Drawable {
        val couches = mutableListOf(fond)
        // The reflection is used only on a dark focus colour. The tint is used only when both
        // colours are light. The halo always goes on top.
        if (!claireFocus) {
            couches += reflet(c, r)
        } else if (claireRepos) {
            couches += rounded(c, TEINTE_ALPHA shl 24 or (0x00FFFFFF and TEINTE_COULEUR), r)
        }
        couches += LueurDrawable(c, dp(c, r).toFloat())
        return LayerDrawable(couches.toTypedArray())
    }

    /** Ajoute reflet ou voile et lueur au-dessus de [fond] */
    fun avecAnneau(c: Context, fond: Drawable, r: Int, clair: Boolean = true, normal: Int = 0xFF272B33.toInt()): Drawable =
        marque(c, fond, r, clair, claire(normal))

    /** Fond arrondi à deux états ; en focus, marqué de reflet ou voile et de lueur si [border] > 0 */
    fun focusBg(c: Context, normal: Int, focused: Int, r: Int = 6, border: Int = 3) =
        StateListDrawable().apply {
            if (border > 0) {
                // StateListDrawable picks the first matching state. The empty state matches
                // everything, so it must be added last.
                addState(FOCUSED, marque(c, rounded(c, focused, r), r, claire(focused), claire(normal)))
            } else {
                addState(FOCUSED, rounded(c, focused, r))
            }
            addState(intArrayOf(), rounded(c, normal, r))
        }

    /** Premier plan d'une carte, visible seulement en focus : reflet haut et/ou lueur */
    fun focusFg(c: Context, r: Int = 6, avecLueur: Boolean = true, avecReflet: Boolean = false): Drawable =
        StateListDrawable().apply {
            val calques = mutableListOf<Drawable>()
            if (avecReflet) calques += reflet(c, r, haut = REFLET_CARTE_HAUT, bas = 0)
            if (avecLueur) calques += LueurDrawable(c, dp(c, r).toFloat())
            // A single layer is used as is, with no LayerDrawable around it.
            addState(FOCUSED, if (calques.size == 1) calques[0] else LayerDrawable(calques.toTypedArray()))
            addState(intArrayOf(), ColorDrawable(Color.TRANSPARENT))
        }

    /** Premier plan d'une carte : aplat teinté arrondi en focus, transparent sinon */
    fun focusFgTeinte(c: Context, r: Int = 6): Drawable =
        StateListDrawable().apply {
            addState(FOCUSED, rounded(c, TEINTE_CARTE_ALPHA shl 24 or (0x00FFFFFF and TEINTE_COULEUR), r))
            addState(intArrayOf(), ColorDrawable(Color.TRANSPARENT))
        }

    const val SCALE_CARTE = 1.08f
    const val SCALE_BOUTON = 1.06f
    const val FX_MS = 110L

    /** Agrandit la vue en focus (et la soulève si [lift]), la ramène à l'échelle 1 sinon */
    fun focusFx(v: View, f: Boolean, scale: Float = SCALE_BOUTON, lift: Boolean = false) {
        val s = if (f) scale else 1f
        val anim = v.animate().scaleX(s).scaleY(s).setDuration(FX_MS)
        // Without lift, translationZ is left untouched.
        if (lift) anim.translationZ(if (f) dp(v.context, 6).toFloat() else 0f)
        anim.start()
    }

    /** Couleur du titre de rangée, et position « i / total » affichée seulement si elle est active */
    fun rangeeActive(title: TextView, pos: TextView, actif: Boolean, i: Int, total: Int, tv: Boolean) {
        title.setTextColor(if (actif) Color.WHITE else if (tv) 0xFFCFCFCF.toInt() else 0xFFE5E5E5.toInt())
        // A negative index hides the position. Otherwise it is shown 1-based: i = 0 and total = 12
        // give "1 / 12".
        pos.visibility = if (actif && i >= 0) {
            pos.text = "${i + 1} / $total"
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    // ---- Chargement GLIDE -------------------------------------------------------

    private val rxTmdbTaille = Rx("/t/p/[^/]+/")

    /** Réécrit la taille d'une image TMDB : w780 si [large], w342 sinon */
    fun thumb(url: String, large: Boolean): String {
        // Non-TMDB URLs are returned unchanged.
        if (!url.contains("image.tmdb.org/t/p/")) return url
        val taille = if (large) "/t/p/w780/" else "/t/p/w342/"
        return rxTmdbTaille.replace(url, taille)
    }

    /**
     * Charge [url] dans [img] via Glide, redimensionnée à [w]×[h] ; une URL vide vide l'image.
     * [large] = variante haute définition plutôt que la vignette.
     * [fit] = image entière (fitCenter) plutôt que recadrée (centerCrop).
     * [fallback] = URL chargée via `.error(...)` si la première échoue.
     */
    fun image(img: ImageView, url: String?, w: Int, h: Int, large: Boolean = false, fit: Boolean = false,
              fallback: String? = null, onBitmap: ((Bitmap) -> Unit)? = null, onFail: (() -> Unit)? = null) {
        if (url.isNullOrEmpty()) {
            // Clearing cancels any pending request, so an earlier load cannot land later in this
            // reused view.
            Glide.with(img).clear(img)
            img.setImageDrawable(null)
            return
        }
        // [dernier] = this request has no fallback after it, so its failure is final.
        fun ecoute(dernier: Boolean) = object : RequestListener<Drawable> {
            override fun onLoadFailed(e: GlideException?, model: Any?,
                                      t: Target<Drawable>, first: Boolean): Boolean {
                // Le rappel d'échec est posté sur le thread UI
                if (dernier && onFail != null) img.post { onFail() }
                // Returning false lets Glide go on to the error request or clear the target.
                return false
            }
            override fun onResourceReady(resource: Drawable, model: Any,
                                          t: Target<Drawable>?, ds: DataSource, first: Boolean): Boolean {
                // Only a BitmapDrawable yields a bitmap. Other drawables skip onBitmap, which
                // runs on the callback thread and is not posted.
                if (onBitmap != null) (resource as? BitmapDrawable)?.bitmap?.let(onBitmap)
                // Returning false lets Glide still set the image with the crossfade.
                return false
            }
        }
        var r = Glide.with(img).load(thumb(url, large)).override(w, h)
        if (!fallback.isNullOrEmpty()) {
            // The fallback goes through the same resizing and the same size rewrite as the main
            // URL.
            var secours = Glide.with(img).load(thumb(fallback, large)).override(w, h)
            if (onBitmap != null || onFail != null) secours = secours.listener(ecoute(true))
            r = r.error(secours)
        }
        if (onBitmap != null || onFail != null) {
            r = r.listener(ecoute(fallback.isNullOrEmpty()))
        }
        // fitCenter garde l'alpha en ARGB_8888 ; centerCrop décode en RGB_565 pour moins de mémoire
        r = if (fit) r.fitCenter().format(DecodeFormat.PREFER_ARGB_8888)
            else r.centerCrop().format(DecodeFormat.PREFER_RGB_565)
        r.transition(DrawableTransitionOptions.withCrossFade(150)).into(img)
    }

    /** Bouton texte à fond arrondi ; primaire = fond blanc et texte noir */
    fun button(c: Context, text: String, primary: Boolean) = TextView(c).apply {
        this.text = text
        textSize = 15f
        typeface = Typeface.DEFAULT_BOLD
        gravity = Gravity.CENTER
        setPadding(dp(c, 22), dp(c, 8), dp(c, 22), dp(c, 8))
        isFocusable = true
        isClickable = true
        background = focusBg(
            c,
            if (primary) 0xFFFFFFFF.toInt() else 0x99444444.toInt(),
            if (primary) 0xFFE6E6E6.toInt() else 0xFF666666.toInt(),
            r = 4, border = 2,
        )
        setTextColor(if (primary) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
        setOnFocusChangeListener { v, has -> focusFx(v, has) }
    }

    // ---- Lueur de focus ----------------------------------------------

    /**
     * Halo blanc dégradé tracé en anneaux concentriques autour d'un rectangle arrondi.
     *
     * @param rayonDp étendue du halo ; un anneau d'environ 1 dp par unité.
     */
    class Lueur(c: Context, rayonDp: Float) {
        /**
         * Density converts dp to pixels here, so pas is the ring width in pixels. For 8 dp at
         * density 2: n = 8 rings of 2 px each.
         */
        private val dens = c.resources.displayMetrics.density
        /**
         * There is at least one ring, so pas never divides by zero when rayonDp rounds to 0.
         */
        private val n = maxOf(1, Math.round(rayonDp))
        private val pas = rayonDp * dens / n
        private val alphas = IntArray(n) { i ->
            // Alpha décroissant du bord intérieur vers l'extérieur
            val anneau = (i + 0.5) / n
            ((1.0 - anneau).pow(LUEUR_EXPOSANT.toDouble()).toFloat() * (255f * LUEUR_ALPHA)).toInt().coerceIn(0, 255)
        }
        private val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            // The extra half pixel makes neighbouring anti-aliased strokes overlap, so no seams
            // show between rings.
            strokeWidth = pas + 0.5f
        }
        private val r = RectF()

        /** Trace le halo autour de la boite (l,t,rt,b), rayon de coin [coin], sous l'amplitude [k]. */
        fun trace(cv: Canvas, l: Float, t: Float, rt: Float, b: Float, coin: Float, k: Float) {
            if (k <= 0f) return
            for (i in 0 until n) {
                val a = (alphas[i] * k).toInt()
                if (a <= 0) continue
                val rayon = (i + 0.5f) * pas
                p.color = (a shl 24) or (0x00FFFFFF and LUEUR_COULEUR)
                r.set(l - rayon, t - rayon, rt + rayon, b + rayon)
                // The corner radius grows with each ring, so every ring stays parallel to the
                // rounded box.
                cv.drawRoundRect(r, coin + rayon, coin + rayon, p)
            }
        }
    }

    /**
     * Décoration de rangée : trace la lueur autour de la carte en focus, et autour de la
     * précédente tant qu'elle reste agrandie. L'amplitude suit l'échelle de la carte.
     */
    class LueurCartes(c: Context, coinDp: Int) : RecyclerView.ItemDecoration() {
        private val lueur = Lueur(c, LUEUR_RAYON_DP)
        private val coin = dp(c, coinDp).toFloat()
        private val suivi = SuiviLueur(360L)
        private var actuelle: View? = null
        private var precedente: View? = null
        private var rangee: RecyclerView? = null

        private val ecouteFocus = ViewTreeObserver.OnGlobalFocusChangeListener { ancien, nouveau ->
            val r = rangee ?: return@OnGlobalFocusChangeListener
            // The global listener can outlive the decoration's removal from the row. If so, it
            // unhooks itself instead of invalidating.
            if (!estPosee(r)) {
                debrancher()
                return@OnGlobalFocusChangeListener
            }
            // The listener sees focus changes across the whole window. Only a move into or out of
            // a direct child of this row matters.
            if (ancien?.parent === r || nouveau?.parent === r) {
                suivi.changement(AnimationUtils.currentAnimationTimeMillis())
                r.postInvalidateOnAnimation()
            }
        }

        private val ecouteFenetre = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}

            override fun onViewDetachedFromWindow(v: View) {
                // After a detach, onDraw hooks the listeners again once the row is back in a
                // window.
                debrancher()
            }
        }

        private fun estPosee(r: RecyclerView): Boolean {
            for (i in 0 until r.itemDecorationCount) {
                if (r.getItemDecorationAt(i) === this) return true
            }
            return false
        }

        private fun brancher(r: RecyclerView) {
            // Hooking is idempotent per row. A different row first unhooks the old one.
            if (rangee === r) return
            debrancher()
            rangee = r
            r.viewTreeObserver.addOnGlobalFocusChangeListener(ecouteFocus)
            r.addOnAttachStateChangeListener(ecouteFenetre)
        }

        private fun debrancher() {
            val r = rangee ?: return
            rangee = null
            val vto = r.viewTreeObserver
            // A ViewTreeObserver that is no longer alive throws when used, so removal is skipped
            // for it.
            if (vto.isAlive) vto.removeOnGlobalFocusChangeListener(ecouteFocus)
            r.removeOnAttachStateChangeListener(ecouteFenetre)
        }

        /** Trace la lueur de [f] si c'est un enfant agrandi de [parent] ; faux sinon. */
        private fun trace(cv: Canvas, parent: RecyclerView, f: View?): Boolean {
            if (f == null || f.parent !== parent) return false
            val s = f.scaleX
            // A scale of 1 plus float noise counts as at rest. Returning false here lets onDraw
            // forget the previous card.
            if (s <= 1.001f) return false
            // Amplitude is linear in the scale. At 1.04 with SCALE_CARTE = 1.08, k = 0.5.
            val k = ((s - 1f) / (SCALE_CARTE - 1f)).coerceIn(0f, 1f)
            val w = f.width * s
            val h = f.height * s
            // This matches a scale around the view's centre, the default pivot. The box is
            // recentred and then grown by the scale.
            val cx = f.left + f.translationX + f.width / 2f
            val cy = f.top + f.translationY + f.height / 2f
            lueur.trace(cv, cx - w / 2f, cy - h / 2f, cx + w / 2f, cy + h / 2f, coin * s, k)
            return true
        }

        /**
         * Item views are drawn after onDraw, so the card that is shrinking away gets its halo
         * underneath them. The focused card gets its halo on top, in onDrawOver.
         */
        override fun onDraw(cv: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            if (parent.isAttachedToWindow) brancher(parent)
            val focus = parent.focusedChild
            val courante = actuelle
            if (focus !== courante) {
                precedente = courante
                actuelle = focus
                suivi.changement(AnimationUtils.currentAnimationTimeMillis())
            }
            val avant = precedente
            // The previous card stays tracked only while it is still a child of this row and still
            // scaled up.
            if (avant != null && !trace(cv, parent, avant)) precedente = null
        }

        override fun onDrawOver(cv: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            trace(cv, parent, actuelle)
            // Frames keep being requested for as long as redessiner returns true.
            if (suivi.redessiner(AnimationUtils.currentAnimationTimeMillis())) {
                parent.postInvalidateOnAnimation()
            }
        }
    }

    /** Drawable qui trace la lueur autour de ses bornes ; l'alpha du drawable module son amplitude. */
    class LueurDrawable(c: Context, private val coin: Float, private val rayonDp: Float = LUEUR_RAYON_PETIT_DP) : Drawable() {
        private val ctx = c.applicationContext
        private val lueur = Lueur(c, rayonDp)
        private var a = 255

        /**
         * The new drawable starts at full alpha. The shared state keeps only the application
         * context.
         */
        override fun getConstantState(): Drawable.ConstantState = Etat(ctx, coin, rayonDp)

        override fun draw(canvas: Canvas) {
            val b = bounds
            lueur.trace(
                canvas, b.left.toFloat(), b.top.toFloat(), b.right.toFloat(), b.bottom.toFloat(),
                minOf(coin, minOf(b.width(), b.height()) / 2f), a / 255f,
            )
        }

        override fun setAlpha(alpha: Int) {
            a = alpha
            invalidateSelf()
        }

        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

        /**
         * Colour filters are ignored, and the halo is always white.
         */
        override fun setColorFilter(cf: ColorFilter?) {}

        private class Etat(val c: Context, val coin: Float, val rayonDp: Float) : Drawable.ConstantState() {
            override fun newDrawable(): Drawable = LueurDrawable(c, coin, rayonDp)

            override fun getChangingConfigurations() = 0
        }
    }
}
