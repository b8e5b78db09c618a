package fr.alvonor.montv

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.TimeUnit

/**
 * Démarre une fois par JVM les stand-ins de stubs/servers/ par la commande du README
 * (`python3 stubs/servers/serve.py`), sauf s'ils écoutent déjà, et attend leurs ports 80 et 443.
 * Les JVM de test les joignent par stubs/hosts et stubs/certs/stubs.p12 (argLine de surefire).
 */
object StandIns {
    private var lance = false

    private fun ouvert(port: Int) = try {
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 300) }; true
    } catch (_: Exception) { false }

    @Synchronized
    fun demarrer() {
        if (lance || (ouvert(80) && ouvert(443))) return
        val racine = File(System.getProperty("user.dir"))
        val p = ProcessBuilder("python3", "stubs/servers/serve.py").directory(racine)
            .redirectErrorStream(true).redirectOutput(File(racine, "target/stand-ins.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy(); p.waitFor(5, TimeUnit.SECONDS) })
        val limite = System.currentTimeMillis() + 30_000
        while (!(ouvert(80) && ouvert(443))) {
            check(p.isAlive && System.currentTimeMillis() < limite) { "stand-ins non démarrés, voir target/stand-ins.log" }
            Thread.sleep(100)
        }
        lance = true
    }
}
