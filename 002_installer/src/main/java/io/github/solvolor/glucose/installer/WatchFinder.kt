/*
 * Finds watches on the phone's Wi-Fi: wireless debugging announces a connect endpoint, and a pairing
 * endpoint while "Pair new device" is open, by mDNS. The search runs on the Wi-Fi address only.
 */
package io.github.solvolor.glucose.installer

import android.content.Context
import android.net.wifi.WifiManager
import com.flyfishxu.kadb.mdns.MdnsDiscoveryState
import com.flyfishxu.kadb.mdns.MdnsEndpoint
import java.io.Closeable
import java.net.InetAddress
import java.util.concurrent.Executors
import javax.jmdns.JmDNS
import javax.jmdns.ServiceEvent
import javax.jmdns.ServiceListener
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class WatchFinder(context: Context) : Closeable {
    private val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val worker = Executors.newSingleThreadExecutor()
    private val lock = wifi.createMulticastLock("clearbg-find").apply { setReferenceCounted(false) }
    private var mdns: JmDNS? = null
    private val _state = MutableStateFlow(MdnsDiscoveryState())

    /** Endpoints seen so far; lost services leave the lists. */
    val state: StateFlow<MdnsDiscoveryState> = _state

    /** Starts a fresh search (an earlier one is stopped and its results dropped). */
    fun start() {
        stop()
        _state.value = MdnsDiscoveryState()
        worker.execute {
            val ip = wifi.connectionInfo?.ipAddress ?: 0
            if (ip == 0) return@execute  // not on Wi-Fi
            // WifiInfo gives the IPv4 address with its first byte lowest.
            val address = InetAddress.getByAddress(ByteArray(4) { (ip shr (8 * it)).toByte() })
            lock.acquire()
            mdns = JmDNS.create(address, "clearbg-installer").also { m ->
                m.addServiceListener(PAIRING, Listener(m, pairing = true))
                m.addServiceListener(CONNECT, Listener(m, pairing = false))
            }
        }
    }

    fun stop() {
        worker.execute {
            mdns?.close()
            mdns = null
            if (lock.isHeld) lock.release()
        }
    }

    override fun close() {
        stop()
        worker.shutdown()
    }

    private inner class Listener(private val m: JmDNS, private val pairing: Boolean) : ServiceListener {
        override fun serviceAdded(event: ServiceEvent) = m.requestServiceInfo(event.type, event.name)

        override fun serviceResolved(event: ServiceEvent) {
            val info = event.info
            val host = info.inet4Addresses.firstOrNull()?.hostAddress ?: return
            change { list -> list.filter { it.name != event.name } + MdnsEndpoint(event.name, host, info.port) }
        }

        override fun serviceRemoved(event: ServiceEvent) = change { list -> list.filter { it.name != event.name } }

        private fun change(edit: (List<MdnsEndpoint>) -> List<MdnsEndpoint>) = _state.update {
            if (pairing) it.copy(pairDevices = edit(it.pairDevices)) else it.copy(connectDevices = edit(it.connectDevices))
        }
    }

    private companion object {
        const val PAIRING = "_adb-tls-pairing._tcp.local."
        const val CONNECT = "_adb-tls-connect._tcp.local."
    }
}
