package fr.alvonor.montv

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Process
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import kotlin.math.ceil

class PosterAdapter(
    internal val items: List<Item>,
    private val wide: Boolean,
    private val onClick: (Item, List<Item>) -> Unit,
    private val onLong: (Item) -> Unit,
    private val onFocus: (Item) -> Unit,
    private val onRow: ((Boolean, Int) -> Unit)? = null
) : RecyclerView.Adapter<PosterAdapter.VH>() {

    var cardW = 0           // largeur imposée de la tuile en px (0 = taille par défaut)

    private fun cardWidth(c: Context): Int =
        if (cardW > 0) cardW else Ui.dp(c, if (wide) 220 else 112)

    private fun cardHeight(c: Context): Int =
        if (cardW > 0) cardW * (if (wide) 124 else 168) / (if (wide) 220 else 112)
        else Ui.dp(c, if (wide) 124 else 168)

    // Décoration de lueur des cartes, posée tant que l'adapter est attaché à la grille.
    private var lueur: Ui.LueurCartes? = null

    override fun onAttachedToRecyclerView(rv: RecyclerView) {
        // The decoration is added on attach and removed on detach, so reattaching does not stack
        // glows.
        lueur = Ui.LueurCartes(rv.context, 6).also { rv.addItemDecoration(it) }
        preparerNumeros(rv)
    }

    override fun onDetachedFromRecyclerView(rv: RecyclerView) {
        lueur?.let(rv::removeItemDecoration); lueur = null
    }

    private companion object {
        val PAYLOAD_NUMERO = Any()     // rafraîchit seulement le numéro de chaîne
        val PAYLOAD_PROG = Any()
    }

    // ── Numéros de chaîne : instantané figé de la liste + attribution hors fil UI ──
    private var numGen = 0
    private var numSnap: Array<Item>? = null
    private var nums: IntArray? = null

    /** Indique si la tuile peut porter un numéro de chaîne. */
    private fun numConcerne(b: Item) =
        NumeroTuileRegles.concerne(b.kind == Kind.LIVE, b.sub, b.title)

    /** Déclenche la synchro si une tuile peut porter un numéro, puis calcule l'attribution
     *  dans un thread de fond et n'en rafraîchit que les deltas. */
    private fun preparerNumeros(rv: RecyclerView) {
        val c = rv.context
        // Nothing is prepared when the option is off or no tile can carry a number.
        if (!Channels.numerosTuilesOn(c)) return
        if (!items.any(::numConcerne)) return
        Channels.numerosTuilesSynchroniser(c)
        // The background thread works on this copied array, and gen tags which request produced
        // the result.
        val snap = items.toTypedArray(); val gen = ++numGen
        // Attribution immédiate avec les numéros en cache, puis complète en arrière-plan s'il en manque.
        var manque = false
        val partiel = NumeroTuileRegles.attribuer(snap.size, { numConcerne(snap[it]) }, {
            // Missing cached numbers count as 0 for now and set manque, which triggers the full
            // background pass.
            Channels.numeroEnCache(snap[it]).also { n -> if (n == null) manque = true } ?: 0 })
        numSnap = snap; nums = partiel
        if (!manque) return                                            // tout est déjà en cache
        val app = c.applicationContext
        Thread {
            // The full attribution runs at background priority.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
            // If the full pass throws, the thread ends and the partial numbers stay in place.
            val f = try { NumeroTuileRegles.attribuer(snap.size, { numConcerne(snap[it]) },
                { Channels.numeroPourTuile(app, snap[it]) }) } catch (_: Exception) { return@Thread }
            rv.post {
                // Only the latest request may publish. A later preparerNumeros bumps numGen, so
                // this older result is dropped.
                if (gen != numGen) return@post                         // la grille a changé entre-temps
                // This runs on the UI thread through post, so nums is only replaced there.
                val diff = NumeroTuileRegles.differences(nums, f)
                nums = f
                // Only positions whose number changed are rebound, and only their number view.
                for (i in diff) notifyItemChanged(i, PAYLOAD_NUMERO)
            }
        }.start()
    }

    /** Numéro de la tuile à cette position, si son instantané est encore valide. */
    private fun numeroDe(b: Item, i: Int, actif: Boolean): Int {
        val snap = numSnap; val n = nums
        // A number is used only if the snapshot still holds this exact item at this position.
        // Otherwise, or when inactive, 0 is returned.
        return if (!actif || snap == null || n == null || i >= n.size || i >= snap.size || snap[i] !== b) 0 else n[i]
    }

    private fun afficherNumero(h: VH, n: Int) {
        // numAff holds the last number shown, so repeated binds with the same value touch no
        // views.
        if (h.numAff == n) return                                      // aucun changement → aucun coût
        h.numAff = n
        val t = NumeroTuileRegles.texte(n)
        if (t == null) h.numero.visibility = View.GONE
        else { h.numero.text = t; h.numero.visibility = View.VISIBLE }
    }

    // Filtre de verrouillage parental, obtenu au premier onCreateViewHolder.
    private var lock: ((Item) -> Boolean)? = null

    // Programme en cours d'une chaîne Live : demandé au focus, annulé à la perte du focus ;
    // une fois reçu, la tuile est rafraîchie avec PAYLOAD_PROG si elle montre toujours la chaîne.
    private fun guideCourtFocus(v: View, f: Boolean) {
        val b = v.tag as? Item ?: return
        if (b.kind != Kind.LIVE || b.sub != null) return
        // Losing focus cancels the pending request for this tile.
        if (!f) { Epg.annulerCourt("tuile", b); return }
        // No request is made when the current programme is already known.
        if (Epg.nowOn(Epg.cle(b)) != null) return
        Epg.demanderCourt(v.context, b, "tuile") {
            // The view may have been recycled for another item while the programme was loading.
            if (v.tag !== b) return@demanderCourt
            val rv = v.parent as? RecyclerView ?: return@demanderCourt
            val pos = rv.getChildAdapterPosition(v)
            // The item is refreshed only if its position still maps to the same item.
            if (pos != RecyclerView.NO_POSITION && items.getOrNull(pos) === b) notifyItemChanged(pos, PAYLOAD_PROG)
        }
    }

    class VH(
        val root: FrameLayout,
        val img: ImageView,
        val label: TextView,
        val bar: View,
        val badge: TextView,
        val numero: TextView      // numéro de chaîne — par-dessus TOUT, donc après le badge
    ) : RecyclerView.ViewHolder(root) {
        /**
         * These fields let fond and afficherNumero skip work when nothing changed.
         */
        var lastF = 0; var lastN = 0; var fondPose = false; var numAff = 0   // suit ce qui est affiché
        var fgEtat = -1                  // foreground posé : 0 reflet, 1 teinte, 2 aucun
        /**
         * Both foregrounds are created once per holder and swapped by fond.
         */
        val fgReflet: Drawable = Ui.focusFg(root.context, 6, avecLueur = false, avecReflet = true)
        val fgTeinte: Drawable = Ui.focusFgTeinte(root.context, 6)
    }

    // Si un des payloads est PAYLOAD_PROG, la tuile est entièrement rebindée ;
    // PAYLOAD_NUMERO ne met à jour que le numéro de chaîne.
    override fun onBindViewHolder(h: VH, p: Int, payloads: MutableList<Any>) {
        // The programme line changes both the label text and the image bottom padding, so a full
        // rebind is needed.
        if (payloads.any { it === PAYLOAD_PROG }) { onBindViewHolder(h, p); return }
        if (payloads.isNotEmpty() && payloads[0] === PAYLOAD_NUMERO) {
            val b = items.getOrNull(p) ?: return
            val c = h.root.context
            // This is the same lock test as hidden in the full bind, so a locked tile never shows
            // a number.
            var v = if (b.kind == Kind.APP) false else lock?.invoke(b) == true && !Catalog.adultOk(c)
            afficherNumero(h, numeroDe(b, p, Channels.numerosTuilesOn(c) && !v))
            return
        }
        // Empty or unrecognised payloads fall through to the full bind.
        super.onBindViewHolder(h, p, payloads)
    }

    private fun fond(h: VH, c: Context, normal: Int, focused: Int) {
        // The background drawable is rebuilt only on the first call or when a colour changes.
        if (!h.fondPose || h.lastN != normal || h.lastF != focused) {
            h.root.background = Ui.focusBg(c, normal, focused, 6, 0)
            h.lastN = normal; h.lastF = focused; h.fondPose = true   // un rebind avec les mêmes couleurs ne recrée rien
        }
        // Foreground choisi selon la clarté des couleurs de fond.
        val eclaire = when {
            !Ui.claire(focused) -> 0
            Ui.claire(normal) -> 1
            else -> 2
        }
        // fgEtat starts at -1, so the first call always sets the foreground.
        if (eclaire != h.fgEtat) {
            h.root.foreground = when (eclaire) {
                0 -> h.fgReflet; 1 -> h.fgTeinte; else -> null
            }
            h.fgEtat = eclaire
        }
    }


    override fun onCreateViewHolder(p: ViewGroup, vt: Int): VH {
        val c = p.context
        // The lock predicate is fetched once and reused for every bind of this adapter.
        if (lock == null) lock = Catalog.lockPredicate(c)
        val w = cardWidth(c)
        val h = cardHeight(c)
        // Marge verticale : place pour l'agrandissement au focus (×1.08) + 6 dp.
        val vMargin = ceil(h * (1.08f - 1f) / 2.0).toInt() + Ui.dp(c, 6)
        val root = FrameLayout(c).apply {
            layoutParams = RecyclerView.LayoutParams(w, h).apply {
                setMargins(Ui.dp(c, 5), vMargin, Ui.dp(c, 5), vMargin)
            }
            isFocusable = true; isClickable = true
            background = Ui.focusBg(c, 0xFF2A2A2A.toInt(), 0xFF2A2A2A.toInt(), 6, 0)
            // Contour qui suit le fond arrondi, sans élévation.
            clipToOutline = true
            outlineProvider = ViewOutlineProvider.BACKGROUND
            elevation = 0f
        }
        val img = ImageView(c).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        }
        val label = TextView(c).apply {
            setTextColor(Color.WHITE); textSize = 12f; typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER; maxLines = 3
            setPadding(Ui.dp(c, 8), Ui.dp(c, 4), Ui.dp(c, 8), Ui.dp(c, 4))
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        }
        val bar = View(c).apply {
            setBackgroundColor(0xFFE50914.toInt())
            layoutParams = FrameLayout.LayoutParams(0, Ui.dp(c, 3), Gravity.BOTTOM or Gravity.START)
                .apply { setMargins(Ui.dp(c, 5), 0, 0, Ui.dp(c, 5)) }
        }
        // Badge « ⌄ N » en haut à droite quand la carte regroupe plusieurs versions.
        val badge = TextView(c).apply {
            setTextColor(Color.WHITE); textSize = 11f; typeface = Typeface.DEFAULT_BOLD
            visibility = View.GONE
            setPadding(Ui.dp(c, 6), Ui.dp(c, 2), Ui.dp(c, 6), Ui.dp(c, 2))
            background = Ui.rounded(c, 0xCC000000.toInt(), 8)
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END).apply {
                setMargins(0, Ui.dp(c, 5), Ui.dp(c, 5), 0)
            }
        }
        // Numéro de chaîne en haut à gauche, ni focusable ni cliquable.
        val numero = TextView(c).apply {
            setTextColor(Color.WHITE); textSize = 11f; typeface = Typeface.DEFAULT_BOLD
            visibility = View.GONE
            setPadding(Ui.dp(c, 6), Ui.dp(c, 2), Ui.dp(c, 6), Ui.dp(c, 2))
            background = Ui.rounded(c, 0xCC000000.toInt(), 8)
            isFocusable = false; isClickable = false
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START).apply {
                setMargins(Ui.dp(c, 5), Ui.dp(c, 5), 0, 0)
            }
        }
        root.addView(img); root.addView(label); root.addView(bar); root.addView(badge); root.addView(numero)
        root.setOnFocusChangeListener { v, f ->
            Ui.focusFx(v, f, 1.08f, true)
            // rowPos stays NO_POSITION on focus loss or when the parent is not a RecyclerView.
            var rowPos = RecyclerView.NO_POSITION    // position de la carte dans sa rangée
            if (f) {
                (v.tag as? Item)?.let { onFocus(it) }
                (v.parent as? RecyclerView)?.let { rowPos = it.getChildAdapterPosition(v) }
            }
            onRow?.invoke(f, rowPos)
            guideCourtFocus(v, f)                    // programme en cours des chaînes Live
        }
        root.setOnKeyListener { v, key, ev -> RowNav.onKey(v, key, ev) }
        val holder = VH(root, img, label, bar, badge, numero)
        // Reflet de focus posé dès la création.
        root.foreground = holder.fgReflet
        return holder
    }

    override fun onBindViewHolder(h: VH, i: Int) {
        val b = items[i]
        val c = h.root.context
        // The tag identifies the bound item and is checked by the focus handler and the
        // asynchronous callbacks.
        h.root.tag = b
        val w = cardWidth(c)
        // card : logo centré (chaîne Live ou appli) ; isPub : chaîne Live sans logo utilisable, titre seul.
        val card = (b.kind == Kind.LIVE && b.sub == null) || b.kind == Kind.APP
        val isPub = b.kind == Kind.LIVE && b.sub == null &&
            (b.title.startsWith("🔴") || b.title.startsWith("⏭") || b.poster.isNullOrEmpty())
        // Holders are recycled, so state set by another tile kind is reset here.
        h.img.visibility = View.VISIBLE          // reset (image masquée pour les tuiles sans logo)
        h.label.ellipsize = null                 // reset
        h.label.setPadding(Ui.dp(c, 8), Ui.dp(c, 4), Ui.dp(c, 8), Ui.dp(c, 4))
        h.label.background = null                // reset (le dégradé d'une tuile sous-titrée ne doit pas en hériter)

        if (isPub) {
            h.img.scaleType = ImageView.ScaleType.FIT_CENTER
            h.img.setPadding(0, 0, 0, 0)
            fond(h, c, 0xFF1C1C1C.toInt(), 0xFF2C2C2C.toInt())
            h.label.text = Actions.titre(c, b)
            h.label.textSize = 12f; h.label.gravity = Gravity.CENTER; h.label.maxLines = 3
            h.label.ellipsize = TextUtils.TruncateAt.END; h.label.setTextColor(Color.WHITE)
            h.label.setPadding(Ui.dp(c, 8), Ui.dp(c, 6), Ui.dp(c, 8), Ui.dp(c, 6))
        } else if (card) {
            h.img.scaleType = ImageView.ScaleType.FIT_CENTER
            val prog = if (b.kind == Kind.LIVE) Epg.nowOn(Epg.cle(b)) else null
            h.img.setPadding(Ui.dp(c, 16), Ui.dp(c, 12), Ui.dp(c, 16),
                Ui.dp(c, if (prog != null) 46 else 26))
            if (b.kind == Kind.APP) {
                fond(h, c, 0xFF1C1C1C.toInt(), 0xFF262626.toInt())   // app : fond sombre
            } else {
                fond(h, c, 0xFFEDEDED.toInt(), 0xFFFFFFFF.toInt())   // logo Live : fond clair
            }
            h.label.text = Actions.titre(c, b) + (if (prog != null) "\n▶ ${prog.title}" else "")
            h.label.textSize = 11f; h.label.gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
            h.label.maxLines = if (prog != null) 2 else 1; h.label.ellipsize = TextUtils.TruncateAt.END
            // App : gris clair sur fond sombre ; logo : gris foncé sur fond clair
            h.label.setTextColor(if (b.kind == Kind.APP) 0xFFB3B3B3.toInt() else 0xFF333333.toInt())
        } else {
            h.img.scaleType = ImageView.ScaleType.CENTER_CROP
            h.img.setPadding(0, 0, 0, 0)
            fond(h, c, 0xFF2A2A2A.toInt(), 0xFF2A2A2A.toInt())
            h.label.textSize = 12f; h.label.gravity = Gravity.CENTER; h.label.maxLines = 3
            h.label.setTextColor(Color.WHITE)
            // Tuile en cours de lecture ou programme Live : titre + sous-titre sur un dégradé en bas.
            val viewed = b.kind == Kind.LIVE && b.sub != null
            if (b.progress > 0f || viewed) {
                h.label.text = if (!b.sub.isNullOrEmpty())
                    Actions.affiche(c, b.title) + (if (viewed) "\n📺 " else "\n") + b.sub
                else Actions.affiche(c, b.title)
                h.label.gravity = Gravity.BOTTOM or Gravity.START; h.label.maxLines = 3
                h.label.ellipsize = TextUtils.TruncateAt.END
                // + d'espace dessous pour éloigner le texte de la barre de progression.
                h.label.setPadding(Ui.dp(c, 10), Ui.dp(c, 14),
                    Ui.dp(c, 10), Ui.dp(c, 9))
                h.label.background = GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    intArrayOf(0x00000000, 0xDD000000.toInt()))
            } else {
                h.label.setPadding(Ui.dp(c, 8), Ui.dp(c, 4), Ui.dp(c, 8), Ui.dp(c, 4))
                h.label.background = null
                // Pas de poster ? On affiche au moins le titre.
                h.label.text = if (b.poster.isNullOrEmpty()) Actions.affiche(c, b.title) else ""
            }
        }

        // Tuiles d'application : bandeau Android TV si fourni, sinon icône de l'appli.
        if (b.kind == Kind.APP) {
            // Any pending remote image request is cleared so it cannot overwrite the app drawable.
            Glide.with(h.img).clear(h.img)                              // appli = drawable local, pas d'image distante
            val pm = c.packageManager
            h.img.scaleType = ImageView.ScaleType.CENTER_CROP
            h.img.setPadding(0, 0, 0, 0)
            h.label.text = ""
            var art: Drawable? = null
            // A null package becomes an empty name, which fails the lookup. The icon is then
            // tried, and if both fail the image is null.
            try { art = pm.getApplicationBanner(b.pkg ?: "") } catch (_: Exception) {}
            val icone: Drawable? = if (art == null) {
                try { pm.getApplicationIcon(b.pkg ?: "") } catch (_: Exception) { null }
            } else art
            h.img.setImageDrawable(icone)
            // Sans bandeau, ou pour les applis du catalogue (Actions.STORE_PKGS) : titre sous l'image.
            if (art == null || b.pkg in Actions.STORE_PKGS) {
                h.label.text = Actions.titre(c, b)
                h.label.textSize = 13f; h.label.gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
                h.label.maxLines = 2; h.label.setTextColor(Color.WHITE)
                h.label.setPadding(Ui.dp(c, 8), Ui.dp(c, 14), Ui.dp(c, 8), Ui.dp(c, 8))
                h.label.background = GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    intArrayOf(0x00000000, 0xDD000000.toInt()))
            }
        } else {
            // Contenu verrouillé : cadenas par-dessus l'affiche (aucune image pour un profil enfant).
            if (lock?.invoke(b) == true && !Catalog.adultOk(c)) {
                if (Profils.enfantActif(c)) {
                    // For a child profile, the locked tile shows no image at all, only the
                    // padlock.
                    Glide.with(h.img).clear(h.img); h.img.setImageDrawable(null)
                } else Ui.image(h.img, b.poster, 12, 18, fit = false)
                h.img.scaleType = ImageView.ScaleType.CENTER_CROP; h.img.setPadding(0, 0, 0, 0)
                h.label.text = "🔒"; h.label.textSize = 26f; h.label.gravity = Gravity.CENTER
                h.label.background = null
            } else {
            if (isPub) {
                Glide.with(h.img).clear(h.img); h.img.setImageDrawable(null); h.img.visibility = View.GONE
            } else if (b.kind == Kind.LIVE && b.sub == null) {
                // Tuile Live : la luminance moyenne et la part transparente du logo décident
                // du fond de la tuile et de la couleur du titre.
                Ui.image(h.img, b.poster, w * 2, cardHeight(c) * 2, fit = true, onBitmap = { bmp ->
                    val mini = Bitmap.createScaledBitmap(bmp, 24, 24, true)
                    var visibles = 0; var trans = 0; var lum = 0.0
                    for (y in 0 until 24) for (x in 0 until 24) {
                        val px = mini.getPixel(x, y)
                        if (Color.alpha(px) > 128) {
                            lum += Color.red(px) * 0.299 +
                                Color.green(px) * 0.587 +
                                Color.blue(px) * 0.114; visibles++
                        } else trans++
                    }
                    val l = if (visibles > 0) lum / visibles else 0.0
                    val pctTrans = trans * 100 / (24 * 24)
                    // Logo très clair avec assez de transparence → fond sombre.
                    val sombre = l > 225.0 && pctTrans >= 20
                    Log.i("MonTVDiag", "tuile « ${b.title} » : lum=${l.toInt()} transparent=$pctTrans% → fond ${if (sombre) "sombre" else "clair"}")
                    h.root.post {
                        // The colours apply only if the holder still shows this item when the post
                        // runs.
                        if (h.root.tag === b) {
                            if (sombre) {
                                fond(h, c, 0xFF1C1C1C.toInt(), 0xFF2C2C2C.toInt())
                                h.label.setTextColor(0xFFB3B3B3.toInt())
                            } else {
                                fond(h, c, 0xFFEDEDED.toInt(), 0xFFFFFFFF.toInt())
                                h.label.setTextColor(0xFF333333.toInt())
                            }
                        }
                    }
                })
            } else Ui.image(h.img, b.poster, w * 2, cardHeight(c) * 2, fit = card) {
                // The title is filled in only when the tile still shows this item and has no text
                // yet.
                if (h.root.tag === b && h.label.text.isNullOrEmpty())
                    h.label.text = Actions.affiche(c, b.title)
            }
        }
        }

        // Barre de progression de lecture.
        h.bar.layoutParams = (h.bar.layoutParams as FrameLayout.LayoutParams).also {
            // For example, w = 330 px with 10 dp = 30 px and progress 0.5 gives (330 - 30) * 0.5 =
            // 150 px.
            it.width = ((w - Ui.dp(c, 10)) * b.progress).toInt()
        }
        // App tiles are never hidden, and other tiles are hidden under the same lock test used
        // above.
        val hidden = b.kind != Kind.APP && lock?.invoke(b) == true && !Catalog.adultOk(c)
        h.bar.visibility = if (b.progress > 0f && !hidden) View.VISIBLE else View.GONE
        // Badge de regroupement : « ⌄ N » versions.
        h.badge.visibility = if (b.alts.size > 1 && !hidden) View.VISIBLE else View.GONE
        // The text is set even when the badge is hidden, so it is correct once the badge becomes
        // visible.
        h.badge.text = "⌄ ${b.alts.size}"
        // Numéro de chaîne : seulement si l'option est active et la tuile non verrouillée.
        afficherNumero(h, numeroDe(b, i, Channels.numerosTuilesOn(c) && !hidden))

        // The click passes the whole list along with the tapped item.
        h.root.setOnClickListener { onClick(b, items) }
        h.root.setOnLongClickListener { onLong(b); true }
    }

    override fun getItemCount() = items.size
}
