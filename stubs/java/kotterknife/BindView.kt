// Stand-in for kotterknife (Jake Wharton's `bindView` property delegates; never published to the
// registry): read-only delegates that look a view up by id on first access and keep it while the
// owner's root view stays the same. A missing view throws an IllegalStateException naming the id.
package kotterknife

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

fun <V : View> Activity.bindView(id: Int): ReadOnlyProperty<Activity, V> =
    ViewBinding(id) { it.window?.decorView }

fun <V : View> View.bindView(id: Int): ReadOnlyProperty<View, V> =
    ViewBinding(id) { it }

fun <V : View> androidx.fragment.app.DialogFragment.bindView(id: Int): ReadOnlyProperty<androidx.fragment.app.DialogFragment, V> =
    ViewBinding(id) { it.view ?: it.dialog?.window?.decorView }

fun <V : View> androidx.fragment.app.Fragment.bindView(id: Int): ReadOnlyProperty<androidx.fragment.app.Fragment, V> =
    ViewBinding(id) { it.view }

@Suppress("DEPRECATION")
fun <V : View> android.app.DialogFragment.bindView(id: Int): ReadOnlyProperty<android.app.DialogFragment, V> =
    ViewBinding(id) { it.view ?: it.dialog?.window?.decorView }

@Suppress("DEPRECATION")
fun <V : View> android.app.Fragment.bindView(id: Int): ReadOnlyProperty<android.app.Fragment, V> =
    ViewBinding(id) { it.view }

fun <V : View> RecyclerView.ViewHolder.bindView(id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, V> =
    ViewBinding(id) { it.itemView }

/**
 * Finds view [id] under the root that [root] gives for the owner; caches it per root, and keeps
 * answering with the cached view once the owner has no view any more.
 */
private class ViewBinding<T, V : View>(
    private val id: Int,
    private val root: (T) -> View?
) : ReadOnlyProperty<T, V> {
    private var cachedRoot: View? = null
    private var cached: V? = null

    override fun getValue(thisRef: T, property: KProperty<*>): V {
        val r = root(thisRef)
        val c = cached
        // Caches per root and looks the view up again once the owner's root changes; kotterknife
        // keeps the first view it found.
        if (c != null && (r === cachedRoot || r == null)) return c
        @Suppress("UNCHECKED_CAST")
        val found = r?.findViewById<View>(id) as V?
            ?: throw IllegalStateException(
                "View ID 0x${Integer.toHexString(id)} (${idName(r, id)}) for '${property.name}' not found" +
                    if (r == null) ": the owner has no view yet." else ".")
        cachedRoot = r
        cached = found
        return found
    }

    private fun idName(r: View?, id: Int): String =
        try { r?.resources?.getResourceEntryName(id) ?: "?" } catch (e: Exception) { "unknown name" }
}
