package fr.alvonor.montv

import java.util.regex.Matcher
import java.util.regex.Pattern
import kotlin.ranges.IntRange
import kotlin.text.RegexOption

// Wrapper autour de java.util.regex.Pattern pour offrir l'API que les patterns du
// codebase attendent (containsMatchIn, find retournant un Hit,
// matchEntire, findAll, replace avec callback, split...).
//
// Usage :
//   val r = "\\d+".rx()   // (String).rx() → Rx case-sensitive
//   r.containsMatchIn("abc 42")             // true
//   r.find("abc 42")?.value                 // "42"
//   r.findValue("abc 42 xyz 7")             // "42" (1er match dans l'ordre du texte — Pattern.find())
//   "abc 42".replace("\\d+".rx(), "X")      // "abc X"
class Rx(pattern: String, flags: Int = 0) {
    /**
     * Matchers are reused per thread, so a Matcher result must be read, or copied into a Hit,
     * before the next call on this Rx from the same thread resets it.
     */
    private val regex = Pattern.compile(pattern, flags)
    // Réutilise un Matcher par thread (Matcher.reset(input)) pour éliminer l'alloc
    // par appel.
    // Rx peut être partagé entre les threads ; chaque thread a son propre matcher.
    private val matcherCache = ThreadLocal<Matcher>()

    constructor(pattern: String, option: RegexOption) : this(pattern, flagsOf(setOf(option)))
    constructor(pattern: String, options: Set<RegexOption>) : this(pattern, flagsOf(options))

    val pattern: String get() = regex.pattern()
    val flags: Int get() = regex.flags()

    private fun matcherFor(s: CharSequence): Matcher {
        val m = matcherCache.get() ?: regex.matcher("").also { matcherCache.set(it) }
        return m.reset(s)
    }

    // `find()` pas `matches()` : sinon `"abc 42"` avec `"\\d+"` ne matcherait pas.
    fun containsMatchIn(s: CharSequence): Boolean = matcherFor(s).find()

    fun matches(s: CharSequence): Boolean = matcherFor(s).matches()

    // `Hit` instancié depuis le Matcher du thread, la recherche étant lancée à
    // [start]. Évite d'exposer Matcher.group(i) brut aux sites d'appel.
    fun find(s: CharSequence, start: Int = 0): Hit? {
        val m = matcherFor(s)
        // Matcher.find(start) resets first and throws IndexOutOfBoundsException if start is
        // negative or beyond the input length.
        if (!m.find(start)) return null
        return Hit(m)
    }

    // Raccourci `find()?.value` qui évite d'allouer un `Hit` quand seul le
    // texte matché est utile.
    fun findValue(s: CharSequence): String? {
        val m = matcherFor(s)
        return if (m.find()) m.group() else null
    }

    fun matchEntire(s: CharSequence): Hit? {
        val m = matcherFor(s)
        if (!m.matches()) return null
        return Hit(m)
    }

    fun findAll(s: CharSequence): Sequence<Hit> {
        val out = ArrayList<Hit>()
        val m = matcherFor(s)
        // The Hits are collected before returning, so later calls on this thread cannot disturb a
        // Sequence that is still being read.
        while (m.find()) out.add(Hit(m))
        return out.asSequence()
    }

    /**
     * In the replacement string, $ and \ are read as group references and escapes, as in
     * Matcher.replaceAll.
     */
    fun replace(s: CharSequence, replacement: String): String = matcherFor(s).replaceAll(replacement)
    fun replaceFirst(s: CharSequence, replacement: String): String = matcherFor(s).replaceFirst(replacement)

    // Remplacement par callback (Hit → CharSequence).
    fun replace(s: CharSequence, transform: (Hit) -> CharSequence): String {
        val m = matcherFor(s)
        val sb = StringBuilder()
        var last = 0
        while (m.find()) {
            sb.append(s, last, m.start())
            sb.append(transform(Hit(m)))
            last = m.end()
        }
        sb.append(s, last, s.length)
        return sb.toString()
    }

    /**
     * Limit -1 keeps trailing empty strings, so "a,b,," split on "," gives ["a", "b", "", ""].
     */
    fun split(s: CharSequence): List<String> = regex.split(s, -1).toList()

    // Snapshot d'un match — capture value/range/groups pour qu'ils survivent aux
    // réutilisations du Matcher.
    class Hit(m: Matcher) {
        val value: String = m.group()
        val range: IntRange = m.start() until m.end()
        // Index 0 is the whole match. A group that did not take part in the match becomes ""
        // rather than null.
        val groupValues: List<String> = (0..m.groupCount()).map { m.group(it) ?: "" }
    }

    private companion object {
        fun flagsOf(o: Set<RegexOption>): Int {
            var f = 0
            for (option in o) f = f or when (option) {
                // UNICODE_CASE is added so that non-ASCII letters also fold.
                RegexOption.IGNORE_CASE -> Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE
                RegexOption.MULTILINE -> Pattern.MULTILINE
                RegexOption.DOT_MATCHES_ALL -> Pattern.DOTALL
                RegexOption.COMMENTS -> Pattern.COMMENTS
                RegexOption.LITERAL -> Pattern.LITERAL
                else -> 0
            }
            return f
        }
    }
}
