package fr.alvonor.montv

import android.content.Context
import android.content.SharedPreferences

/**
 * État persistant de la MàJ isolée, dans les préférences `montv-majiso` : mode choisi,
 * vérifications, cible à installer, versions écartées et installation réclamée.
 */
class MajIsoEtat(context: Context) {

    /**
     * Mode 0 is MODE_PRIVATE. The application context is used so this object holds no Activity.
     */
    private val prefs = context.applicationContext.getSharedPreferences("montv-majiso", 0)

    /** Le mode choisi. */
    var mode: MajIsoRegles.Mode
        get() = MajIsoRegles.lireMode(prefs.getString("mode", null))
        set(value) { prefs.edit().putString("mode", value.cle).apply() }

    /** Date de la dernière vérification (horodatage epoch en millisecondes, 0 = jamais). */
    var derniereVerif: Long
        get() = prefs.getLong("verifLe", 0L)
        set(value) { prefs.edit().putLong("verifLe", value).apply() }

    /** La première vérification a été faite. */
    var premiereFaite: Boolean
        get() = prefs.getBoolean("premiereFaite", false)
        set(value) { prefs.edit().putBoolean("premiereFaite", value).apply() }

    /** Date du prochain essai (0 = aucun). */
    var prochainEssai: Long
        get() = prefs.getLong("prochain", 0L)
        set(value) { prefs.edit().putLong("prochain", value).apply() }

    var echecs: Int
        get() = prefs.getInt("echecs", 0)
        set(value) { prefs.edit().putInt("echecs", value).apply() }

    /** Nombre de refus pour la cible courante (remis à zéro quand la cible change). */
    var refus: Int
        get() = prefs.getInt("refus", 0)
        set(value) { prefs.edit().putInt("refus", value).apply() }

    /** La dernière installation a été demandée explicitement. */
    var explicite: Boolean
        get() = prefs.getBoolean("explicite", false)
        set(value) { prefs.edit().putBoolean("explicite", value).apply() }

    /** Le code de la build prête à installer (0 = rien de prêt). */
    var pret: Long
        get() = prefs.getLong("pretCode", 0L)
        set(value) { prefs.edit().putLong("pretCode", value).apply() }

    /** La cible enregistrée, à proposer d'installer (null si aucune). */
    fun cible(): MajIsoRegles.Distante? {
        // A missing `cCode` reads as 0. Any non-positive code means no target, whatever the other
        // keys hold.
        val code = prefs.getLong("cCode", 0L)
        if (code <= 0L) return null
        return MajIsoRegles.Distante(
            code = code,
            nom = prefs.getString("cNom", "").orEmpty(),
            url = prefs.getString("cUrl", "").orEmpty(),
            sha256 = prefs.getString("cSha", "").orEmpty(),
            taille = prefs.getLong("cTaille", 0L),
            abi = prefs.getString("cAbi", "arm") ?: "arm",
        )
    }

    /** Les notes de la cible, écrites avec elle. */
    fun notes(): String = prefs.getString("cNotes", "").orEmpty()

    fun poserCible(d: MajIsoRegles.Distante, notes: String) {
        // This must read the stored code before the edit below overwrites it. Setting the same
        // code again keeps the refusal count; only a new code resets it to 0.
        if (prefs.getLong("cCode", 0L) != d.code) prefs.edit().putInt("refus", 0).apply()
        prefs.edit()
            .putLong("cCode", d.code)
            .putString("cNom", d.nom)
            .putString("cUrl", d.url)
            .putString("cSha", d.sha256)
            .putLong("cTaille", d.taille)
            .putString("cAbi", d.abi)
            .putString("cNotes", notes)
            .apply()
    }

    /**
     * This is one edit, so readers never see a target without its notes, or a ready code without a
     * target.
     */
    fun effacerCible() {
        // L'effacement de la cible efface aussi le code de la build prête.
        prefs.edit().remove("cCode").remove("cNom").remove("cUrl").remove("cSha").remove("cTaille")
            .remove("cAbi").remove("cNotes").remove("pretCode").apply()
    }

    /** Les versions écartées, lues depuis la clé `noires`. */
    fun noires(): Map<Long, Long> = MajIsoRegles.lireNoires(prefs.getString("noires", null))

    /**
     * This is a read-modify-write of `noires` and is not atomic if two callers run at once.
     * commit() writes to disk before returning, so the entry survives an immediate process exit.
     */
    fun noircir(code: Long, maintenant: Long) {
        prefs.edit().putString("noires",
            MajIsoRegles.ecrireNoires(MajIsoRegles.ajouterNoire(noires(), code, maintenant))).commit()
    }

    /**
     * Enregistre une installation réclamée, de façon synchrone ([commit]). [explicite] = demandée
     * par l'utilisateur.
     */
    fun marquerInstallation(code: Long, explicite: Boolean, maintenant: Long) {
        // All five keys go in one synchronous edit, so the install code and the pending message
        // never disagree on disk.
        prefs.edit()
            .putLong("autoCode", code)
            .putLong("autoLe", maintenant)
            .putLong("msgCode", code)
            .putLong("msgLe", maintenant)
            .putBoolean("explicite", explicite)
            .commit()
    }

    /** L'installation a échoué : aucun message ne reste en attente. */
    fun installationEchouee() {
        // `autoCode` is set to 0 rather than removed. Removing the message keys makes msgCode()
        // and msgLe() read 0.
        prefs.edit().putLong("autoCode", 0L).remove("msgCode").remove("msgLe").commit()
    }

    /** Le code de la dernière installation réclamée (0 = rien). */
    fun msgCode(): Long = prefs.getLong("msgCode", 0L)

    /** Son horodatage epoch (0 = rien). */
    fun msgLe(): Long = prefs.getLong("msgLe", 0L)

    /** Efface le message en attente. */
    fun effacerMsg() {
        // apply() writes asynchronously. A process exit right after may lose the removal.
        prefs.edit().remove("msgCode").remove("msgLe").apply()
    }

    /** Le code de version du retour en attente (0 = aucun). */
    fun retourCode(): Long = prefs.getLong("retourCode", 0L)

    /** Efface le retour en attente. */
    fun effacerRetour() {
        prefs.edit().remove("retourCode").remove("retourLe").apply()
    }
}
