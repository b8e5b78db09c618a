/*
 * Captures thirteen values so ContentActivity.runDeferred can run later as a Runnable.
 */
package fr.alvonor.montv

internal class ContentActivityExternalSyntheticLambda12(
    private val activity: ContentActivity,
    private val list: List<*>,
    private val name: String,
    private val key: String,
    private val flagA: Boolean,
    private val setA: HashSet<*>,
    private val setB: HashSet<*>,
    private val map: HashMap<*, *>,
    private val kind: Kind,
    private val first: Int,
    private val second: Int,
    private val flagB: Boolean,
    private val flagC: Boolean,
) : Runnable {
    override fun run() {
        // Argument order must match runDeferred exactly, since several arguments share a type:
        // three Booleans, two Ints and two HashSets.
        ContentActivity.runDeferred(activity, list, name, key, flagA, setA, setB, map, kind, first, second, flagB, flagC)
    }
}
