package fr.alvonor.montv

import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import org.json.JSONObject
import org.junit.Assert.assertEquals

/**
 * Démarre une fois par JVM les stand-ins de stubs/servers/ par la commande du README
 * (`python3 stubs/servers/serve.py`) et attend leurs ports 80 et 443. Des stand-ins qui écoutent
 * déjà servent tels quels si leur certificat est celui de stubs/certs/stubs.p12 (argLine de
 * surefire) ; ceux d'une autre copie du dépôt, d'une autre autorité, sont attendus jusqu'à leur arrêt.
 */
object StandIns {
    private var pret = false
    /** Clé des diagnostics partagée avec rapports.py (MONTV_CLE_DIAGNOSTIC) ; l'appli la lit dans montv.cleDiagnostic. */
    const val CLE_DIAGNOSTIC = "cle-diagnostic-des-essais"
    private val racine = File(System.getProperty("user.dir"))

    private fun ouvert(port: Int) = try {
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 300) }; true
    } catch (_: Exception) { false }

    private fun reconnu() = try {
        (SSLSocketFactory.getDefault().createSocket("montv.example", 443) as SSLSocket).use { it.startHandshake() }; true
    } catch (_: Exception) { false }

    @Synchronized
    fun demarrer() {
        if (pret) return
        // Le magasin de confiance doit exister avant le premier usage de TLS dans la JVM.
        if (!File(racine, "stubs/certs/stubs.p12").exists())
            ProcessBuilder("sh", "stubs/servers/certs.sh").directory(racine).inheritIO().start().waitFor()
        val limite = System.currentTimeMillis() + 180_000
        while (true) {
            check(System.currentTimeMillis() < limite) { "le port 443 est tenu par des stand-ins d'une autre autorité" }
            if (ouvert(443)) {
                if (reconnu() && ouvert(80)) break
                Thread.sleep(500); continue
            }
            File(racine, "target").mkdirs()
            val p = ProcessBuilder("python3", "stubs/servers/serve.py").directory(racine)
                .apply { environment()["MONTV_CLE_DIAGNOSTIC"] = CLE_DIAGNOSTIC }
                .redirectErrorStream(true).redirectOutput(File(racine, "target/stand-ins.log")).start()
            // Ports pris entre-temps par une autre copie : le processus s'arrête, on attend de nouveau.
            while (p.isAlive && !(ouvert(80) && ouvert(443))) Thread.sleep(100)
            if (p.isAlive) {
                Runtime.getRuntime().addShutdownHook(Thread { p.destroy(); p.waitFor(5, TimeUnit.SECONDS) })
                if (reconnu()) break
            }
        }
        pret = true
    }

    private fun poster(adresse: String, corps: String): HttpURLConnection {
        val c = URL(adresse).openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.outputStream.use { it.write(corps.toByteArray()) }
        assertEquals(200, c.responseCode)
        return c
    }

    /** La personne saisit [code] sur la page Google du stand-in avec le compte [email] et répond [action]. */
    fun pageGoogle(code: String, email: String, action: String = "autoriser", adresse: String = "https://www.google.com/device",
                   vararg plus: Pair<String, String>) {
        poster(adresse, (listOf("user_code" to code, "email" to email, "prenom" to "Léa", "action" to action) + plus)
            .joinToString("&") { it.first + "=" + URLEncoder.encode(it.second, "UTF-8") })
    }

    /** Une requête à l'API d'aide à distance du stand-in (pem.py). */
    fun pem(o: JSONObject): JSONObject =
        JSONObject(poster("https://montv.example/montv/api.php?action=pem", o.toString()).inputStream.bufferedReader().readText())
}
