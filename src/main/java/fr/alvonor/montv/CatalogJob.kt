/*
 * Runnable that holds a configuration, item lists, a count, an optional file and a concurrent
 * queue, and passes them all to Catalog.runCatalogJob when run.
 */
package fr.alvonor.montv

import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue

class CatalogJob(val cfg: Cfg, val items: List<Item>, val count: Int,
                 val file: File?, val others: List<Item>,
                 val queue: ConcurrentLinkedQueue<List<Item>>) : Runnable {

    override fun run() = Catalog.runCatalogJob(cfg, items, count, file, others, queue)
}
