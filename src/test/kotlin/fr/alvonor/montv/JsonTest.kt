package fr.alvonor.montv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

// Règles sur lesquelles reposent FormatSync (SHA des octets canoniques) et Merge (départage par ecrire()).
class JsonTest {
    @Test
    fun ecritureCanoniqueIndependanteDeLOrdreEtDesEspaces() {
        // Ordre String.compareTo (UTF-16) : majuscules avant minuscules, « é » après « z ».
        val a = JsonMini.lire("""{ "z" : [1, {"b":true,"a":null}], "é":"x", "B":"\u0001\"\\\n" }""")!!
        val b = JsonMini.lire("""{"B":"\u0001\"\\\n","é":"x","z":[1,{"a":null,"b":true}]}""")!!
        val attendu = """{"B":"\u0001\"\\\n","z":[1,{"a":null,"b":true}],"é":"x"}"""
        assertEquals(attendu, JsonMini.ecrire(a))
        assertEquals(attendu, JsonMini.ecrire(b))
        // Relire l'écriture canonique redonne les mêmes octets.
        assertEquals(attendu, JsonMini.ecrire(JsonMini.lire(attendu)!!))
    }

    @Test
    fun texteDesNombresConserve() {
        val t = """[1.50,-0,1E+3,12345678901234567890,0.1e-2]"""
        assertEquals(t, JsonMini.ecrire(JsonMini.lire(t)!!))
        assertEquals(JArr(listOf(JNum("1.0"), JNum("7"))), JsonMini.lire("[1.0,7]"))
    }

    @Test
    fun texteMalFormeRefuse() {
        val mauvais = listOf(
            "", " ", "{", "[1,]", "{\"a\":1,}", "{'a':1}", "{a:1}", "01", "+1", ".5", "1.", "1e", "-",
            "tru", "nul", "\"a", "\"\\x\"", "\"\\u12g4\"", "\"a\u0001\"", "{} {}", "[1] x", "NaN",
            "[".repeat(100_000),
        )
        for (s in mauvais) {
            try { JsonMini.lire(s); fail("accepté : ${s.take(20)}") } catch (_: JsonMini.Erreur) {}
            assertNull(JsonMini.lireOuNull(s))
            try { JsonLite.lire(s); fail("accepté : ${s.take(20)}") } catch (_: JsonLite.Invalide) {}
        }
    }

    @Test
    fun jsonLiteEntiersLongDecimauxDoubleEtOrdreDInsertion() {
        val l = JsonLite.lire("[1, -7, 1.0, 2e2, 9223372036854775808, \"s\", null, false]") as List<*>
        assertEquals(listOf(1L, -7L, 1.0, 200.0, 9.223372036854775808E18, "s", null, false), l)
        assertTrue(l[0] is Long && l[2] is Double)
        // Écriture dans l'ordre d'insertion, relue à l'identique.
        val m = linkedMapOf("z" to 1, "a" to listOf(2.5, true), "m" to mapOf("k" to null))
        val t = JsonLite.ecrire(m)
        assertEquals("""{"z":1,"a":[2.5,true],"m":{"k":null}}""", t)
        assertEquals(listOf("z", "a", "m"), JsonLite.objet(t)!!.keys.toList())
        // Valide mais pas un objet → null.
        assertNull(JsonLite.objet("[1]"))
    }
}
