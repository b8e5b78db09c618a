package fr.alvonor.montv

import android.app.AlertDialog
import android.content.Context

/**
 * Un [AlertDialog.Builder] dont chaque dialogue créé est branché sur
 * [MoletteNav] dans `create()`.
 */
class AlertMolette : AlertDialog.Builder {
    constructor(ctx: Context) : super(ctx)
    constructor(ctx: Context, theme: Int) : super(ctx, theme)

    /**
     * show() goes through create(), so shown dialogs are also hooked to MoletteNav.
     */
    override fun create(): AlertDialog = super.create().also { MoletteNav.brancher(it) }
}
