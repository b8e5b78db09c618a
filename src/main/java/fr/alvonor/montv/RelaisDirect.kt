package fr.alvonor.montv

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * Relais HTTP local qui sert un flux MPEG-TS direct au lecteur et masque
 * les coupures du fournisseur en rouvrant la connexion amont.
 */
class RelaisDirect private constructor(
    private val serveur: ServerSocket,
    private val journal: (String) -> Unit,
    private val delais: LongArray,
    private val masqueMaxMs: Long,
    private val lectureMs: Int,
    private val connexionMs: Int,
    private val lutte: Lutte?,
) {
    private val jeton: String = ByteArray(16).also { SecureRandom().nextBytes(it) }
        .joinToString("") { "".format(it) }

    /** id -> URL réelle. */
    private val entrees = ConcurrentHashMap<Int, String>()
    private val compteurId = AtomicInteger(0)
    private val ferme = AtomicBoolean(false)

    /**
     * Génération de coupure. Chaque appel à couperLecture l'avance : une
     * connexion acceptée avant ne peut plus prendre la main.
     */
    private val coupures = AtomicLong(0)
    private val enCours = AtomicReference<Lecture?>(null)

    /** Adresses dont la réponse n'est pas un flux MPEG-TS : à lire en direct. */
    private val directForce = java.util.Collections.newSetFromMap(
        ConcurrentHashMap<String, Boolean>()
    )

    val coupuresMasquees = AtomicLong()
    val coupuresNonMasquees = AtomicLong()
    val msMasquesMax = AtomicLong()
    val connexionsAmont = AtomicLong()
    val amontOuvertes = AtomicInteger()
    val amontOuvertesMax = AtomicInteger()
    val octetsServis = AtomicLong()
    val requetes = AtomicLong()
    /** Dernier statut reçu du fournisseur, 0 avant tout, -1 si connexion tombée. */
    val dernierCodeFournisseur = AtomicInteger(0)
    /** Coupures du fournisseur constatées depuis le démarrage, masquées ou non. */
    val coupuresVues = AtomicLong()

    /** Passé à chaque nouveau recolleur. */
    @Volatile var departBordMs: Int = 0

    /** Durée de la dernière coupure constatée, masquée ou non. */
    @Volatile var derniereCoupureMs: Long = 0L
        private set
    /** Vrai entre une coupure et sa reprise. */
    @Volatile var enReconnexion: Boolean = false
        private set
    /** Recolleur de la dernière lecture. Null avant la première. */
    @Volatile var recolleur: TsRecolleur? = null
        private set

    val port: Int
        get() = serveur.localPort

    fun resume(): String {
        val jetes = recolleur?.paquetsJetes ?: 0L
        return "masquées=${coupuresMasquees.get()} non masquées=${coupuresNonMasquees.get()}" +
            " plus longue=${msMasquesMax.get()} ms connexions=${connexionsAmont.get()}" +
            " simultanées max=${amontOuvertesMax.get()} jetés=$jetes" +
            " sauts d'horodatage=${recolleur?.discontinuites ?: 0}"
    }

    @Volatile private var accepteur: Thread? = null

    private fun lancer() {
        val thread = Thread({
            while (!ferme.get()) {
                val s = try {
                    serveur.accept()
                } catch (e: IOException) {
                    if (ferme.get()) return@Thread
                    try {
                        Thread.sleep(50)
                    } catch (ie: InterruptedException) {
                        return@Thread
                    }
                    continue
                }
                // Coupure en vigueur au moment où ce lecteur frappe : c'est son ancre.
                val gen = coupures.get()
                val fil = Thread({
                    val lecture = Lecture(s)
                    try {
                        servir(lecture, gen)
                    } catch (e: Exception) {
                        journal("Réserve du direct : erreur interne (${e.javaClass.simpleName})")
                    } finally {
                        lecture.couper()
                        // L'état de reconnexion n'est effacé que si la lecture
                        // en cours était la sienne, ou s'il n'y en a plus.
                        if (enCours.compareAndSet(lecture, null) || enCours.get() == null) {
                            enReconnexion = false
                        }
                    }
                }, "relais-direct")
                fil.isDaemon = true
                fil.start()
            }
        }, "relais-direct-accepte")
        thread.isDaemon = true
        thread.start()
        accepteur = thread
    }

    /** Adresse locale qui masque les coupures du fournisseur pour l'URL donnée. */
    fun adresse(urlReelle: String): String {
        val id = compteurId.incrementAndGet()
        entrees[id] = urlReelle
        entrees.remove(id - 8) // on borne la table sans toucher aux lectures en cours
        return "http://127.0.0.1:$port/$jeton/$id" + ""
    }

    /**
     * Coupe la lecture en cours et avance la génération : les connexions
     * déjà acceptées ne pourront plus prendre la main.
     */
    fun couperLecture() {
        coupures.incrementAndGet()
        enCours.getAndSet(null)?.couper()
        enReconnexion = false
    }

    /** Vrai si cette adresse a été détectée comme ne menant pas à un flux transport. */
    fun lectureDirecteForcee(url: String): Boolean = url in directForce

    fun fermer() {
        if (!ferme.compareAndSet(false, true)) return
        try { serveur.close() } catch (e: IOException) { /* déjà fermé */ }
        // Couper le lecteur ferme aussi sa connexion amont.
        enCours.getAndSet(null)?.couper()
        directForce.clear()
        entrees.clear()
        accepteur?.interrupt()
    }

    /** Une connexion du lecteur et la connexion amont qui la nourrit. */
    private inner class Lecture(val sock: Socket) {
        @Volatile var abandon = false
        private val amont = AtomicReference<HttpURLConnection?>(null)

        fun couper() {
            abandon = true
            try { sock.close() } catch (e: IOException) { /* déjà coupé */ }
            fermerAmont()
        }
        fun retenir(c: HttpURLConnection) {
            amont.getAndSet(c)?.let { fermer(it) }
        }
        fun fermerAmont() {
            amont.getAndSet(null)?.let { fermer(it) }
        }
        private fun fermer(c: HttpURLConnection) {
            try { c.disconnect() } catch (e: Exception) { /* mort */ }
            amontOuvertes.decrementAndGet()
        }
    }

    /**
     * Installe cette lecture comme lecture en cours en coupant la précédente.
     * Refuse si une coupure est survenue depuis l'acceptation, si la lecture
     * a été abandonnée ou si le relais est fermé.
     */
    private fun prendreLaMain(l: Lecture, gen: Long): Boolean {
        if (coupures.get() != gen || ferme.get()) return false
        enCours.getAndSet(l)?.let {
            // Laisse au fournisseur le temps de libérer l'ancienne connexion.
            it.couper()
            try { Thread.sleep(GRACE_MS) } catch (e: InterruptedException) {}
        }
        if (l.abandon || coupures.get() != gen || ferme.get()) return false
        return true
    }

    /** Attente découpée pour ne pas dormir au-delà d'un lâcher de lecteur. */
    private fun attendre(l: Lecture, ms: Long) {
        val fin = System.nanoTime() + ms * 1_000_000
        while (!l.abandon && !ferme.get()) {
            val reste = (fin - System.nanoTime()) / 1_000_000
            if (reste <= 0) return
            Thread.sleep(minOf(reste, 50L))
        }
    }

    /** Lit l'en-tête de la requête jusqu'à la ligne vide ; null si coupé ou trop long. */
    private fun lireTete(input: InputStream): List<String>? {
        val buf = ByteArrayOutputStream()
        var fin = 0 // nombre de fins de ligne consécutives vues : 4 = ligne vide
        while (buf.size() < 16384) {
            val b = input.read()
            if (b < 0) return null
            buf.write(b)
            fin = if (b == '\r'.code && (fin == 0 || fin == 2) || b == '\n'.code && (fin == 1 || fin == 3)) fin + 1 else 0
            if (fin == 4) {
                return buf.toString(Charsets.ISO_8859_1.name()).split("\r\n")
            }
        }
        return null
    }

    private fun repondre(out: OutputStream, code: Int, longueurZero: Boolean) {
        val statut = when (code) {
            200 -> ""
            404 -> "Not Found"
            405 -> "Method Not Allowed"
            else -> "Error"
        }
        val entete = "HTTP/1.1 $code $statut\r\n" +
            "Content-Type: video/mp2t\r\n" +
            "Cache-Control: no-cache\r\n" +
            (if (longueurZero) "Content-Length: 0\r\n" else "") +
            "Connection: close\r\n\r\n"
        try {
            out.write(entete.toByteArray(Charsets.ISO_8859_1))
            out.flush()
        } catch (e: IOException) { /* le lecteur est déjà parti */ }
    }

    private fun ouvrirAmont(l: Lecture, urlDepart: String, agent: String?): HttpURLConnection {
        var url = urlDepart
        repeat(6) {
            if (l.abandon) throw IOException("abandon")
            val c = (URL(url).openConnection() as HttpURLConnection).also {
                val ouvertes = amontOuvertes.incrementAndGet()
                amontOuvertesMax.accumulateAndGet(ouvertes) { a, b -> maxOf(a, b) }
                l.retenir(it) // exposée avant toute attente réseau, pour le couper
                // Lecture abandonnée pendant l'ouverture : on ne garde pas cette connexion.
                if (l.abandon) { l.fermerAmont(); throw IOException("abandon") }
                it.instanceFollowRedirects = false // on interprète nous-mêmes
                it.useCaches = false
                it.connectTimeout = connexionMs
                it.readTimeout = lectureMs
                it.setRequestProperty("Accept-Encoding", "identity")
                it.setRequestProperty("Connection", "close")
                if (agent != null) it.setRequestProperty("User-Agent", agent)
                connexionsAmont.incrementAndGet()
            }
            val code = c.responseCode
            dernierCodeFournisseur.set(code)
            if (l.abandon) { l.fermerAmont(); throw IOException("abandon") }
            if (code in 301..303 || code == 307 || code == 308) {
                val adr = c.getHeaderField("Location")
                l.fermerAmont()
                if (adr == null) throw IOException("redirection")
                url = URL(URL(url), adr).toString()
                return@repeat
            }
            return c
        }
        throw IOException("redirection")
    }

    private fun servir(l: Lecture, gen: Long) {
        val s = l.sock
        s.soTimeout = 5000
        s.tcpNoDelay = true
        val entree = s.getInputStream()
        val tete = lireTete(entree) ?: return
        s.soTimeout = 0

        val out = s.getOutputStream()
        val ligne = tete[0].split(*charArrayOf())
        val chemin = (ligne.getOrNull(1) ?: "").substringBefore('?').split(*charArrayOf())
        val id = chemin.getOrNull(2)?.substringBefore('.')?.toIntOrNull()
        val urlReelle = id?.let { entrees[it] }
        if (chemin.size != 3 || !MessageDigest.isEqual(chemin[1].toByteArray(), jeton.toByteArray()) || urlReelle == null) {
            return repondre(out, 404, true)
        }

        val methode = ligne[0].uppercase()
        if (methode == "HEAD") return repondre(out, 200, true)
        if (methode != "GET") return repondre(out, 405, true)
        requetes.incrementAndGet()

        if (!prendreLaMain(l, gen)) return
        enReconnexion = false

        val agent = tete.drop(1).firstOrNull { it.startsWith("user-agent:", true) }
            ?.substringAfter(':')?.trim()
        val recolleur = TsRecolleur(bordDirectMs = departBordMs).also { this.recolleur = it }
        var bordDecide = recolleur.bordDecide
        var c = try {
            ouvrirAmont(l, urlReelle, agent)
        } catch (e: IOException) {
            l.fermerAmont()
            dernierCodeFournisseur.set(-1)
            return repondre(out, 502, true)
        }
        var code = c.responseCode
        if (code !in 200..299) {
            l.fermerAmont()
            return repondre(out, code, true)
        }
        // Liste, manifeste ou adresse écartée : ce n'est pas un flux transport.
        val genreDeclare = (c.contentType ?: "").lowercase()
        val declarePasTs = "mpegurl" in genreDeclare || "dash" in genreDeclare || !convient(c.url.toString())
        // Réponse annoncée en texte : on lit son début pour voir si c'est
        // quand même du MPEG-TS, avant d'envoyer quoi que ce soit au lecteur.
        val amorce: Pair<Boolean, ByteArray>? = if (!declarePasTs && genreDeclare.startsWith("text/")) {
            val maxAttendu = 377
            val debut = ByteArray(1024)
            var lu = 0
            var cassee = false
            try {
                val sond = c.inputStream
                while (lu < maxAttendu) {
                    val n = sond.read(debut, lu, debut.size - lu)
                    if (n < 0) break
                    lu += n
                }
            } catch (e: IOException) { cassee = true }
            // Cassée sans un octet : rien à servir.
            if (cassee && lu == 0) {
                l.fermerAmont()
                dernierCodeFournisseur.set(-1)
                lutte?.fermeturePropre()
                journal("Réserve du direct : réponse du fournisseur coupée avant les premiers octets")
                return repondre(out, 502, true)
            }
            !debutRessembleTs(debut, lu) to debut.copyOf(lu)
        } else {
            null
        }
        val presumeZero = amorce?.first ?: false
        if (declarePasTs || presumeZero) {
            directForce.add(urlReelle)
            l.fermerAmont()
            dernierCodeFournisseur.set(-1)
            lutte?.fermeturePropre()
            journal("Réserve du direct : la réponse du fournisseur n'est pas un flux MPEG-TS (liste ou page) : lecture directe pour cette adresse")
            return repondre(out, 502, true)
        }
        repondre(out, 200, false)
        // Les octets lus pour identifier le flux sont les premiers du flux : ils partent aussi.
        amorce?.second?.let { morceau ->
            if (morceau.isNotEmpty()) {
                val s = recolleur.traiter(morceau, morceau.size, System.currentTimeMillis())
                if (s.isNotEmpty()) try {
                    out.write(s)
                    octetsServis.addAndGet(s.size.toLong())
                } catch (e: IOException) {
                    l.fermerAmont()
                    lutte?.fermeturePropre()
                    return
                }
            }
        }
        val tampon = ByteArray(64 * 1024)
        var realignVu = 0
        var reconnexions = 0
        var refusEnCours = 0 // refus successifs pendant la coupure en cours
        var recollageVu = 0
        var debutCoupure = 0L

        while (!l.abandon && !ferme.get()) {
            var entreeC: InputStream? = null
            try { entreeC = c.inputStream } catch (e: IOException) { /* mort */ }
            while (entreeC != null && !l.abandon) {
                val n = try { entreeC.read(tampon) } catch (e: IOException) { -1 }
                if (n < 0) break
                if (n == 0) continue

                var s = recolleur.traiter(tampon, n, System.currentTimeMillis())
                if (!bordDecide && recolleur.bordDecide) {
                    journal(
                        "Réserve du direct : départ au bord du direct, " +
                        "${recolleur.bordSautMs} ms sautés, " +
                        "${recolleur.bordGardeMs} ms gardés, " +
                        "attente ${recolleur.bordAttenteMs}" + ""
                    )
                    bordDecide = true
                }
                if (recolleur.realignementsBord > realignVu) {
                    journal("Réserve du direct : horloge du fournisseur changée après la coupure, reprise au bord du direct (jamais en arrière)")
                    realignVu = recolleur.realignementsBord
                }
                if (recolleur.recollages > recollageVu) {
                    recollageVu = recolleur.recollages
                    if (recolleur.dernierRejeuJeteS >= 1.0) journal(
                        "Réserve du direct : " +
                        "".format(Locale.ROOT, recolleur.dernierRejeuJeteS) +
                        " s rejouées par le fournisseur, jetées (pas de retour en arrière)")
                }
                if (s.isNotEmpty()) {
                    try {
                        out.write(s)
                    } catch (e: IOException) {
                        // Lecteur parti.
                        lutte?.fermeturePropre()
                        return
                    }
                    octetsServis.addAndGet(s.size.toLong())
                    // Premier paquet servi après une coupure : l'écran reprend.
                    if (debutCoupure > 0) {
                        val duree = System.currentTimeMillis() - debutCoupure
                        enReconnexion = false
                        coupuresMasquees.incrementAndGet()
                        msMasquesMax.accumulateAndGet(duree) { a, b -> maxOf(a, b) }
                        derniereCoupureMs = duree
                        coupuresVues.incrementAndGet()
                        lutte?.repriseReussie()
                        journal("Réserve du direct : coupure du fournisseur reprise en " + duree + "" + reconnexions + " essai(s))")
                        debutCoupure = 0L
                    }
                }
            }
            // L'amont a coupé, ou notre lecture est morte en cours de route.
            if (l.abandon || ferme.get()) return
            l.fermerAmont()

            if (debutCoupure == 0L) {
                debutCoupure = System.currentTimeMillis()
                enReconnexion = true
                recolleur.coupure(debutCoupure)
                lutte?.let { lt ->
                    val v = "Relais"
                    val verdict = runCatching { lt.coupure(v) }
                        .getOrDefault(Lutte.Verdict.TRANSPARENTE)
                    if (verdict == Lutte.Verdict.ARRET) {
                        journal("Réserve du direct : arrêt demandé par la règle de la ligne")
                        enReconnexion = false
                        coupuresNonMasquees.incrementAndGet()
                        return // amont fermé en finally
                    }
                    lt.tentative()
                }
                reconnexions = 0
            } else {
                // La connexion rouverte est retombée sans rien servir : même coupure.
                journal("Réserve du direct : connexion rouverte restée muette, même coupure")
            }

            // Essais espacés jusqu'à masqueMaxMs depuis le début de la coupure.
            refusEnCours = 0
            var neuve: HttpURLConnection? = null
            while (neuve == null && !l.abandon && System.currentTimeMillis() - debutCoupure < masqueMaxMs) {
                try {
                    attendre(l, delaiAvantEssai(reconnexions, refusEnCours, delais))
                } catch (e: InterruptedException) {
                    return
                }
                if (l.abandon || ferme.get()) return
                // Un lecteur qui rend la main ne mérite pas une reprise de plus.
                if (lecteurParti(l.sock)) {
                    enReconnexion = false
                    journal("Réserve du direct : lecteur parti pendant la reconnexion, reprise abandonnée")
                    return
                }
                reconnexions++
                val t = try { ouvrirAmont(l, urlReelle, agent) } catch (e: IOException) { l.fermerAmont(); null }
                if (t != null && t.responseCode in 200..299) {
                    neuve = t
                    break
                }
                val c = t?.responseCode ?: -1
                t?.let { l.fermerAmont() }
                refusEnCours = refusApres(refusEnCours, c)
                if (refusEnCours > 0) journal("Réserve du direct : refus du fournisseur (code $c), prochain essai dans " + delaiAvantEssai(reconnexions, refusEnCours, delais) + "")
            }
            if (neuve == null) {
                enReconnexion = false
                coupuresNonMasquees.incrementAndGet()
                derniereCoupureMs = System.currentTimeMillis() - debutCoupure
                coupuresVues.incrementAndGet()
                journal("Réserve du direct : coupure non masquée après " + (System.currentTimeMillis() - debutCoupure) + "" + reconnexions + " essai(s)")
                return
            }
            c = neuve
        }
    }

    companion object {
        /** Délais entre essais de reconnexion, par rang d'essai. */
        val DELAIS = longArrayOf()

        /** Délais minimaux après des refus successifs du fournisseur. */
        val DELAIS_REFUS = longArrayOf()

        /** Pause laissée au fournisseur pour libérer l'ancienne connexion. */
        const val GRACE_MS = 300L

        /** Délai avant un essai ; au moins le palier de refus s'il y a des refus de suite. */
        fun delaiAvantEssai(essai: Int, refusDeSuite: Int, delais: LongArray = DELAIS): Long {
            val rang = essai.coerceAtLeast(0).coerceAtMost(delais.size - 1)
            val simple = delais[rang]
            if (refusDeSuite <= 0) return simple
            return maxOf(simple, DELAIS_REFUS[(refusDeSuite - 1).coerceAtMost(DELAIS_REFUS.size - 1)])
        }

        /** Un refus avance le compteur ; tout autre statut le remet à zéro. */
        fun refusApres(refusDeSuite: Int, code: Int): Int =
            if (estRefus(code)) refusDeSuite + 1 else 0

        /** Code de réponse par lequel le fournisseur refuse : 4xx ou 509. */
        fun estRefus(code: Int): Boolean = code in 400..499 || code == 509

        /** Faux si l'extension de l'adresse fait partie des extensions écartées. */
        fun convient(url: String): Boolean =
            Relais.extension(url) !in setOf("", "", "", "", "", "", "", "")

        /**
         * Vrai si le premier octet est un octet de synchronisation TS, ou si
         * deux octets de synchronisation se suivent à 188 octets d'écart.
         */
        fun debutRessembleTs(b: ByteArray, n: Int): Boolean {
            if (n <= 0) return false
            if (b[0] == 0x47.toByte()) return true
            val limite = minOf(188, n)
            for (i in 0 until limite) {
                if (b[i] == 0x47.toByte() && i + 188 < n && b[i + 188] == 0x47.toByte()) return true
            }
            return false
        }

        /** Vrai si le lecteur a coupé notre réponse sans attendre la suite. */
        fun lecteurParti(s: Socket): Boolean {
            return try {
                s.soTimeout = 1
                try { s.getInputStream().read() < 0 } catch (e: SocketTimeoutException) { false }
                finally { s.soTimeout = 0 }
            } catch (e: IOException) {
                true  // socket déjà coupé : on ne tient pas une source pour rien
            }
        }

        fun ouvrir(
            journal: (String) -> Unit = {},
            delais: LongArray = DELAIS,
            masqueMaxMs: Long = 45_000,
            lectureMs: Int = 5_000,
            connexionMs: Int = 6_000,
            lutte: Lutte? = null,
        ): RelaisDirect? = try {
            val serveur = ServerSocket(0, 16, InetAddress.getByAddress(byteArrayOf()))
            RelaisDirect(serveur, journal, delais, masqueMaxMs, lectureMs, connexionMs, lutte).also { it.lancer() }
        } catch (e: Exception) {
            journal("Réserve du direct : démarrage impossible (${e.javaClass.simpleName})")
            null
        }

        /** Durée de réserve en ms selon la mémoire totale de l'appareil. */
        fun reserveMs(memoireTotaleMo: Long, peuDeRam: Boolean): Int = when {
            peuDeRam -> 6_000
            memoireTotaleMo in 1..1535 -> 6_000
            memoireTotaleMo in 1536..3071 -> 8_000
            else -> 10_000
        }
    }
}
