// Stand-in for kadb's mDNS types (com.flyfishxu:kadb is not served).
package com.flyfishxu.kadb.mdns

/** One advertised wireless-debugging service: its mDNS instance name and where it listens. */
data class MdnsEndpoint(val name: String, val host: String, val port: Int)

/** What discovery sees now: pairing endpoints (a watch showing a code) and connect endpoints. */
data class MdnsDiscoveryState(
    val pairDevices: List<MdnsEndpoint> = emptyList(),
    val connectDevices: List<MdnsEndpoint> = emptyList(),
) {
    /** Every device seen, one entry per advertised name. */
    val allDevices: List<MdnsEndpoint>
        get() = (pairDevices + connectDevices).distinctBy { it.name }
}
