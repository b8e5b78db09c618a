package fr.alvonor.montv

import android.content.Intent
import android.graphics.Typeface
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * Accord de l'aidé : « l'aidant X (pays) demande à prendre la main pendant N minutes ».
 * ACCEPTER ne s'active qu'après le délai d'AideWebRegles ; l'aidé peut refuser, n'accorder
 * qu'une session texte, ou accepter le partage d'écran (capture demandée au système).
 */
class AccordPriseEnMainActivity : LbcActivity() {

    private val handler = Handler(Looper.getMainLooper())
    private var session = 0
    private var duree = 30
    private var origine = "web"
    private var debutMs = 0L
    /** Une réponse est partie (ou l'accord a été retiré) : rien à refuser en sortant. */
    private var repondu = false

    private lateinit var accepter: Button
    private lateinit var resteAppareil: CheckBox

    /** Active ACCEPTER une fois le délai passé ; refuse seul au bout du délai d'ouverture. */
    private val tic = object : Runnable {
        override fun run() {
            val maintenant = System.currentTimeMillis()
            accepter.isEnabled = AideWebRegles.accepterActif(debutMs, maintenant)
            if (maintenant - debutMs >= AideWebRegles.DELAI_OUVERTURE_ACCORD_MS) { refuser(); return }
            handler.postDelayed(this, 500)
        }
    }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        session = intent.getIntExtra("session", 0)
        duree = intent.getIntExtra("duree", 30)
        origine = intent.getStringExtra("origine") ?: "web"
        val aidant = AideWebRegles.nomAidant(intent.getStringExtra("aidant"))
            .ifBlank { getString(R.string.aideweb_nom_absent) }
        val pays = AideWebRegles.paysNom(intent.getStringExtra("pays"), Locale.getDefault())
        affichee = origine
        actuelle = WeakReference(this)
        if (origine == AideWebRegles.ROLE_WEB) AideWeb.accordOuvert(this, session)

        val d = resources.displayMetrics.density
        fun px(n: Int) = (n * d).toInt()
        val racine = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(48), px(32), px(48), px(32))
            setBackgroundColor(0xFF101418.toInt())
        }
        racine.addView(TextView(this).apply {
            text = getString(R.string.aideweb_accord_titre); textSize = 26f
            setTextColor(0xFFFFFFFF.toInt()); typeface = Typeface.DEFAULT_BOLD
        })
        racine.addView(TextView(this).apply {
            text = "$aidant${if (pays.isNotEmpty()) " ($pays)" else ""} demande à prendre la main sur " +
                "MonTV pendant ${duree.coerceIn(1, 60)} minutes."
            textSize = 20f; setTextColor(0xFFDDDDDD.toInt()); setPadding(0, px(16), 0, px(8))
        })
        racine.addView(TextView(this).apply {
            text = getString(R.string.aideweb_avertissement); textSize = 17f
            setTextColor(0xFFFFB74D.toInt()); setPadding(0, px(8), 0, px(8))
        })
        resteAppareil = CheckBox(this).apply {
            text = "Laisser l'aidant voir et piloter l'appareil hors de MonTV"
            setTextColor(0xFFFFFFFF.toInt())
        }
        racine.addView(resteAppareil)
        val boutons = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.END
            setPadding(0, px(20), 0, 0)
        }
        accepter = Button(this).apply {
            text = "Accepter"; isEnabled = false
            setOnClickListener { accepterEcran() }
        }
        val texteSeul = Button(this).apply {
            text = "Texte seulement"
            setOnClickListener { accepterTexte() }
        }
        val refuser = Button(this).apply {
            text = "Refuser"
            setOnClickListener { refuser() }
        }
        boutons.addView(refuser); boutons.addView(texteSeul); boutons.addView(accepter)
        racine.addView(boutons)
        setContentView(racine)
        // Le focus initial va à REFUSER : un appui machinal ne donne jamais la main.
        refuser.requestFocus()
        debutMs = System.currentTimeMillis()
        handler.post(tic)
    }

    /** Session texte seul : diagnostics, pas d'écran partagé. */
    private fun accepterTexte() {
        if (repondu) return
        repondu = true
        AideWeb.resteAppareil = false
        AideWeb.demarrerTexte(this, session)
        finish()
    }

    /** Partage d'écran : le système demande son propre accord de capture. */
    private fun accepterEcran() {
        if (repondu || !AideWebRegles.accepterActif(debutMs, System.currentTimeMillis())) return
        handler.removeCallbacks(tic)
        try {
            val mpm = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            @Suppress("DEPRECATION")
            startActivityForResult(mpm.createScreenCaptureIntent(), DEMANDE_CAPTURE)
        } catch (_: Exception) {
            // Pas de capture possible sur cet appareil : la session reste en texte seul.
            accepterTexte()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requete: Int, resultat: Int, donnees: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requete, resultat, donnees)
        if (requete != DEMANDE_CAPTURE || repondu) return
        if (resultat != RESULT_OK || donnees == null) { refuser(); return }
        repondu = true
        AideWeb.resteAppareil = resteAppareil.isChecked
        EcranDistantService.demarrer(this, resultat, donnees, session, origine, duree)
        finish()
    }

    private fun refuser() {
        if (repondu) return
        repondu = true
        AideWeb.refuser(this, session)
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        refuser()
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        // Fermé sans réponse (tâche retirée, par exemple) : la demande est refusée.
        if (isFinishing && !repondu) { repondu = true; AideWeb.refuser(this, session) }
        if (actuelle?.get() === this) { actuelle = null; affichee = null }
        super.onDestroy()
    }

    companion object {
        private const val DEMANDE_CAPTURE = 4711

        /** Origine ("web" ou "admin") de l'accord affiché, null sans accord à l'écran. */
        @Volatile var affichee: String? = null
            private set
        private var actuelle: WeakReference<AccordPriseEnMainActivity>? = null

        /** Ferme l'accord web affiché : la demande a été abandonnée ailleurs. */
        fun fermerWeb() {
            Handler(Looper.getMainLooper()).post {
                val a = actuelle?.get() ?: return@post
                if (a.origine != AideWebRegles.ROLE_WEB) return@post
                a.repondu = true
                a.finish()
            }
        }
    }
}
