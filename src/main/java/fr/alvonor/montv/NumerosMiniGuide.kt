/*
 * Wraps the number sources of the mini guide so that a source throwing an Exception yields a
 * neutral value instead of propagating the error. texte formats the number through
 * MiniGuideRegles.numero3, and version returns Int.MIN_VALUE on failure.
 */
package fr.alvonor.montv

/**
 * Sources des numéros du mini guide. Une source qui échoue donne « aucun numéro »
 * au lieu de casser l'appelant.
 */
object NumerosMiniGuide {
    /** Source officielle : le numéro tiré du titre par [Channels.channelNumber]. */
    val officiel: NumeroChaine = object : NumeroChaine {
        override fun numero(e: Entry): Int? = Channels.channelNumber(e.title)
    }

    /** Source faite de deux fonctions : le numéro d'une entrée et la version du mappage. */
    fun numerotee(lire: (Entry) -> Int?, lireVersion: () -> Int): NumeroChaine = object : NumeroChaine {
        override fun numero(e: Entry): Int? = lire(e)
        // The version is read on every call, so a change in the mapping shows without rebuilding
        // the source.
        override fun version(): Int = lireVersion()
    }

    /** Texte du mini-numéro ; une source qui échoue compte comme 0. */
    fun texte(f: NumeroChaine, e: Entry): String {
        val n = try {
            // A null number and a thrown exception both reach numero3 as 0.
            f.numero(e) ?: 0
        } catch (ex: Exception) {
            0
        }
        return MiniGuideRegles.numero3(n)
    }

    /** Version de la source, ou Int.MIN_VALUE si elle échoue. */
    fun version(f: NumeroChaine): Int = try {
        f.version()
    } catch (ex: Exception) {
        Int.MIN_VALUE
    }
}
