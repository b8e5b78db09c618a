package fr.alvonor.montv

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.app.Activity
import android.app.ActivityManager
import android.app.Dialog
import android.app.Service
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentCallbacks
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.EditText
import android.widget.ImageView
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
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowUIModeManager
import org.robolectric.shadows.ShadowViewRootImpl
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * Le démarrage de l'appli sous Robolectric, qui tient le rôle de l'hôte Android : crée MonTVApp, lance
 * l'activité du lanceur, suit chaque activité démarrée (pour un résultat aussi) et chaque finish(), démarre
 * les services, puis joue les gestes d'une personne, un par ligne (fichier -Dactions=…, sinon l'entrée
 * standard) : `key DPAD_DOWN|CENTER|BACK|0-9…`, `click TEXTE`, `longpress [TEXTE]` (sans texte : la vue focalisée), `type TEXTE`, `wait MS`,
 * `start ACTION|Classe [CATÉGORIE…] [clé=valeur…]`, `broadcast ACTION|Classe [clé=valeur…]`, `accept`, `refuse`,
 * `accessibility on|off Service`, `job ID`, `install PAQUET`, `resolve NOM` (une autre appli cherche NOM par le VPN), `png FICHIER`, `screen off|on`,
 * `network off|on`. Après chaque geste : l'activité au premier plan et les textes à l'écran. L'hôte est un téléviseur français (fr-FR, 1920×1080 vus en 960×540 dp, jamais en mode
 * tactile). Ce n'est pas un test : surefire ne le prend pas (lancé par build/start.sh).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "fr-rFR-w960dp-h540dp-land-television-mdpi", shadows = [TunVpn::class, TunVpn.Protection::class, Hote.Focus::class, OmbreProjectionManager::class,
    OmbreEncodeur::class, HoteIso.Paquets::class, HoteIso.Installeur::class, HoteIso.Session::class, HoteIso.Langue::class])
@LazyApplication(LazyApplication.LazyLoad.ON) // MonTVApp est créée au premier usage, après l'hôte (téléviseur, ISO de -Dmontv.iso)
class Demarrer {
    private class Ecran(val ctl: ActivityController<out Activity>, val parent: Ecran?, val requete: Int)
    /** Un écran du système (hors de l'appli) ouvert pour un résultat, qui attend la réponse de la personne. */
    private class Systeme(val appelant: Ecran, val requete: Int, val intent: Intent)
    private var systeme: Systeme? = null
    private val pile = ArrayList<Ecran>()
    private val services = ArrayList<Service>()
    private val app get() = RuntimeEnvironment.getApplication()
    private val haut get() = pile.lastOrNull()?.ctl?.get()

    @Test
    fun demarrer() {
        // Un téléviseur dès avant MonTVApp (créée au premier accès, LazyApplication) : ses choix de démarrage le voient.
        ReflectionHelpers.setStaticField(ShadowUIModeManager::class.java, "sharedCurrentModeType", Configuration.UI_MODE_TYPE_TELEVISION)
        System.getProperty(HoteIso.OPTION)?.takeIf { it.isNotBlank() }?.let { HoteIso.poser(it) }
        // Une télécommande ne met jamais l'écran en mode tactile ; le consentement VPN est un écran du système.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false)
        ShadowVpnService.setPrepareResult(CONSENTEMENT_VPN)
        // La mémoire d'un téléviseur (2 Go, 1 Go libre) : Robolectric n'en déclare aucune.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(ActivityManager.MemoryInfo().apply {
            totalMem = 2048L shl 20; availMem = 1024L shl 20; threshold = 128L shl 20 })
        // L'accueil du système d'un Google TV (launcherx, appli système) ; HOME reste au relais de MonTV, l'accueil choisi.
        val accueil = IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_HOME); addCategory(Intent.CATEGORY_DEFAULT) }
        val relais = ComponentName(app, HomeProxyActivity::class.java)
        shadowOf(app.packageManager).apply { addActivityIfNotPresent(ACCUEIL_GOOGLE); addIntentFilterForActivity(ACCUEIL_GOOGLE, accueil)
            getInternalMutablePackageInfo(ACCUEIL_GOOGLE.packageName).applicationInfo!!.flags = ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_INSTALLED }
        @Suppress("DEPRECATION") app.packageManager.addPreferredActivity(accueil, IntentFilter.MATCH_CATEGORY_EMPTY, arrayOf(relais, ACCUEIL_GOOGLE), relais)
        applis()
        // Une configuration nouvelle (langue du système) : Android relance l'écran du dessus, qui ne la gère pas seul.
        app.registerComponentCallbacks(object : ComponentCallbacks {
            override fun onConfigurationChanged(c: Configuration) { pile.lastOrNull()?.ctl?.configurationChange(c) }
            override fun onLowMemory() {} })
        val lanceur = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        ouvrir(lanceur, null, -1)
        suivre(); focaliser(); montrer("start")
        val source = System.getProperty("actions")?.takeIf { it.isNotBlank() }
        val lignes = if (source != null) File(source).readLines().asSequence() else generateSequence { readLine() }
        for (ligne in lignes.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            agir(ligne); suivre(); focaliser(); montrer(ligne)
        }
    }

    private fun agir(ligne: String) {
        val mot = ligne.substringBefore(' '); val reste = ligne.substringAfter(' ', "")
        when (mot) {
            "key" -> touche(reste)
            "click" -> cible(reste)?.let { v -> v.requestFocus(); Hote.presser(v) } ?: println("  (aucune vue « $reste »)")
            "longpress" -> (if (reste.isEmpty()) fenetre()?.findFocus() else cible(reste))
                ?.let { v -> if (!Hote.presser(v, long = true)) println("  (rien à presser longuement)") } ?: println("  (aucune vue « $reste »)")
            "type" -> (fenetre()?.findFocus() as? EditText)?.append(reste) ?: println("  (aucun champ focalisé)")
            "wait" -> attendre(reste.toLong())
            "start" -> ouvrir(dehors(reste).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), null, -1)
            "broadcast" -> app.sendBroadcast(dehors(reste).apply { if (component == null) setPackage(app.packageName) })
            "accept", "refuse" -> repondre(mot == "accept")
            "accessibility" -> accessibilite(reste.substringBefore(' ') == "on", reste.substringAfter(' '))
            "job" -> job(reste.toInt())
            // Une appli TV d'un autre paquet installée par la personne (l'accueil d'un opérateur, net.oqee.launcher…).
            "install" -> Hote.appliTv(ComponentName(reste, "$reste.Principale"), reste)
            "resolve" -> println("  → $reste : " + (TunVpn.resoudre(reste)?.let { if (it == "0.0.0.0") "$it (bloqué)" else it } ?: "pas de réponse (aucun VPN)"))
            "png" -> png(File(reste))
            // Le bouton d'alimentation (PowerManager non interactif ou interactif, SCREEN_OFF / SCREEN_ON) ; le Wi-Fi de la boîte.
            "screen" -> shadowOf(app.getSystemService(PowerManager::class.java)).turnScreenOn(reste == "on")
            "network" -> HoteIso.reseau(reste == "on", app)
            else -> println("  (geste inconnu « $mot »)")
        }
        attendre(0)
    }

    /** Une touche de la télécommande : d'abord aux services d'accessibilité qui filtrent les touches, puis à la fenêtre du
     *  dessus ; une flèche que personne ne prend déplace le focus ; HOME, que l'appli ne reçoit pas, ouvre l'accueil au relâché. */
    private fun touche(nom: String) {
        val code = KeyEvent.keyCodeFromString("KEYCODE_" + if (nom == "CENTER") "DPAD_CENTER" else nom)
        val racine = fenetre()
        val t = SystemClock.uptimeMillis()
        val bas = KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0)
        if (!filtree(bas) && code != KeyEvent.KEYCODE_HOME && racine != null && !racine.dispatchKeyEvent(bas)) deplacer(racine, code)
        val leve = KeyEvent(t, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0)
        if (filtree(leve)) return
        if (code == KeyEvent.KEYCODE_HOME) ouvrir(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), null, -1)
        else racine?.dispatchKeyEvent(leve)
    }

    /** Les services d'accessibilité connectés et ce que leur fichier du manifeste demande (android.accessibilityservice). */
    private fun accessibles() = services.filterIsInstance<AccessibilityService>()
        .map { s -> s to AccessibilityServiceInfo(app.packageManager.resolveService(Intent(app, s.javaClass), PackageManager.GET_META_DATA), app) }

    /** Vrai si un service qui a demandé à filtrer les touches (et en a le droit) garde [e] pour lui (onKeyEvent). */
    private fun filtree(e: KeyEvent) = accessibles().any { (s, info) -> info.flags and AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS != 0 &&
        info.capabilities and AccessibilityServiceInfo.CAPABILITY_CAN_REQUEST_FILTER_KEY_EVENTS != 0 &&
        AccessibilityService::class.java.getDeclaredMethod("onKeyEvent", KeyEvent::class.java).apply { isAccessible = true }.invoke(s, e) == true }

    /** Ce que fait la racine de vues d'Android (performFocusNavigation) : le focus passe à la vue voisine dans ce sens. */
    private fun deplacer(racine: View, code: Int) {
        val sens = mapOf(KeyEvent.KEYCODE_DPAD_LEFT to View.FOCUS_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT to View.FOCUS_RIGHT,
            KeyEvent.KEYCODE_DPAD_UP to View.FOCUS_UP, KeyEvent.KEYCODE_DPAD_DOWN to View.FOCUS_DOWN)[code] ?: return
        val f = racine.findFocus() ?: return run { racine.restoreDefaultFocus() }
        val v = f.focusSearch(sens)?.takeIf { it !== f } ?: return run { (racine as ViewGroup).dispatchUnhandledMove(f, sens) }
        val r = Rect().also { f.getFocusedRect(it) }
        (racine as ViewGroup).offsetDescendantRectToMyCoords(f, r); racine.offsetRectIntoDescendantCoords(v, r)
        v.requestFocus(sens, r)
    }

    /** La vue qui montre ce texte (indice d'un champ, texte exact, description d'une image, sinon contenu) ; des pareilles, celle qu'une personne peut presser. */
    private fun cible(texte: String): View? {
        val l = vues()
        return listOf<(View) -> Boolean>({ (it as? EditText)?.hint?.toString() == texte }, { (it as? TextView)?.text?.toString() == texte },
            { it.contentDescription?.toString() == texte },
            { (it as? TextView)?.text?.contains(texte) == true }).map { l.filter(it) }.firstOrNull { it.isNotEmpty() }
            ?.let { c -> c.firstOrNull { v -> generateSequence(v) { it.parent as? View }.any { it.isClickable } } ?: c[0] }
    }

    /** Un Intent venu du dehors, comme `adb shell am` : une action (avec des points) ou une classe de l'appli, puis des
     *  catégories et des extras clé=valeur (texte ; clé=#n : un entier). */
    private fun dehors(reste: String): Intent {
        val mots = reste.split(' ').filter { it.isNotEmpty() }
        val i = if ('.' in mots[0]) Intent(mots[0]) else Intent().setClassName(app, PAQUET + mots[0])
        for (m in mots.drop(1)) {
            val v = m.substringAfter('=')
            if ('=' !in m) i.addCategory(m) else if (v.startsWith('#')) i.putExtra(m.substringBefore('='), v.drop(1).toInt())
            else i.putExtra(m.substringBefore('='), v)
        }
        return i
    }

    /** La réponse de la personne à l'écran du système qui attend (consentement VPN, capture d'écran…), rendue comme Android. */
    private fun repondre(ok: Boolean) {
        val s = systeme ?: return println("  (aucun écran du système n'attend de réponse)")
        systeme = null
        if (ok && s.intent.component == CONSENTEMENT_VPN.component) ShadowVpnService.setPrepareResult(null)
        val capture = app.getSystemService(MediaProjectionManager::class.java)!!.createScreenCaptureIntent().component
        val donnees = if (ok && s.intent.component == capture) Intent().putExtras(Bundle().apply { putBinder(EXTRA_PROJECTION, Binder()) }) else null
        resultat(s.appelant, s.requete, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, donnees)
        s.appelant.ctl.resume()
    }

    /** Ce qu'Android fait quand la personne coche ou décoche ce service dans les réglages d'accessibilité. */
    private fun accessibilite(on: Boolean, nom: String) {
        val cn = ComponentName(app, PAQUET + nom)
        val cle = Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        val autres = Settings.Secure.getString(app.contentResolver, cle).orEmpty().split(':')
            .filter { it.isNotEmpty() && ComponentName.unflattenFromString(it) != cn }
        val liste = if (on) autres + cn.flattenToString() else autres
        Settings.Secure.putString(app.contentResolver, cle, liste.joinToString(":"))
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, if (liste.isEmpty()) 0 else 1)
        val vivant = services.firstOrNull { it.javaClass.name == cn.className }
        if (!on && vivant != null) { vivant.onUnbind(Intent().setComponent(cn)); vivant.onDestroy(); services.remove(vivant) }
        @Suppress("UNCHECKED_CAST")
        if (on && vivant == null) services.add(Robolectric.buildService(Class.forName(cn.className) as Class<Service>).create().get().also {
            AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(it) })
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
            // Robolectric note chaque démarrage deux fois (avec et sans son code de requête) : lire les deux, même sans écran ouvert ; l'écran du dessus est l'appelant.
            val appelant = pile.lastOrNull()
            val r = ReflectionHelpers.callInstanceMethod<ShadowActivity.IntentForResult?>(shadowOf(ShadowInstrumentation.getInstrumentation()), "getNextStartedActivityForResult")
            if (r != null) { sa.nextStartedActivity; ouvrir(r.intent, appelant, r.requestCode); fait = true }
            pile.lastOrNull { it.ctl.get().isFinishing }?.let { fermer(it); fait = true }
            if (!fait) return
            attendre(0)
        }
    }

    private fun ouvrir(i: Intent, parent: Ecran?, requete: Int) {
        val info = app.packageManager.resolveActivity(i, 0)?.activityInfo
        if (info == null || info.packageName != app.packageName) {
            // L'écran d'une autre appli vient devant : Android le signale aux services d'accessibilité qui suivent ce type d'événement.
            if (info != null) accessibles().filter { it.second.eventTypes and AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED != 0 }.forEach { (s, _) ->
                println("  (fenêtre de ${info.packageName}/${info.name} signalée à ${s.javaClass.simpleName})"); s.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = info.packageName; className = info.name }) }
            if (parent == null || requete < 0) return println("  → hors de l'appli : $i")
            println("  → écran du système, qui attend accept ou refuse : $i")
            systeme = Systeme(parent, requete, i); parent.ctl.pause(); return
        }
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(info.name) as Class<Activity>
        // NEW_TASK|CLEAR_TASK : les écrans de la tâche sont finis, celui-ci en devient la racine.
        if (i.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0 && i.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0) while (pile.isNotEmpty()) detruire(pile.removeAt(pile.size - 1))
        val dessus = pile.lastOrNull()
        if (dessus != null && dessus.ctl.get().javaClass == cls &&
            i.flags and (Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            dessus.ctl.newIntent(i); return
        }
        if (i.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0) pile.indexOfLast { it.ctl.get().javaClass == cls }
            .takeIf { it >= 0 }?.let { k -> while (pile.size > k + 1) detruire(pile.removeAt(pile.size - 1))
                // Arrêtée sous les écrans retirés : onRestart et onStart passent avant onNewIntent et onResume, comme chez Android.
                pile.last().ctl.let { runCatching { it.restart() }; it.newIntent(i); it.resume() }; return }
        dessus?.ctl?.pause()
        pile.add(Ecran(Robolectric.buildActivity(cls, Intent(i).setClass(app, cls)).setup(), parent, requete))
        dessus?.ctl?.stop()
    }

    private fun fermer(e: Ecran) {
        val dessus = e === pile.last()
        pile.remove(e); detruire(e)
        val a = e.ctl.get()
        if (e.parent != null && e.requete >= 0) resultat(e.parent, e.requete, shadowOf(a).resultCode, shadowOf(a).resultIntent)
        if (dessus) pile.lastOrNull()?.ctl?.let { runCatching { it.restart() }; it.resume() }
    }

    private fun resultat(e: Ecran, requete: Int, code: Int, donnees: Intent?) {
        Activity::class.java.getDeclaredMethod("onActivityResult", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Intent::class.java)
            .apply { isAccessible = true }.invoke(e.ctl.get(), requete, code, donnees)
    }

    /** Android donne le focus de fenêtre à celle du dessus (le dialogue ouvert, sinon l'activité) et le retire aux autres. */
    private fun focaliser() {
        val d = dialogue()?.window?.decorView
        pile.forEach { e -> focus(e.ctl.get().window.decorView, d == null && systeme == null && e === pile.last()) }
        d?.let { focus(it, true) }
        attendre(0)
    }

    private fun focus(v: View, oui: Boolean) { if (v.hasWindowFocus() != oui) v.parent?.let { Shadow.extract<ShadowViewRootImpl>(it).callWindowFocusChanged(oui) } }

    private fun detruire(e: Ecran) { runCatching { e.ctl.pause().stop().destroy() } }

    private fun service(i: Intent) {
        val info = app.packageManager.resolveService(i, 0)?.serviceInfo ?: return println("  → service hors de l'appli : $i")
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(info.name) as Class<Service>
        (lie(cls) ?: services.firstOrNull { it.javaClass == cls })?.onStartCommand(i, 0, services.size)
            ?: services.add(Robolectric.buildService(cls, i).create().startCommand(0, 1).get())
    }

    /** Le service qu'un bindService a créé (robolectric.bindRealServices, voir build/start.sh) : Android n'en a qu'un par composant. */
    private fun lie(cls: Class<*>): Service? = runCatching {
        fun Any.champ(c: Class<*>, n: String) = c.getDeclaredField(n).apply { isAccessible = true }.get(this)!!
        val lies = shadowOf(ShadowInstrumentation.getInstrumentation()).champ(ShadowInstrumentation::class.java, "realBoundServices")
        (lies.champ(lies.javaClass, "records") as Map<*, *>).values.map { it!!.champ(it.javaClass, "service") as Service }.firstOrNull { it.javaClass == cls }
    }.getOrNull()

    /** Les applis TV d'autres paquets qu'a tout téléviseur, chacune avec sa bannière. */
    private fun applis() {
        for ((nom, image) in listOf("Galerie" to android.R.drawable.ic_menu_gallery, "Cartes" to android.R.drawable.ic_dialog_map,
                "Lecteur" to android.R.drawable.ic_media_play))
            Hote.appliTv(ComponentName("com.tiers." + nom.lowercase(), "com.tiers.${nom.lowercase()}.Principale"), nom, image)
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

    private fun vues(): List<View> = Hote.vues(fenetre())

    private var toast: Any? = null

    private fun montrer(geste: String) {
        println("== $geste → ${haut?.javaClass?.simpleName ?: "(aucune activité)"}" + (dialogue()?.let { " + dialogue" } ?: ""))
        ShadowToast.getLatestToast()?.takeIf { it !== toast }?.let { toast = it; println("   [toast] " + ShadowToast.getTextOfLatestToast()) }
        // Une image sans texte (la bannière d'une appli) se lit par sa description.
        vues().mapNotNull { v -> (v as? TextView)?.text?.toString()?.trim() ?: v.contentDescription?.takeIf {
            Hote.vues(v).none { it is TextView } && Hote.vues(v).any { (it as? ImageView)?.drawable != null } }?.let { "[$it]" } }.filter { it.isNotEmpty() }
            .forEach { println("   | $it") }
    }

    private fun png(f: File) {
        val v = fenetre() ?: return
        val b = Bitmap.createBitmap(maxOf(v.width, 1), maxOf(v.height, 1), Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b)); f.absoluteFile.parentFile?.mkdirs(); FileOutputStream(f).use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  (écran → $f)")
    }

    private companion object {
        /** Le paquet des classes de l'appli, que `start`, `broadcast` et `accessibility` nomment sans lui. */
        val PAQUET = Demarrer::class.java.name.substringBeforeLast('.') + "."
        /** L'écran de consentement VPN d'Android, ce que VpnService.prepare() rend tant que la personne n'a pas accepté. */
        val CONSENTEMENT_VPN: Intent = Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog")
        /** MediaProjectionManager.EXTRA_MEDIA_PROJECTION (caché) : le jeton de capture que l'écran d'accord rend. */
        const val EXTRA_PROJECTION = "android.media.projection.extra.EXTRA_MEDIA_PROJECTION"
        /** L'écran d'accueil de Google TV, que le mode d'accueil « google » ouvre par son nom (HomeMode.openStock). */
        val ACCUEIL_GOOGLE = ComponentName("com.google.android.apps.tv.launcherx", "com.google.android.apps.tv.launcherx.home.HomeActivity")
    }
}
