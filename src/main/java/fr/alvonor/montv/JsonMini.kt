package fr.alvonor.montv

/**
 * JSON sur l'arbre JV. Écriture canonique et compacte : clés d'objet triées (String.compareTo,
 * ordre UTF-16), aucun espace, un JNum écrit avec son texte d'origine. FormatSync et
 * SyncRegistre hachent ces octets ; Merge départage sur ces chaînes.
 * Lecture stricte (RFC 8259) : tout texte mal formé lève [Erreur].
 */
object JsonMini {
    class Erreur(msg: String) : Exception(msg)

    fun ecrire(v: JV): String = StringBuilder().also { ecrireDans(v, it) }.toString()

    fun ecrireDans(v: JV, sb: StringBuilder) {
        when (v) {
            is JNul -> sb.append("null")
            is JBool -> sb.append(if (v.v) "true" else "false")
            is JNum -> sb.append(v.texte)
            is JStr -> chaine(v.v, sb)
            is JArr -> {
                sb.append('[')
                v.v.forEachIndexed { i, x -> if (i > 0) sb.append(','); ecrireDans(x, sb) }
                sb.append(']')
            }
            is JObj -> {
                sb.append('{')
                var p = true
                for (k in v.v.keys.sorted()) {
                    if (!p) sb.append(',')
                    chaine(k, sb); sb.append(':'); ecrireDans(v.v.getValue(k), sb)
                    p = false
                }
                sb.append('}')
            }
        }
    }

    /** Littéral de chaîne échappé : `"` `\` et les caractères de contrôle ; le reste tel quel. */
    fun chaine(s: String, sb: StringBuilder) {
        sb.append('"')
        for (c in s) {
            when (c) {
                '"' -> sb.append("\\\"")
                '\\' -> sb.append("\\\\")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                '\b' -> sb.append("\\b")
                '\u000C' -> sb.append("\\f")
                else -> if (c < ' ') sb.append("\\u").append(String.format("%04x", c.code)) else sb.append(c)
            }
        }
        sb.append('"')
    }

    /** Texte → arbre ; [Erreur] si le texte n'est pas un JSON unique et bien formé. */
    fun lire(s: String): JV? = try {
        val l = Lecteur(s)
        val v = l.valeur()
        l.blancs()
        if (l.i != s.length) throw Erreur("texte après la valeur (${l.i})")
        v
    } catch (_: StackOverflowError) {
        throw Erreur("imbrication trop profonde")
    }

    fun lireOuNull(s: String): JV? = try { lire(s) } catch (_: Erreur) { null }

    private class Lecteur(val s: String) {
        var i = 0

        fun blancs() {
            while (i < s.length && (s[i] == ' ' || s[i] == '\n' || s[i] == '\r' || s[i] == '\t')) i++
        }

        fun err(m: String): Nothing = throw Erreur("$m ($i)")

        fun valeur(): JV {
            blancs()
            if (i >= s.length) err("fin inattendue")
            return when (val c = s[i]) {
                '{' -> objet()
                '[' -> tableau()
                '"' -> JStr(chaine())
                't' -> mot("true", JBool(true))
                'f' -> mot("false", JBool(false))
                'n' -> mot("null", JNul)
                else -> if (c == '-' || c in '0'..'9') nombre() else err("caractère inattendu '$c'")
            }
        }

        fun mot(m: String, v: JV): JV {
            if (!s.startsWith(m, i)) err("mot inconnu")
            i += m.length
            return v
        }

        fun objet(): JObj {
            i++ // {
            val m = LinkedHashMap<String, JV>()
            blancs()
            if (i < s.length && s[i] == '}') { i++; return JObj(m) }
            while (true) {
                blancs()
                if (i >= s.length || s[i] != '"') err("clé attendue")
                val k = chaine()
                blancs()
                if (i >= s.length || s[i] != ':') err("« : » attendu")
                i++
                m[k] = valeur()
                blancs()
                if (i >= s.length) err("objet non fermé")
                when (s[i++]) {
                    ',' -> continue
                    '}' -> return JObj(m)
                    else -> { i--; err("« , » ou « } » attendu") }
                }
            }
        }

        fun tableau(): JArr {
            i++ // [
            val l = ArrayList<JV>()
            blancs()
            if (i < s.length && s[i] == ']') { i++; return JArr(l) }
            while (true) {
                l.add(valeur())
                blancs()
                if (i >= s.length) err("tableau non fermé")
                when (s[i++]) {
                    ',' -> continue
                    ']' -> return JArr(l)
                    else -> { i--; err("« , » ou « ] » attendu") }
                }
            }
        }

        fun chaine(): String {
            i++ // "
            val sb = StringBuilder()
            while (true) {
                if (i >= s.length) err("chaîne non fermée")
                val c = s[i++]
                when {
                    c == '"' -> return sb.toString()
                    c == '\\' -> {
                        if (i >= s.length) err("échappement incomplet")
                        when (val e = s[i++]) {
                            '"' -> sb.append('"'); '\\' -> sb.append('\\'); '/' -> sb.append('/')
                            'b' -> sb.append('\b'); 'f' -> sb.append('\u000C'); 'n' -> sb.append('\n')
                            'r' -> sb.append('\r'); 't' -> sb.append('\t')
                            'u' -> {
                                if (i + 4 > s.length) err("\\u incomplet")
                                val h = s.substring(i, i + 4)
                                if (!h.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) err("\\u invalide")
                                sb.append(h.toInt(16).toChar()); i += 4
                            }
                            else -> err("échappement inconnu '\\$e'")
                        }
                    }
                    c < ' ' -> err("caractère de contrôle dans une chaîne")
                    else -> sb.append(c)
                }
            }
        }

        fun nombre(): JNum {
            val d = i
            if (s[i] == '-') i++
            if (i < s.length && s[i] == '0') i++
            else if (i < s.length && s[i] in '1'..'9') while (i < s.length && s[i] in '0'..'9') i++
            else err("nombre invalide")
            if (i < s.length && s[i] == '.') {
                i++
                val f = i
                while (i < s.length && s[i] in '0'..'9') i++
                if (i == f) err("nombre invalide")
            }
            if (i < s.length && (s[i] == 'e' || s[i] == 'E')) {
                i++
                if (i < s.length && (s[i] == '+' || s[i] == '-')) i++
                val f = i
                while (i < s.length && s[i] in '0'..'9') i++
                if (i == f) err("nombre invalide")
            }
            return JNum(s.substring(d, i))
        }
    }
}
