/*
 * Splits a "host:port" entry into the host box and the port box. Nothing changes unless the whole
 * text matches.
 */
package io.github.solvolor.glucose.installer

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/** When "host:port" is entered, split it into the host box and the port box
 * automatically; any other value leaves both boxes untouched. */
class AutoSplitHostPortWatcher(
    private val hostField: EditText, private val portField: EditText,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    override fun afterTextChanged(e: Editable?) {
        val t = e?.toString() ?: return
        val m = Regex("^\\s*([0-9.]+)\\s*:\\s*([0-9]{1,5})\\s*$").find(t) ?: return
        // The cursor goes to the end of the port box, so digits typed after the first join the port.
        hostField.setText(m.groupValues[1])
        portField.setText(m.groupValues[2]); portField.requestFocus(); portField.setSelection(portField.text.length)
    }
}
