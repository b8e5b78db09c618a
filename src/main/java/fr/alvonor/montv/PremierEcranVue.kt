package fr.alvonor.montv

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.view.ViewCompat

/**
 * Présentateur des écrans modelés par [PremierEcrans]. Reçoit un modèle, produit un
 * arbre de vues.
 *
 * Les boutons grisés (`actif == false`) ne sont ni focusables ni cliquables.
 */
object PremierEcranVue {
    // Palette.
    private const val BG_HAUT = -0xe9e4dc
    private const val BG_BAS = -0xf1eee9
    private const val CARTE = -0xd8d4cd
    private const val CARTE_APPUI = -0xcbc5bc
    private const val TEXTE = -0x171513
    private const val ATTENUE = -0x655f5a
    private const val ACCENT = -0xdd2c12          // code, coches, spinner, bouton principal
    private const val ACCENT_APPUI = -0x981c0b    // bouton principal appuyé
    private const val BORD = -0xc3bcb0            // bordure des cartes et boutons encadrés
    private const val FOCUS = -0xe0c0c             // fond de focus
    private const val SOMBRE = -0xe4e3e2           // texte sur bouton accentué ou focalisé
    private const val ALERTE = -0x4b57             // message inline

    private fun dp(c: Context, v: Int) = Ui.dp(c, v)
    private fun forme(c: Context, couleur: Int, r: Int, trait: Int = 0, couleurTrait: Int = 0) =
        Ui.rounded(c, couleur, r, trait, couleurTrait)

    /** Valeur du dernier bouton activé. */
    @Volatile var dernierValeur: String? = null

    /** Résultat d'un rendu : la vue racine + la vue à focaliser si le modèle en désigne
     *  une. */
    class Rendu(val racine: View, val focus: View?)

    /**
     * -1 and -2 are MATCH_PARENT and WRAP_CONTENT. Margins follow the parameter order, not
     * setMargins' order (left, top, right, bottom).
     */
    private fun lp(w: Int, h: Int, top: Int = 0, bottom: Int = 0, left: Int = 0, right: Int = 0) =
        LinearLayout.LayoutParams(w, h).apply { setMargins(left, top, right, bottom) }

    private fun texte(
        c: Context, t: String, taille: Float, couleur: Int,
        centre: Boolean = true, gras: Boolean = false,
    ) = TextView(c).apply {
        text = t
        textSize = taille
        setTextColor(couleur)
        setLineSpacing(0f, 1.15f)
        if (centre) gravity = Gravity.CENTER_HORIZONTAL
        if (gras) typeface = Typeface.DEFAULT_BOLD
    }

    /** Les tirets de mise en forme ne doivent PAS être prononcés par TalkBack — on les
     *  remplace par une virgule ; les caractères sont séparés par des espaces. */
    fun codeParle(code: String): String =
        code.map { if (it == '-') "," else it.toString() }.joinToString(" ")

    // -----------------------------------------------------------------------------
    //  Construction
    // -----------------------------------------------------------------------------

    /**
     * Rend un [m]odèle en arbre de vues, pleine page, centré.
     */
    fun construire(
        c: Context, m: PremierEcrans.EcranModele, tv: Boolean,
        onAction: (PremierEcrans.Action) -> Unit,
    ): Rendu {
        // This stays null when focusIndex matches no button index, so the caller then gets no
        // focus target.
        var focusTarget: View? = null

        val contenu = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            // Clipping is off so children can draw beyond their bounds, such as the focused
            // button's effect, without being cut off.
            clipChildren = false
            clipToPadding = false
        }

        // Titre.
        contenu.addView(
            texte(c, m.titre, if (tv) 32f else 26f, TEXTE).apply {
                typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
                ViewCompat.setAccessibilityHeading(this, true)
            },
            lp(-1, -2, bottom = dp(c, 12)),
        )

        // Phrases de soutien.
        for (p in m.phrases) {
            contenu.addView(
                texte(c, p, if (tv) 18f else 16f, ATTENUE),
                lp(-1, -2, bottom = dp(c, 10)),
            )
        }

        // Le code, s'il y en a un, en grand.
        m.code?.let { code ->
            m.avantCode?.let { av ->
                contenu.addView(
                    texte(c, av, if (tv) 18f else 16f, ATTENUE),
                    lp(-1, -2, dp(c, 6), dp(c, 6)),
                )
            }
            contenu.addView(
                texte(c, code, if (tv) 40f else 34f, ACCENT, gras = true).apply {
                    letterSpacing = 0.12f
                    typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
                    // TalkBack lit le code épelé, tirets remplacés par des pauses.
                    contentDescription = codeParle(code)
                    setPadding(dp(c, 16), dp(c, 10), dp(c, 16), dp(c, 10))
                    background = forme(c, CARTE, 14)
                },
                lp(-2, -2, bottom = dp(c, 10)).apply { gravity = Gravity.CENTER_HORIZONTAL },
            )
        }

        // Liste de vérification.
        if (m.coches.isNotEmpty()) {
            contenu.addView(
                LinearLayout(c).apply {
                    orientation = LinearLayout.VERTICAL
                    for ((libelle, fait) in m.coches) {
                        addView(
                            texte(
                                c, (if (fait) "✓  " else "○  ") + libelle,
                                if (tv) 22f else 20f, if (fait) ACCENT else ATTENUE, false,
                            ).apply {
                                // Le glyphe est décoratif : la description vient des
                                // textes traduits.
                                contentDescription = if (fait) PremierTextes.t("premier_cd_coche_fait", libelle)
                                else PremierTextes.t("premier_cd_coche_en_cours", libelle)
                            },
                            lp(-2, -2, bottom = dp(c, 6)),
                        )
                    }
                },
                lp(-2, -2, dp(c, 4), dp(c, 12)).apply { gravity = Gravity.CENTER_HORIZONTAL },
            )
        }

        // Spinner.
        if (m.attente) {
            contenu.addView(
                ProgressBar(c).apply {
                    isIndeterminate = true
                    indeterminateTintList = ColorStateList.valueOf(ACCENT)
                    // The spinner is hidden from accessibility; the screen's texts carry the
                    // waiting state instead.
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                },
                lp(dp(c, if (tv) 44 else 36), dp(c, if (tv) 44 else 36), dp(c, 6), dp(c, 8))
                    .apply { gravity = Gravity.CENTER_HORIZONTAL },
            )
            // Sur l'écran du compte, un texte d'attente sous le spinner.
            if (m.id == PremierEcrans.Id.COMPTE) {
                contenu.addView(
                    texte(c, PremierTextes.t("premier_compte_en_attente"), 15f, ATTENUE),
                    lp(-1, -2, bottom = dp(c, 10)),
                )
            }
        }

        // Message inline.
        m.message?.let { msg ->
            contenu.addView(
                texte(c, msg, if (tv) 18f else 16f, ALERTE, gras = true).apply {
                    // Annoncé par TalkBack sans voler le focus.
                    accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
                },
                lp(-1, -2, dp(c, 4), dp(c, 12)),
            )
        }

        // Les boutons : en rangée sur TV quand ils sont de même poids, sinon empilés.
        val ligne = ArrayList<View>()   // vues de m.boutons, en ordre
        // The row is created lazily on the first button. It is only used on TV when buttons share
        // a weight, so no empty row is ever added.
        var rangee: LinearLayout? = null
        m.boutons.forEachIndexed { i, b ->
            val v = bouton(c, b, tv, onAction)
            // The index is matched before the mode check, so focus targeting works the same in
            // rows and stacks.
            if (i == m.focusIndex) focusTarget = v
            ligne += v
            // Rangée sur TV seulement.
            if (m.memePoids && tv) {
                if (rangee == null) {
                    rangee = LinearLayout(c).apply {
                        orientation = LinearLayout.HORIZONTAL
                        clipChildren = false
                    }
                    contenu.addView(rangee, lp(-1, -2, dp(c, 8)))
                }
                // Width 0 with weight 1 splits the row equally, e.g. three buttons each take a
                // third minus their 6 dp side margins.
                rangee!!.addView(v, lp(0, -2, left = dp(c, 6), right = dp(c, 6)).apply { weight = 1f })
            } else {
                // Stacked buttons fill the width except DISCRET ones, which wrap and are centred.
                // PRINCIPAL gets 10 dp above instead of 8.
                contenu.addView(
                    v,
                    lp(
                        // Le bouton discret est centré et compact.
                        if (b.role == PremierEcrans.Role.DISCRET) -2 else -1,
                        -2,
                        dp(c, if (b.role == PremierEcrans.Role.PRINCIPAL) 10 else 8),
                    ).apply { if (b.role == PremierEcrans.Role.DISCRET) gravity = Gravity.CENTER_HORIZONTAL },
                )
            }
        }

        // Note de bas d'écran.
        m.pied?.let {
            contenu.addView(
                texte(c, it, 14f, ATTENUE),
                lp(-1, -2, dp(c, 22)),
            )
        }

        // Phones get a larger top padding (40 dp) than TV (32 dp).
        contenu.setPadding(dp(c, 20), dp(c, if (tv) 32 else 40), dp(c, 20), dp(c, 28))

        // Sur TV, le contenu est limité à 640 dp et centré.
        val cadre = FrameLayout(c).apply {
            clipChildren = false
            clipToPadding = false
            addView(
                contenu,
                FrameLayout.LayoutParams(if (tv) dp(c, 640) else -1, -2, Gravity.CENTER_HORIZONTAL),
            )
        }

        return Rendu(ScrollView(c).apply {
            // Fond en dégradé ; défile au-delà de la hauteur de l'écran.
            setBackground(
                GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(BG_HAUT, BG_BAS),
                ),
            )
            // Filling the viewport stretches the frame to the screen height even when the content
            // is shorter.
            isFillViewport = true
            isVerticalScrollBarEnabled = false
            addView(cadre, ViewGroup.LayoutParams(-1, -2))
        }, focusTarget)
    }

    /**
     * Un bouton selon son rôle.
     *
     * - PRINCIPAL : fond accentué, texte sombre.
     * - DISCRET   : sans fond, texte atténué.
     * - autres    : tuile sombre avec bordure.
     *
     * Inactif : ni focusable ni cliquable, atténué.
     */
    fun bouton(
        c: Context, b: PremierEcrans.BoutonModele, tv: Boolean,
        onAction: (PremierEcrans.Action) -> Unit,
    ): View {
        val accentue = b.role == PremierEcrans.Role.PRINCIPAL
        val discret = b.role == PremierEcrans.Role.DISCRET

        // This fill is the default background per role. It is also passed as the ring colour of
        // the focused state.
        val texteFond = when {
            accentue -> ACCENT
            discret -> Color.TRANSPARENT
            else -> CARTE
        }
        val texteCouleur = when {
            accentue -> SOMBRE
            discret -> ATTENUE
            else -> TEXTE
        }

        val tv2 = TextView(c).apply {
            text = b.libelle
            textSize = if (discret) 15f else if (tv) 19f else 17f
            gravity = Gravity.CENTER
            typeface = if (discret) Typeface.DEFAULT else Typeface.DEFAULT_BOLD
            setTextColor(texteCouleur)
        }
        val note = b.note?.let {
            TextView(c).apply {
                text = it
                textSize = 13f
                gravity = Gravity.CENTER
                // Sous-titre du bouton principal : il se LIT sur l'accent (pas atténué).
                setTextColor(if (accentue) SOMBRE else ATTENUE)
            }
        }

        val contenu = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            // PRINCIPAL buttons are taller (56 dp minimum against 48).
            minimumHeight = dp(c, if (accentue) 56 else 48)
            setPadding(dp(c, if (discret) 18 else 22), dp(c, if (discret) 4 else 10),
                dp(c, if (discret) 18 else 22), dp(c, if (discret) 4 else 10))
            // L'action voyage avec la vue : [trouver] et [actionFocalisee] la lisent
            // dans le tag.
            tag = b.action
            // Libellé et note lus ensemble.
            contentDescription = b.libelle + (b.note?.let { ", $it" } ?: "")
            addView(tv2, LinearLayout.LayoutParams(-2, -2))
            note?.let { addView(it, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(c, 2) }) }
        }

        // StateListDrawable uses the first state that matches. Focused is added before pressed, so
        // a focused and pressed button shows the focus look. The empty state set goes last as the
        // fallback.
        val selecteur = StateListDrawable()
        // Inactive buttons get only the default state, so they never show focus or press feedback.
        if (b.actif) {
            selecteur.addState(
                intArrayOf(android.R.attr.state_focused),
                Ui.avecAnneau(c,
                    forme(c, FOCUS, 22),
                    22, normal = texteFond,
                ),
            )
            selecteur.addState(
                intArrayOf(android.R.attr.state_pressed),
                forme(c, if (accentue) ACCENT_APPUI else CARTE_APPUI, 22),
            )
        }
        // Les boutons ni principaux ni discrets ont une bordure.
        selecteur.addState(intArrayOf(), when {
            // PRINCIPAL and DISCRET have no border; the other roles get a 1 dp BORD stroke.
            accentue || discret -> forme(c, texteFond, 22)
            else -> forme(c, texteFond, 22, 1, BORD)
        })
        contenu.background = selecteur

        if (b.actif) {
            contenu.isFocusable = true
            contenu.isClickable = true
            // Colours are switched by hand because they are plain ints, not state lists. On focus
            // loss they return to the initial colours set above.
            contenu.setOnFocusChangeListener { v, focus ->
                // Au focus, le fond devient clair : le texte passe en sombre.
                tv2.setTextColor(if (focus) SOMBRE else texteCouleur)
                note?.setTextColor(if (focus) SOMBRE else if (accentue) SOMBRE else ATTENUE)
                Ui.focusFx(v, focus, 1.04f)
            }
            contenu.setOnClickListener {
                // This is set before onAction runs, so the callback can already read the value of
                // the button just pressed.
                dernierValeur = b.valeur
                onAction(b.action)
            }
        } else {
            // Grisé : ni focus ni clic.
            contenu.isFocusable = false
            contenu.isClickable = false
            // Disabled buttons stay in the layout, only dimmed. Their tag is still set, so trouver
            // can find them.
            contenu.alpha = 0.55f
        }
        return contenu
    }

    /** Vue portant [action] dans son tag, cherchée récursivement depuis [racine]. */
    fun trouver(racine: View, action: PremierEcrans.Action): View? {
        // The search is depth-first with the root checked before its children. When several views
        // carry the same action, the first in tree order wins.
        if (racine.tag == action) return racine
        if (racine is ViewGroup) for (i in 0 until racine.childCount) {
            trouver(racine.getChildAt(i), action)?.let { return it }
        }
        return null
    }

    /** Action portée par le focus courant, s'il y en a une. */
    fun actionFocalisee(racine: View): PremierEcrans.Action? =
        (racine.findFocus()?.tag as? PremierEcrans.Action)

    /**
     * Carte avec titre, sous-titre, note éventuelle et trois boutons : connecter,
     * pas maintenant, ne plus proposer.
     */
    fun carte(
        c: Context, m: PremierEcrans.CarteModele, tv: Boolean,
        onAction: (PremierEcrans.Action) -> Unit,
    ): View {
        // Bordered card: title as an accessibility heading, then subtitle, optional note, then the
        // three action buttons.
        return LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(c, 16), dp(c, 14), dp(c, 16), dp(c, 10))
            background = forme(c, CARTE, 14, 1, BORD)
            addView(
                texte(c, m.titre, if (tv) 20f else 17f, TEXTE, centre = false, gras = true)
                    .also { ViewCompat.setAccessibilityHeading(it, true) },
                lp(-1, -2, bottom = dp(c, 4)),
            )
            addView(texte(c, m.sousTitre, if (tv) 16f else 15f, ATTENUE, centre = false),
                lp(-1, -2, bottom = dp(c, 4)))
            m.note?.let {
                addView(texte(c, it, 14f, ATTENUE, centre = false), lp(-1, -2, bottom = dp(c, 4)))
            }
            // Modèle d'un bouton discret de la carte.
            fun discret(libelle: String, action: PremierEcrans.Action) = PremierEcrans.BoutonModele(
                action, libelle, PremierEcrans.Role.DISCRET,
            )
            addView(
                FlowLayout(c, dp(c, 8), dp(c, 4)).apply {
                    // The connect button uses the model's label. The two discreet buttons use
                    // fixed labels from PremierEcrans, and none of them carries a note or value.
                    addView(bouton(c, PremierEcrans.BoutonModele(
                        PremierEcrans.Action.CARTE_CONNECTER, m.boutonConnecter, PremierEcrans.Role.PRINCIPAL,
                    ), tv, onAction))
                    addView(bouton(c, discret(
                        PremierEcrans.CARTE_PAS_MAINTENANT, PremierEcrans.Action.CARTE_PAS_MAINTENANT,
                    ), tv, onAction))
                    addView(bouton(c, discret(
                        PremierEcrans.CARTE_NE_PLUS_PROPOSER, PremierEcrans.Action.CARTE_NE_PLUS_PROPOSER,
                    ), tv, onAction))
                },
                lp(-1, -2, dp(c, 6)),
            )
        }
    }
}
