/*
 * Lets the user save a source in one of three ways: intent extras that store it at once, an
 * on-screen form offering either an Xtream server with username and password or an M3U link, or,
 * on TV only, a phone that sends a configuration via PhoneSetup. onCreate handles the extras first
 * and finishes without building any view; otherwise it builds the form, whose layout depends on
 * Device.isTv. The closures built there share the mutable mode, the paints list and the
 * adding/editIdx pair, and every save path goes through commit. A delayed Runnable on the main
 * looper, run only while surveiller is true and the activity is resumed, watches for a
 * configuration saved elsewhere.
 */
package fr.alvonor.montv

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class SetupActivity : LbcActivity() {
    // Premier lancement guidé : le retour mène au contenu sans exiger de liste.
    private var premierMode = false

    // Aucune source configurée : une sonde attend l'arrivée d'une configuration.
    private var surveiller = false
    /**
     * Main-looper handler that runs the probe; onResume and onPause add and remove its callbacks
     * so at most one probe is pending.
     */
    private val hand = Handler(Looper.getMainLooper())

    // Sonde périodique : dès qu'une configuration existe, on bascule vers le catalogue ; sinon on
    // propose la liaison avec un deuxième appareil si elle est disponible.
    private val sonde = object : Runnable {
        // Each run either leaves for MainActivity, opens SyncActivity, or schedules itself again
        // 2.5 s later; the first two cases do not reschedule.
        override fun run() {
            // The probe can still run after finish() or after surveiller is cleared, so it stops
            // here instead of posting again.
            if (isFinishing || isDestroyed || !surveiller) return
            try {
                if (Store.cfg(this@SetupActivity) != null) {
                    // Cleared first so a probe already queued does nothing and onResume will not
                    // restart polling.
                    surveiller = false
                    Catalog.ready = false
                    startActivity(
                        Intent(this@SetupActivity, MainActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
                    )
                    finish()
                    return
                }
                // After SyncActivity opens, no repost happens here; when this screen resumes,
                // onResume starts polling again because surveiller is still true.
                if (LiaisonDeuxiemeAppareil.aProposer(this@SetupActivity)) {
                    LiaisonDeuxiemeAppareil.proposee = true
                    startActivity(Intent(this@SetupActivity, SyncActivity::class.java))
                    return
                }
            } catch (_: Throwable) { /* une sonde ne doit jamais planter l'app */ }
            // Reached when no configuration exists, no SyncActivity was opened, or a step threw;
            // any Throwable is swallowed and the probe simply tries again.
            hand.postDelayed(this, 2500L)
        }
    }

    override fun onResume() {
        super.onResume()
        // Removing first avoids stacking a second pending probe when onResume runs more than once.
        hand.removeCallbacks(sonde)
        // The first check happens 2.5 s after resume, not immediately.
        if (surveiller) hand.postDelayed(sonde, 2500L)
    }

    override fun onPause() {
        // No polling while the screen is in the background; onResume restarts it if surveiller is
        // still true.
        hand.removeCallbacks(sonde)
        super.onPause()
    }

    /** Repli : on mémorise que la liste est reportée et on aiguille sur le contenu. */
    private fun sansListe() {
        // Records through PremierAiguillage that the list is deferred, then opens MainActivity
        // with CLEAR_TOP and closes this screen.
        PremierAiguillage.listeReportee(this)
        startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        finish()
    }

    /**
     * Back only means "continue without a list" when premierMode is set; otherwise the default
     * back handling applies.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Premier lancement : retour = continuer sans liste.
        if (premierMode) sansListe() else super.onBackPressed()
    }

    /**
     * Non-null only on TV when remote.start() returned true; onDestroy stops it so it does not
     * outlive the activity.
     */
    private var phone: PhoneSetup? = null

    override fun onDestroy() { phone?.stop(); super.onDestroy() }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // Local helper used for every size and margin below.
        fun dp(v: Int) = Ui.dp(this, v)

        // Configuration passée en extras : enregistrée directement, sans formulaire.
        if (intent.hasExtra("server") && intent.hasExtra("user") && intent.hasExtra("pass")) {
            // The three extras must all be present to reach here; a null value ends the activity
            // with nothing saved, since finish() returns Unit and so does onCreate.
            val server = intent.getStringExtra("server") ?: return finish()
            val user = intent.getStringExtra("user") ?: return finish()
            val pass = intent.getStringExtra("pass") ?: return finish()
            // This path stores through Store.saveCfg, not commit, so the "add" and "edit" extras
            // are ignored; the server string passes through Lid.serveurCanonique like the form's
            // server field.
            Store.saveCfg(this, Cfg("xtream", Lid.serveurCanonique(server), user, pass, ""))
            Catalog.ready = false
            startActivity(Intent(this, MainActivity::class.java))
            finish(); return
        }
        // Checked only when the Xtream extras are incomplete, so an intent carrying both sets is
        // saved as Xtream.
        if (intent.hasExtra("m3u")) {
            val m = intent.getStringExtra("m3u") ?: return finish()
            Store.saveCfg(this, Cfg("m3u", "", "", "", m))
            Catalog.ready = false
            startActivity(Intent(this, MainActivity::class.java))
            finish(); return
        }

        // Needs both an active Parcours and the "premier" extra; with either missing, back and the
        // no-list exit behave as usual.
        premierMode = Parcours.actif(this) &&
            intent.getBooleanExtra("premier", false)

        val adding = intent.getBooleanExtra("add", false)      // ajout d'une source (pas d'édition)
        // Polling happens only on a plain launch: no Parcours, not adding, no "edit" extra and no
        // saved configuration. For example, an intent with "edit" set to 2 never polls.
        surveiller = !Parcours.actif(this) && !adding && !intent.hasExtra("edit") && Store.cfg(this) == null
        // With neither "add" nor "edit", editIdx is 0, so the form edits the first source and save
        // replaces index 0.
        val editIdx = intent.getIntExtra("edit", 0)            // index de la source à éditer (si !add)
        // getOrNull leaves the fields empty when the index is past the end of the list, for
        // example index 0 with no sources; save then calls replaceSource with that same index.
        val existing = if (adding) null else Store.sources(this).getOrNull(editIdx)

        /** Écrit la config selon le mode (ajout / remplacement). */
        fun commit(cfg: Cfg) {
            // The single write point shared by the Save button and the phone callback, so both
            // respect the add or edit choice from the intent.
            if (adding) Store.addSource(this, cfg) else Store.replaceSource(this, editIdx, cfg)
        }

        // Configuration depuis le téléphone : la config reçue suit le même enregistrement que le formulaire.
        val remote = PhoneSetup(this) { cfg -> runOnUiThread {
            // runOnUiThread wraps this so the save and the navigation run on the main thread
            // whichever thread PhoneSetup calls back on.
            commit(cfg)
            Catalog.ready = false
            startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            finish()
        } }
        val tv = Device.isTv(this)
        // remote is built on every device but started only on TV; if start() fails, phone stays
        // null and the phone card is never built.
        phone = if (tv && remote.start()) remote else null

        fun shape(color: Int, radius: Int, strokeDp: Int = 0, strokeColor: Int = 0) =
            Ui.rounded(this, color, radius, strokeDp, strokeColor)

        /** Pastille arrondie contenant une icône teintée. */
        fun chipBox(icon: String): Pair<FrameLayout, ImageView> {
            // A missing icon falls back to an empty ImageView so the chip layout still holds a
            // child of the same size.
            val pic = Ic.image(this, icon, 0xFF7DE3F4.toInt()) ?: ImageView(this)
            val chip = FrameLayout(this).apply {
                background = shape(0x2622D3EE, 13)
                addView(pic, FrameLayout.LayoutParams(
                    dp(24), dp(24), Gravity.CENTER,
                ))
            }
            return Pair(chip, pic)
        }

        /** Champ de saisie : libellé au-dessus, rangée pastille + texte, aide dessous. */
        fun field(labelText: String, hint: String, icon: String, help: String, value: String, secret: Boolean = false): Pair<View, EditText> {
            // Returns the whole labelled column for layout plus the EditText that the Save handler
            // reads.
            val et = EditText(this).apply {
                id = View.generateViewId()
                this.hint = hint; setText(value)
                setTextColor(0xFFE8EAED.toInt()); setHintTextColor(0xFF9AA0A6.toInt())
                textSize = if (tv) 19f else 17f
                // The variation is OR-ed with TYPE_CLASS_TEXT because a variation flag alone does
                // not select a text class.
                inputType = (if (secret) InputType.TYPE_TEXT_VARIATION_PASSWORD else InputType.TYPE_TEXT_VARIATION_URI) or
                    InputType.TYPE_CLASS_TEXT
                // The EditText background is removed so only the rounded row behind it draws the
                // field.
                setSingleLine(); background = null
                setPadding(0, dp(14), 0, dp(14))
                if (secret) {
                    transformationMethod = PasswordTransformationMethod.getInstance()
                    // Android switches password inputs to a monospace font, so the default
                    // typeface is set back to match the other fields.
                    typeface = Typeface.DEFAULT
                }
            }
            val (chip, pic) = chipBox(icon)

            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(14), 0, dp(18), 0)
                minimumHeight = dp(64)
                background = shape(0xFF272B33.toInt(), 18)
                isClickable = true
                // The chip has a fixed 42 dp square, and the EditText takes all remaining width
                // through weight 1.
                addView(chip, LinearLayout.LayoutParams(dp(42), dp(42)).apply { rightMargin = dp(14) })
                addView(et, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            }
            // The whole 64 dp-high row is clickable, so a tap outside the text still reaches the
            // field.
            row.setOnClickListener {
                // Le tap sur la rangée donne le focus puis ouvre le clavier.
                et.requestFocus()
                // Any exception from the input method service is ignored; the field keeps focus
                // even without a keyboard.
                try {
                    (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                        .showSoftInput(et, 0)
                } catch (_: Exception) { /* IME indisponible : le focus seul suffit */ }
            }
            // The focused row turns light, so text, hint, icon and chip colours switch to dark
            // values to stay readable; unfocusing restores the dark look.
            et.setOnFocusChangeListener { _, has ->
                row.background = if (has) Ui.avecAnneau(this, shape(0xFFF1F3F4.toInt(), 18), 18)
                else shape(0xFF272B33.toInt(), 18)
                et.setTextColor(if (has) 0xFF1B1C1E.toInt() else 0xFFE8EAED.toInt())
                et.setHintTextColor(if (has) 0xFF3C4043.toInt() else 0xFF9AA0A6.toInt())
                pic.setColorFilter(if (has) 0xFF06222A.toInt() else 0xFF7DE3F4.toInt())
                chip.background = shape(if (has) 0xFF22D3EE.toInt() else 0x2622D3EE, 13)
                Ui.focusFx(row, has, 1.02f, true)
            }

            val lab = TextView(this).apply {
                text = labelText; textSize = 14f; setTextColor(0xFF9AA0A6.toInt())
                // generateViewId at creation gives the EditText a real id, which labelFor needs to
                // tie this label to the field for accessibility.
                labelFor = et.id; setPadding(dp(6), 0, 0, dp(6))
            }
            val aide = TextView(this).apply {
                text = help; textSize = 12.5f; setTextColor(0xFF9AA0A6.toInt())
                setPadding(dp(6), dp(6), 0, 0)
            }
            // Stacks label, row and help text; clipping is off so the focus scale effect on the
            // row is not cut by the column.
            val col = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                clipChildren = false; clipToPadding = false
                addView(lab)
                addView(row, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                ))
                addView(aide)
            }
            return Pair(col, et)
        }

        /** Groupe empilé de champs (espacement vertical fixe). */
        fun group(vararg views: View) = LinearLayout(this).apply {
            // Every child, including the last, gets a 16 dp bottom margin, so there is always a
            // gap before the next block.
            orientation = LinearLayout.VERTICAL
            clipChildren = false; clipToPadding = false
            views.forEach { addView(it, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { bottomMargin = dp(16) }) }
        }

        // Each field starts with the matching value from existing, or empty text when adding or
        // when no source sits at editIdx.
        val (xFields, server) = field(
            s(R.string.setup_serveur_label), "http://…", "cloud",
            s(R.string.setup_serveur_aide), existing?.server ?: "",
        )
        val (uFields, user) = field(
            s(R.string.setup_identifiant), s(R.string.setup_identifiant), "user",
            s(R.string.setup_identifiant_aide), existing?.user ?: "",
        )
        val (pFields, pass) = field(
            s(R.string.setup_mdp), s(R.string.setup_mdp), "key",
            s(R.string.setup_mdp_aide), existing?.pass ?: "", secret = true,
        )
        val (mFields, m3u) = field(
            s(R.string.setup_m3u_label), "https://…", "link",
            s(R.string.setup_m3u_aide), existing?.m3u ?: "",
        )

        // Mode de départ : M3U pour une source existante sans serveur, sinon Xtream.
        var mode = if ((existing?.m3u ?: "").isNotBlank() && (existing?.server ?: "").isBlank()) 1 else 0   // 0 = Xtream, 1 = M3U
        val paints = ArrayList<() -> Unit>()

        // Les deux blocs d'entrée (Xtream = 3 champs, M3U = 1 champ).
        val xGroup = group(xFields, uFields, pFields)
        // Both groups are built even though only one shows; switching modes only toggles
        // visibility, so text typed in the hidden group is kept.
        val mGroup = group(mFields)

        // Shows the group for the current mode, hides the other with GONE so it takes no space,
        // then replays every card paint.
        fun applyMode() {
            xGroup.visibility = if (mode == 0) View.VISIBLE else View.GONE
            mGroup.visibility = if (mode == 1) View.VISIBLE else View.GONE
            paints.forEach { it() }
        }

        /** Carte de choix du mode : pastille, titre + résumé, coche quand le mode est actif. */
        fun modeCard(idx: Int, title: String, sum: String, icon: String): View {
            // Each card gets its own chip and check icon, so focus colours on one card do not
            // touch the other.
            val (chip, pic) = chipBox(icon)
            val check = Ic.image(this, "check", 0xFF22D3EE.toInt()) ?: ImageView(this)
            val t = TextView(this).apply {
                text = title; textSize = 18f; setTextColor(0xFFE8EAED.toInt())
                typeface = Typeface.DEFAULT_BOLD
            }
            val resume = TextView(this).apply {
                text = sum; textSize = 13f; setTextColor(0xFF9AA0A6.toInt())
                setPadding(0, dp(2), 0, 0)
            }
            val texte = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                addView(t); addView(resume)
            }
            // Focusable as well as clickable so a D-pad can select the card on TV.
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                isFocusable = true; isClickable = true
                setPadding(dp(14), dp(14), dp(14), dp(14))
                minimumHeight = dp(84)
                addView(chip, LinearLayout.LayoutParams(dp(42), dp(42)).apply { rightMargin = dp(12) })
                addView(texte, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(check, LinearLayout.LayoutParams(dp(22), dp(22)).apply { leftMargin = dp(8) })
            }
            // Repeint la carte selon le mode actif (rejoué par applyMode).
            paints.add {
                // Evaluated on every replay, so each card compares its fixed idx with the mode in
                // force at that moment.
                val on = mode == idx
                // A new StateListDrawable is built on every paint, which lets the unfocused look
                // change with the mode.
                card.background = StateListDrawable().apply {
                    // The focused state is added first because the first matching state wins; a
                    // focused selected card shows the focus ring, not the cyan outline.
                    addState(intArrayOf(android.R.attr.state_focused),
                        Ui.avecAnneau(this@SetupActivity, shape(0xFFF1F3F4.toInt(), 20), 20))
                    // An empty state set matches any state, so it has to come last as the
                    // fallback: a 1 dp cyan border when selected, plain otherwise.
                    addState(intArrayOf(),
                        if (on) shape(0xFF272B33.toInt(), 20, 1, 0xFF22D3EE.toInt())
                        else shape(0xFF272B33.toInt(), 20))
                }
                // INVISIBLE rather than GONE keeps the 22 dp check slot, so the text width does
                // not shift when the selection changes.
                check.visibility = if (on) View.VISIBLE else View.INVISIBLE
                // The content description changes with selection so accessibility services can
                // tell which mode is chosen.
                card.contentDescription = if (on) s(R.string.setup_mode_cd_choisi, title, sum) else s(R.string.setup_mode_cd, title, sum)
            }
            // Clicking only changes mode and repaints; nothing is saved until the Save button.
            card.setOnClickListener { mode = idx; applyMode() }
            // Focus handling only recolours the card's children; the background swap itself comes
            // from the state list built in paints.
            card.setOnFocusChangeListener { v, has ->
                t.setTextColor(if (has) 0xFF1B1C1E.toInt() else 0xFFE8EAED.toInt())
                resume.setTextColor(if (has) 0xFF3C4043.toInt() else 0xFF9AA0A6.toInt())
                pic.setColorFilter(if (has) 0xFF06222A.toInt() else 0xFF7DE3F4.toInt())
                chip.background = shape(if (has) 0xFF22D3EE.toInt() else 0x2622D3EE, 13)
                check.setColorFilter(if (has) 0xFF0891B2.toInt() else 0xFF22D3EE.toInt())
                Ui.focusFx(v, has, 1.03f, true)
            }
            return card
        }

        // The Xtream card is registered first, so paints holds it at index 0, then the M3U card.
        val carteXtream = modeCard(0, "Xtream", s(R.string.setup_mode_xtream_resume), "playlist")
        val carteM3u = modeCard(
            1, s(R.string.setup_mode_m3u_titre), s(R.string.setup_mode_m3u_resume), "link",
        )
        val cartesMode = LinearLayout(this).apply {
            clipChildren = false; clipToPadding = false
            // On TV the two cards share the width equally at weight 1 each, with a 6 dp margin on
            // each side of the gap; on phones they stack.
            if (tv) { orientation = LinearLayout.HORIZONTAL
                addView(carteXtream, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    .apply { rightMargin = dp(6) })
                addView(carteM3u, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    .apply { leftMargin = dp(6) }) }
            else { orientation = LinearLayout.VERTICAL
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
                addView(carteXtream, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })
                addView(carteM3u, LinearLayout.LayoutParams(-1, -2)) }
        }
        // Must run after both cards exist; until then paints is empty and the cards have no
        // background or check state.
        applyMode()

        // Bouton « Enregistrer ».
        val save = TextView(this).apply {
            text = s(R.string.setup_enregistrer); textSize = 18f
            typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER
            setTextColor(0xFF06222A.toInt())
            minimumHeight = dp(60); isFocusable = true; isClickable = true
            // Order matters as in the mode cards: focused first, then pressed, then the catch-all
            // default.
            background = StateListDrawable().apply {
                addState(intArrayOf(android.R.attr.state_focused),
                    Ui.avecAnneau(this@SetupActivity, shape(0xFFF1F3F4.toInt(), 22), 22,
                        normal = 0xFF22D3EE.toInt()))
                addState(intArrayOf(android.R.attr.state_pressed), shape(0xFF1BB4CC.toInt(), 22))
                addState(intArrayOf(), shape(0xFF22D3EE.toInt(), 22))
            }
            setOnFocusChangeListener { v, has -> Ui.focusFx(v, has, 1.03f, true) }
        }
        // Reads the fields only when tapped, so the values are whatever is typed at that moment in
        // the group of the current mode.
        save.setOnClickListener {
            // Source M3U si le mode M3U est choisi ; sinon Xtream.
            val nouv = if (mode == 1)
                // The M3U link is trimmed, and all other fields are left empty for this source
                // type.
                Cfg("m3u", "", "", "", m3u.text.toString().trim())
            else Cfg(
                "xtream",
                Lid.serveurCanonique(server.text.toString()),
                user.text.toString().trim(), pass.text.toString().trim(), "",
            )
            // The third argument is -1 when adding and editIdx when editing; if Store reports a
            // duplicate, a toast appears and nothing is written or closed.
            if (Store.dejaEnregistree(this, nouv, if (adding) -1 else editIdx)) {
                Actions.toast(this, s(R.string.setup_deja_enregistree)); return@setOnClickListener
            }
            // Same steps as the phone callback: write through commit, clear Catalog.ready, open
            // MainActivity with CLEAR_TOP, finish.
            commit(nouv)
            Catalog.ready = false
            startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            finish()
        }

        // Note de confiance avec un petit cadenas.
        val lockRow = LinearLayout(this).apply {
            // A missing lock icon falls back to an empty 18 dp ImageView so the text keeps its
            // place.
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            val ico = Ic.image(this@SetupActivity, "lock", 0xFF9AA0A6.toInt())
            addView(ico ?: ImageView(this@SetupActivity), LinearLayout.LayoutParams(dp(18), dp(18)).apply { rightMargin = dp(8) })
            addView(TextView(this@SetupActivity).apply {
                text = s(R.string.setup_rassurant); textSize = 13f; setTextColor(0xFF9AA0A6.toInt())
            })
        }

        // En-tête : logo, titre, introduction.
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            clipChildren = false
            // The logo is larger on TV, 64 dp instead of 48 dp.
            addView(ImageView(this@SetupActivity).apply {
                setImageResource(R.drawable.logo); scaleType = ImageView.ScaleType.FIT_START
            }, LinearLayout.LayoutParams(dp(if (tv) 64 else 48), dp(if (tv) 64 else 48)).apply { bottomMargin = dp(20) })
            addView(TextView(this@SetupActivity).apply {
                // The title depends only on the "add" extra; editing and a first setup share the
                // same title.
                text = if (adding) s(R.string.setup_titre_ajout) else s(R.string.setup_titre)
                textSize = if (tv) 36f else 28f
                setTextColor(0xFFE8EAED.toInt())
                typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
            })
            addView(TextView(this@SetupActivity).apply {
                text = s(R.string.setup_intro); textSize = 16f; setTextColor(0xFF9AA0A6.toInt())
                setLineSpacing(0f, 1.1f); setPadding(0, dp(10), 0, 0)
            })
        }

        // Carte « Configurer depuis le téléphone » (TV + mini-serveur démarré) : URL, code et QR.
        val phoneCard = phone?.let { p ->
            val chip = chipBox("phone").first
            // The QR gets its text from p.urlQr() here and again on each 2 s refresh below.
            val qr = QrView(this).apply { setTexte(p.urlQr()) }
            val urlView = TextView(this).apply {
                // The URL and the code are shown as text too, so the phone can be set up without
                // scanning.
                text = p.url(); textSize = 18f; setTextColor(0xFF22D3EE.toInt())
                typeface = Typeface.DEFAULT_BOLD; setPadding(0, dp(10), 0, 0)
            }
            val codeView = TextView(this).apply {
                // Extra letter spacing makes each character of the code stand apart for copying.
                text = p.code; textSize = 26f; setTextColor(0xFF22D3EE.toInt())
                typeface = Typeface.DEFAULT_BOLD; letterSpacing = 0.2f
            }
            val bloc = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                addView(TextView(this@SetupActivity).apply {
                    text = s(R.string.setup_tel_titre); textSize = 17f; setTextColor(0xFFE8EAED.toInt())
                    typeface = Typeface.DEFAULT_BOLD
                })
                addView(TextView(this@SetupActivity).apply {
                    text = s(R.string.setup_tel_aide); textSize = 14f; setTextColor(0xFF9AA0A6.toInt())
                    setPadding(0, dp(4), 0, 0)
                })
                addView(urlView)
                addView(TextView(this@SetupActivity).apply {
                    text = s(R.string.setup_tel_code); textSize = 12f; setTextColor(0xFF9AA0A6.toInt())
                    setPadding(0, dp(10), 0, 0)
                })
                addView(codeView)
                addView(qr, LinearLayout.LayoutParams(dp(160), dp(160)).apply { topMargin = dp(12) })
            }
            // The root of the phone card: chip on the left, text and QR column taking the rest of
            // the width.
            val wrap = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(dp(18), dp(18), dp(18), dp(18))
                background = shape(0xFF272B33.toInt(), 22)
                addView(chip, LinearLayout.LayoutParams(dp(42), dp(42)).apply { rightMargin = dp(14) })
                addView(bloc, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                // Rafraîchit le QR toutes les 2 s tant que la carte est affichée.
                postDelayed(object : Runnable {
                    // The runnable is posted on the card and reschedules itself only while the
                    // card is attached; once detached the loop ends.
                    override fun run() { if (isAttachedToWindow) {
                        // Calls p.urlQr() again so the QR follows any change to the value it
                        // returns.
                        qr.setTexte(p.urlQr())
                        postDelayed(this, 2000L) } } }, 2000L)
                // The spoken description includes both the URL and the code, matching what is
                // printed on the card.
                contentDescription = s(R.string.setup_tel_cd, p.url(), p.code)
            }
            wrap
        }

        // Formulaire (choix du mode + blocs + Enregistrer + note) : colonne droite en TV, pile en mobile.
        val form = LinearLayout(this).apply {
            // Shared by both layouts; the TV branch puts it in the right scroll view, the mobile
            // branch under the header.
            orientation = LinearLayout.VERTICAL
            clipChildren = false; clipToPadding = false
            addView(cartesMode, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { bottomMargin = dp(20) })
            // Both groups are added; applyMode has already made one of them GONE.
            addView(xGroup, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            ))
            addView(mGroup, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            ))
            addView(save, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(4); bottomMargin = dp(14) })
            // The lock note sits under Save, before any no-list exit.
            addView(lockRow)
            // Issue « sans liste » : premier lancement, ou compte local sans aucune source.
            if (premierMode || (!adding && PremierAiguillage.compte(this@SetupActivity) == "local"
                    && Store.sources(this@SetupActivity).isEmpty()
                )) {
                // The footer text from PremierAiguillage.piedListe is added only when it is
                // non-null; the exit button below is added either way.
                PremierAiguillage.piedListe(this@SetupActivity)?.let { addView(TextView(this@SetupActivity).apply {
                    text = it; textSize = 13f; setTextColor(0xFF9AA0A6.toInt())
                    setPadding(0, dp(10), 0, 0)
                }) }
                // Shown for the first launch, or when editing with a "local" account that still
                // has no source at all.
                addView(TextView(this@SetupActivity).apply {
                    text = s(R.string.setup_sans_liste); textSize = 15f; setTextColor(0xFF9AA0A6.toInt())
                    gravity = Gravity.CENTER
                    minimumHeight = dp(52); isFocusable = true; isClickable = true
                    background = StateListDrawable().apply {
                        addState(intArrayOf(android.R.attr.state_focused),
                            Ui.avecAnneau(this@SetupActivity, shape(0xFFF1F3F4.toInt(), 22), 22))
                        // Colour 0 keeps the button background empty until focus shows the ring.
                        addState(intArrayOf(), shape(0, 22))
                    }
                    // The focused state paints a light ring, so the text turns dark to stay
                    // readable.
                    setOnFocusChangeListener { _, has -> setTextColor(
                        if (has) 0xFF1B1C1E.toInt() else 0xFF9AA0A6.toInt()) }
                    // Takes the same path as back in premierMode: mark the list as deferred and go
                    // to MainActivity.
                    setOnClickListener { sansListe() }
                }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
            }
        }

        // Fond vertical sombre partagé.
        val bgDrawable = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0xFF161B24.toInt(), 0xFF0E1117.toInt()),
        )

        // The same form and header views are arranged differently by device type; only one branch
        // runs, so each view gets a single parent.
        if (tv) {
            // ── TV : 2 colonnes (en-tête + carte téléphone / formulaire) ──
            val leftWrap = LinearLayout(this).apply {
                // The header goes on top; the phone card follows 16 dp below only when phone
                // started.
                orientation = LinearLayout.VERTICAL
                addView(col); phoneCard?.let { addView(it, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = dp(16) }) }
            }
            // isFillViewport lets the left column fill the height when its content is shorter than
            // the screen.
            val leftScroll = ScrollView(this).apply {
                isVerticalScrollBarEnabled = false
                isFillViewport = true
                addView(leftWrap, ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                ))
            }
            // Its own scroll view lets the form scroll independently of the left column.
            val rightScroll = ScrollView(this).apply {
                isVerticalScrollBarEnabled = false
                clipChildren = false; clipToPadding = false
                setPadding(dp(8), dp(12), dp(8), dp(12))
                addView(form, ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                ))
            }
            val root = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                background = bgDrawable; clipChildren = false
                setPadding(dp(64), dp(28), dp(56), dp(28))
                // Widths split 4 to 6 between the left column and the form, with 48 dp between
                // them.
                addView(leftScroll, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 4f)
                    .apply { rightMargin = dp(48) })
                addView(rightScroll, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 6f))
            }
            // The setContentView call must come before requestFocus below, since the cards need to
            // be in the window to take focus; the card of the active mode gets the first D-pad
            // focus.
            setContentView(root)
            // Focus initial sur la carte du mode actif.
            (if (mode == 0) carteXtream else carteM3u).requestFocus()
        } else {
            // ── Mobile : pile verticale ──
            val inner = LinearLayout(this).apply {
                // Header above form in one column; the whole stack scrolls as one unit.
                orientation = LinearLayout.VERTICAL
                clipChildren = false; clipToPadding = false
                setPadding(dp(20), dp(32), dp(20), dp(28))
                addView(col, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { bottomMargin = dp(24) })
                addView(form, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                ))
            }
            // The gradient sits on the ScrollView, and isFillViewport stretches it across the full
            // screen even when the content is short.
            val sv2 = ScrollView(this).apply {
                background = bgDrawable; isFillViewport = true; clipChildren = false; addView(inner)
            }
            setContentView(sv2)
        }
    }
}
