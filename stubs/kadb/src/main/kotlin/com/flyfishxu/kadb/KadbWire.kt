// Stand-in for com.flyfishxu:kadb (not served): the wire format this stand-in speaks with the stand-in
// watch (stubs/watch). Every message is a verb (writeUTF), an argument (writeUTF) and a blob.
//
//   connect port:  phone -> "CNXN", "", public key;  watch -> "AUTH", "", nonce;
//                  phone -> "SIGN", "", SHA256withRSA(nonce);  watch -> "OK" or "REFUSED", reason
//                  then per request: phone -> verb ("shell", "pull", "install"), argument, data;
//                  watch -> "OK" or "FAIL", message, data
//   pairing port:  phone -> "PAIR", phone name, public key + HMAC-SHA256(code, public key);
//                  watch -> "OK" or "REFUSED", reason
package com.flyfishxu.kadb

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class Message(val verb: String, val arg: String, val data: ByteArray = ByteArray(0)) {
    val text: String get() = data.toString(Charsets.UTF_8)
}

fun DataOutputStream.send(verb: String, arg: String = "", data: ByteArray = ByteArray(0)) {
    writeUTF(verb); writeUTF(arg); writeInt(data.size); write(data); flush()
}

fun DataInputStream.receive(): Message {
    val verb = readUTF()
    val arg = readUTF()
    val size = readInt()
    if (size !in 0..MAX_DATA) throw IOException("Bad message size $size")
    return Message(verb, arg, ByteArray(size).also { readFully(it) })
}

/** Proof that the phone knows the pairing code, without sending the code. */
fun pairingMac(code: String, publicKey: ByteArray): ByteArray =
    Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(code.toByteArray(), "HmacSHA256"))
        doFinal(publicKey)
    }

const val SIGNATURE = "SHA256withRSA"
private const val MAX_DATA = 256 * 1024 * 1024
