package fr.alvonor.montv

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

object CrashReport {
    private const val API =
        "https://reports.example/montv/api.php?action=plantage"
    private const val MAX_TEXT = 30 * 1024
    private const val MAX_PENDING = 10
    /** Plafond réservé aux coupures : au-delà, on laisse la place aux plantages. */
    private const val MAX_PENDING_COUPURES = 6
    // 3 semaines : au-delà, un rapport en attente est abandonné.
    private const val MAX_AGE_MS = 3L * 7 * 24 * 3600 * 1000
    private const val SLOT_MS = 24L * 3600 * 1000

    @Volatile private var relancePrevue = false
    // Vrai une fois le rappel de retour du réseau inscrit.
    @Volatile private var reseauSuivi = false
    // Vrai une fois les motifs de sortie relevés à ce lancement.
    @Volatile private var sortiesRelevees = false
    /**
     * This is true once a gel trace is tied to an exit read at this launch. traiterTracePem then
     * skips reporting it.
     */
    @Volatile private var traceRattachee = false

    private val urlRe = Regex("(?i)\\b(?:https?|rtmp|rtsp|smb|ftp|sftp|nfs)://[^\\s\"'<>]+")
    private val credRe = Regex("(?i)(username|password|user|pass|pwd|token|key)=([^&\\s\"']+)")
    private val ipRe = Regex("\\b\\d{1,3}(?:\\.\\d{1,3}){3}(?::\\d+)?\\b")
    // Compteur pour départager des rapports produits à la même milliseconde :
    // sans lui, deux fichiers pouvaient porter le même nom et s'écraser.
    private val seq = AtomicInteger(0)
    private val anomalyLock = Any()
    /**
     * These statuses drop the report for good. A 413 is handled apart, by shrinking the body.
     */
    private val REFUS_DEFINITIFS = setOf(400, 405, 410, 414, 415, 422)

    private fun prefs(c: Context) =
        c.getSharedPreferences("montv", Context.MODE_PRIVATE)

    private fun dev(c: Context) = AccordsAppareil.prefs(c)

    private fun compter(c: Context, cause: String) {
        try {
            val ap = c.applicationContext
            val a = ap.getSharedPreferences("montv-anomalies", Context.MODE_PRIVATE)
            val k = "rap_" + cause
            // These counters are read back by compteur under the same "rap_" key. Any failure is
            // ignored.
            a.edit().putLong(k, a.getLong(k, 0L) + 1L).apply()
        } catch (_: Throwable) {
        }
    }

    /**
     * The directory is created on every call if it is missing.
     */
    internal fun dir(c: Context): File = File(c.filesDir, "plantages-en-attente").apply { mkdirs() }

    /** Rapports en attente, triés par nom : le nom commence par l'horodatage
     *  de création. */
    internal fun fichiers(d: File): List<File> =
        d.listFiles { f -> f.name.endsWith(".json") }?.sortedBy { it.name }.orEmpty()

    fun autorise(c: Context): Boolean =
        try {
            // This is true when the setting is absent or cannot be read.
            prefs(c).getBoolean("rapportsAuto", true)
        } catch (_: Exception) {
            true
        }

    internal fun installId(c: Context): String {
        var id = dev(c).getString("installId", null)
        if (id == null) {
            // The ID is 16 hex chars taken from a random UUID. It is created once and reused for
            // every report.
            id = UUID.randomUUID().toString().replace("-", "").take(16)
            dev(c).edit().putString("installId", id).apply()
        }
        return id
    }

    /** Efface les URL, les paramètres sensibles et les adresses. */
    fun scrub(s: String): String {
        var t = urlRe.replace(s) { "<" + it.value.substringBefore("://") + "-url>" }
        // The value stops at '&', so "token=abc&x=1" becomes "token=<..>&x=1".
        t = credRe.replace(t) { "${it.groupValues[1]}=<..>" }
        t = ipRe.replace(t, "<ip>")
        return t
    }

    private fun base(c: Context, type: String): JSONObject {
        return JSONObject().apply {
            put("type", type)
            put("version_code", BuildConfigCompat.versionCode(c))
            put("version_name", BuildConfigCompat.versionName(c))
            put("fabricant", android.os.Build.MANUFACTURER ?: "")
            put("modele", android.os.Build.MODEL ?: "")
            put("appareil", android.os.Build.DEVICE ?: "")
            put("android", android.os.Build.VERSION.RELEASE ?: "")
            put("sdk", android.os.Build.VERSION.SDK_INT)
            put("tv", try { Device.isTv(c) } catch (_: Exception) { false })
            put("installation", installId(c))
            put("profil", DeviceInfo.profile(c))
            put("variante", "x86")
            put("langue", StatsUsage.langue(c))
            put("type_appareil", StatsUsage.type(c))
            put("emulateur", StatsUsage.emulateur())
            put("produit", android.os.Build.PRODUCT ?: "")
        }
    }

    internal fun recentLog(): String {
        // Dernières lignes logcat de l'application et des plantages, nettoyées.
        var p: Process? = null
        try {
            // The "-d" option dumps and exits, "-t 250" keeps the last 250 lines, and "*:S"
            // silences every tag not listed.
            p = ProcessBuilder(
                "logcat", "-d", "-t", "250", "-v", "time",
                "MonTVDiag:I", "MonTV:I", "AndroidRuntime:E", "libc:F", "DEBUG:F", "*:S"
            ).redirectErrorStream(true).start()
            val text = p.inputStream.bufferedReader().use { it.readText() }
            // The output is read to the end before waiting, so a full pipe cannot block the child
            // process.
            p.waitFor()
            // The text is scrubbed before truncation, and only the last 12 KB is kept.
            return scrub(text).takeLast(12 * 1024)
        } catch (_: Throwable) {
            return ""
        } finally {
            try { p?.destroy() } catch (_: Throwable) {}
        }
    }

    /** Gravité d'un rapport d'après son nom de fichier ou son type :
     *  coupure 0, anomalie 1, le reste 2. */
    private fun gravite(nomOuType: String): Int = when {
        nomOuType.endsWith("coupure.json") || nomOuType == "coupure" -> 0
        nomOuType.endsWith("anomalie.json") || nomOuType == "anomalie" -> 1
        else -> 2
    }

    /** false si le rapport n'a pas pu être posé : l'appelant ne doit pas
     *  considérer la nouvelle comme remontée. */
    private fun save(c: Context, j: JSONObject): Boolean = saveFichier(c, j) != null

    /** Même écriture, mais on rend le fichier posé, ou null en cas d'échec. */
    private fun saveFichier(c: Context, j: JSONObject): File? {
        try {
            val d = dir(c)
            val present = fichiers(d)
            // A missing type gives "", which gravite treats as the most severe level (2).
            val arrivant = j.optString("type")
            // Les coupures ont leur propre plafond, plus bas, pour laisser la
            // place aux plantages.
            if (arrivant == "coupure" && present.size >= MAX_PENDING_COUPURES) {
                compter(c, "perdu_plafond")
                return null
            }
            if (present.size >= MAX_PENDING) {
                // Pour faire de la place, on supprime les plus anciens
                // rapports qui ne sont pas plus graves que le nouveau.
                val aLiberer = present.size - MAX_PENDING + 1
                // The files come sorted by name, so these are the oldest ones of equal or lower
                // gravity. A coupure (0) can only evict coupures, while a java or native report
                // (2) can evict anything.
                val aEvincer = present
                    .filter { gravite(it.name) <= gravite(arrivant) }
                    .take(aLiberer)
                // S'il n'y a pas assez de place sans jeter plus grave qu'elle,
                // la nouvelle est écartée : un plantage ne s'efface jamais au
                // profit d'une coupure ou d'une anomalie.
                if (aEvincer.size < aLiberer) {
                    compter(c, "perdu_plafond")
                    return null
                }
                aEvincer.forEach { if (it.delete()) compter(c, "perdu_evince") }
            }
            // The name is "<millis>-<seq>-<type>.json". fichiers sorts on it to send the oldest
            // first, envoyer reads the prefix before the first '-' as the creation time, and
            // gravite reads the "-<type>.json" ending.
            val nom = "${System.currentTimeMillis()}-${seq.incrementAndGet() % 1000}-$arrivant"
            // Écriture atomique : un process tué en pleine écriture ne doit
            // pas laisser un JSON tronqué dans la file.
            val tmp = File(d, "$nom.tmp")
            try {
                tmp.writeText(j.toString())
            } catch (e: Throwable) {
                tmp.delete()
                throw e
            }
            // Le fichier .json n'existe que s'il est complet.
            val cible = File(d, "$nom.json")
            // The .tmp is removed so it does not linger until nettoyerTmp.
            if (!tmp.renameTo(cible)) {
                tmp.delete()
                compter(c, "perdu_ecriture")
                return null
            }
            return cible
        } catch (_: Throwable) {
            compter(c, "perdu_ecriture")
            return null
        }
    }

    fun coupure(c: Context, r: RemonteeCoupures.Rapport) {
        try {
            if (!autorise(c)) return
            val ap = c.applicationContext
            Log.i("MonTVDiag", "Remontée [${r.nature}] : ${r.resume} " + r.json())
            val t = Thread {
                try {
                    val j = base(ap, "coupure").apply {
                        put("fil", "")
                        put("exception", r.resume.take(300))
                        put("pile", "")
                        put("contexte", "")
                        put("coupure", JSONObject(r.json()))
                        put("rapport", UUID.randomUUID().toString().replace("-", "").take(12))
                    }
                    // A report that could not be saved triggers no send.
                    if (save(ap, j)) sendPending(ap)
                } catch (_: Throwable) {
                }
            }
            t.isDaemon = true
            t.priority = Thread.MIN_PRIORITY
            t.start()
        } catch (_: Throwable) {
        }
    }

    /** Envoie un rapport de test de connexion ; fin reçoit vrai si le rapport
     *  a quitté la file. Appelé sur un fil de fond. */
    fun diagnosticConnexion(c: Context, resume: String, fin: (Boolean) -> Unit) {
        val ap = c.applicationContext
        // When reports are refused, fin runs on the caller's thread. Otherwise it runs on the
        // background thread.
        if (!autorise(ap)) { fin(false); return }
        val t = Thread {
            var envoye = false
            try {
                val j = base(ap, "anomalie").apply {
                    put("fil", "")
                    put("exception", scrub("Anomalie tester-connexion : $resume").take(600))
                    put("pile", "")
                    put("contexte", recentLog())
                }
                if (save(ap, j)) {
                    sendPending(ap)
                    // Le rapport n'est tenu pour envoyé que s'il n'est plus
                    // dans la file.
                    envoye = fichiers(dir(ap)).none {
                        it.name.endsWith("-anomalie.json") &&
                            it.readText().contains("tester-connexion")
                    }
                }
            } catch (_: Throwable) {}
            fin(envoye)
        }
        t.isDaemon = true
        t.start()
    }

    fun anomaly(c: Context, code: String, detail: String, stack: String = "", site: String = "") {
        try {
            if (!autorise(c)) return
            val ap = c.applicationContext
            val a = ap.getSharedPreferences("montv-anomalies", Context.MODE_PRIVATE)
            val now = System.currentTimeMillis()
            val jour = now / SLOT_MS
            // Une même anomalie (code et site) n'est signalée qu'une fois par jour.
            val k = "k_" + Integer.toHexString((code + "|" + site).hashCode())
            synchronized(anomalyLock) {
                val memeJour = a.getLong("day", 0) == jour
                val n = if (memeJour) a.getInt("n", 0) else 0
                // At most 8 anomalies are kept per day slot. The slot is the day count since the
                // epoch, in UTC.
                if (n >= 8) { compter(ap, "perdu_plafond"); return }
                // This is a sliding 24 h window per signature, unlike the calendar slot used for
                // the daily count.
                if (now - a.getLong(k, 0) < SLOT_MS) { compter(ap, "repete_jour"); return }
                val e = a.edit()
                // Au changement de jour, on purge les signatures de plus de
                // deux jours.
                if (!memeJour) {
                    for ((cle, valeur) in a.all) {
                        // Only Long values under "k_" are signatures. "day" and "n" are kept.
                        if (cle.startsWith("k_") && valeur is Long && now - valeur > 2 * SLOT_MS) {
                            e.remove(cle)
                        }
                    }
                }
                e.putLong("day", jour).putInt("n", n + 1).putLong(k, now).apply()
            }
            Log.w("MonTVDiag", "Anomalie signalée [$code] : $detail")
            val t = Thread {
                try {
                    // Le journal est relevé en 3 s au plus : au-delà, la
                    // remontée part sans lui.
                    val contexte = avecDelai(3000L) { recentLog() } ?: "journal non relevé (appareil saturé)"
                    val j = base(ap, "anomalie").apply {
                        put("fil", "")
                        put("exception", scrub("Anomalie $code : $detail").take(300))
                        put("pile", scrub(stack).take(MAX_TEXT))
                        put("contexte", contexte)
                    }
                    // The queue is sent even if this report could not be saved.
                    save(ap, j)
                    sendPending(ap)
                } catch (_: Throwable) {
                }
            }
            t.isDaemon = true
            t.priority = if (PemRegles.anomalieUrgente(code)) Thread.NORM_PRIORITY else Thread.MIN_PRIORITY
            t.start()
        } catch (_: Throwable) {
        }
    }

    fun onJavaCrash(c: Context, thread: Thread, e: Throwable) {
        // This stays false if both the full and the minimal save fail. In that case javaRapporteAt
        // is not updated, and the next launch may report the crash as "java-sans-rapport".
        var sauve = false
        try {
            val sw = StringWriter()
            e.printStackTrace(PrintWriter(sw))
            val j = base(c, "java").apply {
                put("fil", thread.name)
                put("exception", scrub("${e.javaClass.name}${e.message?.let { ": $it" } ?: ""}").take(300))
                put("pile", scrub(sw.toString()).take(MAX_TEXT))
                put("contexte", recentLog())
            }
            sauve = save(c, j)
        } catch (e1: Throwable) {
            try {
                // Minimal si la pile complète échoue à se construire
                val j = JSONObject().apply {
                    put("type", "java")
                    put("version_code", BuildConfigCompat.versionCode(c))
                    put("fil", thread.name)
                    put("exception", e.javaClass.name.take(300))
                    put("pile", "")
                    put("contexte", "rapport minimal : ${e1.javaClass.name}")
                    put("installation", installId(c))
                }
                sauve = save(c, j)
            } catch (_: Throwable) {
            }
        }
        if (sauve) {
            // commit() et non apply() : le processus est sur le point de
            // mourir, la marque doit être écrite avant.
            try { dev(c).edit().putLong("javaRapporteAt", System.currentTimeMillis()).commit() }
            catch (_: Throwable) {}
        }
        try {
            dev(c).edit().putBoolean("crashNotice", true).commit()
        } catch (_: Throwable) {
        }
        // Tentative d'envoi immédiate, attendue 2,5 s au plus ; le renvoi au
        // prochain lancement reste le filet de sécurité.
        val t = Thread { sendPending(c) }
        t.isDaemon = true
        t.start()
        try {
            // This blocks the crashing thread for at most 2.5 s while the queue is sent. An
            // interrupt only ends the wait early.
            t.join(2500)
        } catch (_: InterruptedException) {
        }
    }

    /** Appelé au lancement. @return vrai si un plantage du lancement
     *  précédent a été relevé et que les rapports sont autorisés. */
    fun onStart(c: Context): Boolean {
        val ap = c.applicationContext
        // Plantage Java marqué par onJavaCrash, sinon sorties anormales
        // relevées par le système depuis la dernière passe.
        val extraJava = dev(ap).getBoolean("crashNotice", false)
        // When the Java mark is set, the second operand is skipped: exit reasons are not read at
        // this launch, exitCheckedAt stays as it was, and those exits are handled at the next
        // launch instead.
        val recent = extraJava || collectExitReasons(ap)
        if (recent) dev(ap).edit().putBoolean("crashNotice", false).apply()
        // This must run after collectExitReasons. It depends on sortiesRelevees and
        // traceRattachee, which only that pass sets, and it returns early when the exit reasons
        // were not read.
        try { traiterTracePem(ap) } catch (_: Throwable) {}
        try { signalerCoupuresPerdues(ap) } catch (_: Throwable) {}
        try { Log.i("MonTVDiag", "Remontée : rapports " + bilanLocal(ap)) } catch (_: Throwable) {}
        val t = Thread { sendPending(ap) }
        t.isDaemon = true
        t.start()
        surRetourReseau(ap)
        return recent && autorise(ap)
    }

    /** Signale les coupures comptées dans une fenêtre restée ouverte : le
     *  processus s'est arrêté avant de la fermer. */
    private fun signalerCoupuresPerdues(ap: Context) {
        val rem = ap.getSharedPreferences("montv-remontee", Context.MODE_PRIVATE)
        val nb = rem.getLong("ouv_nb", 0)
        val sonde = rem.getLong("ouv_sonde", 0)
        // La clé d'ouverture peut exister seule : elle est retirée aussi.
        if (nb <= 0 && sonde <= 0 && rem.getLong("ouv_at", 0) == 0L) return
        rem.edit().remove("ouv_nb").remove("ouv_at").remove("ouv_sonde").apply()
        if (nb > 0) {
            compter(ap, "perdu_fenetre")
            anomaly(ap, "coupures-non-remontees",
                "$nb coupure(s) comptée(s) dans une fenêtre ouverte, jamais remontées : le " +
                    "processus s'est arrêté avant la fermeture de la fenêtre (analyses de fond " +
                    "refusées en plus : $sonde)", site = "fenetre")
        }
    }

    private fun fichierTracePem(c: Context) = File(c.noBackupFilesDir, "pem-gel.txt")

    /** Trace de gel d'une prise en main laissée par un lancement précédent :
     *  signalée si elle n'est pas terminée et n'a été rattachée à aucune
     *  sortie relevée, puis effacée. */
    private fun traiterTracePem(c: Context) {
        // Sans relève des sorties à ce lancement, on ne peut savoir si la
        // trace a déjà été rattachée.
        if (!sortiesRelevees) return
        val f = fichierTracePem(c)
        if (!f.exists()) return
        try {
            if (!traceRattachee) {
                // The trace text is capped at 6144 chars.
                val texte = f.readText().take(6144)
                if (!PemTrace.terminee(texte)) {
                    anomaly(c, "gel-session-distante", "gel du fil principal non terminé pendant une prise en main, sans fermeture du processus relevée (trace d'un lancement précédent)", texte, site = "orphelin")
                }
            }
        } catch (_: Throwable) {
        }
        // The trace file is deleted after the check, whether or not it was reported.
        try { f.delete() } catch (_: Throwable) {}
    }

    /** Relève les motifs pour lesquels le processus précédent a disparu et
     *  remonte les sorties anormales. @return vrai si au moins un plantage
     *  natif ou un gel a été relevé à cette passe. */
    @Suppress("DEPRECATION")
    private fun collectExitReasons(c: Context): Boolean {
        // These are set before the SDK check. Below API 30, traiterTracePem still runs and sees no
        // trace tied to any exit.
        sortiesRelevees = true
        traceRattachee = false
        if (android.os.Build.VERSION.SDK_INT < 30) return false
        val am = c.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val since = dev(c).getLong("exitCheckedAt", 0L)
        val now = System.currentTimeMillis()
        // The start point is recorded without reading any exits, so exits from before installation
        // are never reported.
        if (since == 0L) {
            // Première passe après l'installation : on prend le départ sans
            // remonter l'historique.
            dev(c).edit().putLong("exitCheckedAt", now).apply()
            return false
        }
        try {
            var crashTrouve = false
            val exits = try {
                // Only the 10 most recent exits are read.
                am.getHistoricalProcessExitReasons(c.packageName, 0, 10) ?: emptyList()
            } catch (_: Exception) { emptyList() }
            for (info in exits) {
                // Exits at or before the last check were handled in an earlier pass.
                if (info.timestamp <= since) continue
                // Le résumé d'état écrit par le processus n'est retenu que
                // s'il porte la marque d'une prise en main.
                val sessionDistante = try {
                    info.getProcessStateSummary()
                        ?.toString(Charsets.UTF_8)
                        ?.takeIf { it.startsWith("pem:") }
                } catch (_: Throwable) { null }
                val trace = try {
                    val f = fichierTracePem(c)
                    // La trace ne vaut que si elle se rattache à cette sortie.
                    if (f.exists() && PemTrace.rattachee(f.lastModified(), info.timestamp))
                        f.readText().take(6144)
                    else null
                } catch (_: Throwable) { null }
                if (trace != null) traceRattachee = true
                val type = when (info.reason) {
                    ApplicationExitInfo.REASON_CRASH_NATIVE -> "natif"
                    ApplicationExitInfo.REASON_ANR -> "gel"
                    else -> null
                }
                if (type == null) {
                    // Un plantage Java sans rapport écrit récemment : le plus
                    // souvent un manque de mémoire. Sans rapport du tout, seul
                    // un plantage postérieur à la dernière mise à jour compte.
                    val rapporteAt = dev(c).getLong("javaRapporteAt", 0L)
                    val majApp = try { c.packageManager.getPackageInfo(c.packageName, 0).lastUpdateTime } catch (_: Throwable) { 0L }
                    val traceJavaUtile = rapporteAt != 0L || info.timestamp >= majApp
                    if (info.reason == ApplicationExitInfo.REASON_CRASH &&
                        info.timestamp - rapporteAt > 30 * 1000L && traceJavaUtile) {
                        val pile = try {
                            val f = CrashLog.file(c)
                            if (f.exists()) f.readText().takeLast(4000) else null
                        } catch (_: Throwable) { null }
                        anomaly(c, "java-sans-rapport", "plantage Java sans rapport écrit (manque de mémoire probable ; mémoire ${info.pss / 1024} Mo, résidente ${info.rss / 1024} Mo, importance ${info.importance})", scrub(pile ?: ""), site = "crash")
                    }
                    val motif = when (info.reason) {
                        ApplicationExitInfo.REASON_UNKNOWN -> "pour une raison non précisée par le système"
                        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "au démarrage (initialisation impossible)"
                        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "pour usage excessif de ressources"
                        ApplicationExitInfo.REASON_SIGNALED -> "par un signal (processus tué de l'extérieur, état ${info.status})"
                        ApplicationExitInfo.REASON_LOW_MEMORY -> "faute de mémoire"
                        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "parce qu'un service dont elle dépendait est mort"
                        ApplicationExitInfo.REASON_OTHER -> "pour une raison non précisée par le système"
                        else -> null
                    }
                    if (motif != null &&
                        (info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE ||
                            sessionDistante != null)
                    ) {
                        // Android a fermé l'application alors qu'elle servait.
                        anomaly(c, "fermee-par-android", "application fermée par Android $motif alors qu'elle servait (importance ${info.importance}, mémoire ${info.pss / 1024} Mo, résidente ${info.rss / 1024} Mo) ${scrub(info.description ?: "")}${if (sessionDistante != null) " [prise en main en cours : $sessionDistante]" else ""}", trace ?: "", site = info.reason.toString())
                    } else if (sessionDistante != null && info.reason != ApplicationExitInfo.REASON_CRASH) {
                        anomaly(c, "fin-session-distante", "processus terminé pendant une prise en main (raison ${info.reason}, importance ${info.importance}, $sessionDistante)", trace ?: "", site = "r${info.reason}")
                    } else if (trace != null && info.reason == ApplicationExitInfo.REASON_CRASH) {
                        anomaly(c, "gel-session-distante", "gel puis plantage Java pendant une prise en main", trace, site = "crash")
                    }
                    continue
                }
                crashTrouve = true
                // Un rapport minimal est posé tout de suite ; le rapport
                // complet (trace et journal) le remplace une fois écrit.
                val fichierMinimal = try {
                    val j = base(c, type).apply {
                        put("exception", scrub(info.description ?: type).take(300))
                        put("pile", "")
                        put("contexte", "importance=${info.importance} pss=${info.pss}kB rss=${info.rss}kB\nsession_distante=${sessionDistante ?: "non"}\nrapport minimal (trace et journal non relevés)")
                    }
                    saveFichier(c, j)
                } catch (_: Throwable) { null }
                val filRapportComplet = Thread {
                    // This stays null when the system gives no trace for this exit.
                    var mort: String? = null
                    try {
                        mort = info.traceInputStream?.bufferedReader()?.use { r -> LecturesBornees.lire(r, MAX_TEXT) }
                    } catch (_: Throwable) {
                    }
                    try {
                        val t = mort.orEmpty()
                        // Le journal est relevé en 3 s au plus : au-delà, la
                        // remontée part sans lui.
                        val log = avecDelai(3000L) { recentLog() } ?: "journal non relevé"
                        val j = base(c, type).apply {
                            put("exception", scrub(info.description ?: type).take(300))
                            // When a trace is present, 6 KB of the stack budget goes to it,
                            // because the trace (at most 6144 chars) is added to contexte.
                            put("pile", scrub(t).take(MAX_TEXT - if (trace != null) 6 * 1024 else 0))
                            put("contexte", "importance=${info.importance} pss=${info.pss}kB rss=${info.rss}kB\nsession_distante=${sessionDistante ?: "non"}\n${trace?.let { scrub(it) + "\n" } ?: ""}$log")
                        }
                        // Le rapport minimal n'est retiré qu'une fois le
                        // complet posé ; sinon c'est lui qui part.
                        val remplace = synchronized(this) {
                            // Minimal déjà parti : le complet ferait doublon.
                            if (fichierMinimal != null && !fichierMinimal.exists()) false
                            else if (save(c, j)) {
                                fichierMinimal?.let { try { it.delete() } catch (_: Throwable) {} }
                                true
                            } else false
                        }
                        if (remplace || fichierMinimal != null) sendPending(c)
                    } catch (_: Throwable) {
                    }
                }
                filRapportComplet.isDaemon = true
                filRapportComplet.priority = Thread.MIN_PRIORITY
                filRapportComplet.start()
            }
            return crashTrouve
        } finally {
            // This also runs when the loop throws, so the same exits are not read again.
            dev(c).edit().putLong("exitCheckedAt", now).apply()
        }
    }

    /** Au retour du réseau, la file se rejoue sans attendre le prochain
     *  lancement. Tolère l'absence de permission réseau-état. */
    private fun surRetourReseau(app: Context) {
        if (reseauSuivi) return
        try {
            val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    val t = Thread {
                        try {
                            sendPending(app)
                        } catch (_: Throwable) {
                        }
                    }
                    t.isDaemon = true
                    t.priority = Thread.MIN_PRIORITY
                    t.start()
                }
            })
            // This is set only after registration succeeds, so a failed registration is tried
            // again at the next onStart.
            reseauSuivi = true
        } catch (_: Throwable) {
        }
    }

    /** Envoie un par un les rapports en attente. L'envoi s'arrête à la
     *  première panne réseau ; les rapports gardés sont retentés plus tard. */
    @Synchronized
    internal fun sendPending(c: Context) {
        // This deletes everything in the directory, .tmp files included.
        if (!autorise(c)) {
            // Rapports refusés : ceux déjà en attente sont effacés aussi.
            (dir(c).listFiles() ?: emptyArray()).forEach { it.delete() }
            return
        }
        val d = dir(c)
        try { nettoyerTmp(c, d) } catch (_: Throwable) {}
        var reporte = false
        // Files are taken in name order, so the oldest report goes first.
        for (f in fichiers(d)) {
            when (envoyer(c, f)) {
                Issue.ENVOYE -> {
                    f.delete()
                    compter(c, "envoye")
                }
                // Une charge définitivement inacceptable ne doit jamais
                // bloquer les suivantes — on la jette et on passe à la suite.
                Issue.ABANDONNE -> f.delete()
                // A kept file does not stop the others. It only schedules a new pass.
                Issue.GARDE -> reporte = true
                // Réseau coupé : inutile d'insister, on laisse tous les
                // fichiers intacts pour la prochaine fois.
                Issue.ARRET -> {
                    reporte = true
                    break
                }
            }
        }
        // Réseau coupé ou rapport gardé : un nouvel essai est programmé.
        if (reporte) programmerRelance(c)
    }

    private fun poster(body: ByteArray): Reponse {
        val conn = URL(API).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.outputStream.use { it.write(body) }
            val code = conn.responseCode
            // For codes of 400 or more, the body is read from errorStream. It is empty if no
            // stream is given.
            val flux = if (code < 400) conn.inputStream else conn.errorStream
            val s = try {
                flux?.bufferedReader()?.use { it.readText() } ?: ""
            } catch (_: Exception) {
                ""
            }
            return Reponse(code, s.take(2000))
        } finally {
            try { conn.disconnect() } catch (_: Throwable) { }
        }
    }

    /** Envoi d'un rapport stocké. Sa date est dans le nom du fichier : un
     *  rapport trop vieux est abandonné sans être envoyé. */
    private fun envoyer(c: Context, f: File): Issue {
        // If the prefix is not a number, the file's modification time is used as its age.
        val stampVal = f.name.substringBefore('-').toLongOrNull() ?: f.lastModified()
        if (System.currentTimeMillis() - stampVal > MAX_AGE_MS) {
            compter(c, "perdu_expire")
            return Issue.ABANDONNE
        }
        var body = try {
            f.readBytes()
        } catch (_: Throwable) {
            // Un rapport illisible reste en file.
            return Issue.GARDE
        }
        // There are at most 6 posts per file. Each 413 shrinks the body and tries again, and a 6th
        // 413 ends in the abandon below.
        repeat(6) {
            val r = try {
                poster(body)
            } catch (_: Exception) {
                // An exception here stops the whole queue pass, not just this file.
                return Issue.ARRET // réseau coupé : on garde tous les fichiers
            }
            if (r.code !in 200..299) {
                // 413 : corps trop gros ; on le réduit, on le réécrit et on
                // réessaie.
                if (r.code == 413) {
                    val allege = reduire(body) ?: run {
                        // Plus rien à réduire : le rapport est rejeté.
                        compter(c, "perdu_rejet")
                        return Issue.ABANDONNE
                    }
                    body = allege
                    ecrireAtomique(f, body)
                    // This goes on to the next attempt with the reduced body.
                    return@repeat
                }
                return when {
                    r.code in REFUS_DEFINITIFS -> {
                        compter(c, "perdu_rejet")
                        Issue.ABANDONNE
                    }
                    else -> Issue.ARRET
                }
            }
            // The markers are looked for in the first 2000 chars of the response only.
            if (Regex("\"ok\"\\s*:\\s*true").containsMatchIn(r.texte)) {
                if (Regex("\"stocke\"\\s*:\\s*false").containsMatchIn(r.texte)) {
                    // Reçu mais pas stocké : plafond atteint côté serveur
                    // (abandon), version refusée (on garde), sinon abandon.
                    if (r.texte.contains("\"plafond\"")) {
                        compter(c, "perdu_plafond_serveur")
                        return Issue.ABANDONNE
                    }
                    if (r.texte.contains("\"raison\":\"version\"")) {
                        return Issue.GARDE
                    }
                    compter(c, "perdu_plafond_serveur")
                    return Issue.ABANDONNE
                }
                return Issue.ENVOYE
            }
            // Réponse 2xx hors forme connue : on conserve le rapport pour la
            // prochaine relève au lieu de l'effacer sans preuve.
            return Issue.ARRET
        }
        compter(c, "perdu_rejet")
        return Issue.ABANDONNE
    }

    /** Corps réduit si quelque chose était réductible, sinon null : la pile
     *  et le contexte de plus de 1 Ko sont ramenés à leur moitié la plus
     *  récente. */
    private fun reduire(body: ByteArray): ByteArray? {
        return try {
            val j = JSONObject(String(body, Charsets.UTF_8))
            val champs = arrayOf("pile", "contexte")
            var touche = false
            for (cle in champs) {
                val s = j.optString(cle, "")
                if (s.length > 1024) {
                    // The end of the text is kept. For example, 3000 chars become their last 1500.
                    // Fields of 1024 chars or fewer are left as they are.
                    j.put(cle, s.takeLast(s.length / 2))
                    touche = true
                }
            }
            // A null result here leads envoyer to abandon the report.
            if (touche) j.toString().toByteArray(Charsets.UTF_8) else null
        } catch (_: Throwable) {
            null
        }
    }

    /** Remplace le fichier réduit, en atomique comme la pose du rapport : un
     *  arrêt entre les deux ne laisse qu'un fichier .tmp écarté à la relance. */
    private fun ecrireAtomique(f: File, b: ByteArray) {
        try {
            val tmp = File(f.parentFile, "${f.name}.tmp")
            // If the rename fails, the old file stays unreduced. The reduced body is still used
            // for the remaining attempts.
            tmp.writeBytes(b)
            if (!tmp.renameTo(f)) tmp.delete()
        } catch (_: Throwable) {
        }
    }

    /** Supprime les .tmp abandonnés depuis plus de 10 minutes, assez tard
     *  pour ne pas toucher une écriture encore en cours. */
    private fun nettoyerTmp(c: Context, d: File) {
        val cutoff = System.currentTimeMillis() - 10 * 60 * 1000L
        // A removed .tmp is counted as a write loss.
        d.listFiles { f -> f.name.endsWith(".tmp") && f.lastModified() < cutoff }
            ?.forEach { if (it.delete()) compter(c, "perdu_ecriture") }
    }

    private fun programmerRelance(app: Context) {
        // Only one delayed retry is pending at a time. The flag is cleared when the retry runs, or
        // when posting it fails.
        if (relancePrevue) return
        relancePrevue = true
        try {
            // The retry fires 10 minutes later on the main looper, then sends from a background
            // thread.
            Handler(Looper.getMainLooper()).postDelayed({
                relancePrevue = false
                val t = Thread {
                    try {
                        sendPending(app)
                    } catch (_: Throwable) {
                    }
                }
                t.isDaemon = true
                t.priority = Thread.MIN_PRIORITY
                t.start()
            }, 10 * 60 * 1000L)
        } catch (_: Throwable) {
            relancePrevue = false
        }
    }

    fun enAttente(c: Context): Int = try { fichiers(dir(c)).size } catch (_: Throwable) { 0 }

    /** Bilan des rapports envoyés, en attente et perdus, par cause. */
    fun bilanLocal(c: Context): String = try {
        val ap = c.applicationContext
        val a = ap.getSharedPreferences("montv-anomalies", Context.MODE_PRIVATE)
        val rem = ap.getSharedPreferences("montv-remontee", Context.MODE_PRIVATE)
        "en attente ${enAttente(ap)}, envoyés ${compteur(a,"envoye")} ; perdus : plafond ${compteur(a,"perdu_plafond")+ rem.getLong("plafonnees", 0)}, évincés ${compteur(a,"perdu_evince")}, expirés ${compteur(a,"perdu_expire")}, refusés ${compteur(a,"perdu_rejet")+ compteur(a,"perdu_plafond_serveur")}, écriture ${compteur(a,"perdu_ecriture")}, fenêtres de coupures ${compteur(a,"perdu_fenetre")} ; même anomalie déjà signalée ${compteur(a,"repete_jour")}"
    } catch (_: Throwable) {
        "illisible"
    }

    private fun compteur(a: SharedPreferences, cause: String) = a.getLong("rap_" + cause, 0L)

    /**
     * ENVOYE and ABANDONNE delete the file. GARDE keeps it and moves on, while ARRET keeps it and
     * ends the pass.
     */
    private enum class Issue { ENVOYE, ABANDONNE, GARDE, ARRET }

    private class Reponse(val code: Int, val texte: String)
}
