/*
 * Moves an address typed into a port box over to the IP box. Any text holding a dot is parsed as
 * host, optional colon and port; the host goes to the IP box and the port box keeps only the port,
 * or is cleared.
 */
package io.github.solvolor.glucose.installer

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView

/**
 * When something with a dot is typed into a port box, move it to the IP box.
 * "host:port" puts the host in the IP box and keeps only the port here;
 * without a matching address, only the digits and dots are moved as the host
 * and this box is cleared.
 */
class AutoSplitIpWatcher(
    private val portField: EditText, private val hostField: EditText, private val activity: MainActivity,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    override fun afterTextChanged(e: Editable?) {
        val t = e?.toString() ?: return
        // Ports never contain a dot, so text without one stays here. This also ends re-entry when
        // setText below fires the watcher again with digits only.
        if (!t.contains('.')) return
        val m = Regex("^\\s*([0-9.]+)\\s*(?::\\s*([0-9]{0,5}))?\\s*$").find(t)
        val hostPart = m?.groupValues?.get(1) ?: t.filter { it.isDigit() || it == '.' }
        val portPart = m?.groupValues?.getOrNull(2) ?: ""
        portField.setText(portPart)
        hostField.setText(hostPart)
        hostField.requestFocus(); hostField.setSelection(hostField.text.length)
        // The notice goes to the pairing message when the watched box is the pairing port, and to
        // the main status otherwise.
        val msg = if (portField === activity.pairPort) activity.pairMsg else activity.status
        activity.say(msg, "That looks like an IP address, so it was moved to the IP address box (1).")
    }
}
