package fr.alvonor.montv

import android.app.ApplicationPackageManager
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.PackageParser
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.content.res.Configuration
import android.content.res.Resources
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Build
import android.os.Handler
import android.os.LocaleList
import android.os.Looper
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.util.jar.JarFile
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.shadows.ShadowPackageManager
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.shadows.ShadowSystemProperties
import org.robolectric.util.ReflectionHelpers

/**
 * Tient le rôle du système de l'appli (LBC TV OS), dont MonTV est l'appli système, pour le démarrage et les tests :
 * - la propriété ro.lbctv.os.version et le fabricant « LBC TV OS » (ShadowSystemProperties, ShadowBuild), et le réseau
 *   de la boîte, en ligne, que le démarrage débranche et rebranche (ShadowConnectivityManager) ; le choix de langue
 *   du système (LocalePicker) appliqué au processus de l'appli ;
 * - le paquet de l'appli tel que ce système l'installe : drapeau FLAG_SYSTEM et certificat de signature, celui de
 *   stubs/certs/majiso.pem (fait par certs.sh) qui signe aussi les paquets de stubs/servers/majiso.py ;
 * - le certificat d'une archive (getPackageArchiveInfo) lu dans sa signature JAR, comme Android le fait, là où le
 *   lecteur de Robolectric n'en lit aucun ;
 * - l'installeur : une session validée est contrôlée comme Android le fait (archive lisible et signée, paquet de la
 *   session, même certificat, pas de version plus ancienne), installée, et son état part par l'IntentSender de la
 *   session ; retirer la mise à jour de l'appli système revient à la version d'usine.
 * Le démarrage le pose avec -Dmontv.iso=VERSION (README, « Start ») ; sans l'option, l'hôte reste un téléviseur.
 * Ses ombres (Paquets, Installeur, Session, Langue) sont dans la liste shadows de @Config de Demarrer et des tests.
 */
object HoteIso {
    const val OPTION = "montv.iso"
    const val FABRICANT = "LBC TV OS"
    private val CERTIFICAT = File(System.getProperty("user.dir"), "stubs/certs/majiso.pem")
    /** Version d'usine de l'appli (celle du système), rendue quand sa mise à jour est retirée. */
    private var usine: Pair<Long, String?> = 0L to null

    val actif get() = Build.MANUFACTURER == FABRICANT

    /** Pose le système de l'appli en version [version] ; une [app] déjà créée reçoit son paquet système. */
    fun poser(version: String, app: android.app.Application? = null) {
        ShadowSystemProperties.override(IsoAssistant.PROP_VERSION, version)
        ShadowBuild.setManufacturer(FABRICANT)
        reseau(true)
        app?.let { paquetSysteme(shadowOf(it.packageManager), it.applicationInfo) }
    }

    /**
     * Le Wi-Fi de la boîte branché (réseau actif, de netId son type chez Robolectric, internet validé) ou débranché (aucun
     * réseau actif, capacités vides), comme Android : onLost, ou onAvailable puis onCapabilitiesChanged, à chaque
     * NetworkCallback inscrit ; CONNECTIVITY_ACTION diffusée à [app] quand elle est là.
     */
    fun reseau(branche: Boolean, app: Context? = null) {
        val wifi = ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI)
        val info = ShadowNetworkInfo.newInstance(if (branche) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, branche, if (branche) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED)
        ShadowConnectivityManager().run {
            // Débranché : les rappels reçoivent onLost tant que le réseau actif est encore connu.
            if (branche) setActiveNetworkInfo(info)
            setDefaultNetworkActive(branche)
            if (!branche) setActiveNetworkInfo(null)
            setNetworkCapabilities(wifi, ShadowNetworkCapabilities.newInstance().also { n -> if (branche)
                shadowOf(n).run { addTransportType(NetworkCapabilities.TRANSPORT_WIFI); addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) } })
        }
        @Suppress("DEPRECATION")
        app?.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info)
            .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !branche))
    }

    /** Le paquet de l'appli installé par ce système : appli système, signée du certificat de la plateforme. */
    private fun paquetSysteme(pm: ShadowPackageManager, ai: ApplicationInfo) {
        val pi = pm.getInternalMutablePackageInfo(ai.packageName)
        for (a in listOfNotNull(ai, pi.applicationInfo)) a.flags = a.flags or ApplicationInfo.FLAG_SYSTEM
        signer(pi, listOf(CERTIFICAT.inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) }))
        usine = pi.longVersionCode to pi.versionName
    }

    private fun signer(pi: PackageInfo, certs: List<Certificate>) {
        val sigs = certs.map { Signature(it.encoded) }.toTypedArray()
        pi.signingInfo = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(sigs) }
        @Suppress("DEPRECATION") pi.signatures = sigs
    }

    /**
     * Les signataires d'une archive signée en JAR (schéma v1) : chaque entrée hors META-INF est lue et vérifiée et
     * doit avoir les mêmes signataires (premier certificat de chacun) ; null si une entrée est altérée ou non signée.
     */
    private fun signataires(f: File): List<Certificate>? = try {
        JarFile(f, true).use { j ->
            val parEntree = j.entries().toList().filter { !it.isDirectory && !it.name.startsWith("META-INF/") }.map { e ->
                j.getInputStream(e).use { it.copyTo(OutputStream.nullOutputStream()) }
                e.codeSigners?.map { it.signerCertPath.certificates[0] }.orEmpty()
            }
            parEntree.firstOrNull()?.takeIf { c -> c.isNotEmpty() && parEntree.all { it == c } }
        }
    } catch (_: Exception) { null }

    /** Ce qu'Android fait d'une session validée : l'archive [f] contrôlée, puis le paquet installé remplacé. */
    private fun installer(f: File, attendu: String?): Pair<Int, String> {
        val pm = RuntimeEnvironment.getApplication().packageManager
        val lu = pm.getPackageArchiveInfo(f.path, PackageManager.GET_SIGNING_CERTIFICATES)
        if (lu?.signingInfo == null) return PackageInstaller.STATUS_FAILURE_INVALID to "INSTALL_PARSE_FAILED_NO_CERTIFICATES"
        if (attendu != null && lu.packageName != attendu) return PackageInstaller.STATUS_FAILURE_INVALID to "INSTALL_FAILED_PACKAGE_CHANGED"
        val pi = shadowOf(pm).getInternalMutablePackageInfo(lu.packageName)
            ?: return (PackageInstaller.STATUS_SUCCESS to "INSTALL_SUCCEEDED").also { shadowOf(pm).installPackage(lu) }
        if (pi.signingInfo?.apkContentsSigners?.toSet() != lu.signingInfo!!.apkContentsSigners.toSet())
            return PackageInstaller.STATUS_FAILURE_CONFLICT to "INSTALL_FAILED_UPDATE_INCOMPATIBLE"
        if (lu.longVersionCode < pi.longVersionCode) return PackageInstaller.STATUS_FAILURE_INCOMPATIBLE to "INSTALL_FAILED_VERSION_DOWNGRADE"
        pi.longVersionCode = lu.longVersionCode
        pi.versionName = lu.versionName
        majSysteme(pi, true)
        return PackageInstaller.STATUS_SUCCESS to "INSTALL_SUCCEEDED"
    }

    /** Une appli système mise à jour porte FLAG_UPDATED_SYSTEM_APP (son ApplicationInfo et celle du processus). */
    private fun majSysteme(pi: PackageInfo, present: Boolean) {
        val app = RuntimeEnvironment.getApplication()
        for (a in listOfNotNull(pi.applicationInfo, app.applicationInfo.takeIf { pi.packageName == app.packageName })) {
            if (a.flags and ApplicationInfo.FLAG_SYSTEM == 0) continue
            a.flags = if (present) a.flags or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP else a.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP.inv()
        }
    }

    /** Retirer la mise à jour d'une appli système : retour à la version d'usine ; sans mise à jour, refusé. */
    private fun retirer(nom: String): Pair<Int, String> {
        val pi = shadowOf(RuntimeEnvironment.getApplication().packageManager).getInternalMutablePackageInfo(nom)
        if (pi?.applicationInfo == null || pi.applicationInfo!!.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP == 0)
            return PackageInstaller.STATUS_FAILURE to "DELETE_FAILED_INTERNAL_ERROR"
        pi.longVersionCode = usine.first
        pi.versionName = usine.second
        majSysteme(pi, false)
        return PackageInstaller.STATUS_SUCCESS to "DELETE_SUCCEEDED"
    }

    /** L'état d'Android envoyé par l'IntentSender [retour] ; une installation réussie annonce aussi le remplacement du paquet. */
    private fun repondre(retour: IntentSender, r: Pair<Int, String>, nom: String?, session: Int? = null) {
        val app = RuntimeEnvironment.getApplication()
        retour.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, r.first)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, r.second).putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, nom)
            .apply { session?.let { putExtra(PackageInstaller.EXTRA_SESSION_ID, it) } }, null, null)
        if (session != null && r.first == PackageInstaller.STATUS_SUCCESS && nom != null)
            app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(nom))
    }

    /** Le gestionnaire de paquets : le paquet de l'appli installé en appli système, le certificat des archives. */
    @Implements(ApplicationPackageManager::class, isInAndroidSdk = false)
    class Paquets : ShadowApplicationPackageManager() {
        // Robolectric y installe le paquet de l'appli, avant MonTVApp.onCreate.
        override fun addPackageInternal(p: PackageParser.Package) {
            super.addPackageInternal(p)
            if (actif && p.packageName == BuildConfig.APPLICATION_ID) paquetSysteme(this, p.applicationInfo)
        }

        @Implementation
        override fun getPackageArchiveInfo(chemin: String, drapeaux: Int): PackageInfo? {
            val signes = PackageManager.GET_SIGNATURES or PackageManager.GET_SIGNING_CERTIFICATES
            val pi = super.getPackageArchiveInfo(chemin, drapeaux and signes.inv())
            if (pi == null || drapeaux and signes == 0) return pi
            return signataires(File(chemin))?.let { signer(pi, it); pi }
        }
    }

    /**
     * Le choix de langue du système (LocalePicker.updateLocale(s), appelé par l'appli système) : comme Android, la
     * configuration du système change et parvient au processus de l'appli, sur son fil principal (ressources du
     * système et de l'appli, langue par défaut, Application.onConfigurationChanged, d'où l'hôte relance ses écrans).
     */
    @Implements(className = "com.android.internal.app.LocalePicker", isInAndroidSdk = false)
    class Langue {
        companion object {
            @JvmStatic @Implementation
            fun updateLocales(langues: LocaleList) {
                Handler(Looper.getMainLooper()).post {
                    val app = RuntimeEnvironment.getApplication()
                    LocaleList.setDefault(langues)
                    for (r in listOf(Resources.getSystem(), app.resources))
                        r.updateConfiguration(Configuration(r.configuration).apply { setLocales(langues) }, r.displayMetrics)
                    app.onConfigurationChanged(app.resources.configuration)
                }
            }
        }
    }

    /** L'installeur de paquets : la désinstallation (retrait de la mise à jour) répond par son IntentSender. */
    @Implements(PackageInstaller::class)
    class Installeur : ShadowPackageInstaller() {
        @Implementation
        override fun uninstall(nom: String, retour: IntentSender) {
            super.uninstall(nom, retour)
            if (actif) repondre(retour, retirer(nom), nom)
        }
    }

    /** Une session d'installation : l'archive écrite est gardée ; validée, Android y répond. */
    @Implements(PackageInstaller.Session::class)
    class Session : ShadowPackageInstaller.ShadowSession() {
        private val fichier by lazy { File.createTempFile("session", ".apk").apply { deleteOnExit() } }

        @Implementation
        override fun openWrite(nom: String, debut: Long, longueur: Long): OutputStream =
            if (!actif) super.openWrite(nom, debut, longueur) else FileOutputStream(fichier)

        @Implementation
        override fun commit(retour: IntentSender) {
            if (!actif) return super.commit(retour)
            val id = ReflectionHelpers.getField<Int>(this, "sessionId")
            val attendu = RuntimeEnvironment.getApplication().packageManager.packageInstaller.getSessionInfo(id)?.appPackageName
            val r = installer(fichier, attendu)
            repondre(retour, r, attendu, id)
        }
    }
}
