/*
 * Serializes the catalog into a stream. It writes the int 6, then the header built from cfg, then
 * the category pairs as a count followed by keys and values. Then come the live, vod and series
 * lists, in that order, each as a count followed by fixed records, so a reader must use the same
 * field order.
 */
package fr.alvonor.montv

import java.io.DataOutputStream

internal class CatalogSnapshotWriter(private val cfg: List<Cfg>) : (DataOutputStream) -> Unit {
        override fun invoke(o: DataOutputStream) {
            o.writeInt(6)
            o.writeUTF(Catalog.header(cfg))
            o.writeInt(Catalog.cats.size)
            Catalog.cats.forEach { (k, v) -> o.writeUTF(k); o.writeUTF(v) }
            listOf(Catalog.live, Catalog.vod, Catalog.series).forEach { list ->
                o.writeInt(list.size)
                list.forEach { it: Item ->
                    o.writeUTF(it.id); o.writeUTF(it.title); o.writeUTF(it.poster ?: "")
                    o.writeUTF(it.cat ?: ""); o.writeUTF(it.ext ?: ""); o.writeUTF(it.url ?: "")
                    // The rating is narrowed to a Float. writeUTF throws if any string's encoded
                    // form is longer than 65535 bytes.
                    o.writeUTF(it.lang ?: ""); o.writeFloat(it.rating.toFloat()); o.writeLong(it.added)
                }
            }
        }
    }
