/* Stand-in for Anko, which no registry serves here: only Context.startActivity<T>(vararg pairs). */
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.content.Intent

import java.io.Serializable

inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) {
    val intent = Intent(this, T::class.java)
    // Anko puts each extra by its type, including Bundle and Parcelable; this stub casts every
    // value to Serializable.
    for ((key, value) in params) intent.putExtra(key, value as Serializable?)
    if (this !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(intent)
}
