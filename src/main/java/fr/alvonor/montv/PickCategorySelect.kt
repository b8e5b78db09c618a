/*
 * Selects the chosen category, labels the button with its title lowercased in the app locale, then
 * refreshes.
 */
package fr.alvonor.montv

class PickCategorySelect(private val activity: BrowseActivity, private val choice: BrowseActivity.CatChoice) : () -> Unit {
    override fun invoke() {
        activity.catId = choice.id; activity.catBtn.text = activity.catLabel(choice.title.lowercase(LangueApp.locale(activity))); activity.refresh()
    }
}
