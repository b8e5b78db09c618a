package fr.alvonor.montv

import android.app.Activity
import android.app.Dialog
import android.app.Service
import android.app.UiModeManager
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * Le démarrage de l'appli sous Robolectric, qui tient le rôle de l'hôte Android : crée MonTVApp, lance
 * l'activité du lanceur, suit chaque activité démarrée (pour un résultat aussi) et chaque finish(), démarre
 * les services, puis joue les gestes d'une personne, un par ligne (fichier -Dactions=…, sinon l'entrée
 * standard) : `key DPAD_DOWN|CENTER|BACK|0-9…`, `click TEXTE`, `type TEXTE`, `wait MS`,
 * `broadcast ACTION [clé=valeur…]`, `job ID`, `png FICHIER`. Après chaque geste : l'activité au premier plan
 * et les textes à l'écran. L'hôte est un téléviseur (1920×1080 vus en 960×540 dp). Ce n'est pas un test : surefire ne le prend pas (lancé par build/start.sh).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi", shadows = [OmbreProjectionManager::class, OmbreEncodeur::class])
class Demarrer {
    private class Ecran(val ctl: ActivityController<out Activity>, val parent: Ecran?, val requete: Int)
    private val pile = ArrayList<Ecran>()
    private val services = ArrayList<Service>()
    private val app get() = RuntimeEnvironment.getApplication()
    private val haut get() = pile.lastOrNull()?.ctl?.get()

    @Test
    fun demarrer() {
        // Un téléviseur : mode d'interface télé, et la réponse que Device garde pour le processus oubliée.
        shadowOf(app.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        Device::class.java.getDeclaredField("tvCache").apply { isAccessible = true }.set(Device, null)
        val lanceur = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        ouvrir(lanceur, null, -1)
        suivre(); montrer("start")
        val source = System.getProperty("actions")?.takeIf { it.isNotBlank() }
        val lignes = if (source != null) File(source).readLines().asSequence() else generateSequence { readLine() }
        for (ligne in lignes.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            agir(ligne); suivre(); montrer(ligne)
        }
    }

    private fun agir(ligne: String) {
        val mot = ligne.substringBefore(' '); val reste = ligne.substringAfter(' ', "")
        when (mot) {
            "key" -> touche(reste)
            "click" -> (vues().firstOrNull { (it as? EditText)?.hint?.toString() == reste }
                ?: vues().firstOrNull { (it as? TextView)?.text?.toString() == reste }
                ?: vues().firstOrNull { (it as? TextView)?.text?.contains(reste) == true })
                ?.let { v -> v.requestFocus(); generateSequence(v) { it.parent as? View }.firstOrNull { it.isClickable }?.performClick() ?: v.performClick() }
                ?: println("  (aucune vue « $reste »)")
            "type" -> (fenetre()?.findFocus() as? EditText)?.append(reste) ?: println("  (aucun champ focalisé)")
            "wait" -> attendre(reste.toLong())
            "broadcast" -> app.sendBroadcast(Intent(reste.substringBefore(' ')).setPackage(app.packageName).apply {
                reste.split(' ').drop(1).filter { '=' in it }.forEach { putExtra(it.substringBefore('='), it.substringAfter('=')) }
            })
            "job" -> job(reste.toInt())
            "png" -> png(File(reste))
            else -> println("  (geste inconnu « $mot »)")
        }
        attendre(0)
    }

    private fun touche(nom: String) {
        val code = KeyEvent.keyCodeFromString(if (nom.length == 1 && nom[0].isDigit()) "KEYCODE_$nom" else
            if (nom == "CENTER") "KEYCODE_DPAD_CENTER" else "KEYCODE_$nom")
        val cible: (KeyEvent) -> Unit = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
            ?.let { d -> { e: KeyEvent -> d.dispatchKeyEvent(e); Unit } } ?: { e -> haut?.dispatchKeyEvent(e) }
        cible(KeyEvent(KeyEvent.ACTION_DOWN, code)); cible(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    private fun attendre(ms: Long) {
        var reste = ms
        do {
            val pas = minOf(reste, 50L)
            if (pas > 0) Thread.sleep(pas)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(pas)); reste -= pas
        } while (reste > 0)
    }

    /** Ce que l'hôte fait entre deux gestes : activités démarrées ou finies, services démarrés. */
    private fun suivre() {
        repeat(20) {
            var fait = false
            val sa = shadowOf(app)
            sa.nextStartedService?.let { i -> service(i); fait = true }
            // Robolectric notes each start twice (with and without its request code): the top screen is the caller.
            val h0 = pile.lastOrNull()
            val r = h0?.let { shadowOf(it.ctl.get()).nextStartedActivityForResult }
            if (r != null) { sa.nextStartedActivity; ouvrir(r.intent, h0, r.requestCode); fait = true }
            else sa.nextStartedActivity?.let { ouvrir(it, null, -1); fait = true }
            val h = pile.lastOrNull()
            if (h != null && h.ctl.get().isFinishing) { fermer(h); fait = true }
            if (!fait) return
            attendre(0)
        }
    }

    private fun ouvrir(i: Intent, parent: Ecran?, requete: Int) {
        val info = app.packageManager.resolveActivity(i, 0)?.activityInfo
        if (info == null || info.packageName != app.packageName) { println("  → hors de l'appli : $i"); return }
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(info.name) as Class<Activity>
        val dessus = pile.lastOrNull()
        if (dessus != null && dessus.ctl.get().javaClass == cls &&
            i.flags and (Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            dessus.ctl.newIntent(i); return
        }
        if (i.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0) pile.indexOfLast { it.ctl.get().javaClass == cls }
            .takeIf { it >= 0 }?.let { k -> while (pile.size > k + 1) detruire(pile.removeAt(pile.size - 1)); pile.last().ctl.newIntent(i); pile.last().ctl.resume(); return }
        dessus?.ctl?.pause()
        pile.add(Ecran(Robolectric.buildActivity(cls, Intent(i).setClass(app, cls)).setup(), parent, requete))
        dessus?.ctl?.stop()
    }

    private fun fermer(e: Ecran) {
        pile.remove(e); detruire(e)
        val a = e.ctl.get()
        if (e.parent != null && e.requete >= 0) Activity::class.java.getDeclaredMethod("onActivityResult",
            Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Intent::class.java)
            .apply { isAccessible = true }.invoke(e.parent.ctl.get(), e.requete, shadowOf(a).resultCode, shadowOf(a).resultIntent)
        pile.lastOrNull()?.ctl?.let { runCatching { it.restart() }; it.resume() }
    }

    private fun detruire(e: Ecran) { runCatching { e.ctl.pause().stop().destroy() } }

    private fun service(i: Intent) {
        val info = app.packageManager.resolveService(i, 0)?.serviceInfo ?: return println("  → service hors de l'appli : $i")
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(info.name) as Class<Service>
        services.firstOrNull { it.javaClass == cls }?.onStartCommand(i, 0, services.size)
            ?: services.add(Robolectric.buildService(cls, i).create().startCommand(0, 1).get())
    }

    private fun job(id: Int) {
        val info = (app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).getPendingJob(id)
            ?: return println("  (aucun job $id programmé)")
        @Suppress("UNCHECKED_CAST")
        val svc = Robolectric.buildService(Class.forName(info.service.className) as Class<JobService>).create().get()
        println("  job $id : onStartJob=" + svc.onStartJob(Hote.parametresJob(id, info.extras)))
    }

    private fun dialogue(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
    private fun fenetre(): View? = dialogue()?.window?.decorView ?: haut?.window?.decorView

    private fun vues(): List<View> {
        val l = ArrayList<View>()
        fun par(v: View) { if (v.visibility != View.VISIBLE) return; l.add(v); if (v is ViewGroup) for (k in 0 until v.childCount) par(v.getChildAt(k)) }
        fenetre()?.let { par(it) }
        return l
    }

    private var toast: Any? = null

    private fun montrer(geste: String) {
        println("== $geste → ${haut?.javaClass?.simpleName ?: "(aucune activité)"}" + (dialogue()?.let { " + dialogue" } ?: ""))
        ShadowToast.getLatestToast()?.takeIf { it !== toast }?.let { toast = it; println("   [toast] " + ShadowToast.getTextOfLatestToast()) }
        vues().mapNotNull { (it as? TextView)?.text?.toString()?.trim() }.filter { it.isNotEmpty() }
            .forEach { println("   | $it") }
    }

    private fun png(f: File) {
        val v = fenetre() ?: return
        val b = Bitmap.createBitmap(maxOf(v.width, 1), maxOf(v.height, 1), Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b)); f.absoluteFile.parentFile?.mkdirs(); FileOutputStream(f).use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  (écran → $f)")
    }
}
