package fr.alvonor.montv

import android.app.Activity
import android.app.Dialog
import android.app.UiModeManager
import android.app.job.JobParameters
import android.content.ComponentName
import android.content.res.Configuration
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.res.Resources
import android.os.Looper
import android.os.PersistableBundle
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPackageManager
import java.lang.reflect.Modifier
import java.time.Duration

/** Le peu d'hôte dont les tests d'écrans ont besoin : ouvrir, laisser tourner, lire et cliquer les textes. */
object Hote {
    val app get() = RuntimeEnvironment.getApplication()

    /**
     * L'hôte est un téléviseur : Robolectric ne tire pas le mode de UiModeManager des qualificatifs,
     * et Device garde la première réponse du processus, qu'on oublie ici.
     */
    fun tele() {
        shadowOf(app.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        Device::class.java.getDeclaredField("tvCache").apply { isAccessible = true }.set(Device, null)
    }

    fun <T : Activity> ouvrir(cls: Class<T>, i: Intent = Intent()) =
        Robolectric.buildActivity(cls, Intent(i).setClass(app, cls)).setup()

    /** Fait tourner le fil principal (et laisse travailler les fils de fond) jusqu'à [cond], 15 s au plus. */
    fun attendre(ms: Long = 15_000, cond: () -> Boolean = { false }): Boolean {
        val fin = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < fin) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (cond()) return true
            Thread.sleep(20)
        }
        return cond()
    }

    /** Comme [attendre], mais le test échoue si [cond] n'arrive pas à temps (60 s par défaut). */
    fun jusqua(ms: Long = 60_000, cond: () -> Boolean) = check(attendre(ms, cond)) { "délai dépassé" }

    /** Les paramètres qu'Android passe au job [id] (constructeur caché : le premier entier est l'id). */
    fun parametresJob(id: Int, extras: PersistableBundle = PersistableBundle()): JobParameters {
        val ctor = JobParameters::class.java.declaredConstructors.maxBy { it.parameterCount }
        var premier = true
        val args = ctor.parameterTypes.map { t -> when (t) {
            Int::class.javaPrimitiveType -> if (premier) { premier = false; id } else 0
            Boolean::class.javaPrimitiveType -> false
            Long::class.javaPrimitiveType -> 0L
            PersistableBundle::class.java -> extras
            else -> null } }
        ctor.isAccessible = true
        return ctor.newInstance(*args.toTypedArray()) as JobParameters
    }

    /** L'activité démarrée ensuite (appli ou activité), ou null. */
    fun suivante(): Intent? = shadowOf(app).nextStartedActivity

    /** Ce que l'objet Sync garde pour le processus (session, Drive, horloge, découverte, cadence, journal, veille et envoi
     *  en attente) : un test lié au compte part comme un processus neuf. */
    fun oublierSync() {
        Thread.getAllStackTraces().filterValues { p -> p.any { it.methodName.contains(Regex("planifierEnvoi|veilleDemarrer")) } }
            .keys.forEach(Thread::interrupt)
        for (f in Sync::class.java.declaredFields) { f.isAccessible = true; val v = f.get(null)
            if (!Modifier.isFinal(f.modifiers)) f.set(null, if (f.type == java.lang.Boolean.TYPE) false else null)
            else if (v is MutableCollection<*>) v.clear()
            else if (v is LimiteEnvoi) for (g in LimiteEnvoi::class.java.declaredFields) if (!Modifier.isStatic(g.modifiers)) {
                g.isAccessible = true; g.set(v, g.get(LimiteEnvoi())) }
        }
    }

    fun dialogue(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    fun vues(v: View?): List<View> {
        val l = ArrayList<View>()
        fun par(v: View) { if (v.visibility != View.VISIBLE) return; l.add(v); if (v is ViewGroup) for (k in 0 until v.childCount) par(v.getChildAt(k)) }
        v?.let { par(it) }
        return l
    }

    /** Les textes visibles : le dialogue ouvert s'il y en a un, sinon l'activité. */
    fun textes(a: Activity): List<String> =
        vues(dialogue()?.window?.decorView ?: a.window.decorView).mapNotNull { (it as? TextView)?.text?.toString() }

    fun clic(a: Activity, texte: String, long: Boolean = false) {
        presser(vues(dialogue()?.window?.decorView ?: a.window.decorView).first { (it as? TextView)?.text?.toString()?.contains(texte) == true }, long)
        attendre(200)
    }

    /** Ce qu'une personne fait sur [v] : choisit sa ligne de liste, sinon presse (longuement) son premier ancêtre qui le permet. */
    fun presser(v: View, long: Boolean = false): Boolean {
        val lv = generateSequence(v.parent) { it.parent }.filterIsInstance<ListView>().firstOrNull()
        if (lv != null) { val p = lv.getPositionForView(v); return lv.performItemClick(v, p, lv.getItemIdAtPosition(p)) }
        if (long) return generateSequence(v) { it.parent as? View }.firstOrNull { it.isLongClickable }?.performLongClick() ?: false
        return (generateSequence(v) { it.parent as? View }.firstOrNull { it.isClickable } ?: v).performClick()
    }

    /** Une appli TV d'un autre paquet : une activité LEANBACK_LAUNCHER, un nom, et pour bannière et icône [image], une
     *  image des ressources du système (celles du paquet : le framework) ; 0 : aucune. */
    fun appliTv(cn: ComponentName, nom: String, image: Int = 0) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = cn.packageName
            applicationInfo = ApplicationInfo().apply { packageName = cn.packageName; nonLocalizedLabel = nom; banner = image; icon = image } })
        if (image != 0) ShadowPackageManager.resources[cn.packageName] = Resources.getSystem()
        pm.addActivityIfNotPresent(cn)
        pm.addIntentFilterForActivity(cn, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER) })
    }

    /** Activity.getCurrentFocus() d'Android : la vue focalisée de sa fenêtre, là où l'ombre de Robolectric ne rend que ce
     *  qu'on lui a donné (setCurrentFocus). Ombre de @Config (Demarrer et tests) : une touche va au champ focalisé. */
    @Implements(Activity::class)
    class Focus : ShadowActivity() {
        @Implementation override fun getCurrentFocus(): View? = realActivity.window?.currentFocus
    }
}
