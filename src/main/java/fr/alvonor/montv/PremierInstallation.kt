package fr.alvonor.montv

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.io.File

/** Observation de l'installation et fabrique de l'[PremierLancement.Etape]. */
object PremierInstallation {

    private const val K_APPAREIL = "montv-appareil"

    private fun appareil(c: Context): SharedPreferences =
        c.applicationContext.getSharedPreferences(K_APPAREIL, Context.MODE_PRIVATE)

    // Toute panne de détection vaut téléphone.
    fun plateforme(c: Context): PremierLancement.Plateforme = try {
        when {
            // ISO is tested before TV, so a device in ISO mode counts as ISO even if it is also a
            // TV.
            IsoMode.actif(c) -> PremierLancement.Plateforme.ISO
            Device.isTv(c) -> PremierLancement.Plateforme.TV
            else -> PremierLancement.Plateforme.TEL
        }
    } catch (e: Throwable) {
        PremierLancement.Plateforme.TEL
    }

    /** Stockage de l'appareil : les préférences `montv-appareil`. */
    fun stockage(c: Context): PremierLancement.Stockage =
        PremierStockagePrefs(appareil(c))

    /** Étape du premier lancement, sur le stockage de l'appareil. */
    fun etape(c: Context): PremierLancement.Etape =
        PremierLancement.Etape(stockage(c))

    /** Les éléments observables pour la migration. */
    private fun entrees(c: Context): PremierMigration.Entrees {
        val app = c.applicationContext
        val appareil = app.getSharedPreferences(K_APPAREIL, Context.MODE_PRIVATE)
        // A missing or unreadable flag counts as 0.
        val drapeaux = try { appareil.getInt("migr1", 0) } catch (e: Exception) { 0 }
        // Only whether this file is empty and which keys it holds are used; the values are never
        // read.
        val montv = app.getSharedPreferences("montv", Context.MODE_PRIVATE).all
        val etape = try { appareil.getString("gdEtape", null) } catch (e: Exception) { null }
        return PremierMigration.Entrees(
            migr1 = drapeaux,
            montvNonVide = montv.isNotEmpty(),
            aProfilsJson = montv.containsKey("profilsJson"),
            aCategorieFoyerOuPerso = montv.keys.any {
                val cat = Cles.categorie(it)
                cat == Cles.Cat.FOYER || cat == Cles.Cat.PERSONNEL
            },
            aFichiersProfils = File(app.filesDir, "profil.txt").isFile ||
                File(app.filesDir, "seen.txt").isFile ||
                File(app.filesDir, "profils").isDirectory,
            gdEtape = etape,
            // Une panne de Sync vaut « non relié ».
            connecte = runCatching { fr.alvonor.montv.Sync.connecte(app) }.getOrDefault(false)
        )
    }

    /** Pose l'origine si elle manque ; null si la migration échoue. */
    fun noter(c: Context): PremierLancement.Origine? = try {
        // Covers reading the entries as well as writing. On any failure nothing is guaranteed
        // stored, so callers must accept null.
        PremierMigration.noter(stockage(c), entrees(c))
    } catch (e: Throwable) {
        Log.w("MonTV", "premier lancement : origine non posée (${e.javaClass.simpleName})")
        null
    }

    /** Lecture PURE de l'origine (jamais d'écriture — la note est l'affaire de [noter]). */
    fun origine(c: Context): PremierLancement.Origine =
        PremierMigration.lue(stockage(c)) ?: try {
            // Computed but never stored, so the result can change between calls until noter stores
            // it.
            PremierMigration.calculer(entrees(c))
        } catch (e: Throwable) {
            // Sans entrées lisibles, l'installation passe pour existante.
            PremierLancement.Origine.EXISTANTE
        }

    /** NB : dépend de Store (sources) et du profil actif. */
    fun fraiche(c: Context): Boolean = runCatching {
        // Any failure here, including in Store or Profils, reports not fresh.
        PremierLancement.fraiche(origine(c), Store.sources(c).isEmpty(), Profils.estVierge(c, Profils.actifId(c)))
    }.getOrDefault(false)
}
