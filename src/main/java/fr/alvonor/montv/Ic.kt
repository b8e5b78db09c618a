/*
 * Maps emoji, or bare icon names, to drawables named ic_m_<name> and draws them as tinted
 * monochrome icons. name() normalizes a key through the alias table. res() turns that name into a
 * drawable id and caches the result in a shared synchronized map. image() and text() both resolve
 * through res(): image() builds a tinted ImageView, while text() scans a string code point by code
 * point and attaches a Span over each emoji that has an icon. Each Span loads its drawable on
 * first draw.
 */
package fr.alvonor.montv

import android.text.SpannableString

/**
 * Remplace les emojis d'un texte par des icônes monochromes (drawables `ic_m_*`).
 * Les noms d'icônes sont aussi acceptés directement (`"tv"`, `"play"`…).
 */
object Ic {

    /** Table emoji → nom d'icône. */
    private val ALIAS: Map<String, String> = mapOf(
        "📺" to "tv",
        "🎬" to "film",
        "🎞" to "series",
        "🛰" to "antenna",
        "📡" to "playlist",
        "🗣" to "languages",
        "❤" to "heart",
        "▶" to "play",
        "⏸" to "pause",
        "⏭" to "skip-forward",
        "⏮" to "skip-back",
        "⏱" to "stopwatch",
        "⚡" to "bolt",
        "⛶" to "fullscreen",
        "⋮" to "more",
        "⇅" to "versions",
        "🖥" to "display",
        "🧠" to "chip",
        "🔞" to "adult",
        "🔑" to "key",
        "🔄" to "refresh",
        "💾" to "backup",
        "📥" to "restore",
        "⬆" to "update",
        "🛡" to "shield",
        "🏠" to "home",
        "🧹" to "sparkles",
        "✨" to "sparkles",
        "🔊" to "volume",
        "🔈" to "volume-low",
        "🧪" to "pulse",
        "↩" to "undo",
        "↺" to "reset",
        "🔁" to "repeat",
        "🔬" to "scan",
        "📄" to "file-text",
        "📋" to "list",
        "✏" to "edit",
        "🗑" to "trash",
        "➕" to "plus",
        "＋" to "plus",
        "🔒" to "lock",
        "🔓" to "unlock",
        "⭐" to "star",
        "★" to "star",
        "⚽" to "sport",
        "🚫" to "ban",
        "🩺" to "stop-circle",
        "👁" to "eye",
        "🙈" to "eye-off",
        "🚷" to "tv-off",
        "⏻" to "power",
        "⏰" to "clock",
        "⚙" to "settings",
        "🎚" to "sliders",
        "🔔" to "bell",
        "🔵" to "bluetooth",
        "⚪" to "speaker-off",
        "🎮" to "gamepad",
        "✔" to "check",
        "✓" to "check",
        "✕" to "close",
        "✖" to "close",
        "👍" to "thumb-up",
        "👎" to "thumb-down",
        "🌍" to "globe",
        "🌎" to "globe",
        "🌏" to "globe",
        "🌐" to "globe",
        "🔍" to "search",
        "🎵" to "note",
        "🧒" to "kid",
        "📰" to "news",
        "🎤" to "mic",
        "☰" to "menu",
        "▦" to "grid",
        "⌄" to "chevron-down",
        "▾" to "chevron-down",
        "❄" to "snowflake",
        "ⓘ" to "info",
        "🎟" to "ticket",
        "📁" to "folder",
        "🌴" to "palm",
        "🇪🇺" to "europe",
        "🕊" to "dove",
        "📱" to "phone",
        "🍿" to "popcorn",
        "📼" to "cassette",
        "🛋" to "sofa",
        "💥" to "burst",
        "🚀" to "rocket",
        "😂" to "laugh",
        "🎭" to "masks",
        "🔪" to "knife",
        "👻" to "ghost",
        "🧸" to "teddy",
        "⚔" to "swords",
        "🤠" to "hat"
    )

    /** Nom d'icône pour le texte donné (emoji aliasé, ou nom d'icône direct). */
    fun name(key: String?): String? {
        if (key.isNullOrEmpty()) return null
        // Dropping U+FE0F lets "❤️" and "❤" both hit the alias "❤". Trimming ignores surrounding
        // spaces.
        val clean = key.replace("\uFE0F", "").trim()
        ALIAS[clean]?.let { return it }
        // Fallback for direct names made only of a–z, digits and hyphens. For example
        // "skip-forward" returns itself, while "Play" or "tv off" gives null.
        return if (clean.isNotEmpty() && clean.all { it in 'a'..'z' || it == '-' || it in '0'..'9' }) clean else null
    }

    /**
     * The map is keyed by icon name and also keeps 0 for names with no drawable, so a miss is
     * never looked up twice. It is guarded by synchronized because any thread may call res().
     */
    private val ids = HashMap<String, Int>()

    /** id du drawable `ic_m_<nom>` (mis en cache), 0 si absent. */
    fun res(c: android.content.Context, key: String?): Int {
        val n = name(key) ?: return 0
        synchronized(ids) {
            // Resource names cannot contain hyphens, so "skip-forward" becomes ic_m_skip_forward.
            // A lookup that throws is cached as 0, like a missing drawable.
            return ids.getOrPut(n) { try { c.resources.getIdentifier("ic_m_" + n.replace('-', '_'), "drawable", c.packageName) } catch (_: Exception) { 0 } }
        }
    }

    /** ImageView d'une icône monochrome teintée. Null si absente. */
    fun image(c: android.content.Context, key: String?, color: Int): android.widget.ImageView? {
        val id = res(c, key); if (id == 0) return null
        return android.widget.ImageView(c).apply {
            // The colour filter tints the whole image with the given colour.
            setImageResource(id); setColorFilter(color); scaleType = android.widget.ImageView.ScaleType.FIT_CENTER
        }
    }

    /** Span dessinant une icône carrée à la taille du texte, centrée sur la ligne, teintée de la couleur du texte. */
    private class Span(val c: android.content.Context, val id: Int) :
        android.text.style.ReplacementSpan() {
        private var icon: android.graphics.drawable.Drawable? = null
        /**
         * The icon side is 1.18 × text size, truncated. For example, a text size of 40 gives 47
         * px. getSize ignores fm, so the span leaves the line metrics unchanged.
         */
        private fun side(p: android.graphics.Paint) = (p.textSize * 1.18f).toInt()
        override fun getSize(paint: android.graphics.Paint, text: CharSequence?, start: Int, end: Int, fm: android.graphics.Paint.FontMetricsInt?) = side(paint)
        override fun draw(canvas: android.graphics.Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: android.graphics.Paint) {
            // The drawable is loaded lazily and kept in icon. mutate() keeps the tint set below
            // from reaching other users of the same drawable state. If loading fails, nothing is
            // drawn, but the width is still reserved.
            val d = icon ?: try { c.getDrawable(id)?.mutate() } catch (_: Exception) { null }?.also { icon = it } ?: return
            val px = side(paint)
            val fm = paint.fontMetrics
            // Ascent is negative, so y + (ascent + descent) / 2 is the glyphs' vertical centre,
            // then nudged down by 4% of the size. For example, y = 100, ascent = −37, descent = 10
            // and size 40 give 88.1, and the icon top is 88.1 − 23.5.
            val baseline = y + (fm.ascent + fm.descent) / 2f + paint.textSize * 0.04f
            d.setBounds(0, 0, px, px); d.setTint(paint.color); canvas.save()
            // save() and restore() undo the translation, so the text drawn after the span is not
            // shifted.
            canvas.translate(x, baseline - px / 2f); d.draw(canvas); canvas.restore()
        }
    }

    /**
     * Remplace chaque emoji connu du texte par un span [ReplacementSpan] mesuré à la hauteur du texte.
     * Les paires d'indicateurs régionaux (drapeaux) sont lues ensemble.
     */
    fun text(c: android.content.Context, s: CharSequence?): CharSequence {
        // Null gives "", and an empty input is returned as is.
        if (s.isNullOrEmpty()) return s ?: ""
        // The copy is made only at the first match, so text without icons comes back as the same
        // object.
        var out: SpannableString? = null
        var i = 0
        while (i < s.length) {
            val cp = Character.codePointAt(s, i)
            var len = Character.charCount(cp)
            // Two regional indicators in a row are read as one flag, so 🇪🇺 spans four chars and
            // matches its alias.
            if (cp in 0x1F1E6..0x1F1FF && i + len < s.length) {
                val c2 = Character.codePointAt(s, i + len)
                if (c2 in 0x1F1E6..0x1F1FF) len += Character.charCount(c2)
            }
            // Code points below 0x2000 are never looked up, so ordinary words such as "tv" in the
            // text stay plain.
            if (cp >= 0x2000) {
                val emoji = s.subSequence(i, i + len).toString()
                val resId = res(c, emoji)
                if (resId != 0) {
                    var end = i + len
                    // Le sélecteur de variante qui suit l'emoji est absorbé par le span.
                    if (end < s.length && s[end] == '\uFE0F') end++
                    if (out == null) out = SpannableString(s)
                    // The span keeps the application context rather than the caller's context.
                    out.setSpan(Span(c.applicationContext, resId), i, end, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    i = end
                    continue
                }
            }
            // Advancing by the code point's char count keeps surrogate pairs whole.
            i += len
        }
        return out ?: s
    }
}
