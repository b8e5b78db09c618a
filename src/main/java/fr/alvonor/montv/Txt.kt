package fr.alvonor.montv

import android.content.Context

// Lecture d'un libellé localisé, avec arguments de format optionnels
fun Context.s(id: Int, vararg args: Any?): String =
    if (args.isEmpty()) getString(id) else getString(id, *args)

// Variante pluriel selon la quantité
fun Context.n(id: Int, quantite: Int, vararg args: Any?): String =
    resources.getQuantityString(id, quantite, *args)

// Formes « contexte d'abord » : s(ctx, R.string.x, ...) et n(ctx, R.plurals.x, quantite, ...)
@JvmName("resText")
fun s(c: Context, id: Int, vararg args: Any?): String = c.s(id, *args)

@JvmName("resQuantityText")
fun n(c: Context, id: Int, quantite: Int, vararg args: Any?): String = c.n(id, quantite, *args)
