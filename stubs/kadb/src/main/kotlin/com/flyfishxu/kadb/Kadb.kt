// Stand-in for com.flyfishxu:kadb (not served): connects to a watch's wireless debugging over TCP and
// proves the phone's key (see KadbWire.kt); only the members the installer calls.
package com.flyfishxu.kadb

import com.flyfishxu.kadb.cert.KadbCert
import com.flyfishxu.kadb.exception.AdbAuthException
import com.flyfishxu.kadb.exception.AdbPairAuthException
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.security.Signature
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AdbShellResponse(val output: String)

class Kadb private constructor(
    private val socket: Socket,
    private val input: DataInputStream = DataInputStream(socket.getInputStream().buffered()),
    private val output: DataOutputStream = DataOutputStream(socket.getOutputStream().buffered()),
) : Closeable {

    fun shell(command: String): AdbShellResponse = AdbShellResponse(request("shell", command).text)

    fun pull(file: File, remotePath: String) = file.writeBytes(request("pull", remotePath).data)

    fun install(file: File, vararg options: String) {
        request("install", options.joinToString(" "), file.readBytes())
    }

    private fun request(verb: String, arg: String, data: ByteArray = ByteArray(0)): Message {
        output.send(verb, arg, data)
        val answer = input.receive()
        if (answer.verb != "OK") throw IOException(answer.arg)
        return answer
    }

    override fun close() = socket.close()

    companion object {
        /** Connects and authenticates with the configured key; AdbAuthException when the watch refuses it. */
        fun create(host: String, port: Int, connectTimeout: Int = 10_000, socketTimeout: Int = 0): Kadb {
            val socket = open(host, port, connectTimeout, socketTimeout)
            val kadb = Kadb(socket)
            try {
                val keys = KadbCert.keyPair()
                val (input, out) = kadb.input to kadb.output
                out.send("CNXN", data = keys.public.encoded)
                val challenge = input.receive()
                if (challenge.verb != "AUTH") throw IOException("Unexpected answer ${challenge.verb}")
                val signed = Signature.getInstance(SIGNATURE).run {
                    initSign(keys.private); update(challenge.data); sign()
                }
                out.send("SIGN", data = signed)
                val answer = input.receive()
                if (answer.verb != "OK") throw AdbAuthException(answer.arg.ifEmpty { "Not authorized" })
                return kadb
            } catch (e: Exception) {
                socket.close()
                throw e
            }
        }

        /** Pairs with the code the watch shows; AdbPairAuthException when the watch refuses it. */
        suspend fun pair(host: String, port: Int, pairingCode: String, name: String) = withContext(Dispatchers.IO) {
            open(host, port, 10_000, 15_000).use { socket ->
                val key = KadbCert.keyPair().public.encoded
                DataOutputStream(socket.getOutputStream().buffered()).send("PAIR", name, key + pairingMac(pairingCode, key))
                val answer = DataInputStream(socket.getInputStream().buffered()).receive()
                if (answer.verb != "OK") throw AdbPairAuthException(answer.arg.ifEmpty { "Pairing refused" })
            }
        }

        private fun open(host: String, port: Int, connectTimeout: Int, socketTimeout: Int) = Socket().apply {
            soTimeout = socketTimeout
            try { connect(InetSocketAddress(host, port), connectTimeout) } catch (e: IOException) { close(); throw e }
        }
    }
}
