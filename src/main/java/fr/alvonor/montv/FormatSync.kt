/*
 * Converts a profile's sync state to gzip-compressed JSON with sorted keys, and converts it back
 * with strict checks. To encode, the state is checked (ids, version, opinion values) and passed
 * through GardeSync.assainir. It is then streamed through Flux, which hashes the UTF-8 body chunk
 * by chunk while it feeds a GZIPOutputStream. A trailing "fin" object carries an entry count and
 * the SHA-256 of the body. To decode, the bytes are inflated under TAILLE_MAX, decoded as strict
 * UTF-8 and parsed by JsonMini. The body without "fin" is re-serialized through the same writer to
 * recheck the hash, then mapped by deJson. Failures return a short code, also logged to the
 * optional journal, instead of throwing.
 */
package fr.alvonor.montv

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import java.util.TreeMap
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * Format de synchronisation : noms de fichiers et codec JSON -> gzip.
 * UTF-8, nombres entiers stricts, clés triées.
 */
internal object FormatSync {
    // Taille maximale du corps décompressé : 24 Mio.
    const val TAILLE_MAX = 24 * 1024 * 1024

    /**
     * Identifiers are 1 to 40 letters, digits, underscores or hyphens, with no dots, so a name
     * built by nomFichier splits back unambiguously under NOM.
     */
    private val ID = Regex("^[A-Za-z0-9_-]{1,40}\$")
    /**
     * Group 1 is the profile and group 2 the device, so "lbc.film.tv1.json.gz" gives ("film",
     * "tv1").
     */
    private val NOM = Regex("^lbc\\.([A-Za-z0-9_-]{1,40})\\.([A-Za-z0-9_-]{1,40})\\.json\\.gz$")

    /** Nom de fichier d'un profil pour un appareil. */
    fun nomFichier(profil: String, dev: String): String = "lbc.$profil.$dev.json.gz"

    /** Nom de fichier du registre de l'appareil (« registre » est réservé comme profil). */
    fun nomRegistre(dev: String): String = "lbc.registre.$dev.json.gz"

    /** Analyse un nom de fichier ; null s'il n'est pas à nous ou si profil == "registre" (réservé). */
    fun analyserNom(nom: String): Pair<String, String>? {
        val m = NOM.matchEntire(nom) ?: return null
        // Registry files match the same pattern with "registre" as the profile, so they are
        // filtered out here.
        if (m.groupValues[1] == "registre") return null
        return m.groupValues[1] to m.groupValues[2]
    }

    /**
     * Lowercase hex with two digits per byte, so a 32-byte digest gives 64 characters.
     */
    fun sha256Hex(octets: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(octets).joinToString("") { "%02x".format(it) }

    // ---------------------------------------------------------------------------------------
    //  Encodage EtatSync -> JSON
    // ---------------------------------------------------------------------------------------

    private fun obj(extra: Map<String, JV>, vararg champs: Pair<String, JV?>): JObj {
        // Unknown fields kept from decoding go in first, so named fields overwrite any extra entry
        // with the same key.
        val m = LinkedHashMap<String, JV>(extra)
        // A null field removes the key rather than storing it, so a stale extra value cannot
        // reappear and no JSON null is written.
        for ((k, v) in champs) if (v != null) m[k] = v else m.remove(k)
        return JObj(m)
    }

    internal fun num(n: Long): JV = JNum.de(n)

    fun avisVersJson(a: AvisSync): JObj =
        obj(a.extra, "v" to num(a.v.toLong()), "t" to num(a.t), "d" to JStr(a.d))

    fun favVersJson(f: FavSync): JObj = obj(
        f.extra,
        "on" to JBool(f.on),
        "t" to num(f.t),
        "titre" to f.titre?.let { JStr(it) },
        "affiche" to f.affiche?.let { JStr(it) },
        "genre" to f.genre?.let { JStr(it) },
        "cat" to f.cat?.let { JStr(it) },
        "ext" to f.ext?.let { JStr(it) },
    )

    fun histVersJson(h: HistSync): JObj = obj(
        h.extra,
        "pos" to num(h.pos), "dur" to num(h.dur), "ts" to num(h.ts),
        "ep" to h.ep?.let { JStr(it) },
        "titre" to h.titre?.let { JStr(it) },
        "genre" to h.genre?.let { JStr(it) },
        "cat" to h.cat?.let { JStr(it) },
        // Toujours émis, 0 inclus.
        "retire" to num(h.retire),
    )

    fun declVersJson(d: DeclSync): JObj {
        // deJson rejects a non-finite weight, so NaN or infinity is written as 0.0 to keep the
        // file readable.
        val w = if (d.w.isInfinite() || d.w.isNaN()) 0.0 else d.w
        return obj(d.extra, "w" to JNum.de(w), "t" to num(d.t))
    }

    fun lcVersJson(l: LcSync): JObj =
        obj(l.extra, "v" to JStr(l.v), "t" to num(l.t))

    private fun longs(m: Map<String, Long>): JObj =
        JObj(m.mapValues { (_, v) -> num(v) })

    /**
     * Sorting makes the array order deterministic, which the body hash depends on.
     */
    internal fun liste(s: Set<String>): JArr = JArr(s.sorted().map { JStr(it) })

    /** L'état canonique en objet JSON. */
    fun versJson(e: EtatSync): JObj {
        // Copying extra first means fixed keys below replace any unknown key of the same name.
        val m = LinkedHashMap<String, JV>(e.extra)
        m["v"] = num(e.v.toLong())
        m["dev"] = JStr(e.dev)
        m["profil"] = JStr(e.profil)
        m["t"] = num(e.t)
        // The set is written as an object whose keys are the members, each with value 1; decoding
        // keeps only the keys.
        m["listes"] = JObj(LinkedHashMap<String, JV>().also { acc -> e.listes.forEach { acc[it] = num(1L) } })
        m["avis"] = JObj(LinkedHashMap<String, JV>().also { acc -> e.avis.forEach { (k, v) -> acc[k] = avisVersJson(v) } })
        m["fav"] = JObj(LinkedHashMap<String, JV>().also { acc -> e.fav.forEach { (k, v) -> acc[k] = favVersJson(v) } })
        m["hist"] = JObj(LinkedHashMap<String, JV>().also { acc -> e.hist.forEach { (k, v) -> acc[k] = histVersJson(v) } })
        m["seen"] = liste(e.seen)
        m["unseen"] = longs(e.unseen)
        m["vu"] = longs(e.vu)
        val yt = LinkedHashMap<String, JV>(e.ytExtra)
        yt["ouvert"] = liste(e.ytOuvert)
        yt["rejete"] = liste(e.ytRejete)
        m["yt"] = JObj(yt) // « chaines » non émis
        m["chUse"] = longs(e.chUse)
        m["decl"] = JObj(LinkedHashMap<String, JV>().also { acc -> e.decl.forEach { (k, v) -> acc[k] = declVersJson(v) } })
        m["lc"] = JObj(LinkedHashMap<String, JV>().also { acc -> e.lc.forEach { (k, v) -> acc[k] = lcVersJson(v) } })
        m["masque"] = longs(e.masque)
        // Omis si absent : jamais de `null` émis.
        e.code?.let { m["code"] = CodeProfil.versJson(it) }
        // Omis si 0.
        if (e.pcc > 0L) m["pcc"] = num(e.pcc)
        if (e.pcg > 0L) m["pcg"] = num(e.pcg)
        if (e.pcp > 0L) m["pcp"] = num(e.pcp)
        m.remove("fin") // réservé à l'enveloppe
        return JObj(m)
    }

    /** Le corps JSON de l'état en texte. */
    fun texteCorps(e: EtatSync): String {
        // Gives the whole body, closing brace included, but without the "fin" envelope that
        // encoder appends.
        val o = versJson(e)
        return JsonMini.ecrire(o)
    }

    // ---------------------------------------------------------------------------------------
    //  Décodage JSON -> EtatSync
    // ---------------------------------------------------------------------------------------

    private class SchemaErreur(nom: String) : Exception(nom)

    /**
     * A missing value, a non-number or a number enLong refuses all raise SchemaErreur, which
     * decoder turns into a "schema" rejection.
     */
    private fun readLong(x: JV?, nom: String): Long = (x as? JNum)?.enLong() ?: throw SchemaErreur(nom)

    private fun chaine(x: JV?, nom: String): String = (x as? JStr)?.v ?: throw SchemaErreur(nom)

    /** Horodatage en ms entre 1 et le 01/01/2100 inclus, sinon 0. */
    private fun marqueur(x: JV?): Long {
        val n = (x as? JNum)?.enLong() ?: return 0L
        /**
         * For example 0, -5 or 4102444800001 all become 0, while 4102444800000 is kept.
         */
        return if (n < 1 || n >= 4102444800001L) 0L else n
    }

    private fun chaineOpt(x: JV?, nom: String): String? {
        // An explicit JSON null is treated like an absent key.
        if (x == null || x is JNul) return null
        if (x !is JStr) throw SchemaErreur(nom)
        return x.v
    }

    private fun section(o: Map<String, JV>, nom: String): Map<String, JV> {
        // A missing section reads as empty, but a section present with a non-object value fails
        // the whole decode.
        val x = o[nom] ?: return emptyMap()
        return (x as? JObj)?.v ?: throw SchemaErreur(nom)
    }

    private fun rec(x: JV?, nom: String): Map<String, JV> =
        (x as? JObj)?.v ?: throw SchemaErreur(nom)

    /**
     * The keys left over become the extra maps, which obj merges back on encode so unknown fields
     * survive a round trip.
     */
    private fun reste(m: Map<String, JV>, vararg connus: String): Map<String, JV> =
        m.filterKeys { it !in connus }

    private fun longs(o: Map<String, JV>, nom: String): Map<String, Long> =
        section(o, nom).mapValues { (_, v) -> readLong(v, nom) }

    private fun ensemble(x: JV?, nom: String): Set<String> {
        if (x == null) return emptySet()
        val a = (x as? JArr) ?: throw SchemaErreur(nom)
        return a.v.map { chaine(it, nom) }.toHashSet() // Set dédoublonne
    }

    private fun deJson(o: Map<String, JV>): EtatSync {
        val v = readLong(o["v"], "v")
        // The range is checked before toInt, so the conversion cannot overflow.
        if (v < 1 || v > 1_000_000) throw SchemaErreur("v")
        val yt = section(o, "yt")
        return EtatSync(
            v = v.toInt(),
            dev = chaine(o["dev"], "dev"),
            profil = chaine(o["profil"], "profil"),
            t = readLong(o["t"], "t"),
            listes = section(o, "listes").keys.toSet(),
            avis = section(o, "avis").mapValues { (_, x) ->
                val a = rec(x, "avis")
                val av = readLong(a["v"], "avis.v")
                // Same -1..1 bound that encoder checks before writing.
                if (av < -1 || av > 1) throw SchemaErreur("avis.v")
                AvisSync(av.toInt(), readLong(a["t"], "avis.t"), chaine(a["d"], "avis.d"), reste(a, "v", "t", "d"))
            },
            fav = section(o, "fav").mapValues { (_, x) ->
                val f = rec(x, "fav")
                // "on" must be a real JSON boolean; a missing key or a 0/1 number rejects the
                // file.
                val on = f["on"] as? JBool ?: throw SchemaErreur("fav.on")
                FavSync(
                    on = on.v, t = readLong(f["t"], "fav.t"),
                    titre = chaineOpt(f["titre"], "fav.titre"), affiche = chaineOpt(f["affiche"], "fav.affiche"),
                    genre = chaineOpt(f["genre"], "fav.genre"), cat = chaineOpt(f["cat"], "fav.cat"),
                    ext = chaineOpt(f["ext"], "fav.ext"),
                    extra = reste(f, "on", "t", "titre", "affiche", "genre", "cat", "ext"),
                )
            },
            hist = section(o, "hist").mapValues { (_, x) ->
                val h = rec(x, "hist")
                // An absent "retire" reads as 0, matching histVersJson, which always writes it.
                HistSync(
                    pos = readLong(h["pos"], "hist.pos"), dur = readLong(h["dur"], "hist.dur"),
                    ts = readLong(h["ts"], "hist.ts"),
                    ep = chaineOpt(h["ep"], "hist.ep"), titre = chaineOpt(h["titre"], "hist.titre"),
                    genre = chaineOpt(h["genre"], "hist.genre"), cat = chaineOpt(h["cat"], "hist.cat"),
                    retire = if (h["retire"] == null) 0L else readLong(h["retire"], "hist.retire"),
                    extra = reste(h, "pos", "dur", "ts", "ep", "titre", "genre", "cat", "retire"),
                )
            },
            seen = ensemble(o["seen"], "seen"),
            unseen = longs(o, "unseen"),
            vu = longs(o, "vu"),
            ytOuvert = ensemble(yt["ouvert"], "yt.ouvert"),
            ytRejete = ensemble(yt["rejete"], "yt.rejete"),
            ytExtra = reste(yt, "ouvert", "rejete", "chaines"),
            chUse = longs(o, "chUse"),
            decl = section(o, "decl").mapValues { (_, x) ->
                val d = rec(x, "decl")
                val w = d["w"] as? JNum ?: throw SchemaErreur("decl.w")
                val wd = w.enDouble()
                // A finite weight is required here, which is why declVersJson replaces non-finite
                // values with 0.0.
                if (wd.isInfinite() || wd.isNaN()) throw SchemaErreur("decl.w")
                DeclSync(w = wd, t = readLong(d["t"], "decl.t"), extra = reste(d, "w", "t"))
            },
            lc = section(o, "lc").mapValues { (_, x) ->
                val l = rec(x, "lc")
                LcSync(v = chaine(l["v"], "lc.v"), t = readLong(l["t"], "lc.t"), extra = reste(l, "v", "t"))
            },
            masque = longs(o, "masque"),
            extra = reste(
                o, "v", "dev", "profil", "t", "listes", "avis", "fav", "hist", "seen", "unseen",
                "vu", "yt", "chUse", "decl", "lc", "masque", "code", "pcc", "pcg", "pcp", "fin",
            ),
            // Absent => null ; forme invalide => SchemaErreur.
            code = (o["code"])?.let { CodeProfil.depuisJson(rec(it, "code")) ?: throw SchemaErreur("code") },
            // Absent ou hors bornes => 0L.
            pcc = marqueur(o["pcc"]),
            pcg = marqueur(o["pcg"]),
            pcp = marqueur(o["pcp"]),
        )
    }

    // ---------------------------------------------------------------------------------------
    //  gzip + enveloppe
    // ---------------------------------------------------------------------------------------

    private fun gzipBytes(octets: ByteArray): ByteArray {
        // Initial capacity is only a size guess; the stream grows as needed.
        val out = ByteArrayOutputStream(octets.size / 4 + 64)
        GZIPOutputStream(out).use { it.write(octets) } // close = fin du cadre gzip
        return out.toByteArray()
    }

    /**
     * Stack trace and suppression are disabled, so a Rejet only carries the code that decoder
     * reports.
     */
    private class Rejet(val code: String) : Exception(code, null, false, false)

    private fun degzip(octets: ByteArray): ByteArray? {
        // Plafond vérifié pendant l'inflate.
        val out = ByteArrayOutputStream()
        /**
         * Inflating in 16 KiB reads lets the size cap be checked before each write instead of
         * after full expansion.
         */
        val buf = ByteArray(16384)
        GZIPInputStream(ByteArrayInputStream(octets)).use { gz ->
            while (true) {
                val n = gz.read(buf)
                if (n < 0) break
                // Returning from inside use still closes the gzip stream; for example, with 24 MiB
                // minus 100 bytes already buffered, a 16384-byte read stops here and lireTexte
                // reports "taille".
                if (out.size() + n > TAILLE_MAX) return null
                out.write(buf, 0, n)
            }
        }
        return out.toByteArray()
    }

    private fun hex(d: ByteArray): String =
        d.joinToString("") { "%02x".format(it) }

    /** Tampon qui hache (SHA-256) le corps et l'écrit par blocs dans le flux de sortie éventuel. */
    internal class Flux(private val sink: OutputStream?) {
        /**
         * The digest covers every chunk flushed so far, in order; splitting into chunks does not
         * change the result.
         */
        val md: MessageDigest = MessageDigest.getInstance("SHA-256")
        val sb = StringBuilder(40_000)

        fun a(x: String) { sb.append(x) }

        /**
         * Called only after a complete element, so a flush never cuts a string or surrogate pair;
         * the buffer is flushed once it reaches 32768 chars.
         */
        fun point() { if (sb.length >= 32_768) vider() }

        fun vider() {
            if (sb.isEmpty()) return
            // The same byte array is hashed and sent to the sink, so the digest matches exactly
            // the bytes compressed.
            val b = sb.toString().toByteArray(Charsets.UTF_8)
            md.update(b)
            sink?.write(b)
            sb.setLength(0)
        }
    }

    /**
     * Objects get their keys sorted by String order, which compares UTF-16 units, at each level;
     * arrays keep their order and leaves go to JsonMini.
     */
    internal fun ecrireFlux(v: JV, f: Flux) {
        when (v) {
            is JObj -> {
                f.a("{")
                var p = true
                for (k in v.v.keys.sorted()) { // tri UTF-16
                    if (!p) f.a(",")
                    // Keys are escaped straight into the shared buffer; point runs after each
                    // member so large objects flush as they go.
                    JsonMini.chaine(k, f.sb); f.a(":"); ecrireFlux(v.v.getValue(k), f); f.point()
                    p = false
                }
                f.a("}")
            }
            is JArr -> {
                f.a("[")
                var p = true
                for (it in v.v) { if (!p) f.a(","); ecrireFlux(it, f); f.point(); p = false }
                f.a("]")
            }
            else -> JsonMini.ecrireDans(v, f.sb) // feuille
        }
    }

    /**
     * Only the outer keys are sorted here; each value is written whole by JsonMini.ecrireDans with
     * no flush point inside it.
     */
    internal fun <V> carte(m: Map<String, V>, f: Flux, enc: (V) -> JV) {
        f.a("{")
        var p = true
        for (k in m.keys.sorted()) {
            if (!p) f.a(",")
            JsonMini.chaine(k, f.sb); f.a(":"); JsonMini.ecrireDans(enc(m.getValue(k)), f.sb); f.point()
            p = false
        }
        f.a("}")
    }

    /**
     * Writes the same sorted string array as liste followed by ecrireFlux, without building a
     * JArr.
     */
    internal fun ensembleFlux(s: Set<String>, f: Flux) {
        f.a("[")
        var p = true
        for (k in s.sorted()) { if (!p) f.a(","); JsonMini.chaine(k, f.sb); f.point(); p = false }
        f.a("]")
    }

    private fun ecrireCorps(e: EtatSync, f: Flux) {
        // Clés de premier niveau triées (ordre UTF-16) ; l'accolade fermante est écrite par l'appelant.
        val m = TreeMap<String, (Flux) -> Unit>()
        // Extra entries go in first, so the fixed keys set below replace any unknown key of the
        // same name.
        for ((k, v) in e.extra) m[k] = { ecrireFlux(v, it) }
        m["v"] = { it.a(e.v.toString()) }
        m["dev"] = { JsonMini.chaine(e.dev, it.sb) }
        m["profil"] = { JsonMini.chaine(e.profil, it.sb) }
        m["t"] = { it.a(e.t.toString()) }
        m["listes"] = {
            ecrireFlux(
                JObj(LinkedHashMap<String, JV>().also { acc -> e.listes.forEach { acc[it] = num(1L) } }), it,
            )
        }
        m["avis"] = { carte(e.avis, it) { a -> avisVersJson(a) } }
        m["fav"] = { carte(e.fav, it) { x -> favVersJson(x) } }
        m["hist"] = { carte(e.hist, it) { x -> histVersJson(x) } }
        m["seen"] = { ensembleFlux(e.seen, it) }
        m["unseen"] = { carte(e.unseen, it) { l -> num(l) } }
        m["vu"] = { carte(e.vu, it) { l -> num(l) } }
        m["yt"] = {
            val yt = LinkedHashMap<String, JV>(e.ytExtra)
            yt["ouvert"] = liste(e.ytOuvert)
            yt["rejete"] = liste(e.ytRejete) // « chaines » non émis
            ecrireFlux(JObj(yt), it)
        }
        m["chUse"] = { carte(e.chUse, it) { l -> num(l) } }
        m["decl"] = { carte(e.decl, it) { x -> declVersJson(x) } }
        m["lc"] = { carte(e.lc, it) { x -> lcVersJson(x) } }
        m["masque"] = { carte(e.masque, it) { x -> num(x) } }
        // Omis si absent : jamais de `null` émis.
        e.code?.let { c -> m["code"] = { ecrireFlux(CodeProfil.versJson(c), it) } }
        // Omis si 0.
        if (e.pcc > 0L) m["pcc"] = { it.a(e.pcc.toString()) }
        if (e.pcg > 0L) m["pcg"] = { it.a(e.pcg.toString()) }
        if (e.pcp > 0L) m["pcp"] = { it.a(e.pcp.toString()) }
        m.remove("fin") // réservé à l'enveloppe
        f.a("{")
        var p = true
        // The TreeMap yields keys in sorted order; the closing brace is left out so encoder can
        // append "fin" inside the same root object.
        for ((k, v) in m) { if (!p) f.a(","); JsonMini.chaine(k, f.sb); f.a(":"); v(f); f.point(); p = false }
    }

    private fun refusEncodage(journal: SyncJournal?, c: String): EcritureSync {
        journal?.code("sync-refus-$c")
        // A refusal carries no bytes, the reason code and a guard count of 0.
        return EcritureSync(null, c, 0)
    }

    /** Encode l'état canonique en enveloppe gzip. */
    fun encoder(e: EtatSync, journal: SyncJournal? = null): EcritureSync {
        // Profiles starting with "test-" are never encoded.
        if (e.profil.startsWith("test-")) return refusEncodage(journal, "profil-test")
        if (!ID.matches(e.dev) || !ID.matches(e.profil) || e.profil == "registre") {
            return refusEncodage(journal, "id-invalide")
        }
        // Mêmes gardes que decoder : on n'écrit pas ce qu'on refuserait de relire.
        if (e.v > 1) return refusEncodage(journal, "schema-superieur")
        if (e.v < 1) return refusEncodage(journal, "valeur-invalide")
        // Un avis hors -1..1 ferait rejeter le fichier entier au décodage.
        for (a in e.avis.values) if (a.v < -1 || a.v > 1) return refusEncodage(journal, "valeur-invalide")
        return try {
            // The sanitized state, not the argument, is what gets written and counted; a positive
            // correction count is logged once.
            val (etat, gardeN) = GardeSync.assainir(e)
            if (gardeN > 0) journal?.code("sync-garde")
            val out = ByteArrayOutputStream(65536)
            // Flux writes into the gzip stream, so hashing and compression happen in one pass.
            val gz = GZIPOutputStream(out) // close = fin du cadre gzip
            val f = Flux(gz)
            ecrireCorps(etat, f)
            // Flushes the last partial chunk so it is both hashed and compressed before the
            // envelope.
            f.vider()
            f.md.update(0x7D) // « } » fermant le corps, haché avant « fin »
            val sha = hex(f.md.digest())
            // The count comes from the sanitized state, the same one written above.
            val n = etat.compter()
            // For example the root ends with ,"fin":{"n":12,"sha":"<64 hex>"}}; this tail is not
            // hashed, and the last brace closes the root.
            gz.write(",\"fin\":{\"n\":$n,\"sha\":\"$sha\"}}".toByteArray(Charsets.UTF_8))
            gz.close()
            EcritureSync(out.toByteArray(), null, gardeN)
        } catch (oom: OutOfMemoryError) {
            // An out-of-memory error while building the output becomes a "memoire" refusal.
            refusEncodage(journal, "memoire")
        }
    }

    private fun rejetDecodage(journal: SyncJournal?, c: String): LectureSync {
        journal?.code("sync-rejet-$c")
        return LectureSync(null, c)
    }

    /** Décode l'enveloppe gzip en état. */
    fun decoder(octets: ByteArray, journal: SyncJournal? = null): LectureSync {
        // Un corps hostile peut épuiser le tas : l'OutOfMemoryError est convertie en rejet.
        return try {
            val t = try {
                lireTexte(octets)
            } catch (r: Rejet) {
                // The Rejet code is reported as is: "gzip", "taille" or "json".
                return rejetDecodage(journal, r.code)
            }
            val racineNullable = try {
                JsonMini.lire(t)
            } catch (erreur: JsonMini.Erreur) {
                return rejetDecodage(journal, "json")
            }
            // Le fil doit être un objet.
            val racine = (racineNullable as? JObj)?.v
                ?: return rejetDecodage(journal, "json")
            // Missing or mistyped "fin", "n" or "sha" all share the "fin-absent" code.
            val fin = (racine["fin"] as? JObj)?.v ?: return rejetDecodage(journal, "fin-absent")
            val n = (fin["n"] as? JNum)?.enLong() ?: return rejetDecodage(journal, "fin-absent")
            val shaDuFil = (fin["sha"] as? JStr)?.v ?: return rejetDecodage(journal, "fin-absent")
            // The hash is recomputed by re-serializing the parsed root without "fin" through
            // ecrireFlux, so it matches only if this sorted output equals the bytes that were
            // hashed when writing.
            val sansFin = racine.filterKeys { it != "fin" }
            val f = Flux(null) // SHA du corps reconstitué, sans « fin »
            ecrireFlux(JObj(sansFin), f)
            f.vider()
            val shaRecalcule = hex(f.md.digest())
            // The stored hash is lowercased first, so uppercase hex is accepted.
            if (shaRecalcule != shaDuFil.lowercase()) return rejetDecodage(journal, "fin-sha")
            // The version is read from the raw root before deJson, so a schema error can be
            // reported as "schema-superieur" when v is above 1.
            val v = (racine["v"] as? JNum)?.enLong() ?: return rejetDecodage(journal, "schema")
            val e = try {
                deJson(sansFin)
            } catch (erreur: SchemaErreur) {
                return rejetDecodage(journal, if (v > 1L) "schema-superieur" else "schema")
            }
            // fin.n compte aussi les entrées de yt.chaines, ignorées au décodage.
            val ytMap = (racine["yt"] as? JObj)?.v
            val tombstones = (ytMap?.get("chaines") as? JObj)?.v?.size ?: 0
            // For v of 1 or below, for example compter() = 10 plus 2 yt.chaines entries must equal
            // n = 12; a newer version skips this check.
            if (v <= 1L && (e.compter() + tombstones).toLong() != n) return rejetDecodage(journal, "fin-n")
            LectureSync(e, null)
        } catch (oom: OutOfMemoryError) {
            // Also covers an out-of-memory error from parsing or re-serializing.
            rejetDecodage(journal, "memoire")
        }
    }

    private fun lireTexte(octets: ByteArray): String {
        // A malformed gzip stream surfaces as an IOException and is reported as "gzip"; a null
        // result means the size cap was hit.
        val g = try { degzip(octets) } catch (x: IOException) { throw Rejet("gzip") }
        if (g == null) throw Rejet("taille")
        return try {
            val d = Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT)
            // Invalid UTF-8 throws CharacterCodingException, an IOException subclass, which is
            // reported as "json".
            d.decode(ByteBuffer.wrap(g)).toString() // UTF-8 strict
        } catch (x: IOException) {
            throw Rejet("json")
        }
    }
}
