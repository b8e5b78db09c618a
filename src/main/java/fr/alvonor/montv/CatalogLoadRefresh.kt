/*
 * Runs each request's refreshed callback and skips requests whose callback is null.
 */
package fr.alvonor.montv

import kotlin.jvm.internal.Ref

/**
 * The list is read through the Ref on every call, so a list assigned to it later is the one that
 * gets refreshed.
 */
internal class CatalogLoadRefresh(private val servis: Ref.ObjectRef<List<Catalog.Demande>>) : () -> Unit {
        override fun invoke() {
            servis.element.forEach { it.refreshed?.invoke() }
        }
    }
