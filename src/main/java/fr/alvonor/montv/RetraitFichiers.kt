package fr.alvonor.montv

import kotlin.math.max

/** Purge d'une liste de serveur dans les fichiers : à la suppression de la rang-ème liste, les lignes de
 *  cette liste partent et les rangs suivants sont renumérotés par [table]. Pur (aucun accès fichier). */
object RetraitFichiers {
    /** Marqueur posé en première colonne des vus de la liste retirée. */
    const val CLE_RETIREE = "~retire"

    private val GENRES = setOf("LIVE", "", "SERIES")

    /**
     * Table du retrait : identité jusqu'à rang inclus, puis r -> r-1 (la liste suivante prend
     * son indice). Taille max(total, rang+1).
     */
    fun table(total: Int, rang: Int): IntArray {
        val n = max(total, rang + 1)
        return IntArray(n) { if (it <= rang) it else it - 1 }
    }

    /** Identité brute sur la liste retirée. */
    fun idDeListe(id: String, rang: Int): Boolean =
        id.isNotEmpty() && !id.startsWith("~") && SyncCles.rang(id) == rang

    /** Clé globale `TYPE:identite` sur la liste retirée. */
    fun cleDeListe(cle: String, rang: Int): Boolean {
        val p = cle.indexOf(':')
        if (p <= 0 || cle.substring(0, p) !in GENRES) return false
        return idDeListe(cle.substring(p + 1), rang)
    }

    private fun premiereColonne(l: String): String {
        val t = l.indexOf('\t')
        return if (t > 0) l.substring(0, t) else l
    }

    /** Lignes de vus (première colonne = `TYPE:identite`) : celles de la liste retirée deviennent
     *  `~retire\t<suite>`, ou partent si la suite est trop courte, puis la table traduit le reste.
     *  Null si inchangé. */
    fun vus(lignes: List<String>, total: Int, rang: Int): List<String>? {
        val sub = ArrayList<String>(lignes.size)
        for (l in lignes) {
            if (!cleDeListe(premiereColonne(l), rang)) { sub.add(l); continue }
            // Suite de la ligne après la première colonne.
            val ep = run {
                val p = l.indexOf('\t'); if (p > 0) l.substring(p + 1) else ""
            }
            if (ep.length > 4) sub.add(CLE_RETIREE + "\t" + ep)
        }
        return IdentiteListes.remapLignesVus(sub, table(total, rang)).takeIf { it != lignes }
    }

    /** Lignes de profil : lignes et raccourcis de la liste retirée retirés, puis la table traduit le
     *  reste. Null si inchangé. */
    fun profil(lignes: List<String>, total: Int, rang: Int): List<String>? {
        val sub = ArrayList<String>(lignes.size)
        for (l in lignes) {
            val c = l.split(*charArrayOf())
            if (c[0].startsWith("")) {
                val pid = c[0].substring(2)
                if (cleDeListe(pid, rang)) continue
            }
            // Ligne de raccourcis : la quatrième colonne en porte une liste, filtrée à son tour.
            if (c[0] == "" && c.size >= 4) {
                val kept = c[3].split(*charArrayOf())
                    .filter {
                        val f = it.split(*charArrayOf(), limit = 3)
                        !(f.size == 3 && f[0] == "" && f[1].startsWith("") && cleDeListe(f[1].substring(2), rang))
                    }
                sub.add((c.take(3) + kept.joinToString("") + c.drop(4)).joinToString("\t"))
                continue
            }
            sub.add(l)
        }
        return IdentiteListes.remapLignesProfil(sub, table(total, rang)).takeIf { it != lignes }
    }

    /** Formats `cle\t…` : on retire les lignes dont la clé (ou l'identité seule si [cleSeule]) est sur
     *  la liste retirée, puis la table traduit le reste. Null si inchangé. */
    fun lignesCle(lignes: List<String>, total: Int, rang: Int, cleSeule: Boolean = false): List<String>? {
        val sub = lignes.filter {
            val t = it.indexOf('\t')
            if (t <= 0) true else {
                val cle = it.substring(0, t)
                if (cleSeule) !idDeListe(cle, rang) else !cleDeListe(cle, rang)
            }
        }
        return IdentiteListes.remapLignesCle(sub, table(total, rang), cleSeule).takeIf { it != lignes }
    }

    /** Avis perdus : entrées dont le motif est sur la liste retirée retirées, puis traduction.
     *  Null si inchangé. */
    fun avisPerdus(json: String, total: Int, rang: Int): String? {
        val racine = try { JsonLite.objet(json) } catch (e: Exception) { return null } ?: return null
        val tab = racine[""] as? List<*> ?: return null
        val resultat = tab.filter {
            val motif = ((it as? Map<*, *>)?.get("")) as? String
            motif == null || !cleDeListe(motif, rang)
        }
        val purge = JsonLite.ecrire(mapOf("" to resultat))
        val traduit = IdentiteListes.remapAvisPerdus(purge, table(total, rang)) ?: return null
        return if (resultat.size != tab.size || traduit != json) traduit else null
    }

    /** Carte JSON : les clés de la liste retirée tombent, les autres se traduisent (la première
     *  gardée en cas de collision). Null si inchangé. */
    fun probe(json: String, total: Int, rang: Int): String? {
        val carte = try { JsonLite.objet(json) } catch (e: Exception) { return null } ?: return null
        val remap = table(total, rang)
        var chang = false
        val resultat = LinkedHashMap<String, Any?>()
        for ((cle, valeur) in carte) {
            if (cleDeListe(cle, rang)) { chang = true; continue }
            val neuve = IdentiteListes.remapCle(cle, remap)
            if (neuve != cle) chang = true
            if (!resultat.containsKey(neuve)) resultat[neuve] = valeur
        }
        return if (chang) JsonLite.ecrire(resultat) else null
    }
}
