package fr.alvonor.montv

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Moteur de la MàJ isolée : vérification auprès du site, téléchargement repris (Range),
 * contrôle SHA-256 et signature, installation par PackageInstaller, résultat, nouvel essai.
 * Les décisions sont celles de [MajIsoRegles], l'état est dans [MajIsoEtat], le journal dans
 * [MajIsoJournal] ; le retour arrière après plantages reste à [MajIsoRetour].
 */
object MajIsoMoteur {

    enum class Resultat { A_JOUR, DISPONIBLE, INJOIGNABLE, PAS_RESEAU, REPORTE_LECTURE, ESPACE, INSTALLATION_LANCEE, OCCUPE, ECHEC, SANS_OBJET }

    /** Le site des mises à jour : l'archive doit être servie en https par lui ou un sous-domaine. */
    const val HOTE_SITE = "montv.example"
    private const val URL_VERIF = "https://$HOTE_SITE/montv/api.php?action=majiso"
    const val ACTION_RESULTAT = "fr.example.montv.MAJISO_RESULTAT"

    /** Une seule passe à la fois. */
    private val enCours = AtomicBoolean(false)
    @Volatile private var ecranSuivi = false
    /** Accueil montré, sans interaction depuis cet instant (SystemClock.uptimeMillis, l'horloge des touches) ; 0 : quitté. */
    @Volatile private var accueilDepuis = 0L
    private val ui by lazy { Handler(Looper.getMainLooper()) }

    private fun dossier(c: Context) = File(c.filesDir, "majiso")
    private fun archive(c: Context, code: Long) = File(dossier(c), "maj-$code.apk")

    /** Au démarrage du processus : tâche périodique, suivi de l'écran éteint, première passe. */
    fun demarrer(c: Context) {
        val app = c.applicationContext
        if (!IsoMode.actif(app)) return
        MajIsoJob.planifierPeriodique(app)
        suivreEcran(app)
        declencher(app, MajIsoRegles.Cause.DEMARRAGE)
    }

    /** Écran éteint : moment d'installer une build déjà prête. */
    private fun suivreEcran(app: Context) {
        if (ecranSuivi) return
        ecranSuivi = true
        val r = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent?) {
                if (MajIsoEtat(c).pret > 0L) declencher(c, MajIsoRegles.Cause.ECRAN)
            }
        }
        try {
            if (Build.VERSION.SDK_INT >= 33)
                app.registerReceiver(r, IntentFilter(Intent.ACTION_SCREEN_OFF), Context.RECEIVER_NOT_EXPORTED)
            else app.registerReceiver(r, IntentFilter(Intent.ACTION_SCREEN_OFF))
        } catch (_: Throwable) { ecranSuivi = false }
    }

    /** L'accueil repris ou touché ([montre]), ou quitté : après INACTIVITE_ACCUEIL_MS sans interaction, moment d'installer. */
    fun accueil(c: Context, montre: Boolean) {
        val app = c.applicationContext
        accueilDepuis = if (montre) SystemClock.uptimeMillis() else 0L
        ui.removeCallbacksAndMessages(null)
        if (montre) ui.postDelayed({ if (MajIsoEtat(app).pret > 0L) declencher(app, MajIsoRegles.Cause.ACCUEIL) },
            MajIsoRegles.INACTIVITE_ACCUEIL_MS)
    }

    /**
     * Lance une passe dans un fil d'arrière-plan ; [fin] reçoit le résultat (sur ce fil).
     * [explicite] = l'utilisateur a demandé l'installation.
     */
    fun declencher(c: Context, cause: MajIsoRegles.Cause, explicite: Boolean = false, fin: (Resultat) -> Unit = {}) {
        val app = c.applicationContext
        if (!enCours.compareAndSet(false, true)) { fin(Resultat.OCCUPE); return }
        Thread {
            val res = try { passe(app, cause, explicite) } catch (e: Throwable) {
                MajIsoJournal.ecrire(app, "Passe interrompue (${e.javaClass.simpleName}: ${e.message ?: ""})")
                Resultat.ECHEC
            } finally { enCours.set(false) }
            try { fin(res) } catch (_: Throwable) {}
        }.apply { name = "majiso"; isDaemon = true; priority = Thread.MIN_PRIORITY }.start()
    }

    /** « Installer » dans la boîte de proposition : passe explicite, résultat annoncé. */
    fun mettreAJourMaintenant(activity: Activity) {
        declencher(activity, MajIsoRegles.Cause.MANUEL, true) { res ->
            activity.runOnUiThread {
                if (activity.isFinishing) return@runOnUiThread
                // La boîte vient d'être acceptée : on ne la repropose pas.
                if (res != Resultat.DISPONIBLE) MajIsoReglages.annoncer(activity, res)
            }
        }
    }

    private fun passe(c: Context, cause: MajIsoRegles.Cause, explicite: Boolean): Resultat {
        val etat = MajIsoEtat(c)
        val maintenant = System.currentTimeMillis()
        val reseau = PremierAiguillage.reseauValide(c)
        val v = MajIsoRegles.verifier(IsoMode.actif(c), etat.mode, cause, explicite, !etat.premiereFaite,
            reseau, maintenant, etat.derniereVerif, etat.prochainEssai)
        when (v) {
            MajIsoRegles.Verif.OUI -> {}
            MajIsoRegles.Verif.NON_PAS_RESEAU -> return Resultat.PAS_RESEAU
            // L'écran et l'accueil n'installent que la build déjà prête.
            MajIsoRegles.Verif.NON_INSTALLATION_SEULE -> {
                val d = etat.cible() ?: return Resultat.SANS_OBJET
                if (etat.pret != d.code || !archive(c, d.code).isFile) return Resultat.SANS_OBJET
                return installerSiMoment(c, etat, d, explicite)
            }
            else -> return Resultat.SANS_OBJET
        }
        MajIsoJournal.ecrire(c, "Vérification ($cause${if (explicite) ", demandée" else ""})")
        val installee = Updater.installedCode(c)
        val lu = try { interroger(c, installee) } catch (e: Exception) {
            echec(c, etat, "site injoignable (${e.javaClass.simpleName}: ${e.message ?: ""})")
            return Resultat.INJOIGNABLE
        }
        etat.derniereVerif = maintenant
        etat.premiereFaite = true
        etat.echecs = 0
        etat.prochainEssai = 0L
        val (d, notes) = lu
        val suite = MajIsoRegles.apresVerification(etat.mode, explicite, installee, d, etat.noires(), maintenant,
            abiConvient(d.abi), HOTE_SITE)
        when (suite) {
            MajIsoRegles.Suite.PREVENIR -> {
                etat.poserCible(d, notes)
                MajIsoJournal.ecrire(c, "Version ${d.code} (${d.nom}) disponible : proposée")
                return Resultat.DISPONIBLE
            }
            MajIsoRegles.Suite.TELECHARGER -> etat.poserCible(d, notes)
            else -> {
                // À jour, ou version refusée : rien à proposer.
                if (suite != MajIsoRegles.Suite.A_JOUR) MajIsoJournal.ecrire(c, "Version ${d.code} écartée : $suite")
                etat.effacerCible()
                nettoyer(c, -1L)
                return Resultat.A_JOUR
            }
        }

        // Téléchargement, repris là où le partiel s'est arrêté.
        val f = archive(c, d.code)
        nettoyer(c, d.code)
        if (etat.pret != d.code || !f.isFile) {
            val cm = c.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val facture = try { cm?.isActiveNetworkMetered == true } catch (_: Throwable) { false }
            dossier(c).mkdirs()
            val dejaLa = if (f.isFile) f.length() else 0L
            val t = MajIsoRegles.peutTelecharger(reseau, Probe.playing, facture, explicite,
                dossier(c).usableSpace + dejaLa, d.taille)
            when (t) {
                MajIsoRegles.Telechargement.OUI -> {}
                MajIsoRegles.Telechargement.PAS_RESEAU -> return Resultat.PAS_RESEAU
                MajIsoRegles.Telechargement.LECTURE -> {
                    MajIsoJob.planifierReessai(c, MajIsoRegles.DELAI_REPORT_MS)
                    return Resultat.REPORTE_LECTURE
                }
                MajIsoRegles.Telechargement.RESEAU_FACTURE -> {
                    MajIsoJournal.ecrire(c, "Réseau facturé : téléchargement laissé à une demande")
                    return Resultat.DISPONIBLE
                }
                MajIsoRegles.Telechargement.ESPACE_INSUFFISANT -> {
                    MajIsoJournal.ecrire(c, "Espace insuffisant pour ${d.taille} octets")
                    return Resultat.ESPACE
                }
            }
            val r = MajIsoTelechargement.telecharger(d.url, f, d.taille)
            MajIsoJournal.ecrire(c, "Téléchargement ${r.etat} : ${r.detail} (${r.octets} octets)")
            if (r.etat != MajIsoTelechargement.Etat.COMPLET) {
                echec(c, etat, "téléchargement ${r.etat}")
                return Resultat.ECHEC
            }
            val refus = controler(c, d, installee, f, r.sha256.orEmpty())
            if (refus != MajIsoRegles.Refus.AUCUN) {
                f.delete()
                echec(c, etat, "archive refusée : $refus")
                return Resultat.ECHEC
            }
            etat.pret = d.code
        }
        return installerSiMoment(c, etat, d, explicite)
    }

    private fun installerSiMoment(c: Context, etat: MajIsoEtat, d: MajIsoRegles.Distante, explicite: Boolean): Resultat {
        val pm = c.getSystemService(Context.POWER_SERVICE) as? PowerManager
        val ecranEteint = try { pm?.isInteractive == false } catch (_: Throwable) { false }
        val depuis = accueilDepuis
        val moment = MajIsoRegles.momentInstallation(explicite, Probe.playing, IsoMode.systemeAFaire(c),
            ecranEteint, depuis > 0L, SystemClock.uptimeMillis() - depuis)
        return when (moment) {
            MajIsoRegles.Moment.MAINTENANT -> installer(c, etat, d, explicite)
            MajIsoRegles.Moment.REPORTER_LECTURE -> {
                MajIsoJob.planifierReessai(c, MajIsoRegles.DELAI_REPORT_MS)
                Resultat.REPORTE_LECTURE
            }
            else -> {
                // Prête : installée à l'écran éteint, à l'accueil laissé 2 min, ou sur demande.
                MajIsoJournal.ecrire(c, "Version ${d.code} prête, installation reportée ($moment)")
                Resultat.DISPONIBLE
            }
        }
    }

    /** Demande le fichier de version au site : code installé et processeur en paramètres. */
    private fun interroger(c: Context, installee: Long): Pair<MajIsoRegles.Distante, String> {
        val u = URL_VERIF + "&code=$installee&abi=" +
            URLEncoder.encode(Build.SUPPORTED_ABIS.firstOrNull().orEmpty(), "UTF-8")
        val cx = URL(u).openConnection() as HttpURLConnection
        try {
            cx.connectTimeout = 10_000
            cx.readTimeout = 15_000
            val code = cx.responseCode
            if (code != HttpURLConnection.HTTP_OK) throw java.io.IOException("HTTP $code")
            val o = JSONObject(cx.inputStream.bufferedReader().use { it.readText() })
            val d = MajIsoRegles.Distante(
                code = o.getLong("code"),
                nom = o.optString("nom"),
                url = o.optString("url"),
                sha256 = o.optString("sha256"),
                taille = o.optLong("taille", 0L),
                abi = o.optString("abi", "arm"),
                canal = if (o.has("canal")) o.optString("canal") else null,
            )
            return d to o.optString("notes")
        } finally { runCatching { cx.disconnect() } }
    }

    /** L'archive convient au processeur : « arm » couvre les ABI arm, sinon le nom doit commencer pareil. */
    private fun abiConvient(abi: String): Boolean {
        val a = abi.trim().lowercase()
        if (a.isEmpty() || a == "all" || a == "universal") return true
        return Build.SUPPORTED_ABIS.any { it.lowercase().startsWith(a) }
    }

    private fun controler(c: Context, d: MajIsoRegles.Distante, installee: Long, f: File, sha: String): MajIsoRegles.Refus {
        val pm = c.packageManager
        val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES
            else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        val dehors = try { pm.getPackageArchiveInfo(f.path, flags) } catch (_: Throwable) { null }
        val dedans = try { pm.getPackageInfo(c.packageName, flags) } catch (_: Throwable) { null }
        val codeArchive = dehors?.let { if (Build.VERSION.SDK_INT >= 28) it.longVersionCode else @Suppress("DEPRECATION") it.versionCode.toLong() } ?: 0L
        return MajIsoRegles.controler(d, c.packageName, installee, empreintes(dedans),
            MajIsoRegles.Fichier(sha, f.length(), dehors?.packageName, codeArchive, empreintes(dehors)))
    }

    /** SHA-256 des certificats de signature d'un paquet (vide si illisible). */
    private fun empreintes(p: PackageInfo?): Set<String> {
        if (p == null) return emptySet()
        val sigs = try {
            if (Build.VERSION.SDK_INT >= 28) p.signingInfo?.apkContentsSigners?.toList()
            else @Suppress("DEPRECATION") p.signatures?.toList()
        } catch (_: Throwable) { null } ?: return emptySet()
        return sigs.map { s -> MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) } }.toSet()
    }

    /** Retire les archives d'autres versions (toutes si [garder] vaut -1). */
    private fun nettoyer(c: Context, garder: Long) {
        dossier(c).listFiles()?.filter { it.name != "maj-$garder.apk" }?.forEach { it.delete() }
    }

    private fun echec(c: Context, etat: MajIsoEtat, raison: String) {
        val n = etat.echecs + 1
        etat.echecs = n
        etat.prochainEssai = MajIsoRegles.prochainEssai(System.currentTimeMillis(), n)
        MajIsoJob.planifierReessai(c, MajIsoRegles.delaiReessai(n))
        MajIsoJournal.ecrire(c, "Échec $n : $raison ; nouvel essai dans ${MajIsoRegles.delaiReessai(n) / 60_000} min")
    }

    /** Écrit l'archive prête dans une session PackageInstaller et la valide ; la réponse arrive à [surResultat]. */
    private fun installer(c: Context, etat: MajIsoEtat, d: MajIsoRegles.Distante, explicite: Boolean): Resultat {
        val f = archive(c, d.code)
        if (!f.isFile) { etat.pret = 0L; return Resultat.ECHEC }
        val pi = c.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(c.packageName)
        params.setSize(f.length())
        val id = pi.createSession(params)
        try {
            pi.openSession(id).use { s ->
                s.openWrite("maj.apk", 0, f.length()).use { out ->
                    f.inputStream().use { it.copyTo(out, 64 * 1024) }
                    s.fsync(out)
                }
                etat.marquerInstallation(d.code, explicite, System.currentTimeMillis())
                val retour = PendingIntent.getBroadcast(c, 0x1125,
                    Intent(c, MajIsoResultReceiver::class.java).setAction(ACTION_RESULTAT),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
                s.commit(retour.intentSender)
            }
        } catch (e: Exception) {
            runCatching { pi.abandonSession(id) }
            etat.installationEchouee()
            echec(c, etat, "session d'installation (${e.javaClass.simpleName})")
            return Resultat.ECHEC
        }
        MajIsoJournal.ecrire(c, "Installation de la version ${d.code} lancée${if (explicite) " (demandée)" else ""}")
        return Resultat.INSTALLATION_LANCEE
    }

    /** Réponse d'Android à la session d'installation (via MajIsoResultReceiver). */
    fun surResultat(c: Context, i: Intent) {
        val etat = MajIsoEtat(c)
        // Les statuts de PackageInstaller ont les mêmes valeurs que MajIsoRegles.STATUT_*.
        val statut = i.getIntExtra(PackageInstaller.EXTRA_STATUS, MajIsoRegles.STATUT_ECHEC)
        val detail = i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()
        val code = etat.msgCode()
        val issue = MajIsoRegles.issueInstallation(statut, etat.explicite)
        MajIsoJournal.ecrire(c, "Résultat d'installation de $code : état $statut $detail -> $issue")
        when (issue) {
            MajIsoRegles.Issue.SUCCES -> {}
            MajIsoRegles.Issue.PROPOSER_BOITE -> {
                @Suppress("DEPRECATION")
                val boite = i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                boite?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)?.let { c.startActivity(it) }
            }
            MajIsoRegles.Issue.ABANDONNER_ET_REESSAYER -> {
                etat.installationEchouee()
                etat.refus = etat.refus + 1
                MajIsoJob.planifierReessai(c, MajIsoRegles.DELAI_REPORT_MS)
            }
            MajIsoRegles.Issue.REESSAYER -> {
                etat.installationEchouee()
                echec(c, etat, "installation refusée (état $statut)")
            }
            MajIsoRegles.Issue.ECHEC_DEFINITIF -> {
                etat.installationEchouee()
                if (code > 0L) etat.noircir(code, System.currentTimeMillis())
                etat.effacerCible()
                nettoyer(c, -1L)
            }
        }
    }

    /** Après le remplacement de l'app (MY_PACKAGE_REPLACED) : ménage et retour à l'écran si la MàJ venait de nous. */
    fun relancerApresMaj(c: Context) {
        val etat = MajIsoEtat(c)
        val installee = Updater.installedCode(c)
        val code = etat.msgCode()
        if (code <= 0L || code != installee) return
        MajIsoJournal.ecrire(c, "Version $installee installée")
        etat.effacerMsg()
        etat.effacerCible()
        etat.echecs = 0
        nettoyer(c, -1L)
        MajIsoJob.planifierPeriodique(c)
        val pm = c.packageManager
        val lancer = pm.getLeanbackLaunchIntentForPackage(c.packageName) ?: pm.getLaunchIntentForPackage(c.packageName)
        try { lancer?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)?.let { c.startActivity(it) } } catch (_: Exception) {}
    }
}
