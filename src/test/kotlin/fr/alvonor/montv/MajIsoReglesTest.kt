package fr.alvonor.montv

import java.io.File
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Règles de la MàJ isolée : adresse admise, bornes de taille, retour arrière ; archive altérée. */
@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class MajIsoReglesTest {
    @get:Rule val dossier = TemporaryFolder()

    private val mio = 1024L * 1024

    @Test fun adresseAdmise() {
        val site = "montv.example"
        assertTrue(MajIsoRegles.urlAutorisee("https://montv.example/montv/majiso/maj-201.apk", site))
        assertTrue(MajIsoRegles.urlAutorisee("https://cdn.montv.example:8443/a.apk", site))
        assertFalse(MajIsoRegles.urlAutorisee("http://montv.example/a.apk", site))
        assertFalse(MajIsoRegles.urlAutorisee("https://autremontv.example/a.apk", site))
        assertFalse(MajIsoRegles.urlAutorisee("https://montv.example@pirate.example/a.apk", site))
        // Une version annoncée hors du site n'est pas téléchargée.
        val d = MajIsoRegles.Distante(201, "5.14.32", "https://pirate.example/a.apk", "ab", 6 * mio, "arm")
        assertEquals(MajIsoRegles.Suite.URL_REFUSEE, MajIsoRegles.apresVerification(MajIsoRegles.Mode.AUTO,
            false, 200, d, emptyMap(), 0L, true, site))
    }

    @Test fun bornesDeTaille() {
        fun refus(taille: Long) = MajIsoRegles.controler(
            MajIsoRegles.Distante(201, "n", "https://montv.example/a", "ab", 0, "arm"), MajIsoRegles.NOM_PAQUET, 200,
            setOf("cc"), MajIsoRegles.Fichier("ab", taille, MajIsoRegles.NOM_PAQUET, 201, setOf("cc")))
        assertEquals(MajIsoRegles.Refus.TAILLE, refus(5 * mio - 1))
        assertEquals(MajIsoRegles.Refus.AUCUN, refus(5 * mio))
        assertEquals(MajIsoRegles.Refus.AUCUN, refus(400 * mio))
        assertEquals(MajIsoRegles.Refus.TAILLE, refus(400 * mio + 1))
    }

    @Test fun retourArriereApresTroisDemarragesNonTermines() {
        var marques: String? = null
        val t0 = 1_000_000_000L
        // Trois démarrages non validés en moins de 10 min : le quatrième retire la mise à jour.
        for (i in 0..2) {
            val r = MajIsoRegles.demarrage(true, true, marques, t0 + i * 60_000L)
            assertEquals(MajIsoRegles.Retour.RIEN, r.retour)
            marques = MajIsoRegles.ecrireMarques(r.marques)
        }
        assertEquals(MajIsoRegles.Retour.RETOUR_ARRIERE, MajIsoRegles.demarrage(true, true, marques, t0 + 180_000L).retour)
        // Les mêmes marques, vieilles de plus de 10 min, ne comptent plus.
        assertEquals(MajIsoRegles.Retour.RIEN, MajIsoRegles.demarrage(true, true, marques, t0 + 20 * 60_000L).retour)
        // Sans mise à jour présente, rien à retirer.
        assertEquals(MajIsoRegles.Retour.RIEN, MajIsoRegles.demarrage(true, false, marques, t0 + 180_000L).retour)
    }

    /** Un partiel altéré sur le disque est complété par Range : l'empreinte diffère, l'archive est refusée. */
    @Test fun empreinteDifferente() {
        StandIns.demarrer()
        val o = JSONObject(URL("https://montv.example/montv/api.php?action=majiso&code=200&abi=x86_64").readText())
        val d = MajIsoRegles.Distante(o.getLong("code"), o.getString("nom"), o.getString("url"),
            o.getString("sha256"), o.getLong("taille"), o.getString("abi"))
        val f = File(dossier.root, "maj-${d.code}.apk")
        f.writeBytes(ByteArray(4096) { 0x5A })
        val r = MajIsoTelechargement.telecharger(d.url, f, d.taille)
        assertEquals(MajIsoTelechargement.Etat.COMPLET, r.etat)
        assertEquals(d.taille, f.length())
        assertEquals(MajIsoRegles.Refus.EMPREINTE, MajIsoRegles.controler(d, MajIsoRegles.NOM_PAQUET, 200, setOf("cc"),
            MajIsoRegles.Fichier(r.sha256!!, f.length(), MajIsoRegles.NOM_PAQUET, d.code, setOf("cc"))))
    }
}
