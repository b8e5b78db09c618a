package fr.alvonor.montv

import android.content.Context

/**
 * Un groupe : un pictogramme, un libellé et une ligne d'aide, et les genres qu'il réunit.
 *
 * [titleRes]/[lineRes] valent 0 quand le libellé n'est pas une ressource : [title]/[line] servent
 * alors tels quels.
 */
class Grp(
    val emoji: String,
    val title: String,
    val line: String,
    val genres: List<String>,
    val alias: List<String> = emptyList(),
    private val titleRes: Int = 0,
    private val lineRes: Int = 0
) {
    /**
     * 0 is Android's null resource id, so it marks a literal label rather than a resource.
     */
    fun titre(c: Context) = if (titleRes != 0) s(c, titleRes) else title
    fun ligne(c: Context) = if (lineRes != 0) s(c, lineRes) else line
}
