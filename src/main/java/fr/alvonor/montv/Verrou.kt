/*
 * Android side of the per-profile parental lock. The code is stored as a string under CLE in each
 * profile's preferences. The attempt counter, the block deadline, the timed unlock grants and the
 * account recovery links live in the shared `montv-appareil` preferences. Reads go through code(),
 * which turns any unreadable value into null, and most writes go through ecrireCode, which also
 * resets the counter and flags the sync. Unlocking has two layers: the in-memory marque for the
 * active profile, and a timed grant that estDeverrouille moves into memory.
 */
package fr.alvonor.montv

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

/**
 * Le verrou parental d'un PROFIL. Le code est écrit dans les préférences du
 * profil ; le compteur d'essais et les autorisations de déverrouillage vivent
 * dans les préférences de l'appareil (`montv-appareil`).
 *
 * La mécanique (hachage, verrouillage progressif) vit dans [CodeProfil] +
 * [VerrouCode]. Ce fichier en est la face Android, plus la récupération liée au
 * compte et le nettoyage de l'ancien code par appareil.
 */
object Verrou {
    /**
     * Key of the encoded code in each profile's preferences; appliquerSynchro, oublierPourEnfant,
     * retirerApresPreuve and the migration also use it directly, so all of them must agree on it.
     */
    const val CLE = "codeAcces"

    /** Durée d'un déverrouillage valable, en MILLISECONDES. */
    private const val REPIT_MS = 90_000L

    /**
     * Mode 0 is Context.MODE_PRIVATE; this one device-wide file holds the attempt counters, unlock
     * grants, gdUid and recovery links for every profile.
     */
    private fun prefsAppareil(c: Context): SharedPreferences =
        c.applicationContext.getSharedPreferences("montv-appareil", 0)

    /**
     * Le moteur du verrou, adossé aux préférences de l'APPAREIL : compteur
     * d'essais et blocage y sont rangés.
     */
    fun moteur(c: Context): VerrouCode = VerrouCode(Stock(prefsAppareil(c)))

    /**
     * An unknown id counts as not a child: firstOrNull gives null, and null == true is false.
     */
    private fun estEnfant(c: Context, id: String): Boolean =
        Profils.liste(c).firstOrNull { it.id == id }?.enfant == true

    /** Le code d'un profil, lu depuis ses préférences. Absent ou illisible → null. */
    fun code(c: Context, id: String): CodeSync? = try {
        // Any exception while reading or parsing is swallowed, so callers treat a corrupt value
        // exactly like no code.
        CodeProfil.depuisPref(Profils.persoPrefs(c, id).getString(CLE, null))
    } catch (_: Exception) { null }

    /** True si le profil est protégé par un code (selon [PolitiqueCode]). */
    fun protege(c: Context, id: String): Boolean = try {
        // Evaluated left to right: nothing is protected before Profils.migre or for an empty id,
        // and any throw, including one from the policy, answers false.
        Profils.migre(c) && id.isNotEmpty() && PolitiqueCode.protege(estEnfant(c, id), code(c, id))
    } catch (_: Throwable) { false }

    /** Le profil ACTIF porte-t-il un code ? */
    fun protegeActif(c: Context): Boolean = protege(c, Profils.actifId(c))

    /** Durée restante avant re-essai d'un profil bloqué (ms). */
    fun restantMs(c: Context, id: String): Long = moteur(c).restantMs(id)

    /** Essai d'un code sur un profil. La mécanique (compteur, délai) vit dans [VerrouCode]. */
    fun essayer(c: Context, id: String, saisie: String): VerrouCode.Issue =
        moteur(c).essayer(id, code(c, id), saisie)

    /** Écrit le code dans les préférences du profil, remet le compteur à zéro
     *  et signale le changement à la synchro. */
    private fun ecrireCode(c: Context, id: String, v: CodeSync): Boolean {
        // commit() is synchronous and reports whether the write succeeded; the counter reset and
        // sync notice run only when it did.
        val ok = Profils.persoPrefs(c, id).edit().putString(CLE, CodeProfil.versPref(v)).commit()
        if (ok) {
            // Resetting here keeps a block earned against the old code from holding back the new
            // one.
            moteur(c).remettreAZero(id)
            // Sync failures are ignored, because the local write already succeeded and that result
            // is what is returned.
            try { Sync.dirty(c) } catch (_: Throwable) {}
        }
        return ok
    }

    /** Le code de ce profil peut-il être réglé depuis le profil actif ? */
    fun reglable(c: Context, id: String = Profils.actifId(c)): Boolean =
        Profils.migre(c) && PolitiqueCode.reglable(id, Profils.actifId(c), estEnfant(c, id))

    /** Pose un code sur un profil qui n'est pas encore protégé. */
    fun definir(c: Context, id: String, clair: String): Boolean =
        if (protege(c, id)) false else poser(c, id, clair)

    /**
     * Unlike definir, there is no check for an existing code; the reglable test in poser is the
     * only gate.
     */
    fun changer(c: Context, id: String, clair: String): Boolean = poser(c, id, clair)

    /**
     * Shared by definir and changer. CodeProfil.creer receives the current code, and a null result
     * aborts before anything is written.
     */
    private fun poser(c: Context, id: String, clair: String): Boolean {
        if (!reglable(c, id)) return false
        val e = CodeProfil.creer(clair, System.currentTimeMillis(), code(c, id)) ?: return false
        val ok = ecrireCode(c, id, e)
        if (ok) {
            // ecraser = true rebinds recovery to the account connected now, or drops the link when
            // no account is connected.
            lier(c, id, true)   // nouveau code → nouvelle empreinte de récupération
        }
        return ok
    }

    /**
     * Returns true without writing when there is no active code. The recovery link is left in
     * place, unlike in retirerApresPreuve.
     */
    fun retirer(c: Context, id: String): Boolean {
        if (!reglable(c, id)) return false
        if (!CodeProfil.actif(code(c, id))) return true   // rien à retirer
        // Un « retiré » daté de maintenant remplace le code.
        return ecrireCode(c, id, CodeProfil.retire(System.currentTimeMillis(), code(c, id)))
    }

    /** Efface le code du profil et remet son compteur d'essais à zéro. */
    fun oublierPourEnfant(c: Context, id: String) {
        // No reglable check and no sync notice here. The key is deleted outright, and any failure
        // is silently dropped.
        try {
            Profils.persoPrefs(c, id).edit().remove(CLE).commit()
            moteur(c).remettreAZero(id)
        } catch (_: Exception) {}
    }

    /** Applique à ce profil le code reçu par la synchro. On remet la fenêtre
     *  d'essais à zéro sur changement de code (sinon un ancien blocage coincerait le nouveau). */
    fun appliquerSynchro(c: Context, id: String, v: CodeSync): Boolean {
        // Read before the write so the hash comparison below can tell whether the code really
        // changed.
        val avant = code(c, id)
        val ok = Profils.persoPrefs(c, id).edit().putString(CLE, CodeProfil.versPref(v)).commit()
        if (ok && CodeProfil.actif(v)) lier(c, id, false)   // ancre la récupération sur le code reçu (première fois seulement)
        // Compares the h fields, so a synced copy of the same code keeps the current attempt
        // window. A missing previous code counts as changed whenever v.h is non-null.
        if (ok && avant?.h != v.h) try { moteur(c).remettreAZero(id) } catch (_: Throwable) {}
        return ok
    }

    /** Le profil actif est-il protégé et encore verrouillé ? */
    fun requis(c: Context): Boolean = try {
        // Any exception ends in false, so no lock screen is requested.
        val id = Profils.actifId(c)
        protege(c, id) && !estDeverrouille(c, id)
    } catch (_: Throwable) { false }

    /** Profil déverrouillé en mémoire. */
    @Volatile
    private var marque: String? = null

    /** Ce profil est-il déverrouillé ? En mémoire, ou par une autorisation encore
     *  valable dans les préférences de l'appareil. */
    fun estDeverrouille(c: Context, id: String): Boolean {
        // Fast path: the in-memory mark set by deverrouiller, autoriserProfil, retirerApresPreuve
        // or a consumed grant.
        if (marque == id) return true
        val p = prefsAppareil(c)
        // A grant covers only the exact profile it names.
        if (p.getString("verrouOkId", null) != id) return false
        // A missing deadline reads as 0, which is always in the past.
        if (System.currentTimeMillis() >= p.getLong("verrouOkJusqua", 0L)) return false
        // Autorisation valable pour le profil actif : elle passe en mémoire et la préférence est consommée.
        if (id == Profils.actifId(c)) { marque = id; p.edit().remove("verrouOkId").remove("verrouOkJusqua").commit() }
        // A valid grant for a non-active profile answers true but stays in the prefs, so it can
        // still be consumed once that profile is active, until it expires.
        return true
    }

    /** Oublie tout déverrouillage : le prochain accès redemande le code. */
    fun reverrouiller(c: Context) {
        // Clears both layers, memory first, then the stored grant; a failed prefs edit is ignored.
        marque = null
        try { prefsAppareil(c).edit().remove("verrouOkId").remove("verrouOkJusqua").commit() } catch (_: Throwable) {}
    }

    /** Déverrouille en mémoire le profil actif. */
    fun deverrouiller(c: Context) { marque = Profils.actifId(c) }

    /** Autorise ce profil pendant [REPIT_MS] ; s'il est actif, il est aussi
     *  déverrouillé en mémoire. */
    fun autoriserProfil(c: Context, id: String) {
        // Example: a grant made at t = 1,000,000 ms holds while now < 1,090,000. Only one grant
        // exists at a time, so a new call overwrites the previous profile's grant.
        prefsAppareil(c).edit().putString("verrouOkId", id)
            .putLong("verrouOkJusqua", System.currentTimeMillis() + REPIT_MS).commit()
        // A non-active profile only gets the timed grant, which estDeverrouille picks up once that
        // profile is active.
        if (id == Profils.actifId(c)) marque = id
    }

    /**
     * One recovery link per profile in the device prefs, e.g. profile "a1" gives the key
     * "verrouLie.a1".
     */
    private fun cleLien(id: String) = "verrouLie.$id"

    /** Lie la récupération du code de ce profil au compte connecté (`gdUid`).
     *  Sans compte, [ecraser] retire le lien existant. */
    fun lier(c: Context, id: String, ecraser: Boolean) {
        try {
            val p = prefsAppareil(c)
            // A null or empty gdUid means no account is connected.
            val u = p.getString("gdUid", null)
            if (u.isNullOrEmpty()) {
                if (ecraser) p.edit().remove(cleLien(id)).commit()   // plus ancré → plus de récupération
                return
            }
            // Without ecraser an existing link is kept, so a synced code does not move recovery to
            // whichever account is connected now. The stored value is
            // PolitiqueCode.empreinteCompte(u), which preuveValide later checks against a uid.
            if (ecraser || !p.contains(cleLien(id)))
                p.edit().putString(cleLien(id), PolitiqueCode.empreinteCompte(u)).commit()
        } catch (_: Throwable) {}
    }

    /** Le profil est-il protégé et sa récupération liée à un compte ? */
    fun recuperable(c: Context, profil: String): Boolean =
        protege(c, profil) && !prefsAppareil(c).getString(cleLien(profil), null).isNullOrEmpty()

    /** Retire le code d'un profil protégé si [uid] correspond au compte lié. */
    fun retirerApresPreuve(c: Context, profil: String, uid: String?): Boolean = try {
        // Checked in order: a uid is required, the profile must be protected, and the stored link
        // must then match the uid through PolitiqueCode.preuveValide.
        if (uid.isNullOrEmpty() || !protege(c, profil)) false
        else {
            val lie = prefsAppareil(c).getString(cleLien(profil), null)
            if (!PolitiqueCode.preuveValide(lie, uid)) false
            else if (!Profils.persoPrefs(c, profil).edit().putString(CLE, CodeProfil.versPref(CodeProfil.retire(System.currentTimeMillis(), code(c, profil)))).commit()) false
            else {
                // After the removal is written, the sync is flagged, the counter is reset, and the
                // recovery link and any pending grant are dropped, so a later code needs a new
                // link from poser.
                try { Sync.dirty(c) } catch (_: Throwable) {}
                moteur(c).remettreAZero(profil)
                prefsAppareil(c).edit().remove(cleLien(profil))
                    .remove("verrouOkId").remove("verrouOkJusqua").commit()
                // The active profile is also unlocked in memory, so recovering the code opens it
                // straight away.
                if (profil == Profils.actifId(c)) marque = profil
                true
            }
        }
    } catch (_: Throwable) { false }

    /** Efface les restes de l'ancien oubli LOCAL. */
    private fun effacerAncienOubli(c: Context) {
        // The editor is committed only when one of the keys exists, which avoids a needless commit
        // on every call.
        val p = prefsAppareil(c)
        if (p.contains("verrouOubli") || p.contains("verrouProprio") || p.contains("verrouOubliProfil"))
            p.edit().remove("verrouOubli").remove("verrouProprio").remove("verrouOubliProfil").commit()
    }

    // ── migration de l'ancien code PAR APPAREIL ──────────────────────────────
    // L'ancien code vivait dans montv-appareil (sel + hachage). Il est reporté
    // une fois sur le profil cible choisi par PolitiqueCode, puis l'ancien état
    // est effacé.

    private val ANCIENNES = listOf(
        "verrouSel", "verrouHash", "verrouIt", "verrouEchecs", "verrouBloque", "verrouPortee")

    /** Tant que l'ancien code est illisible ou que l'écriture sur le profil cible
     *  échoue, l'ancien code est conservé. */
    fun migrerAncienCode(c: Context) {
        // Any exception only logs, and the old keys are left for a later call.
        try {
            // Nothing is touched until profiles are migrated.
            if (!Profils.migre(c)) return
            val p = prefsAppareil(c)
            // L'ancien oubli local est effacé dans tous les cas.
            effacerAncienOubli(c)

            val sel = p.getString("verrouSel", null)
            val h = p.getString("verrouHash", null)
            // Without both salt and hash there is no usable old code. Leftover old keys are
            // removed, and the migration ends.
            if (sel == null || h == null) {
                if (ANCIENNES.any { p.contains(it) })
                    p.edit().apply { ANCIENNES.forEach { remove(it) } }.commit()
                return
            }

            val profils = Profils.liste(c)
            // Each profile is passed as (id, child, test) together with the active id. A null
            // target stops here and keeps the old code.
            val cible = PolitiqueCode.cibleMigration(
                profils.map { Triple(it.id, it.enfant, Profils.estTest(it.id)) },
                Profils.actifId(c)) ?: return
            // A missing or non-numeric iteration count is passed on as null.
            val tentatives = p.getString("verrouIt", null)?.toIntOrNull()
            // Declared as var because the timestamp may be raised below.
            var recupere = CodeProfil.depuisAncien(sel, h, tentatives, 1L) ?: run {
                Log.w("MonTV", "verrou : ancien code d'appareil illisible, conservé")
                return
            }
            // Un code déjà actif sur le profil cible est gardé ; sinon l'ancien code
            // y est écrit, daté après la valeur existante.
            if (!CodeProfil.actif(code(c, cible))) {
                val existant = code(c, cible)
                if (existant != null) {
                    // Example: existing t = 500 and recovered t = 1 give t = 501, while a
                    // recovered t of 800 stays 800. The written code is then always newer than
                    // what it replaces.
                    recupere = recupere.copy(t = maxOf(recupere.t, existant.t + 1L))
                }
                if (!Profils.persoPrefs(c, cible).edit()
                        .putString(CLE, CodeProfil.versPref(recupere)).commit()) return
                // Re-reads the profile to confirm that the written code parses as active; if it
                // does not, the method returns before the old keys are erased.
                if (!CodeProfil.actif(code(c, cible))) return
                // ecraser = false keeps any link that already exists.
                lier(c, cible, ecraser = false)
                try { Sync.dirty(c) } catch (_: Throwable) {}
            }

            // L'ancien code n'est effacé qu'une fois le profil cible protégé.
            p.edit().apply { ANCIENNES.forEach { remove(it) } }
                .remove("verrouOkId").remove("verrouOkJusqua").commit()
            // The in-memory unlock is dropped along with the grants, so the newly protected
            // profile asks for its code.
            marque = null
        } catch (t: Throwable) {
            // Only the exception's class name is logged.
            Log.w("MonTV", "verrou : migration du code d'appareil reportée (${t.javaClass.simpleName})")
        }
    }

    /** Adaptateur Android du stockage du moteur : des préférences, écrites par [commit]. */
    private class Stock(private val prefs: SharedPreferences) : StockageCles {
        /**
         * Each operation commits on its own, so the counter and the deadline are written in two
         * separate commits.
         */
        override fun lire(cle: String): String? = prefs.getString(cle, null)
        override fun ecrire(cle: String, valeur: String) { prefs.edit().putString(cle, valeur).commit() }
        override fun effacer(cle: String) { prefs.edit().remove(cle).commit() }
    }
}
