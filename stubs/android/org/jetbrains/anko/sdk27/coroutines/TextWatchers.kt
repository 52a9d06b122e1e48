// Stand-in for Anko (org.jetbrains.anko:anko-sdk27-coroutines), not the real library.
// textChangedListener { } registers a real TextWatcher on the view; afterTextChanged { } gives
// the lambda run after each change (a plain lambda on the UI thread, not a suspend lambda).
package org.jetbrains.anko.sdk27.coroutines

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView

fun TextView.textChangedListener(init: __TextWatcher.() -> Unit) {
    val watcher = __TextWatcher()
    watcher.init()
    addTextChangedListener(watcher)
}

class __TextWatcher : TextWatcher {
    private var afterTextChanged: ((Editable?) -> Unit)? = null

    fun afterTextChanged(listener: (Editable?) -> Unit) {
        afterTextChanged = listener
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable?) {
        afterTextChanged?.invoke(s)
    }
}
