package fr.alvonor.montv

import java.io.ByteArrayOutputStream

/**
 * Recolle un flux MPEG-TS dont la base de temps (PCR/PTS/DTS) et les
 * compteurs de continuité (CC) repartent après une coupure : les
 * horodatages sont décalés pour prolonger la sortie précédente et les CC
 * sont renumérotés.
 *
 * Le flux peut aussi être retenu jusqu'à un « bord » (image clé vidéo)
 * puis libéré d'un bloc, au début (si [bordDirectMs] > 0) ou après un
 * saut trop grand détecté pendant le recollage.
 *
 * Ne modifie que les en-têtes TS, sans ré-encodage.
 */
class TsRecolleur(
    private val attenteCleMs: Long = 3_000,
    private val recollageMaxMs: Long = 5_000,
    // Retard visé (ms) lors de la sélection du bord initial.
    // 0 ou négatif : pas de rétention initiale.
    private val bordDirectMs: Int = 0,
) {
    companion object {
        // Saut en avant (90 kHz) au-delà duquel le bord est relancé (300 s).
        const val AVANCE_MAX_90K = 27_000_000L
        // Recul (90 kHz) encore traité comme un rejeu à jeter (300 s).
        const val REJEU_MAX_90K = 27_000_000L
        // Rétention maximale du bord, en octets.
        const val BORD_OCTETS_MAX = 50_331_648L
        // Fenêtre glissante de mesure de la stabilité du bord.
        const val BORD_FENETRE_MS = 500L
        // Marge retirée du temps écoulé depuis le dernier envoi au réalignement.
        const val MARGE_SURETE_MS = 500L
        // Attente maximale avant de libérer le bord.
        const val BORD_ATTENTE_MAX_MS = 4_000L
        // Attente minimale avant de libérer le bord.
        const val BORD_ATTENTE_MIN_MS = 800L
        // Modulo des horloges PTS/PCR (2^33).
        const val M = 8_589_934_592L

        /**
         * The result is never negative. Example: −5 gives M − 5.
         */
        fun mod(v: Long): Long = (v % M + M) % M

        /** Écart signé a − b, ramené dans [−2^32, 2^32[. */
        fun ecart(a: Long, b: Long): Long {
            val d = mod(a - b)
            // Result lies in [−2^32, 2^32[, so wrap-around at 2^33 reads as a small step. Example:
            // a = 10, b = M − 10 gives 20, not −M + 20.
            return if (d >= M / 2) d - M else d
        }

        /** PTS/DTS sur 33 bits à partir de l'octet [o]. */
        fun lirePts(p: ByteArray, o: Int): Long =
            (((p[o].toLong() shr 1) and 7L) shl 30) or
                ((p[o + 1].toLong() and 0xFFL) shl 22) or
                (((p[o + 2].toLong() and 0xFFL) shr 1) shl 15) or
                ((p[o + 3].toLong() and 0xFFL) shl 7) or
                ((p[o + 4].toLong() and 0xFFL) shr 1)

        fun ecrirePts(p: ByteArray, o: Int, v0: Long) {
            val v = mod(v0)
            // Mask 0xF1 keeps the 4-bit prefix and the marker bit. PTS bits 32..30 go into bits
            // 3..1. Bytes o+2 and o+4 get their marker bit forced to 1.
            p[o] = ((p[o].toInt() and 0xF1) or ((v shr 29) and 0xEL).toInt()).toByte()
            p[o + 1] = ((v shr 22) and 0xFFL).toInt().toByte()
            p[o + 2] = (((v shr 14) and 0xFEL) or 1L).toInt().toByte()
            p[o + 3] = ((v shr 7) and 0xFFL).toInt().toByte()
            p[o + 4] = (((v shl 1) and 0xFEL) or 1L).toInt().toByte()
        }

        /** Base PCR (33 bits, 90 kHz) du champ d'adaptation. */
        fun lirePcr(p: ByteArray): Long =
            ((p[6].toLong() and 0xFFL) shl 25) or
                ((p[7].toLong() and 0xFFL) shl 17) or
                ((p[8].toLong() and 0xFFL) shl 9) or
                ((p[9].toLong() and 0xFFL) shl 1) or
                ((p[10].toLong() and 0xFFL) shr 7)

        fun ecrirePcr(p: ByteArray, v0: Long) {
            val v = mod(v0)
            p[6] = (v shr 25).toInt().toByte()
            p[7] = (v shr 17).toInt().toByte()
            p[8] = (v shr 9).toInt().toByte()
            p[9] = (v shr 1).toInt().toByte()
            // Bit 0 of the base goes into bit 7. The reserved bits and the extension high bit are
            // kept.
            p[10] = (((v and 1L).toInt() shl 7) or (p[10].toInt() and 0x7F)).toByte()
        }
    }

    // Plus grand recul de PTS jeté pendant le recollage (90 kHz).
    private var rejeuMax = 0L
    // Derniers PTS par PID : en sortie (décalés) et bruts.
    private val dernierSortie = HashMap<Int, Long>()
    private val dernierBrut = HashMap<Int, Long>()
    // Pas PTS mesuré par PID.
    private val pas = HashMap<Int, Long>()
    // CC de sortie par PID, décalage appliqué et dernier CC entrant.
    private val ccSortie = HashMap<Int, Int>()
    private val ccDecal = HashMap<Int, Int>()
    private val ccEntree = HashMap<Int, Int>()
    private val pistesEs = HashSet<Int>()
    private val pistesVideo = HashSet<Int>()
    // PID déjà rouverts depuis la coupure.
    private val ouvertes = HashSet<Int>()
    private var decalageFixe = true
    private var decalage = 0L
    private var recollage = false
    private var debutRecollage = 0L
    private var attenteDepuis = 0L
    private var reste = ByteArray(0)
    private var dernierEnvoiA = -1L
    var recollages = 0; private set
    var paquetsJetes = 0L; private set

    private var dernierPcrBrut = -1L
    private var dernierPcrSortie = -1L
    private var premierPcrSortie = -1L
    private var pasPcr = 3600L
    // Instant de la dernière discontinuité ou fin de recollage.
    private var discontA = -1L
    var discontinuites = 0; private set
    var dernierEcartS: Double = 0.0; private set
    var dernierRejeuJeteS: Double = 0.0; private set

    var realignementsBord = 0; private set
    var bordSautMs = 0L; private set   // PTS de la clé choisie − premier PTS retenu
    var bordGardeMs = 0L; private set  // contenu gardé après la clé
    var bordAttenteMs = 0L; private set // temps réellement attendu
    private var bordT0 = -1L
    private var bordPcrPid = -1
    private var bordPcr0 = -1L
    private var bordPcrN = -1L
    private var bordPts0 = -1L
    private var bordPtsN = -1L
    private val bordEch = ArrayDeque<LongArray>()    // instant, contenu retenu
    private val bordCles = ArrayList<LongArray>()    // index du paquet, PTS
    private val bordPaquets = ArrayList<ByteArray>()
    private val bordEs = HashSet<Int>()
    // Un saut trop grand a été vu pendant le recollage : relancer le bord.
    private var bordRelance = false
    // Le bord est relancé après un saut (et non initial).
    private var realignEnCours = false
    // Recollage aligné par le bord : pas de contrôle de rejeu par PTS.
    private var aligneParBord = false

    /**
     * With no target delay there is no initial retention, and packets go straight to paquet.
     */
    private var bordFait = bordDirectMs <= 0

    val bordDecide: Boolean
        get() = bordFait

    private var cale = false

    /** Durée de sortie couverte par le PCR, en secondes. */
    fun secondesEnvoyees(): Double {
        if (premierPcrSortie >= 0 && dernierPcrSortie >= 0) {
            // This is a wrapped difference, so durations beyond about 13.3 h fold back.
            return ecart(dernierPcrSortie, premierPcrSortie) / 90000.0
        }
        return 0.0
    }

    fun coupure(maintenant: Long) {
        // Le bord en cours de rétention est libéré avant la coupure.
        if (!bordFait) {
            val flush = ByteArrayOutputStream()
            bordFin(maintenant, flush, forcer = true)
            // Written at the start of the next traiter call, ahead of new packets.
            bordReliquat = flush.toByteArray()
        }
        recollage = true
        decalageFixe = false
        debutRecollage = maintenant
        attenteDepuis = maintenant
        aligneParBord = false
        bordRelance = false
        rejeuMax = 0L
        ouvertes.clear()
        ccDecal.clear()
        cale = false
        reste = ByteArray(0)
    }

    fun traiter(b: ByteArray, n: Int, maintenant: Long): ByteArray {
        // The tail of the previous call is prepended so a packet split across calls is rebuilt.
        val debut = if (reste.isEmpty()) b.copyOf(n) else reste + b.copyOf(n)
        val ms = ByteArrayOutputStream(debut.size)
        // Bord libéré à la coupure : il précède les paquets courants.
        bordReliquat?.let { ms.write(it); bordReliquat = null }
        var i = 0
        while (true) {
            if (!cale) {
                // premier décalage où l'on trouve 3 syncs espacés de 188
                var off = i
                // Three syncs 188 bytes apart are required, so a stray 0x47 in a payload does not
                // lock alignment. This needs 377 bytes from off.
                while (off + 376 < debut.size &&
                    !(debut[off] == 0x47.toByte() &&
                      debut[off + 188] == 0x47.toByte() &&
                      debut[off + 376] == 0x47.toByte())) off++
                if (off + 376 >= debut.size) {
                    // Kept from i so the next call rescans these bytes together with new data.
                    reste = debut.copyOfRange(i, debut.size)
                    // garde-fou : jamais de reste illimité
                    if (reste.size > 1_000_000) reste = ByteArray(0)
                    bordFin(maintenant, ms)
                    return ms.toByteArray()
                }
                cale = true
                i = off
            }
            if (i + 188 > debut.size) break
            // Alignment is lost: rescanning starts again from this same i.
            if (debut[i] != 0x47.toByte()) { cale = false; continue } // aligné perdu
            val pkt = debut.copyOfRange(i, i + 188)
            // Tant que le bord n'est pas décidé, le flux est retenu.
            if (!bordFait) {
                bordRetenir(pkt, maintenant)
            } else {
                // paquet rewrites pkt in place before it is written.
                if (paquet(pkt, maintenant)) ms.write(pkt) else {
                    // The packet that revealed the jump becomes the first one of the new
                    // retention.
                    if (bordRelance) {
                        bordRelance = false
                        relancerBord()
                        bordRetenir(pkt, maintenant)
                    } else paquetsJetes++
                }
            }
            i += 188
        }
        reste = debut.copyOfRange(i, debut.size)
        bordFin(maintenant, ms)
        return ms.toByteArray()
    }

    // ── Bord : rétention puis libération du flux ─────────────
    private var bordReliquat: ByteArray? = null

    private fun bordRetenir(p: ByteArray, maintenant: Long) {
        val pid = ((p[1].toInt() and 0x1F) shl 8) or (p[2].toInt() and 0xFF)
        if (pid == 0x1FFF) return
        if (bordT0 < 0) bordT0 = maintenant
        val pusi = (p[1].toInt() and 0x40) != 0
        val afc = (p[3].toInt() shr 4) and 0x3
        var off = 4
        var rai = false
        if ((afc and 0x2) != 0) {
            val afl = p[4].toInt() and 0xFF
            rai = afl > 0 && (p[5].toInt() and 0x40) != 0
            // A PCR needs the flags byte plus 6 bytes, hence afl >= 7. The first PID seen with a
            // PCR becomes the reference.
            if (afl >= 7 && (p[5].toInt() and 0x10) != 0) {
                if (bordPcrPid < 0) bordPcrPid = pid
                if (pid == bordPcrPid) {
                    val pcr = lirePcr(p)
                    if (bordPcr0 < 0) bordPcr0 = pcr
                    bordPcrN = pcr
                }
            }
            off = 5 + afl
        }
        // off + 14 <= 188 keeps the PES header up to the end of the PTS inside the packet.
        if (pusi && (afc and 0x1) != 0 && off + 14 <= 188 &&
            p[off].toInt() == 0 && p[off + 1].toInt() == 0 && p[off + 2].toInt() == 1) {
            val sid = p[off + 3].toInt() and 0xFF
            // 0xC0–0xEF are audio/video stream ids and 0xBD is private stream 1.
            if (sid in 0xC0..0xEF || sid == 0xBD) {
                bordEs += pid
                if (sid in 0xE0..0xEF && (p[off + 7].toInt() and 0x80) != 0) {
                    val pts = lirePts(p, off + 9)
                    if (bordPts0 < 0) bordPts0 = pts
                    bordPtsN = pts
                    // The index is taken before the append below, so it points at this very
                    // packet.
                    if (rai) bordCles += longArrayOf(bordPaquets.size.toLong(), pts)
                }
            }
        }
        bordPaquets += p
    }

    /** Libère-t-on maintenant ? Après l'attente minimale si le contenu
     *  retenu croît au plus de 30 % plus vite que le temps réel (ou reste
     *  proche du temps attendu) ; sinon à l'attente maximale ou quand la
     *  rétention atteint BORD_OCTETS_MAX. */
    private fun bordDecider(maintenant: Long): Boolean {
        if (bordT0 < 0) return false
        val attente = maintenant - bordT0
        val contenuMs = bordContenuMs()
        bordEch += longArrayOf(maintenant, contenuMs)
        // fenêtre glissante de ~500 ms
        while (bordEch.size >= 2 && maintenant - bordEch[1][0] >= BORD_FENETRE_MS) {
            bordEch.removeFirst()
        }
        val ancien = bordEch.first()
        val fenetre = maintenant - ancien[0]
        // Stable means retained content grew at most 1.3 times as fast as wall time over the
        // window. Example: 500 ms of window allows up to 650 ms of content.
        val stable = fenetre >= BORD_FENETRE_MS && (contenuMs - ancien[1]) * 10 <= fenetre * 13
        // Alternatively, release when content runs less than 800 ms ahead of the time waited. 50
        // 331 648 bytes is about 267 700 packets.
        return  (attente >= BORD_ATTENTE_MIN_MS && (stable || contenuMs - attente < 800)) ||
                attente >= BORD_ATTENTE_MAX_MS ||
                bordPaquets.size.toLong() * 188 >= BORD_OCTETS_MAX
    }

    /** Durée de contenu retenue (ms) : écart PCR si disponible, sinon
     *  écart des PTS vidéo. */
    private fun bordContenuMs(): Long {
        if (bordPcr0 >= 0 && bordPcrN >= 0) return ecart(bordPcrN, bordPcr0) / 90
        if (bordPts0 >= 0 && bordPtsN >= 0) return ecart(bordPtsN, bordPts0) / 90
        return 0L
    }

    /** Relance du bord après un saut : vide la rétention et réarme
     *  l'attente d'une clé. */
    private fun relancerBord() {
        aligneParBord = true
        realignEnCours = true
        bordFait = false
        realignementsBord++
        bordPaquets.clear()
        bordEs.clear()
        bordCles.clear()
        bordEch.clear()
        bordT0 = -1L
        bordPcrPid = -1
        bordPcr0 = -1L; bordPcrN = -1L; bordPts0 = -1L; bordPtsN = -1L
    }

    /** Sélection du bord initial : dernière clé vidéo au plus tard
     *  bordDirectMs avant le dernier PTS retenu. Avant elle, seul le
     *  dernier début de section de chaque PID hors ES est gardé. */
    private fun bordSelection(): List<ByteArray> {
        val paquets = ArrayList(bordPaquets)
        bordPaquets.clear()
        val contenuMs = bordContenuMs()
        bordGardeMs = contenuMs

        val pts = bordPtsN
        if (pts < 0 || bordCles.isEmpty()) return paquets
        // Nothing is trimmed when retention is no longer than the target, or longer than 120 s.
        if (contenuMs <= bordDirectMs || contenuMs > 120_000L) return paquets
        // Target is bordDirectMs before the last retained PTS. Example: pts 900 000 and 2000 ms
        // give 720 000.
        val cible = mod(pts - bordDirectMs * 90L)
        var bord: LongArray? = null
        for (c in bordCles) {
            // Keys are in packet order, so this keeps the last key not later than the target.
            if (ecart(cible, c[1]) >= 0) bord = c
        }
        bord ?: return paquets
        val idxBord = bord[0].toInt()
        if (idxBord <= 0) return paquets
        val derniers = HashMap<Int, Int>()
        for (i in 0 until idxBord) {
            val q = paquets[i]
            val pid = ((q[1].toInt() and 0x1F) shl 8) or (q[2].toInt() and 0xFF)
            if (!bordEs.contains(pid) && (q[1].toInt() and 0x40) != 0) derniers[pid] = i
        }
        val sel = ArrayList<ByteArray>(paquets.size - idxBord + derniers.size)
        // Sorting restores stream order for the kept non-ES packets.
        for (i in derniers.values.sorted()) sel += paquets[i]
        for (i in idxBord until paquets.size) sel += paquets[i]
        bordSautMs = maxOf(0L, ecart(bord[1], bordPts0) / 90)
        bordGardeMs = ecart(pts, bord[1]) / 90

        paquetsJetes += (idxBord - derniers.size).toLong()
        return sel
    }

    /** Sélection après relance : première clé vidéo qui ne remonte pas
     *  plus loin que le temps écoulé depuis le dernier envoi. Sans clé,
     *  toute la rétention est jetée. */
    private fun realignSelection(maintenant: Long): List<ByteArray> {
        val paquets = ArrayList(bordPaquets)
        bordPaquets.clear()
        val pts = bordPtsN
        val retard = if (dernierEnvoiA < 0) Long.MAX_VALUE / 4
                     else maxOf(0L, maintenant - dernierEnvoiA - MARGE_SURETE_MS)
        val bord = if (pts >= 0) {
            // The look-back is capped at 120 s. Example: pts 1 000 000 with 2000 ms gives 820 000,
            // and the first key at or after it is used.
            val cible = mod(pts - minOf(retard, 120_000L) * 90L)
            bordCles.firstOrNull { ecart(it[1], cible) >= 0 }
        } else null
        // Without such a key, everything retained is counted as dropped and nothing is output. The
        // bord is still marked done.
        if (bord == null) {
            paquetsJetes += paquets.size.toLong()
            return emptyList()
        }
        val idxBord = bord[0].toInt()
        val derniers = HashMap<Int, Int>()
        for (i in 0 until idxBord) {
            val q = paquets[i]
            val pid = ((q[1].toInt() and 0x1F) shl 8) or (q[2].toInt() and 0xFF)
            if (!bordEs.contains(pid) && (q[1].toInt() and 0x40) != 0) derniers[pid] = i
        }
        val sel = ArrayList<ByteArray>(paquets.size - idxBord + derniers.size)
        for (i in derniers.values.sorted()) sel += paquets[i]
        for (i in idxBord until paquets.size) sel += paquets[i]
        paquetsJetes += (idxBord - derniers.size).toLong()
        return sel
    }

    /** Libération du bord, sur décision ou si [forcer]. */
    private fun bordFin(maintenant: Long, sortie: ByteArrayOutputStream, forcer: Boolean = false) {
        if (bordFait || !(forcer || bordDecider(maintenant))) return
        bordFait = true
        if (realignEnCours) {
            realignEnCours = false
            // attenteCleMs is counted from the release, not from the cut.
            attenteDepuis = maintenant
            // aligneParBord is set, so these packets skip the PTS replay and jump checks. The
            // first video PTS fixes the offset.
            for (p in realignSelection(maintenant)) if (paquet(p, maintenant)) sortie.write(p) else paquetsJetes++
            bordCles.clear()
            bordEch.clear()
            return
        }
        bordAttenteMs = if (bordT0 >= 0) maintenant - bordT0 else 0L
        for (p in bordSelection()) if (paquet(p, maintenant)) sortie.write(p) else paquetsJetes++
        bordCles.clear()
        bordEch.clear()
    }

    private fun discontinuite(maintenant: Long, nouveau: Long) {
        decalage = nouveau
        discontinuites++
        discontA = maintenant
        // Each PID recomputes its CC offset on its next payload packet.
        ccDecal.clear()
    }

    /** Traite un paquet : recollage, détection de discontinuité, réécriture
     *  des PCR/PTS/DTS et des CC. Faux si le paquet doit être jeté. */
    private fun paquet(p: ByteArray, maintenant: Long): Boolean {
        val pid = ((p[1].toInt() and 0x1F) shl 8) or (p[2].toInt() and 0xFF)
        // Null packets never reach the output. traiter counts them as dropped.
        if (pid == 0x1FFF) return false
        val pusi = (p[1].toInt() and 0x40) != 0
        val afc = (p[3].toInt() shr 4) and 0x3
        val adaptation = (afc and 0x2) != 0
        val charge = (afc and 0x1) != 0
        val afl = if (adaptation) p[4].toInt() and 0xFF else -1
        val off = if (adaptation) 5 + afl else 4
        val rai = adaptation && afl > 0 && (p[5].toInt() and 0x40) != 0
        val porteurPcr = adaptation && afl >= 7 && (p[5].toInt() and 0x10) != 0

        var offDts = -1
        var offPts = -1
        var pts = -1L
        if (pusi && charge && off + 14 <= 188 &&
            p[off].toInt() == 0 && p[off + 1].toInt() == 0 && p[off + 2].toInt() == 1) {
            val sid = p[off + 3].toInt() and 0xFF
            if (sid in 0xC0..0xEF || sid == 0xBD) {
                pistesEs += pid
                if (sid in 0xE0..0xEF) pistesVideo += pid
                val drapeaux = p[off + 7].toInt()
                if ((drapeaux and 0x80) != 0) {
                    offPts = off + 9
                    pts = lirePts(p, offPts)
                }
                // A DTS needs 5 more bytes after the PTS, ending at off + 18.
                if ((drapeaux and 0x40) != 0 && off + 19 <= 188) offDts = off + 14
            }
        }

        val estEs = pistesEs.contains(pid)
        if (recollage && estEs) {
            if (!decalageFixe) {
                // Le décalage est fixé sur une piste vidéo (ou toute piste s'il n'y en a pas).
                val piste = pistesVideo.isEmpty() || pistesVideo.contains(pid)
                val brut = dernierBrut[pid]
                val dernier = dernierSortie[pid]
                if (piste && pts >= 0 && brut != null && dernier != null && !aligneParBord) {
                    val e = ecart(pts, brut)
                    // A recul of up to 300 s is content already sent. It is dropped, and the wait
                    // for a key restarts from now.
                    if (e <= 0 && e > -REJEU_MAX_90K) {
                        // rejeu de contenu déjà envoyé
                        rejeuMax = maxOf(rejeuMax, -e)
                        attenteDepuis = maintenant
                        return false
                    }
                    // ecart never leaves ±2^32 ticks (about 13.3 h). So a recul beyond 300 s or an
                    // avance beyond 300 s drops the packet and asks traiter to restart the bord
                    // from this packet.
                    if (e <= -REJEU_MAX_90K || e > AVANCE_MAX_90K) {
                        bordRelance = true
                        return false
                    }
                }
                val attenteFinie = maintenant - attenteDepuis > attenteCleMs
                val suiteDirecte = if (piste && pts >= 0 && brut != null && !aligneParBord) {
                    val e = ecart(pts, brut)
                    // Direct continuation means the PTS moves forward by at most two steps.
                    // Example: default pas 3600 (40 ms at 90 kHz) allows up to 7200.
                    e > 0 && e <= 2 * (pas[pid] ?: 3600L)
                } else false
                // Until the offset is fixed, other ES PIDs are dropped while a video PID exists.
                // Video needs a key (RAI), a direct continuation, or attenteCleMs without either.
                if (!piste || pts < 0 || (!rai && !suiteDirecte && pistesVideo.contains(pid) && !attenteFinie)) {
                    return false
                }
                if (brut != null && dernier != null) {
                    val e = ecart(pts, brut)
                    dernierRejeuJeteS = rejeuMax / 90000.0
                    // Places this PTS one step after the last output PTS. Example: dernier 1 000
                    // 000, pas 3600, pts 50 000 gives output PTS 1 003 600.
                    decalage = mod(pts - (dernier + (pas[pid] ?: 3600L)))
                    dernierEcartS = (e - (pas[pid] ?: 3600L)) / 90000.0
                } else if (dernier != null) {
                    // With no raw PTS, the default step of 3600 is used. With no previous output
                    // either, decalage is left as it was.
                    decalage = mod(pts - (dernier + 3600L))
                }
                decalageFixe = true
                recollages++
                ouvertes += pid
            } else if (!ouvertes.contains(pid)) {
                if (pts < 0) return false
                val dernier = dernierSortie[pid]
                // Another ES PID opens only on a packet with a PTS that lands after its own last
                // output PTS. Earlier packets are dropped.
                if (dernier != null && ecart(mod(pts - decalage), dernier) <= 0) return false
                ouvertes += pid
            }
            // Recollage ends once every ES PID is open, or after recollageMaxMs even if some never
            // reopened.
            if (ouvertes.containsAll(pistesEs) || maintenant - debutRecollage > recollageMaxMs) {
                recollage = false
                // Setting discontA suppresses jump detection for 1 s, so leftover gaps after
                // recollage are not taken as a new discontinuity.
                discontA = maintenant
            }
        }

        val pcr = if (porteurPcr) lirePcr(p) else -1L
        if (!recollage) {
            // Jumps within 1 s of the last discontinuity are ignored.
            val recente = discontA >= 0 && maintenant - discontA < 1000
            if (porteurPcr) {
                if (dernierPcrBrut >= 0 && dernierPcrSortie >= 0 &&
                    saute(ecart(pcr, dernierPcrBrut)) && !recente) {
                    // The new offset puts this PCR one pasPcr after the last output PCR.
                    discontinuite(maintenant, mod(pcr - (dernierPcrSortie + pasPcr)))
                }
            } else if (pts >= 0 && estEs && !recente) {
                val brut = dernierBrut[pid]
                val dernier = dernierSortie[pid]
                if (brut != null && dernier != null && saute(ecart(pts, brut))) {
                    discontinuite(maintenant, mod(pts - (dernier + (pas[pid] ?: 3600L))))
                }
            }
        }

        if (decalage != 0L) {
            if (porteurPcr) ecrirePcr(p, lirePcr(p) - decalage)
            if (offPts > 0) ecrirePts(p, offPts, pts - decalage)
            if (offDts > 0) ecrirePts(p, offDts, lirePts(p, offDts) - decalage)
        }
        dernierEnvoiA = maintenant
        if (porteurPcr) {
            val pcrSortie = mod(pcr - decalage)
            if (dernierPcrSortie >= 0) {
                val e = ecart(pcrSortie, dernierPcrSortie)
                // Only forward steps up to 1 s update the step. The default 3600 is 40 ms.
                if (e in 1..90000) pasPcr = e
            }
            if (premierPcrSortie < 0) premierPcrSortie = pcrSortie
            dernierPcrSortie = pcrSortie
            dernierPcrBrut = pcr
        }
        if (pts >= 0) {
            val ptsSortie = mod(pts - decalage)
            val precedent = dernierSortie[pid]
            if (precedent != null) {
                val e = ecart(ptsSortie, precedent)
                if (e in 1..90000) pas[pid] = e
            }
            dernierSortie[pid] = ptsSortie
            dernierBrut[pid] = pts
        }
        // Only packets with a payload carry a CC to renumber. Adaptation-only packets are left
        // untouched.
        if (charge) {
            val cc = p[3].toInt() and 0xF
            val ccPrec = ccSortie[pid]
            val ccBrut = ccEntree[pid]
            ccEntree[pid] = cc
            // Rupture de CC sur un PID hors ES : on reprend la suite de la sortie.
            if (!pistesEs.contains(pid) && ccPrec != null && ccBrut != null &&
                cc != ((ccBrut + 1) and 0xF) && cc != ccBrut) {
                // A CC break on a non-ES PID keeps the output sequence going. Example: ccPrec 5,
                // cc 12 gives decal 10, and (12 + 10) and 0xF = 6. A repeated CC is a duplicate
                // and is not a break.
                ccDecal[pid] = (ccPrec + 1 - cc) and 0xF
            }
            if (ccPrec != null && !ccDecal.containsKey(pid)) {
                // Before any recollage or discontinuity, CCs pass through unchanged. After one,
                // each PID continues its own output sequence.
                ccDecal[pid] = if (recollages <= 0 && discontinuites <= 0) 0 else (ccPrec + 1 - cc) and 0xF
            }
            val ccNouveau = (cc + (ccDecal[pid] ?: 0)) and 0xF
            p[3] = ((p[3].toInt() and 0xF0) or ccNouveau).toByte()
            ccSortie[pid] = ccNouveau
        }
        return true
    }

    /** Saut d'horloge : recul de plus de 0,5 s ou avance de plus de 10 s. */
    private fun saute(e: Long): Boolean = e < -45_000L || e > 900_000L
}
