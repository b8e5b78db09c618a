/*
 * Builds a screen in code that runs the connection diagnostic on a background thread, marks each
 * of the seven check rows as results arrive, then shows one cause with its advice. onCreate lays
 * out the views and starts a first run. lancer resets the views and reads the intent extras before
 * starting the thread. Progress and the final result are posted back to the main looper, where
 * afficher fills the cause block and keeps the summary. enCours blocks overlapping runs, fini
 * keeps posted work off the views after onDestroy, and envoyerAssistance sends the last summary
 * through CrashReport.
 */
package fr.alvonor.montv

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Écran « Tester ma connexion » : 7 contrôles (voir [DiagConnexion]) recoupés
 * en une cause unique (voir [DiagConnexionRegles.cause]) affichée avec une
 * consigne concrète.
 */
class TesterConnexionActivity : LbcActivity() {
    /**
     * Handler on the main looper, which the measuring thread and the CrashReport callback post
     * through so that views are changed on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One row per check. The progress callback picks a row by its index, and each row's tag holds
     * its label so the icon prefix can be rewritten.
     */
    private lateinit var lignes: List<TextView>
    private lateinit var etat: TextView
    private lateinit var cause: TextView
    private lateinit var conseil: TextView
    private lateinit var relancer: Button
    private lateinit var envoyer: Button
    private lateinit var fermer: Button

    /**
     * Set by lancer and cleared only by afficher, so taps on relancer during a run are ignored.
     */
    @Volatile private var enCours = false

    /** Dernière analyse affichée, envoyée par [envoyerAssistance]. */
    @Volatile private var dernier: String? = null

    /** L'écran s'est fermé pendant la mesure : ne plus toucher aux vues. */
    private var fini = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Used by px to scale sizes; for example, 20 at density 2.0 gives 40 px.
        val densite = resources.displayMetrics.density
        // Mise en page TV par défaut si la détection échoue.
        val tv = try { Device.isTv(this) } catch (e: Exception) { true }
        val marge = if (tv) 56 else 20

        val racine = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(marge.px(densite), 28.px(densite), marge.px(densite), 24.px(densite))
            setBackgroundColor(0xFF101418.toInt())
        }
        racine += TextView(this).apply {
            text = getString(R.string.diag_titre); textSize = if (tv) 28f else 24f
            setTextColor(Color.WHITE)
        }
        // This subtitle view is also the status line (etat) that lancer, afficher and
        // envoyerAssistance rewrite.
        racine += TextView(this).apply {
            text = getString(R.string.diag_mention)
            textSize = 15f
            setTextColor(0xFFAAAAAA.toInt())
            setPadding(0, 6.px(densite), 0, 14.px(densite))
        }.also { this.etat = it }

        // The rows are looked up by the callback's index, so this list order is the order of the
        // checks.
        lignes = buildList(7) {
            for (etapeNom in listOf(
                R.string.diag_etape_1, R.string.diag_etape_2, R.string.diag_etape_3,
                R.string.diag_etape_4, R.string.diag_etape_5, R.string.diag_etape_6,
                R.string.diag_etape_7,
            )) {
                val ligne = TextView(this@TesterConnexionActivity).apply {
                    textSize = if (tv) 19f else 17f
                    setTextColor(0xFFDDDDDD.toInt())
                    setPadding(0, 3.px(densite), 0, 3.px(densite))
                    // The label is kept in tag so that lancer and the progress callback can
                    // rebuild the text with a new icon in front.
                    tag = getString(etapeNom)
                }
                racine += ligne
                add(ligne)
            }
        }

        val bloc = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(16.px(densite), 12.px(densite), 16.px(densite), 12.px(densite))
            setBackgroundColor(0xFF1E2A33.toInt())
        }
        cause = TextView(this).apply { textSize = if (tv) 20f else 18f; setTextColor(Color.WHITE) }
        conseil = TextView(this).apply {
            textSize = if (tv) 18f else 16f
            setTextColor(0xFFB3E5FC.toInt())
            setPadding(0, 8.px(densite), 0, 0)
        }
        bloc += cause
        bloc += conseil
        // espace entre la liste des checks et le bilan
        racine.addView(View(this), LinearLayout.LayoutParams(1, 14.px(densite)))
        racine += bloc

        val boutons = LinearLayout(this).apply {
            // On TV the buttons sit in a row at default size; elsewhere they stack at full width
            // with a gap above each.
            orientation = if (tv) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
            gravity = Gravity.START
            setPadding(0, 18.px(densite), 0, 0)
        }
        relancer = Button(this).apply {
            text = getString(R.string.diag_relancer)
            setOnClickListener { lancer() }
        }
        envoyer = Button(this).apply {
            text = getString(R.string.diag_envoyer)
            setOnClickListener { envoyerAssistance() }
        }
        fermer = Button(this).apply {
            text = getString(R.string.diag_fermer)
            setOnClickListener { finish() }
        }
        if (tv) {
            boutons += relancer; boutons += envoyer; boutons += fermer
        } else {
            for (b in listOf(relancer, envoyer, fermer)) {
                boutons.addView(
                    b,
                    LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                        .apply { topMargin = 6.px(densite) },
                )
            }
        }
        racine += boutons

        if (tv) {
            racine += TextView(this).apply {
                text = getString(R.string.diag_pied)
                textSize = 14f; setTextColor(Color.GRAY); setPadding(0, 16.px(densite), 0, 0)
            }
        }

        setContentView(ScrollView(this).apply { addView(racine) })
        // The first run starts as soon as the screen opens.
        lancer()
    }

    override fun onDestroy() {
        // Every runnable posted to mainHandler checks this flag, because a runnable may still run
        // after the activity is destroyed.
        fini = true
        super.onDestroy()
    }

    private fun lancer() {
        if (enCours) return
        enCours = true
        // Clearing the summary makes envoyerAssistance do nothing until the new run ends.
        dernier = null
        lignes.forEach { it.text = "⏳  ${it.tag}" }
        cause.visibility = View.GONE
        conseil.visibility = View.GONE
        etat.text = "${getString(R.string.diag_en_cours)}\n${getString(R.string.diag_mention)}"
        etat.setTextColor(0xFFAAAAAA.toInt())
        relancer.isEnabled = false
        envoyer.isEnabled = false
        // Focus goes to fermer because relancer and envoyer are disabled during the run.
        fermer.requestFocus()
        // Les extras sont lus ici, avant le thread de mesure.
        val lecture = intent.getBooleanExtra(EXTRA_LECTURE, false)
        val incident = intent.getStringExtra(EXTRA_INCIDENT)
        val appli = applicationContext

        Thread {
            // Si la mesure échoue, la cause affichée est « inconnu ».
            val m = runCatching {
                // The callback gets a check index and a state. State 0 shows a cross, 1 a check
                // mark and any other value a dash, and an index without a row is ignored.
                DiagConnexion.mesurer(appli, lectureDemandee = lecture, incident = incident) { index, etat ->
                mainHandler.post {
                    if (fini) return@post
                    val ligne = lignes.getOrNull(index) ?: return@post
                    val icone = when (etat) { 0 -> "❌"; 1 -> "✅"; else -> "➖" }
                    ligne.text = "$icone  ${ligne.tag}"
                }
            } }.getOrNull()
            // If the measurement throws anything, runCatching yields null, which gives the cause
            // INCONNU and a fixed summary. Otherwise DiagConnexionRegles derives both from the
            // measurement.
            val cause = if (m == null) DiagConnexionRegles.Cause.INCONNU else DiagConnexionRegles.cause(m)
            val resume = if (m == null) "cause=inconnu erreur=1" else DiagConnexionRegles.resume(m, cause)
            Log.i("MonTVDiag", "Tester ma connexion : $resume")
            // If the screen was destroyed, the result is only logged and afficher, which resets
            // enCours, is not called.
            mainHandler.post { if (!fini) afficher(cause, resume) }
        }.apply { isDaemon = true; name = "tester-connexion" }.start()
    }

    /**
     * Runs on the main thread. It ends the run by clearing enCours, stores the summary for
     * envoyerAssistance and maps the cause to a title and an advice string.
     */
    private fun afficher(c: DiagConnexionRegles.Cause, resume: String) {
        enCours = false
        dernier = resume
        // The IPTV causes REFUS, INJOIGNABLE and FIN_FLUX share one advice string, while a full
        // line gets its own.
        val (clefCause, clefConseil) = when (c) {
            DiagConnexionRegles.Cause.INTERNET -> R.string.diag_c_internet to R.string.diag_k_internet
            DiagConnexionRegles.Cause.WIFI -> R.string.diag_c_wifi to R.string.diag_k_wifi
            DiagConnexionRegles.Cause.DNS_BLOQUE -> R.string.diag_c_dns to R.string.diag_k_dns
            DiagConnexionRegles.Cause.IPTV_REFUS -> R.string.diag_c_refus to R.string.diag_k_iptv
            DiagConnexionRegles.Cause.IPTV_INJOIGNABLE -> R.string.diag_c_injoignable to R.string.diag_k_iptv
            DiagConnexionRegles.Cause.IPTV_LIGNE_PLEINE -> R.string.diag_c_ligne_pleine to R.string.diag_k_ligne_pleine
            DiagConnexionRegles.Cause.IPTV_FIN_FLUX -> R.string.diag_c_fin_flux to R.string.diag_k_iptv
            DiagConnexionRegles.Cause.APPAREIL -> R.string.diag_c_appareil to R.string.diag_k_appareil
            DiagConnexionRegles.Cause.TOUT_VA_BIEN -> R.string.diag_c_ok to R.string.diag_k_ok
            DiagConnexionRegles.Cause.INCONNU -> R.string.diag_c_inconnu to R.string.diag_k_inconnu
        }
        cause.text = getString(R.string.diag_cause, getString(clefCause))
        conseil.text = getString(R.string.diag_conseil, getString(clefConseil))
        // The text is green only for TOUT_VA_BIEN; every other cause, INCONNU included, is shown
        // in orange.
        cause.setTextColor(if (c == DiagConnexionRegles.Cause.TOUT_VA_BIEN) 0xFF81C784.toInt() else 0xFFFFB74D.toInt())
        cause.visibility = View.VISIBLE
        conseil.visibility = View.VISIBLE
        etat.text = getString(R.string.diag_mention)
        relancer.isEnabled = true
        envoyer.isEnabled = true
        // Focus sur « fermer » si tout va bien, sinon sur « relancer ».
        (if (c == DiagConnexionRegles.Cause.TOUT_VA_BIEN) fermer else relancer).requestFocus()
    }

    /** Envoie l'analyse affichée à l'assistance. */
    private fun envoyerAssistance() {
        // Nothing is sent before a run has finished, because dernier stays null until afficher
        // sets it.
        val resume = dernier ?: return
        // Disabled while sending, so the same summary cannot be sent twice at once.
        envoyer.isEnabled = false
        CrashReport.diagnosticConnexion(this, resume) { ok ->
            mainHandler.post {
                if (fini) return@post
                // After a success the button stays disabled; after a failure it is enabled again
                // so the user can retry.
                envoyer.isEnabled = !ok
                etat.text = if (ok) getString(R.string.diag_envoye_titre) + " — " +
                    getString(R.string.diag_envoye_texte, NumeroAssistance.affiche(this)) else
                    getString(R.string.diag_envoi_echec)
                etat.setTextColor(if (ok) 0xFF81C784.toInt() else 0xFFFFB74D.toInt())
            }
        }
    }

    /**
     * Scales by the density and truncates the result; for example, 14 at density 1.5 gives 21.
     */
    private fun Int.px(densite: Float): Int = (this * densite).toInt()
    /**
     * Lets `racine += view` stand for addView with default layout parameters.
     */
    private operator fun <T : View> LinearLayout.plusAssign(v: T) = addView(v)

    companion object {
        // These keys are read back in lancer on every run, including each rerun.
        const val EXTRA_LECTURE = "lecture"
        const val EXTRA_INCIDENT = "incident"

        /**
         * Ouvre l'écran. [lecture] = le diagnostic part d'un lecteur ;
         * [incident] = incident à transmettre à la mesure (ou null).
         */
        fun ouvrir(c: Context, lecture: Boolean = false, incident: String? = null) {
            // If starting the activity fails, the exception is swallowed and the caller gets no
            // signal.
            try {
                c.startActivity(
                    Intent(c, TesterConnexionActivity::class.java)
                        .putExtra(EXTRA_LECTURE, lecture)
                        .putExtra(EXTRA_INCIDENT, incident),
                )
            } catch (e: Exception) { /* pas un écran vital */ }
        }
    }
}
