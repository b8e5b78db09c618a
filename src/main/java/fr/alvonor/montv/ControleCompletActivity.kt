package fr.alvonor.montv

import android.app.Activity
import android.app.UiModeManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

/**
 * Écran du contrôle complet : explique où trouver le service et offre
 * un bouton pour ouvrir les paramètres d'accessibilité directement.
 */
class ControleCompletActivity : Activity() {
    private lateinit var etat: TextView
    private lateinit var ouvrir: Button
    private lateinit var infos: Button

    // Signaux (source/installateur/télé) : décide de la procédure affichée, de l'ordre
    // des boutons et du focus initial.
    private var restreints = false

    /**
     * Converts dp to pixels with truncation: 48 dp at density 2.75 gives 132 px.
     */
    private fun px(dp: Float, v: Int): Int = (v * dp).toInt()

    /**
     * API 30+ uses getInstallSourceInfo, while older releases use the deprecated
     * getInstallerPackageName. Any exception gives null, meaning the installer is unknown.
     */
    private fun installateur(): String? = try {
        @Suppress("DEPRECATION")
        if (Build.VERSION.SDK_INT >= 30)
            packageManager.getInstallSourceInfo(packageName).installingPackageName
        else packageManager.getInstallerPackageName(packageName)
    } catch (e: Exception) {
        null
    }

    /**
     * packageSource exists only from API 33, so earlier releases and failures both give 0.
     */
    private fun sourcePaquet(): Int = try {
        if (Build.VERSION.SDK_INT >= 33)
            packageManager.getInstallSourceInfo(packageName).packageSource
        else 0
    } catch (e: Exception) {
        0 // 0 = UNSPECIFIED
    }

    /**
     * A failure counts as not being a television.
     */
    private fun estTele(): Boolean = try {
        (getSystemService(Context.UI_MODE_SERVICE) as UiModeManager)
            .currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    } catch (e: Exception) {
        false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val dp = resources.displayMetrics.density
        val racine = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(dp, 48), px(dp, 32), px(dp, 48), px(dp, 32))
            setBackgroundColor(0xFF101418.toInt())
        }
        racine.addView(TextView(this).apply {
            text = getString(R.string.pem_complet_titre)
            textSize = 26f
            setTextColor(0xFFFFFFFF.toInt())
        })
        etat = TextView(this).apply {
            textSize = 18f
            setPadding(0, px(dp, 12), 0, px(dp, 12))
        }
        racine.addView(etat)
        // Procédure adaptée aux appareils restreints (signaux source d'installation,
        // installateur, télé), sinon procédure standard.
        val sdk = Build.VERSION.SDK_INT
        val source = sourcePaquet()
        val pliee = installateur()
        val pkg = packageName
        val tele = estTele()
        // Computed once in onCreate, so later changes show only after the activity is recreated.
        restreints = Restreints.probables(sdk, source, pliee, pkg, tele)

        if (restreints) {
            // Bandeau mis en avant pour les appareils restreints, avant les étapes.
            racine.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(px(dp, 16), px(dp, 12), px(dp, 16), px(dp, 12))
                setBackgroundColor(0xFF3A2A10.toInt())
                addView(TextView(this@ControleCompletActivity).apply {
                    text = getString(R.string.pem_cc_rs_titre)
                    textSize = 19f
                    setTextColor(0xFFFFB74D.toInt())
                })
                addView(TextView(this@ControleCompletActivity).apply {
                    text = getString(R.string.pem_cc_rs_etapes)
                    textSize = 17f
                    setTextColor(0xFFFFFFFF.toInt())
                    setLineSpacing(0f, 1.25f)
                    setPadding(0, px(dp, 8), 0, 0)
                })
            })
        }
        // Étapes générales. Sur appareil restreint, déjà couvert par le bandeau ci-dessus,
        // on n'affiche que ce qui précède l'étape 3.
        val etapesTexte = getString(R.string.pem_cc_etapes)
        racine.addView(TextView(this).apply {
            // Keeps the text before the first "\n3.". If a translation lacks that marker,
            // substringBefore returns the whole string.
            text = if (restreints) etapesTexte.substringBefore("\n3.") else etapesTexte
            textSize = 17f
            setTextColor(0xFFDDDDDD.toInt())
            setLineSpacing(0f, 1.25f)
            // The extra top padding separates this text from the banner, so it applies only when
            // the banner is shown.
            setPadding(0, if (restreints) px(dp, 16) else 0, 0, 0)
        })

        val boutons = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.START
            setPadding(0, px(dp, 20), 0, 0)
        }
        ouvrir = Button(this).apply {
            text = getString(R.string.pem_cc_ouvrir)
            setOnClickListener { ouvrirAccessibilite() }
        }
        infos = Button(this).apply {
            // The same button gets a different label on restricted devices, but it always opens
            // the app details.
            text = getString(if (restreints) R.string.pem_cc_rs_bouton
                             else R.string.pem_cc_restreints)
            setOnClickListener { ouvrirInfosAppli() }
        }
        if (restreints) {
            boutons.addView(infos) // Infos de l'appli d'abord…
            boutons.addView(ouvrir) // …paramètres d'accessibilité ensuite
        } else {
            boutons.addView(ouvrir)
            boutons.addView(infos)
        }
        boutons.addView(Button(this).apply {
            text = getString(R.string.pem_cc_fermer)
            setOnClickListener { finish() }
        })
        racine.addView(boutons)

        racine.addView(TextView(this).apply {
            text = getString(R.string.pem_cc_note)
            textSize = 14f
            setTextColor(0xFFAAAAAA.toInt())
            setPadding(0, px(dp, 20), 0, 0)
        })

        // The focus request below comes after this so that the buttons are already in the window.
        setContentView(ScrollView(this).apply { addView(racine) })
        // Télécommande : sur appareil restreint sans service actif, le focus initial
        // va au bouton des infos de l'appli.
        if (restreints && !estActive()) infos.requestFocus() else ouvrir.requestFocus()
    }

    override fun onResume() {
        super.onResume()
        // Actif si le service tourne ou s'il est coché dans les réglages système.
        val on = PiloteDistantService.instance != null || estActive()
        etat.text = getString(if (on) R.string.pem_cc_etat_oui else R.string.pem_cc_etat_non)
        etat.setTextColor(if (on) 0xFF66BB6A.toInt() else 0xFFFFB74D.toInt())
    }

    private fun estActive(): Boolean = try {
        val composant = ComponentName(this, PiloteDistantService::class.java).flattenToString()
        // The setting lists flattened component names separated by colons. A null setting becomes
        // empty, so nothing matches.
        Settings.Secure.getString(contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
            .orEmpty().split(':').any { it.equals(composant, ignoreCase = true) }
    } catch (e: Exception) {
        false
    }

    private fun ouvrirAccessibilite() {
        val composant = ComponentName(this, PiloteDistantService::class.java)
        // API 33+ : ouvre directement l'écran du service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                // On success, return skips the fallback. Any failure falls through to the general
                // screen.
                startActivity(Intent("android.settings.ACCESSIBILITY_DETAILS_SETTINGS")
                    .putExtra(Intent.EXTRA_COMPONENT_NAME, composant.flattenToString()))
                return
            } catch (e: Exception) {
            }
        }
        // Repli : écran principal des réglages d'accessibilité.
        try {
            startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        } catch (e: Exception) {
            // Reached only when neither settings screen could be started.
            accessibiliteIndisponible()
        }
    }

    // L'écran d'accessibilité peut être absent ou inaccessible : ne jamais planter,
    // afficher un message à la place.
    private fun accessibiliteIndisponible() {
        // Logging and the toast are guarded separately, so a failing log still lets the toast
        // show.
        try { Log.i("MonTVDiag", "Accessibilité : écran indisponible") } catch (_: Throwable) {}
        try {
            Toast.makeText(this, R.string.pem_cc_sans_accessibilite, Toast.LENGTH_LONG).show()
        } catch (_: Throwable) {}
    }

    /** Fiche d'infos de l'appli ; si rien ne répond, on ne fait rien. */
    private fun ouvrirInfosAppli() {
        try {
            // The package URI points at this app's own details page.
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:$packageName")))
        } catch (e: Exception) {
        }
    }
}
