/*
 * Routes a clicked item by its kind after stopping the preview.
 */
package fr.alvonor.montv

import android.content.Intent

class ShowRowsAction(private val activity: BrowseActivity, private val q: String) : (Item, List<Item>) -> Unit {
    override fun invoke(it: Item, sib: List<Item>) {
        activity.stopPreview()
        if (it.kind == Kind.CMD) {
            // Kind comes from the item's category, or "VOD" when null; q is passed on.
            activity.startActivity(Intent(activity, BrowseActivity::class.java).putExtra("kind", it.cat ?: "VOD").putExtra("q", q))
        } else if (it.kind == Kind.VOD || it.kind == Kind.SERIES) Actions.details(activity, it) else Actions.open(activity, it, sib)
    }
}
