/*
 * Builds a right-hand dialog panel with a live date and time header, a two-column grid of tiles
 * and full-width rows drawn by GtvRows, and provides helpers that launch system screens. show() is
 * the entry point. It updates GtvMenu, builds the views, shows the dialog and slides the panel in,
 * then restores focus to the row that MemoLigne remembers under the panel title. Each tile's state
 * lambda runs once while the panel is built. A tile click records the click, notes the parent,
 * closes the dialog and only then runs the action. systemTiles supplies seven ready-made tiles
 * whose actions go through system() or open(), which fall back to the general settings screen and
 * finally to a toast.
 */
package fr.alvonor.montv

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.AudioDeviceInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import android.text.TextUtils
import android.text.format.DateFormat
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextClock
import android.widget.TextView
import java.util.HashMap

/**
 * Panneau latéral d'action GTV : horloge et logo en tête, tuiles en grille
 * de 2 colonnes, puis lignes groupées (GtvRows).
 */
internal object GtvPanel {

    /**
     * Colours are packed ARGB ints, negative whenever the alpha high bit is set; the same values
     * also feed GtvRows.Style so tiles and rows match.
     */
    private const val DARK = -15000546            // #1B1C1E — texte au focus
    private const val CARD = -14210253            // #272B33
    private const val CARD_FOCUS = -920588        // #F1F3F4
    private const val CHIP = 0x2622D3EE           // ACCENT à 15 %
    private const val CHIP_ICON = -8526860        // #7DE3F4
    private const val CHIP_ICON_FOCUS = -16375254 // #06222A
    private const val ACCENT = -14494738          // #22D3EE
    private const val TEXT = -1512723             // #E8EAED
    private const val MUTED = -6643546            // #9AA0A6
    private const val MUTED_FOCUS = -12828605     // #3C4043

    /** Ouvre une action système ; repli sur « Tous les paramètres » si l’action
     * est refusée/inconnue, puis toast si les réglages sont indisponibles. */
    fun system(a: Activity, action: String) {
        // An action that no activity resolves makes startActivity throw, so any exception here
        // moves on to the next fallback.
        try {
            a.startActivity(Intent(action))
        } catch (e: Exception) {
            try {
                // Repli : tous les paramètres.
                a.startActivity(Intent(Settings.ACTION_SETTINGS))
            } catch (e2: Exception) {
                // The message comes from the language-wrapped context, so the toast follows the
                // app language rather than the system one.
                Actions.toast(a, s(LangueApp.envelopper(a), R.string.menu_toast_reglages_indisponibles))
            }
        }
    }

    /** Ouvre un Intent (même repli sur « Tous les paramètres »). */
    fun open(a: Activity, i: Intent) {
        // On failure this delegates to system(), so the fallback chain is the given intent, then
        // the settings screen, then the toast.
        try {
            a.startActivity(i)
        } catch (e: Exception) {
            system(a, Settings.ACTION_SETTINGS)
        }
    }

    /** État du réseau pour la tuile Wi-Fi (sous-titre live). */
    private fun netState(a: Activity): String? = runCatching {
        // Any failure inside runCatching yields null, which tileView treats as having no subtitle.
        val loc = LangueApp.envelopper(a)
        val cm = a.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, or no capabilities for it, caps is null and the tile reads
        // offline.
        val caps = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }
        when {
            caps == null -> s(loc, R.string.menu_tuile_reseau_hors_ligne)
            // Ethernet is tested before Wi-Fi, so a network that reports both transports is shown
            // as cabled.
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> s(loc, R.string.menu_tuile_reseau_cable)
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> s(loc, R.string.menu_tuile_reseau_connecte)
            else -> s(loc, R.string.menu_tuile_reseau_connecte)
        }
    }.getOrNull()

    /** Sortie audio active pour la tuile Son (sous-titre live). */
    private fun soundState(a: Activity): String? = runCatching {
        val loc = LangueApp.envelopper(a)
        // Only the type in the pair is used; a null route gives a null state, which hides the
        // subtitle.
        AudioOut.mediaRoute(a)?.let { (type, _) ->
            when {
                // Bluetooth types win first, any other non-HDMI type gets its own name, and HDMI,
                // HDMI ARC and HDMI eARC all show the TV label; for example, TYPE_HDMI_ARC falls
                // to the else branch.
                type in AudioOut.BT -> s(loc, R.string.menu_tuile_son_bluetooth)
                type != AudioDeviceInfo.TYPE_HDMI &&
                    type != AudioDeviceInfo.TYPE_HDMI_ARC &&
                    type != AudioDeviceInfo.TYPE_HDMI_EARC -> AudioOut.typeName(loc, type)
                else -> s(loc, R.string.menu_tuile_son_tv)
            }
        }
    }.getOrNull()

    /** 7 tuiles système : état live affiché en sous-titre. */
    fun systemTiles(a: Activity): List<GtvTile> {
        // Labels are resolved once here, while the state lambdas run later inside tileView; tiles
        // without a state lambda show only their label, wrapped over up to two lines.
        val loc = LangueApp.envelopper(a)
        return listOf(
            GtvTile("Wi-Fi", "wifi", state = { netState(a) }, action = { system(a, Settings.ACTION_WIFI_SETTINGS) }),
            GtvTile("Bluetooth", "bluetooth", state = { Bt.tileState(a) }, action = { Bt.menu(a) }),
            GtvTile(s(loc, R.string.menu_tuile_audio), "volume", state = { soundState(a) }, action = { AudioOut.menu(a) }),
            GtvTile(s(loc, R.string.menu_tuile_affichage), "display", state = { s(loc, R.string.menu_tuile_affichage_etat) }, action = { system(a, Settings.ACTION_DISPLAY_SETTINGS) }),
            // Réglages de l’économiseur d’écran (DreamX), repli sur les paramètres.
            GtvTile(
                s(loc, R.string.menu_tuile_veille), "moon",
                action = {
                    open(
                        a,
                        Intent().setClassName(
                            "com.google.android.apps.tv.dreamx",
                            "com.google.android.apps.tv.dreamx.settingsv2.TwoPanelActivity",
                        ),
                    )
                },
            ),
            GtvTile(s(loc, R.string.menu_tuile_accessibilite), "accessibility", action = { system(a, Settings.ACTION_ACCESSIBILITY_SETTINGS) }),
            GtvTile(s(loc, R.string.menu_tuile_parametres), "settings", state = { s(loc, R.string.menu_tuile_parametres_etat) }, action = { system(a, Settings.ACTION_SETTINGS) }),
        )
    }

    /**
     * Ouvre un panneau latéral droit presque plein écran. Tout clic ferme le
     * panneau avant d’exécuter l’action.
     */
    fun show(a: Activity, title: String, tiles: List<GtvTile>, entries: List<GtvEntry>, racine: (() -> Unit)? = null): Dialog {
        fun dp(c: Activity, v: Int): Int = Ui.dp(c, v)

        // A fresh drawable is built on each call because the focus listener replaces the chip
        // background instead of recolouring it.
        fun chipBg(fill: Int): GradientDrawable = GradientDrawable().apply {
            setColor(fill)
            cornerRadius = dp(a, 13).toFloat()
        }

        GtvMenu.effacerParent()
        val dialog = dialogueMolette(a, android.R.style.Theme_Translucent_NoTitleBar)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        GtvMenu.dernier = LangueApp.envelopper(a.applicationContext)

        // The same width sizes the panel and sets its starting translationX, so the slide-in
        // starts fully off screen.
        val panelWidth = Ui.dp(a, 460)

        val content = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(a, 30), dp(a, 28), dp(a, 30), dp(a, 64))
            clipChildren = false
            clipToPadding = false
        }

        // ─── En-tête : date et heure (TextClock, à jour en direct), logo à droite ───
        fun headerClock(): View {
            fun clock(fmt: String, sizeSp: Float, color: Int, light: Boolean = false) =
                TextClock(a).apply {
                    // Both formats get the same pattern, so the device's 12/24-hour setting does
                    // not change the header.
                    format12Hour = fmt
                    format24Hour = fmt
                    textSize = sizeSp
                    setTextColor(color)
                    if (light) typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
                }
            val locale = LangueApp.locale(LangueApp.envelopper(a))
            // The skeleton is reordered for the app locale, so weekday, day and month appear in
            // that locale's order and wording.
            val pattern = DateFormat.getBestDateTimePattern(locale, "EEEEdMMMM")
            val date = clock(pattern, 14f, MUTED)
            val time = clock(DateFormat.getBestDateTimePattern(locale, "Hm"), 40f, TEXT, light = true)
            return LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL
                addView(date)
                addView(time)
            }
        }

        // Premier élément focalisable (focus par défaut).
        var first: View? = null

        val enteteHorloge = LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        // A zero width with weight 1 gives the clock all the space the fixed 48 dp logo leaves.
        enteteHorloge.addView(headerClock(), LinearLayout.LayoutParams(0, -2, 1f))
        enteteHorloge.addView(
            ImageView(a).apply {
                setImageResource(R.drawable.logo)
                scaleType = ImageView.ScaleType.FIT_CENTER
            },
            LinearLayout.LayoutParams(dp(a, 48), dp(a, 48)),
        )
        content.addView(
            enteteHorloge,
            LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(a, 18) },
        )

        // Tuile : pastille d’icône + libellé et état live (textes ellipsés).
        fun tileView(el: GtvTile): View = LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            isFocusable = true
            isClickable = true
            setPadding(dp(a, 14), dp(a, 13), dp(a, 12), dp(a, 13))
            minimumHeight = dp(a, 68)
            background = Ui.focusBg(a, CARD, CARD_FOCUS, 20, 1)

            // Ic.image may return null; the empty ImageView fallback keeps the later
            // setColorFilter calls valid.
            val iconView: ImageView = Ic.image(a, el.icon, CHIP_ICON) ?: ImageView(a)
            val chip = FrameLayout(a).apply {
                background = chipBg(CHIP)
                addView(iconView, FrameLayout.LayoutParams(dp(a, 24), dp(a, 24), Gravity.CENTER))
            }

            // État live évalué une fois ; une erreur donne un état vide.
            val stateText = runCatching { el.state?.invoke() }.getOrNull()
            val labelView = TextView(a).apply {
                text = el.label
                textSize = 16f
                setTextColor(TEXT)
                // With no state line, the label may use two lines to fill the tile height.
                maxLines = if (stateText.isNullOrEmpty()) 2 else 1
                ellipsize = TextUtils.TruncateAt.END
            }
            val stateView = TextView(a).apply {
                text = stateText ?: ""
                textSize = 12.5f
                setTextColor(MUTED)
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                // GONE rather than INVISIBLE, so an empty state takes no vertical space.
                visibility = if (stateText.isNullOrEmpty()) View.GONE else View.VISIBLE
                setPadding(0, dp(a, 1), 0, 0)
            }
            val text = LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(a, 12), 0, 0, 0)
                addView(labelView)
                addView(stateView)
            }
            addView(chip, LinearLayout.LayoutParams(dp(a, 42), dp(a, 42)))
            addView(text, LinearLayout.LayoutParams(0, -2, 1f))
            // The accessibility description joins the label and the state, for example "Wi-Fi, "
            // followed by the network state text.
            contentDescription = if (stateText.isNullOrEmpty()) el.label else "${el.label}, $stateText"

            // On focus the tile switches to the light card scheme, so the text and icon turn dark
            // and the chip turns accent.
            setOnFocusChangeListener { v, has ->
                labelView.setTextColor(if (has) DARK else TEXT)
                stateView.setTextColor(if (has) MUTED_FOCUS else MUTED)
                iconView.setColorFilter(if (has) CHIP_ICON_FOCUS else CHIP_ICON)
                chip.background = chipBg(if (has) ACCENT else CHIP)
                Ui.focusFx(v, has, 1.04f, true)
            }
            setOnClickListener {
                // -2 : mémorise un clic sur une tuile (et non sur une ligne).
                MemoLigne.noter(title, -2)
                GtvMenu.noterParent(a, racine)
                // The dialog is dismissed before the action runs, so any panel or screen the
                // action opens is not left under this one.
                dialog.dismiss()
                el.action()
            }
            // Tiles are built before the rows, so when any tile exists the first tile becomes the
            // default focus rather than a row.
            if (first == null) first = this
        }

        // chunked(2) turns 7 tiles into three pairs and one single; the 5 dp margins on each side
        // give a 10 dp gap between columns.
        tiles.chunked(2).forEach { pair ->
            content.addView(
                LinearLayout(a).apply {
                    orientation = LinearLayout.HORIZONTAL
                    clipChildren = false
                    clipToPadding = false
                    for ((i, tile) in pair.withIndex()) {
                        addView(
                            tileView(tile),
                            LinearLayout.LayoutParams(0, -2, 1f).apply {
                                if (i == 0) rightMargin = dp(a, 5)
                                if (i == 1) leftMargin = dp(a, 5)
                            },
                        )
                    }
                    // A lone last tile is padded with an empty weighted view, so it keeps half the
                    // width instead of stretching across the row.
                    if (pair.size == 1) addView(View(a), LinearLayout.LayoutParams(0, 1, 1f).apply { leftMargin = dp(a, 5) })
                },
                // Espace sous chaque ligne de tuiles.
                LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(a, 10) },
            )
        }

        // Titre de groupe discret.
        content.addView(TextView(a).apply {
            text = "$title · LBC TV"
            textSize = 13f
            setTextColor(ACCENT)
            typeface = Typeface.DEFAULT_BOLD
            letterSpacing = 0.08f
            setPadding(dp(a, 6), dp(a, 20), 0, dp(a, 8))
        })

        // Lignes « toute la largeur » : titre 17, description 13.
        val style = GtvRows.Style(true, CARD, CARD_FOCUS, TEXT, MUTED, MUTED_FOCUS, DARK,
            17f, 13f, 0, 18, 18, 13, 0, 8)

        // Corps : lignes GtvRows, indexées pour retrouver la ligne mémorisée ;
        // la première ligne hors légende (kind 3) sert de focus par défaut.
        val body = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; clipChildren = false; clipToPadding = false }
        // Only entries that produced a row are stored, keyed by their index in entries, so a
        // remembered index can be mapped back to its view.
        val viewsById = HashMap<Int, View>()
        entries.forEachIndexed { i, entry ->
            val row = GtvRows.add(a, dialog, body, entry, style, title, i, racine)
            if (row != null) viewsById[i] = row
            if (first == null && row != null && entry.kind != 3) first = row
        }
        content.addView(body, LinearLayout.LayoutParams(-1, -2))

        // ─── Bordure, ombre et clic-extérieur ferme ───
        val scrollView = ScrollView(a).apply {
            isVerticalScrollBarEnabled = false
            clipChildren = false
            clipToPadding = false
            // cornerRadii takes pairs for top-left, top-right, bottom-right and bottom-left, so
            // only the left corners are rounded and the right edge sits flush with the screen.
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(0xF2161B24.toInt(), 0xF20E1117.toInt())).apply {
                val r = dp(a, 32).toFloat()
                cornerRadii = floatArrayOf(r, r, 0f, 0f, 0f, 0f, r, r)
                setStroke(dp(a, 1), 0x22FFFFFF)
            }
            // clipChildren and clipToPadding are off on the panel and its content, so the 1.04
            // focus scale and the shadow are not cut off.
            elevation = dp(a, 20).toFloat()
            addView(content, ViewGroup.LayoutParams(-1, -2))
        }
        val root = FrameLayout(a).apply {
            // The root fills the screen behind the panel with a translucent colour, and a click on
            // it outside the panel closes the dialog.
            setBackgroundColor(-1728053248)
            setOnClickListener { dialog.dismiss() }
            addView(scrollView, FrameLayout.LayoutParams(panelWidth, -1, Gravity.END))
        }
        dialog.setContentView(root)
        // The window is stretched to match_parent on both axes, so the root and its outside-click
        // area cover the whole screen.
        dialog.window?.setLayout(-1, -1)
        // Pas d’affichage sur une activité en fin de vie.
        if (!a.isFinishing && !a.isDestroyed) dialog.show()

        // Animation d’entrée : le panneau glisse depuis la droite
        scrollView.translationX = panelWidth.toFloat()
        // The panel moves from panelWidth back to 0 over 200 ms.
        scrollView.animate().translationX(0f).setDuration(200).start()

        // Focus sur la ligne mémorisée pour ce panneau ; sinon (absente ou non
        // focalisable) sur le premier élément.
        val focus = MemoLigne.lire(title)
            ?.let { viewsById[it] }
            ?.takeIf { it.isFocusable }
            ?: first
        // A remembered -2 (a tile click) matches no key in viewsById, so focus falls back to the
        // first focusable element; GtvMenu.margeSecurite runs only after requestFocus.
        focus?.let { it.requestFocus(); GtvMenu.margeSecurite(a, it) }
        // GtvMenu.noterPanneau receives the dialog only after it has been built, shown and
        // focused; the same dialog is returned to the caller.
        GtvMenu.noterPanneau(dialog)
        return dialog
    }
}
