/*
 * Wraps the Drive v3 REST API for a sync engine. Every public operation builds a URL and a request
 * closure, then hands both to executer, which retries, renews the token, backs off and finally
 * parses the response with a lire callback. Writes go through envoi, which sends one multipart
 * request or a resumable session. Each write is then checked by verifierEcriture, which rereads
 * the md5 from Drive. Creation first draws an id from the shared idsReserves queue, which is
 * filled by generateIds and guarded by synchronized. When no id is available, creer instead
 * trashes files with the same name after uploading.
 */
package fr.alvonor.montv

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Random
import kotlin.math.min

// Client REST Drive v3. Les fichiers sont désignés par id ; la détection de changement
// passe par md5Checksum, indépendamment de l'horloge.
//
// Le réseau passe par GoogleAuth. Le sommeil (recul) passe par l'abstraction Temps,
// annulable entre deux essais.
class DriveClient(
    private val auth: GoogleAuth,
    private val journal: JournalSynchro = JournalSynchro.MUET,
    private val temps: Temps = TempsSysteme,
    private val annul: Annulation = Annulation.AUCUNE,
    private val reglages: DriveReglages = DriveReglages(),
    private val taillePage: Int = 100,
    private val gigue: () -> Long = { Random().nextInt(300).toLong() },
) {
    // A getter, so the policy is read from reglages on every access rather than captured once at
    // construction.
    private val politique: PolitiqueDrive get() = reglages.politique

    // Holds ids returned by generateIds that have not been used yet; it is filled and drained only
    // inside synchronized(idsReserves) in idReserve.
    private val idsReserves = ArrayDeque<String>()

    // Makes a POST act as PATCH; used by patch and by envoi when the initial method is PATCH.
    private val surcharge = mapOf("X-HTTP-Method-Override" to "PATCH")

    // URLEncoder uses form encoding, so a space becomes '+'; every query value and id placed in a
    // path goes through here.
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
    private fun apiUrl(chemin: String): String = auth.base.api + "/drive/v3" + chemin
    private fun envoiUrl(chemin: String): String = auth.base.api + "/upload/drive/v3" + chemin

    // Échappement d'une valeur entre apostrophes dans une requête q=
    private fun escapeQuery(s: String): String = s.replace("\\", "\\\\").replace("'", "\\'")

    // --- md5 : seul témoin d'identité d'un fichier entre appareils ---
    fun md5(octets: ByteArray): String =
        MessageDigest.getInstance("MD5").digest(octets).joinToString("") { "%02x".format(it.toInt() and 0xff) }

    // Récul : retry-after si présent (secondes), sinon expo plafonnée ; + gigue.
    private fun delaiRecul(n: Int, retryApres: String?): Long {
        val plafond = politique.plafondReculS * 1000L
        val ra = retryApres?.trim()?.toLongOrNull()
        // Retry-after is read only as whole seconds; an HTTP-date value gives null and falls back
        // to exponential backoff. Attempt n waits 1000 shl (n-1) ms, so n=1 gives 1000 and n=3
        // gives 4000, capped by plafond; the shift is capped at 20 to avoid overflow. A
        // retry-after of "5" gives 5000 ms, also capped.
        val base = if (ra != null && ra >= 0) min(ra * 1000, plafond) else min(1000L shl min(n - 1, 20), plafond)
        // Jitter is added after the cap, so the real wait can exceed plafond by up to the jitter
        // (0 to 299 ms by default).
        return base + gigue()
    }

    // Takes error.errors[0].reason and falls back to error.status; unparsable JSON gives null, so
    // the 403 cases below fall through to REFUSE.
    private fun raisonErreur(r: Reponse): String? = try {
        @Suppress("UNCHECKED_CAST")
        val err = (JsonLite.objet(r.texte()) as? Map<String, Any?>)?.get("error") as? Map<String, Any?>
        (((err?.get("errors") as? List<*>)?.firstOrNull() as? Map<String, Any?>)?.get("reason") as? String)
            ?: (err?.get("status") as? String)
    } catch (_: JsonLite.Invalide) { null }

    // --- Noyau : requête + politique de reprise commune à tous les appels ---
    // 200..299 → lire(). 401 → un seul cycle invalider+jeton. 404 → ABSENT. 409 →
    // AUTRE (conflit). 429/403 quotaExceeded → recul borné (retry-after). storageQuotaExceeded →
    // QUOTA définitif. Autre 403 → REFUSE sans rejeu. 5xx et erreurs réseau → reprise
    // bornée. JSON illisible → reprise bornée. Chaque compteur de reprises est borné
    // par la politique.
    private fun <T> executer(etape: String, construire: (String) -> Reponse, lire: (Reponse) -> T): T {
        // The reseau counter is shared by IOExceptions, unreadable JSON and INTEGRITE errors
        // raised by lire. auth401 allows exactly one token renewal. quota and s5xx count
        // separately, so each failure kind uses up only its own budget.
        var reseau = 0; var auth401 = false; var quota = 0; var s5xx = 0
        while (true) {
            // Cancellation is checked before each attempt; sleeps also receive annul, so they can
            // be interrupted.
            annul.verifier()
            // The token is fetched again on every pass, so after invalider the next attempt sends
            // a new one.
            val jeton = this.auth.jetonAcces()
            val r: Reponse = try {
                // Only IOException is caught here; a SyncErreur thrown by http (invalid token or
                // request) leaves executer at once.
                construire(jeton)
            } catch (_: IOException) {
                reseau++
                if (reseau > politique.essaisReseau) { journal.etape("$etape-reseau"); throw SyncErreur(Genre.RESEAU, "$etape-reseau") }
                temps.dormir(delaiRecul(reseau, null), annul); continue
            }
            when {
                // On a 2xx, any failure in lire causes the whole request to be sent again, not
                // just the parse to be redone.
                r.code in 200..299 -> try { return lire(r) }
                catch (_: JsonLite.Invalide) {
                    reseau++
                    if (reseau > politique.essaisReseau) { journal.etape("$etape-json"); throw SyncErreur(Genre.INTEGRITE, "$etape-json") }
                    temps.dormir(delaiRecul(reseau, null), annul)
                } catch (e: SyncErreur) {
                    // Pre-increment: with essaisReseau = 3, the fourth failure rethrows. Other
                    // kinds of SyncErreur from lire, such as ABSENT for a trashed file, propagate
                    // without a retry.
                    if (e.genre == Genre.INTEGRITE && ++reseau <= politique.essaisReseau) temps.dormir(delaiRecul(reseau, null), annul)
                    else throw e
                }
                r.code == 401 -> {
                    if (auth401) { journal.etape("$etape-401"); throw SyncErreur(Genre.REFUSE, "$etape-401") }
                    // The first 401 invalidates the token and loops with no sleep; a second 401 in
                    // the same call becomes REFUSE.
                    this.auth.invalider(jeton); auth401 = true; journal.etape("$etape-401-renouvel")
                }
                r.code == 404 -> { journal.etape("$etape-absent"); throw SyncErreur(Genre.ABSENT, "$etape-absent") }
                // The code is the step name plus "-conflit"; creer looks for exactly
                // "drive-cree-conflit".
                r.code == 409 -> { journal.etape("$etape-conflit"); throw SyncErreur(Genre.AUTRE, "$etape-conflit") }
                // raisonErreur is evaluated only when the code is not 429; the body is parsed
                // again in each 403 branch below.
                r.code == 429 || (r.code == 403 && raisonErreur(r) in QUOTA_REESSAYABLE) -> {
                    quota++
                    if (quota > politique.essaisQuota) { journal.etape("$etape-quota"); throw SyncErreur(Genre.QUOTA, "$etape-quota") }
                    journal.etape("$etape-recul")
                    temps.dormir(delaiRecul(quota, r.entete("retry-after")), annul)
                }
                // A full drive is final and uses the fixed code "drive-plein" rather than one
                // built from the step name.
                r.code == 403 && raisonErreur(r) == "storageQuotaExceeded" -> { journal.etape("drive-plein"); throw SyncErreur(Genre.QUOTA, "drive-plein") }
                r.code == 403 -> { journal.etape("$etape-403"); throw SyncErreur(Genre.REFUSE, "$etape-403") }
                r.code >= 500 -> {
                    s5xx++
                    if (s5xx > politique.essais5xx) { journal.etape("$etape-serveur"); throw SyncErreur(Genre.SERVEUR, "$etape-serveur") }
                    temps.dormir(delaiRecul(s5xx, null), annul)
                }
                else -> { journal.etape("$etape-http"); throw SyncErreur(Genre.AUTRE, "$etape-http") }
            }
        }
    }

    private fun http(
        m: String, url: String, jeton: String, corps: ByteArray? = null, type: String? = null,
        extra: Map<String, String> = emptyMap(),
    ): Reponse {
        // Allowing only printable ASCII without space keeps the Authorization header to a single
        // line and a single token.
        if (jeton.isEmpty() || !jeton.all { it.code in 33..126 }) { // jeton vide ou hors ASCII imprimable
            journal.etape("drive-jeton-invalide"); throw SyncErreur(Genre.REFUSE, "drive-jeton-invalide")
        }
        val h = mutableMapOf("Authorization" to "Bearer $jeton", "Accept" to "application/json")
        if (type != null) h["Content-Type"] = type
        h.putAll(extra)
        return try {
            this.auth.http(m, url, h, corps, politique.connexionMs, politique.lectureMs)
        } catch (_: IllegalArgumentException) {
            // IllegalArgumentException from auth.http becomes AUTRE; an IOException passes
            // through, so executer treats it as a network failure.
            journal.etape("drive-requete-invalide"); throw SyncErreur(Genre.AUTRE, "drive-requete-invalide")
        }
    }

    // A body that is not a JSON object raises Invalide, which executer retries as an integrity
    // failure.
    private fun objet(r: Reponse): Map<String, Any?> = JsonLite.objet(r.texte()) ?: throw JsonLite.Invalide("objet attendu")

    // Only id is required; a missing id fails the parse. size is accepted as a string or a number.
    // corbeille is true only for the literal JSON true.
    private fun fichier(m: Map<String, Any?>): FichierDrive = FichierDrive(
        id = m["id"] as? String ?: throw JsonLite.Invalide("id manquant"),
        nom = m["name"] as? String ?: "",
        md5 = m["md5Checksum"] as? String,
        modifie = m["modifiedTime"] as? String,
        taille = m["size"]?.let { (it as? String)?.toLongOrNull() ?: (it as? Number)?.toLong() },
        parents = (m["parents"] as? List<*>)?.mapNotNull { it as? String },
        corbeille = m["trashed"] == true,
        cree = m["createdTime"] as? String,
    )

    // --- Dossiers ---
    fun chercherDossiers(nom: String, corbeille: Boolean = false): List<FichierDrive> {
        // Limits the search to folders directly under root; escapeQuery keeps apostrophes in the
        // name from ending the quoted literal.
        val q = "mimeType='$MIME_DOSSIER' and name='${escapeQuery(nom)}' and 'root' in parents " +
            "and trashed=${if (corbeille) "true" else "false"}"
        // A single request with pageSize=100; no nextPageToken is requested here.
        val url = apiUrl("/files?spaces=drive&q=${enc(q)}&fields=${enc("files($CHAMPS)")}&pageSize=100")
        // Le plus ancien d'abord, puis par id.
        return executer("drive-dossier", { tk -> http("GET", url, tk) }, { r ->
            (objet(r)["files"] as? List<*> ?: emptyList<Any?>()).map { fichier(it as? Map<String, Any?> ?: throw JsonLite.Invalide("dossier")) }
        }).sortedWith(compareBy({ it.cree ?: "" }, { it.id }))
    }

    fun creerDossier(nom: String): FichierDrive {
        val corps = JsonLite.ecrire(mapOf("name" to nom, "mimeType" to MIME_DOSSIER, "parents" to listOf("root")))
        val url = apiUrl("/files?fields=${enc(CHAMPS)}")
        // Metadata only, so the request goes to the API URL rather than the upload URL.
        val f = executer("drive-dossier-cree", { tk -> http("POST", url, tk, corps.toByteArray(Charsets.UTF_8), "application/json; charset=UTF-8") }, { r -> fichier(objet(r)) })
        journal.etape("drive-dossier-cree")
        return f
    }

    // Intégrité n°1 : vérité côté Drive.
    fun etat(id: String): FichierDrive {
        val url = apiUrl("/files/${enc(id)}?fields=${enc(CHAMPS)}")
        return executer("drive-etat", { tk -> http("GET", url, tk) }, { r -> fichier(objet(r)) })
    }

    fun lister(dossierId: String, nom: String? = null, corbeille: Boolean = false): List<FichierDrive> {
        // Folders are excluded. With nom set, only exact name matches are returned.
        val q = "'${escapeQuery(dossierId)}' in parents and trashed=${if (corbeille) "true" else "false"}" +
            " and mimeType!='$MIME_DOSSIER'" + (nom?.let { " and name='${escapeQuery(it)}'" } ?: "")
        val acc = mutableListOf<FichierDrive>()
        var page: String? = null
        var i = 0
        do {
            val url = apiUrl("/files?spaces=drive&q=${enc(q)}&pageSize=$taillePage&fields=" +
                enc("nextPageToken,files($CHAMPS)") + (page?.let { "&pageToken=${enc(it)}" } ?: ""))
            // Each page gets its own executer call, so a retry repeats only the current page
            // token.
            val (f, suite) = executer("drive-liste", { tk -> http("GET", url, tk) }, { r ->
                val o = objet(r)
                val files = (o["files"] as? List<*> ?: emptyList<Any?>()).map { fichier(it as? Map<String, Any?> ?: throw JsonLite.Invalide("fichier")) }
                files to (o["nextPageToken"] as? String)
            })
            // The page limit is checked after the page has been appended and before the next token
            // is tested. At 100 per page, PAGES_MAX allows up to 50,000 entries.
            acc += f; page = suite; i++
            if (i >= PAGES_MAX) throw SyncErreur(Genre.AUTRE, "drive-liste-trop-longue")
        } while (page != null)
        return acc
    }

    // --- Veille changes.list ---
    // Jeton = curseur opaque renvoyé par le dernier passage ; le jeton de départ vient de
    // changes/startPageToken.
    fun jetonDepartChangements(): String {
        val url = apiUrl("/changes/startPageToken?fields=startPageToken")
        return executer("drive-veille-depart", { tk -> http("GET", url, tk) }, { r ->
            objet(r)["startPageToken"] as? String ?: throw JsonLite.Invalide("startPageToken")
        })
    }

    // Retourne (changements, nouveau jeton). Collecte plafonnée par pagesMax : le
    // reliquat se consomme au passage suivant, le curseur avance au rythme des pages.
    fun changements(jeton: String, pagesMax: Int = 20): Pair<List<ChangementDrive>, String> {
        var curseur = jeton
        val collecte = mutableListOf<ChangementDrive>()
        var i = 0
        while (true) {
            // includeRemoved=true makes deletions appear as entries marked removed.
            val url = apiUrl("/changes?spaces=drive&includeRemoved=true&pageSize=$taillePage" +
                "&pageToken=${enc(curseur)}" +
                "&fields=" + enc("nextPageToken,newStartPageToken,changes(fileId,removed," +
                    "file($CHAMPS))"))
            val (changes, suite, cloture) = executer("drive-veille", { tk -> http("GET", url, tk) }, { r ->
                val o = objet(r)
                // Entries that are not objects are skipped. An entry with no fileId and no file
                // gets id "".
                val changes = (o["changes"] as? List<*> ?: emptyList<Any?>()).mapNotNull { c ->
                    val m = c as? Map<String, Any?> ?: return@mapNotNull null
                    val file = (m["file"] as? Map<String, Any?>)?.let { fichier(it) }
                    ChangementDrive(
                        id = (m["fileId"] as? String) ?: file?.id ?: "",
                        retire = m["removed"] == true, fichier = file)
                }
                Triple(changes, o["nextPageToken"] as? String, o["newStartPageToken"] as? String)
            })
            collecte += changes
            // newStartPageToken marks the end of the list, and it becomes the cursor for the next
            // poll.
            if (cloture != null) return collecte to cloture
            // Thrown outside executer, so a response with neither token fails without a retry.
            if (suite == null) throw SyncErreur(Genre.INTEGRITE, "drive-veille-jeton")
            curseur = suite
            // With the defaults of 20 pages of 100, one call collects at most 2,000 changes. The
            // returned nextPageToken lets the next call resume where this one stopped.
            if (++i >= pagesMax) return collecte to curseur // le reliquat attend le passage suivant
        }
    }

    // --- Lecture : md5 vérifié quand il est attendu ---
    fun telecharger(id: String, md5Attendu: String? = null): ByteArray {
        val url = apiUrl("/files/${enc(id)}?alt=media")
        // Le contenu brut n'est pas forcément du JSON : Accept élargi.
        return executer("drive-lecture", { tk -> http("GET", url, tk, extra = mapOf("Accept" to "*/*")) }, { r ->
            if (md5Attendu != null && !md5(r.corps).equals(md5Attendu, ignoreCase = true))
                throw SyncErreur(Genre.INTEGRITE, "drive-lecture-md5")
            r.corps
        })
    }

    // md5 + statut corbeille sans télécharger le contenu.
    fun relireMd5(id: String): String? {
        val url = apiUrl("/files/${enc(id)}?fields=${enc("id,md5Checksum,trashed")}")
        return executer("drive-md5", { tk -> http("GET", url, tk) }, { r ->
            val o = objet(r)
            // Fichier à la corbeille = absent.
            if (o["trashed"] == true) throw SyncErreur(Genre.ABSENT, "drive-md5-corbeille")
            // null when Drive returns no md5Checksum; verifierEcriture treats that as a mismatch.
            o["md5Checksum"] as? String
        })
    }

    // --- Corps multipart/related : métadonnées JSON + contenu ---
    private fun multipart(meta: String, contenu: ByteArray, mime: String): Pair<String, ByteArray> {
        // The boundary is built from nanoTime and a random long; the content is not scanned for
        // it.
        val frontiere = "lbctv" + java.lang.Long.toHexString(System.nanoTime()) + java.lang.Long.toHexString(Random().nextLong())
        val flux = ByteArrayOutputStream()
        fun ecrire(s: String) = flux.write(s.toByteArray(Charsets.UTF_8))
        // Parts are separated with CRLF: first the JSON metadata, then the raw content under its
        // own MIME type, then the closing "--" delimiter.
        ecrire("--$frontiere\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n$meta\r\n")
        ecrire("--$frontiere\r\nContent-Type: $mime\r\n\r\n")
        flux.write(contenu)
        ecrire("\r\n--$frontiere--")
        return ("multipart/related; boundary=$frontiere") to flux.toByteArray()
    }

    // PATCH empaqueté POST + surcharge.
    private fun envoi(
        chemin: String, methodeInit: String, meta: String, contenu: ByteArray, mime: String,
    ): (String) -> Reponse {
        val surchargePatch = if (methodeInit == "PATCH") surcharge else emptyMap()
        val sep = if (chemin.contains('?')) "&" else "?"
        // Content at or below seuilResumable goes in a single multipart POST. The body is built
        // once, and the returned closure reuses it on every retry.
        if (contenu.size <= reglages.seuilResumable) {
            val (ct, corps) = multipart(meta, contenu, mime)
            val url = envoiUrl(chemin + sep + "uploadType=multipart&fields=" + enc(CHAMPS))
            return { tk -> http("POST", url, tk, corps, ct, surchargePatch) }
        }
        // Upload résumable : l'initialisation porte métadonnées + MIME/taille, le
        // contenu part sur l'URL de session, acceptée seulement sous l'hôte de l'API.
        val url = envoiUrl(chemin + sep + "uploadType=resumable&fields=" + enc(CHAMPS))
        // Each executer attempt repeats both the session init and the PUT, so every retry opens a
        // new session.
        return { tk ->
            val init = http("POST", url, tk, meta.toByteArray(Charsets.UTF_8), "application/json; charset=UTF-8",
                surchargePatch + mapOf(
                    "X-Upload-Content-Type" to mime,
                    "X-Upload-Content-Length" to contenu.size.toString(),
                ))
            // A non-2xx init is returned unchanged, so executer applies its usual policy for that
            // code.
            if (init.code !in 200..299) init
            else {
                val session = init.entete("location")
                // The Location must start with the API base plus "/". Otherwise an IOException is
                // thrown, which executer counts as a network failure and retries.
                if (session == null || !session.startsWith(auth.base.api + "/")) {
                    journal.etape("drive-session-invalide")
                    throw IOException("session")
                }
                journal.etape("drive-resumable")
                // The whole content is sent in one PUT to the session URL.
                http("PUT", session, tk, contenu, mime)
            }
        }
    }

    // Intégrité n°1 à l'écriture : lecture-md5 après chaque création/mise à jour.
    // Désaccord → INTEGRITE (jamais de succès silencieux).
    private fun verifierEcriture(f: FichierDrive, contenu: ByteArray, etape: String): FichierDrive {
        val md5 = md5(contenu)
        // A separate request whose failures, or a mismatch, are not retried here; a null md5 also
        // raises INTEGRITE.
        val relu = relireMd5(f.id)
        if (relu == null || !relu.equals(md5, ignoreCase = true)) {
            journal.etape("$etape-md5"); throw SyncErreur(Genre.INTEGRITE, "$etape-md5")
        }
        // Returns the file with the reread md5 and the local content size in place of what the
        // write response reported.
        return FichierDrive(f.id, f.nom, relu, f.modifie, contenu.size.toLong(), f.parents, f.corbeille, f.cree)
    }

    // The lock covers the network call too, so a concurrent caller waits until the queue has been
    // refilled.
    private fun idReserve(): String? = synchronized(idsReserves) {
        idsReserves.removeFirstOrNull()?.let { return it }
        val url = apiUrl("/files/generateIds?count=10&space=drive")
        try {
            val ids = executer("drive-ids", { tk -> http("GET", url, tk) }, { r ->
                (objet(r)["ids"] as? List<*>)?.mapNotNull { it as? String }?.filter { it.isNotEmpty() }?.takeIf { it.isNotEmpty() }
                    ?: throw JsonLite.Invalide("ids manquants")
            })
            // Asks for 10 ids: the first is returned and the other 9 stay queued for later calls.
            idsReserves += ids.drop(1)
            ids[0]
        } catch (e: SyncErreur) {
            // Sans id réservable on crée sans id ; le repli retire ensuite les doublons de nom.
            if (e.genre == Genre.ABSENT || e.genre == Genre.AUTRE || e.genre == Genre.INTEGRITE) null else throw e
        }
    }

    // --- Créer un fichier : id réservé si disponible (un conflit sur cet id relit le
    // fichier déjà créé), sinon retrait des doublons de nom après création. ---
    fun creer(dossierId: String, nom: String, contenu: ByteArray, mime: String = "application/json"): FichierDrive {
        val id = idReserve()
        val meta = JsonLite.ecrire(
            if (id != null) mapOf("name" to nom, "parents" to listOf(dossierId), "id" to id)
            else mapOf("name" to nom, "parents" to listOf(dossierId)))
        val f = try {
            // With a reserved id, a 409 leads to reading that id through etat. Since
            // verifierEcriture then compares md5s, a file found under that id with different
            // content fails as INTEGRITE.
            executer("drive-cree", envoi("/files", "POST", meta, contenu, mime), { r -> fichier(objet(r)) })
        } catch (e: SyncErreur) {
            if (id == null || e.code != "drive-cree-conflit") throw e
            etat(id)
        }
        journal.etape("drive-cree")
        val final = verifierEcriture(f, contenu, "drive-cree")
        // Cleanup runs only when no id was reserved, keeping the verified file and trashing other
        // files with the same name.
        if (id == null) retirerDoublons(dossierId, nom, final.id)
        return final
    }

    // Met à la corbeille les autres fichiers de même nom que gardeId. Consultatif :
    // seules l'annulation et la révocation remontent.
    private fun retirerDoublons(dossierId: String, nom: String, gardeId: String) {
        try {
            lister(dossierId, nom = nom).forEach { if (it.id != gardeId) mettreALaCorbeille(it.id) }
        } catch (e: SyncErreur) {
            // All other errors, including quota or network failures during cleanup, are swallowed.
            if (e.genre == Genre.ANNULE || e.genre == Genre.REVOQUE) throw e
        }
    }

    // --- Mettre à jour le contenu d'un fichier existant ---
    fun mettreAJour(id: String, contenu: ByteArray, mime: String = "application/json"): FichierDrive {
        // Empty metadata "{}" leaves the name and parents unchanged; only the content is replaced,
        // and a PATCH is sent as a POST with the override header.
        val f = executer("drive-maj", envoi("/files/${enc(id)}", "PATCH", "{}", contenu, mime), { r -> fichier(objet(r)) })
        journal.etape("drive-maj")
        // A file that is in the trash is returned without the md5 reread.
        return if (f.corbeille) f else verifierEcriture(f, contenu, "drive-maj")
    }

    private fun patch(id: String, etape: String, corps: String, parametres: String = ""): FichierDrive {
        // parametres is appended after fields, so it must begin with "&".
        val url = apiUrl("/files/${enc(id)}?fields=${enc(CHAMPS)}$parametres")
        return executer(etape, { tk -> http("POST", url, tk, corps.toByteArray(Charsets.UTF_8), "application/json; charset=UTF-8", surcharge) },
            { r -> fichier(objet(r)) })
    }

    // --- Mettre à la corbeille (réversible) ---
    fun mettreALaCorbeille(id: String) {
        // ABSENT is ignored, so trashing an id that no longer exists succeeds silently.
        try { patch(id, "drive-corbeille", JsonLite.ecrire(mapOf("trashed" to true))); journal.etape("drive-corbeille") }
        catch (e: SyncErreur) { if (e.genre != Genre.ABSENT) throw e }
    }

    // Suppression définitive par id ; un fichier déjà absent n'est pas une erreur.
    fun supprimerDefinitivement(id: String) {
        val url = apiUrl("/files/${enc(id)}")
        try {
            // The response body is ignored; only the status code matters.
            executer("drive-supprime", { tk -> http("DELETE", url, tk) }, { _ -> })
            journal.etape("drive-supprime")
        } catch (e: SyncErreur) { if (e.genre != Genre.ABSENT) throw e }
    }

    // --- Restaurer depuis la corbeille ---
    fun restaurer(id: String): FichierDrive {
        // Unlike trashing, restoring a missing id propagates ABSENT.
        val f = patch(id, "drive-restaure", JsonLite.ecrire(mapOf("trashed" to false)))
        journal.etape("drive-restaure")
        return f
    }

    // --- Déplacer (reparentage) ---
    fun deplacer(id: String, depuis: List<String>, vers: String): FichierDrive {
        val f = patch(id, "drive-deplace", "{}",
            "&addParents=${enc(vers)}" + if (depuis.isNotEmpty()) "&removeParents=${enc(depuis.joinToString(","))}" else "")
        journal.etape("drive-deplace")
        return f
    }

    // --- Copier ---
    fun copier(id: String, nom: String, dossierId: String): FichierDrive {
        val url = apiUrl("/files/${enc(id)}/copy?fields=${enc(CHAMPS)}")
        val corps = JsonLite.ecrire(mapOf("name" to nom, "parents" to listOf(dossierId))).toByteArray(Charsets.UTF_8)
        // The copy is not md5-checked.
        val f = executer("drive-copie", { tk -> http("POST", url, tk, corps, "application/json; charset=UTF-8") }, { r -> fichier(objet(r)) })
        journal.etape("drive-copie")
        return f
    }

    companion object {
        /**
         * Shared fields list; fichier reads each of these keys.
         */
        private const val CHAMPS = "id,name,md5Checksum,modifiedTime,createdTime,size,trashed,parents"
        const val MIME_DOSSIER = "application/vnd.google-apps.folder"
        /**
         * These 403 reasons are backed off like a 429; storageQuotaExceeded is not in the set and
         * stays final.
         */
        private val QUOTA_REESSAYABLE = setOf("rateLimitExceeded", "userRateLimitExceeded", "sharingRateLimitExceeded", "quotaExceeded")
        // Garde-fou contre une pagination sans fin.
        private const val PAGES_MAX = 500
    }
}
