package fr.alvonor.montv

/**
 * JSON sur valeurs simples : Map (ordre d'insertion conservé), List, String, Boolean, Number, null.
 * À la lecture les entiers reviennent en Long, les décimaux en Double. Même syntaxe stricte que
 * JsonMini, sur lequel la lecture repose.
 */
object JsonLite {
    class Invalide(msg: String) : Exception(msg)

    fun ecrire(v: Any?): String = StringBuilder().also { ecrireDans(v, it) }.toString()

    private fun ecrireDans(v: Any?, sb: StringBuilder) {
        when (v) {
            null -> sb.append("null")
            is String -> JsonMini.chaine(v, sb)
            is Boolean -> sb.append(v)
            is Double -> { require(v.isFinite()) { "nombre non fini" }; sb.append(v) }
            is Float -> { require(v.isFinite()) { "nombre non fini" }; sb.append(v) }
            is Number -> sb.append(v)
            is Map<*, *> -> {
                sb.append('{')
                var p = true
                for ((k, x) in v) {
                    if (!p) sb.append(',')
                    JsonMini.chaine(k.toString(), sb); sb.append(':'); ecrireDans(x, sb)
                    p = false
                }
                sb.append('}')
            }
            is Iterable<*> -> {
                sb.append('[')
                var p = true
                for (x in v) { if (!p) sb.append(','); ecrireDans(x, sb); p = false }
                sb.append(']')
            }
            is Array<*> -> ecrireDans(v.asList(), sb)
            else -> throw IllegalArgumentException("type non JSON : ${v::class.java.name}")
        }
    }

    /** Texte → valeur simple ; [Invalide] si le texte est mal formé. */
    fun lire(s: String): Any? {
        val v = try { JsonMini.lire(s) } catch (e: JsonMini.Erreur) { throw Invalide(e.message ?: "json") }
        return v?.let { simple(it) }
    }

    /** Objet JSON → Map ; null si le texte est valide mais n'est pas un objet. */
    @Suppress("UNCHECKED_CAST")
    fun objet(s: String): Map<String, Any?>? = lire(s) as? Map<String, Any?>

    private fun simple(v: JV): Any? = when (v) {
        is JNul -> null
        is JBool -> v.v
        is JStr -> v.v
        // Entier hors des bornes d'un Long : lu en Double.
        is JNum -> v.enLong() ?: v.enDouble()
        is JArr -> v.v.mapTo(ArrayList(v.v.size)) { simple(it) }
        is JObj -> LinkedHashMap<String, Any?>(v.v.size * 2).also { m -> for ((k, x) in v.v) m[k] = simple(x) }
    }
}
