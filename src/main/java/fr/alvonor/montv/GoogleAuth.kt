package fr.alvonor.montv

import java.io.IOException
import java.net.URLEncoder
import javax.net.ssl.SSLException

/**
 * Authentification Google en « appareil » (device code). Le jeton de renouvellement est
 * conservé par [StockageJeton].
 *
 * Les attentes internes passent par [Temps.dormir] avec [Annulation] : le bouton Annuler les interrompt.
 */
class GoogleAuth(
    private val idClient: String,
    private val secretClient: String,
    private val stockage: StockageJeton,
    private val journal: JournalSynchro = JournalSynchro.MUET,
    val base: GoogleBase = GoogleBase(),
    private val temps: Temps = TempsSysteme,
    private val annul: Annulation = Annulation.AUCUNE,
    private val connexionMs: Int = 15_000,
    private val lectureMs: Int = 20_000,
    private val surDate: ((String) -> Unit)? = null,
    /** Portée OAuth demandée avec le code appareil. */
    private val portee: String = PORTEE
) {
    /** Horloge corrigée d'après l'en-tête Date des réponses. */
    val horloge = HorlogeCorrigee(temps)

    private class Acces(val jeton: String, val expireMs: Long, val idJeton: String? = null)
    @Volatile private var acces: Acces? = null
    private val etat = Any()
    private val renouvellement = Any()

    private var epoque = 0L   // incrémentée à chaque changement de compte (autorisation, déconnexion, révocation)

    fun connecte(): Boolean = stockage.lire() != null

    fun deconnecter() {
        // Bumping the epoch makes any renewal still in flight drop its result instead of restoring
        // access for the removed account.
        synchronized(etat) { epoque++; acces = null; stockage.effacer() }
        journal.etape("auth-deconnecte")
    }

    /** Révoque le jeton côté Google, puis déconnecte. */
    fun revoquerJeton(): Boolean {
        val jeton = stockage.lire()
        var revoque = false
        if (jeton != null) {
            revoque = try {
                postForm("${base.oauth}/revoke", "token" to jeton).code == 200
            } catch (e: IOException) {
                false
            } catch (e: SyncErreur) {
                false
            }
            journal.etape(if (revoque) "auth-google-revoque" else "auth-google-revoque-echec")
        }
        // Local sign-out happens even when the revoke call fails or the network is down. The
        // return value only says whether Google answered 200.
        deconnecter()
        return revoque
    }

    /** Requête HTTP directe, bornée par l'annulation ; l'en-tête Date corrige l'horloge. */
    internal fun http(
        methode: String, url: String, entetes: Map<String, String>,
        corps: ByteArray?, connexion: Int = connexionMs, lecture: Int = lectureMs
    ): Reponse {
        // The send time is taken before the call so the clock correction can allow for the round
        // trip.
        val envoyeMs = temps.maintenantMs()
        val r = try {
            HttpDirect.appeler(methode, url, entetes, corps, connexion, lecture, annul)
        } catch (e: SSLException) {
            // An SSL failure that looks like a wrong device clock is reported as "heure-fausse".
            // Any other SSL failure is rethrown as is, and callers see it as an IOException.
            if (ReglesReseau.heureFausse(e, System.currentTimeMillis())) {
                journal.etape("auth-heure-fausse")
                throw SyncErreur(Genre.AUTRE, "heure-fausse")
            }
            throw e
        }
        horloge.observer(r.entete("date"), envoyeMs, temps.maintenantMs())
        r.entete("date")?.let { d -> try { surDate?.invoke(d) } catch (e: Exception) { } }    // erreurs du rappel ignorées
        return r
    }

    private fun formulaire(vararg p: Pair<String, String>): ByteArray =
        p.joinToString("&") {
            URLEncoder.encode(it.first, "UTF-8") + "=" +
                URLEncoder.encode(it.second, "UTF-8")
        }.toByteArray(Charsets.UTF_8)

    private fun postForm(url: String, vararg p: Pair<String, String>): Reponse =
        http("POST", url, mapOf(
            "Content-Type" to "application/x-www-form-urlencoded",
            "Accept" to "application/json"), formulaire(*p))

    /** Réponse JSON ou null — une erreur réseau/HTML est traitée par les appelants, pas une panique. */
    private fun json(r: Reponse): Map<String, Any?>? = try { JsonLite.objet(r.texte()) } catch (e: JsonLite.Invalide) { null }
    private fun Map<String, Any?>?.chaine(k: String) = this?.get(k) as? String
    private fun Map<String, Any?>?.nombre(k: String) = (this?.get(k) as? Number)?.toLong()

    // --- appareil ---

    fun demanderCode(): CodeAppareil {
        // Aucune erreur réseau brute ne remonte : l'indisponibilité de Google se dit proprement.
        val r = try {
            postForm("${base.oauth}/device/code", "client_id" to idClient, "scope" to portee)
        } catch (e: IOException) {
            journal.etape("auth-code-reseau"); throw SyncErreur(Genre.RESEAU, "auth-code-reseau")
        }
        val o = json(r)
        val code = o?.chaine("user_code"); val deviceCode = o?.chaine("device_code")
        // Both user_code and device_code are required. A 200 missing either is treated as a
        // refusal.
        return if (r.code == 200 && code != null && deviceCode != null) {
            // verification_url, sinon verification_uri, sinon l'adresse par défaut.
            val url = o.chaine("verification_url") ?: o.chaine("verification_uri") ?: "https://www.google.com/device"
            journal.etape("auth-code-ok")
            // Defaults are 1800 s to expire and a 5 s interval. The interval is never below 1 s.
            CodeAppareil(code, url, deviceCode, o.nombre("expires_in") ?: 1800L, maxOf(1L, o.nombre("interval") ?: 5L))
        } else {
            journal.etape("auth-code-refuse")
            throw SyncErreur(if ((r.code) >= 500) Genre.SERVEUR else Genre.REFUSE, "auth-code-refuse")
        }
    }

    /**
     * Interroge Google jusqu'à autorisation, refus, expiration, erreur ou annulation.
     * ANNULATION : [Annulation.verifier] est appelée à CHAQUE itération AVANT le prochain POST.
     * L'absence du refresh_token est un échec EXPLICITE (jamais un faux succès).
     * DÉCISION RÉSEAU/PANNE : 6 échecs consécutifs puis Échec ; toute réponse 5xx, ou non-200
     * sans JSON exploitable, compte comme panne. Une réponse « en attente » remet le compte à zéro.
     */
    fun attendreAutorisation(code: CodeAppareil): ResultatAttente {
        // Example: expires_in 1800 gives a deadline 1 800 000 ms from now.
        val limite = temps.maintenantMs() + code.expireEnS * 1000
        var intervalle = maxOf(1L, code.intervalleS)
        var echecs = 0
        try {
            while (true) {
                // Cancellation is checked first so that a cancelled wait never sleeps or posts
                // again.
                annul.verifier()                             // jamais d'attente ni de POST annulé
                if (temps.maintenantMs() >= limite) { journal.etape("auth-expire"); return ResultatAttente.Expire }
                temps.dormir(intervalle * 1000, annul)       // attente interrompue par l'annulation
                // The deadline is checked again after sleeping, so no POST is sent once the code
                // has expired.
                if (temps.maintenantMs() >= limite) { journal.etape("auth-expire"); return ResultatAttente.Expire }
                val r = try {
                    postForm("${base.oauth}/token",
                        "client_id" to idClient, "client_secret" to secretClient,
                        "device_code" to code.codeAppareil,
                        "grant_type" to TYPE_APPAREIL)
                } catch (e: IOException) {
                    // Network failures and server failures share one counter. The sixth in a row
                    // ends the wait.
                    if (++echecs >= PANNES_ATTENTE_MAX) { journal.etape("auth-attente-reseau"); return ResultatAttente.Echec("auth-attente-reseau") }
                    continue
                }
                val o = json(r)
                if (r.code >= 500 || (r.code != 200 && o == null)) {
                    // 5xx ou réponse sans JSON : échec compté, pas « toujours en attente » à vie.
                    if (++echecs >= PANNES_ATTENTE_MAX) { journal.etape("auth-attente-serveur"); return ResultatAttente.Echec("auth-attente-serveur") }
                    continue
                }
                // A 200 whose body is not JSON also lands here, with no tokens, and ends as
                // auth-sans-renouvellement.
                if (r.code == 200) {
                    val access = o?.chaine("access_token"); val refresh = o?.chaine("refresh_token")
                    return if (access != null && refresh != null) {
                        // The access token is treated as expiring one minute early. Example:
                        // expires_in 3600 gives now + 3 540 000 ms.
                        val expire = temps.maintenantMs() + (o.nombre("expires_in") ?: 3600L) * 1000 - MARGE_MS
                        synchronized(etat) {
                            // The epoch bump makes a renewal started for the previous account give
                            // up rather than overwrite this one.
                            epoque++; stockage.ecrire(refresh)        // compte-garde : ré-autorisation
                            acces = Acces(access, expire, o.chaine("id_token"))
                        }   // = NOUVEAU compte
                        journal.etape("auth-autorise"); ResultatAttente.Autorise
                    } else { journal.etape("auth-sans-renouvellement"); ResultatAttente.Echec("auth-sans-renouvellement") }
                }
                // slow_down adds 5 s for every later poll, for example 5 s becomes 10 s and then
                // 15 s.
                when (o?.chaine("error")) {
                    "authorization_pending" -> { echecs = 0; continue }
                    "slow_down" -> { intervalle += 5; journal.etape("auth-slow-down"); echecs = 0; continue }
                    "access_denied" -> { journal.etape("auth-refuse"); return ResultatAttente.Refuse }
                    "expired_token" -> { journal.etape("auth-expire"); return ResultatAttente.Expire }
                    else -> { journal.etape("auth-erreur"); return ResultatAttente.Echec("auth-erreur") }
                }
            }
        } catch (e: SyncErreur) {
            // Cancellation from verifier or dormir becomes Annule. Other SyncErreur kinds
            // propagate.
            if (e.genre == Genre.ANNULE) { journal.etape("auth-annule"); return ResultatAttente.Annule } else throw e
        }
    }

    /** Jeton d'accès frais (renouvelé si besoin). Lance SyncErreur(REVOQUE) si le lien a été retiré. */
    fun jetonAcces(): String {
        valide()?.let { return it }
        // Only one renewal runs at a time. The second check returns the token another thread has
        // just obtained.
        synchronized(renouvellement) {
            valide()?.let { return it }
            return renouveler()
        }
    }

    /** id_token encore valide en cache, sinon obtenu par un renouvellement.
     *  Lance SyncErreur(REFUSE) si Google n'en fournit pas. */
    fun idJetonFrais(): String {
        val cache = acces
        // acces is volatile and is read once into cache, so the id_token and its expiry come from
        // the same entry.
        if (cache?.idJeton != null && temps.maintenantMs() < cache.expireMs) return cache.idJeton
        // The cache is cleared so that jetonAcces must renew and bring back a fresh id_token.
        synchronized(etat) { acces = null }
        jetonAcces()
        // The id_token only comes from the renewal response, so it may be missing.
        return acces?.idJeton ?: throw SyncErreur(Genre.REFUSE, "auth-sans-identite")
    }

    private fun valide(): String? = acces?.let { if (temps.maintenantMs() < it.expireMs) it.jeton else null }

    /** Oublie CE jeton d'accès s'il est encore en cache : le prochain appel en obtiendra un frais. */
    fun invalider(jeton: String) {
        synchronized(etat) { if (acces?.jeton == jeton) acces = null }
    }

    private fun renouveler(): String {
        // The epoch and the stored refresh token are read together, so both belong to the same
        // account.
        val (epoqueDepart, lu) = synchronized(etat) { epoque to stockage.lire() }
        val refresh = lu ?: run { journal.etape("auth-absent"); throw SyncErreur(Genre.REVOQUE, "auth-absent") }
        for (i in 1..ESSAIS_RESEAU) {
            val r = try {
                postForm("${base.oauth}/token",
                    "client_id" to idClient, "client_secret" to secretClient,
                    "refresh_token" to refresh, "grant_type" to "refresh_token")
            } catch (e: IOException) {
                if (i >= ESSAIS_RESEAU) { journal.etape("auth-renouv-reseau"); throw SyncErreur(Genre.RESEAU, "auth-renouv-reseau") }
                // Waits 2 s after the first failure and 4 s after the second. The third failure
                // throws.
                temps.dormir(i * 2000L, annul); continue
            }
            val o = json(r)
            // 429/5xx transitoires → réessai borné, puis QUOTA/SERVEUR (JAMAIS REVOQUE : un quota
            // n'a rien à voir avec un lien retiré, et l'appelant considère REVOQUE comme terminal).
            if (r.code == 429 || r.code >= 500 || (r.code == 200 && o?.chaine("access_token") == null)) {
                if (i >= 3) {
                    val quota = r.code == 429
                    journal.etape(if (quota) "auth-renouv-quota" else "auth-renouv-serveur")
                    throw SyncErreur(if (quota) Genre.QUOTA else Genre.SERVEUR,
                        if (quota) "auth-renouv-quota" else "auth-renouv-serveur")
                }
                temps.dormir(i * 2000L, annul); continue
            }
            if (r.code == 200) {
                // access_token is present here because the condition above sent every 200 without
                // it back to retry.
                val jeton = o!!.chaine("access_token")!!
                // refresh_token absent : on garde celui déjà stocké.
                val nouveau = o.chaine("refresh_token")
                val expire = temps.maintenantMs() + (o.nombre("expires_in") ?: 3600L) * 1000 - MARGE_MS
                // Compte-garde : un autre compte a été autorisé pendant l'appel HTTP ? JAMAIS de
                // jeton obtenu pour A écrit sur B.
                synchronized(etat) {
                    // Another authorisation, sign-out or revocation happened during the HTTP call,
                    // so this token must not be stored.
                    if (epoque != epoqueDepart) {
                        journal.etape("auth-compte-change")
                        throw SyncErreur(Genre.ANNULE, "auth-compte-change")
                    }
                    // The stored refresh token is only rewritten when Google sent a different one.
                    if (nouveau != null && nouveau != refresh) stockage.ecrire(nouveau)
                    acces = Acces(jeton, expire, o.chaine("id_token"))
                }
                journal.etape("auth-renouvele")
                return jeton
            }
            // 4xx définitif : invalid_grant = le lien a été retiré/détaché = SEULE vraie REVOQUE ;
            // tout autre 4xx (client_id erroné, audience refusée) n'en est pas une.
            if (o?.chaine("error") != "invalid_grant") {
                journal.etape("auth-renouv-refuse")
                throw SyncErreur(Genre.REFUSE, "auth-renouv-refuse")
            }
            // Effacement ATOMIQUE au moment du verdict invalid_grant, gardé par la même epoque :
            // jamais le verdict d'un compte effaçant le jeton d'un autre.
            var revoqueNetteNotre = false
            synchronized(etat) {
                // Erasing only happens if the account is unchanged. The epoch bump also makes
                // concurrent renewals abandon.
                if (epoque == epoqueDepart) { epoque++; stockage.effacer(); acces = null; revoqueNetteNotre = true }
            }
            if (!revoqueNetteNotre) {
                journal.etape("auth-compte-change")
                throw SyncErreur(Genre.ANNULE, "auth-compte-change")
            }
            journal.etape("auth-revoque")
            throw SyncErreur(Genre.REVOQUE, "auth-revoque")
        }
        journal.etape("auth-renouv-serveur"); throw SyncErreur(Genre.SERVEUR, "auth-renouv-serveur")
    }

    companion object {
        private const val TYPE_APPAREIL = "urn:ietf:params:oauth:grant-type:device_code"
        // Portée par défaut.
        const val PORTEE = "openid email profile"
        // Essais réseau du renouvellement.
        private const val ESSAIS_RESEAU = 3

        private const val PANNES_ATTENTE_MAX = 6
        private const val MARGE_MS = 60_000L
    }
}
