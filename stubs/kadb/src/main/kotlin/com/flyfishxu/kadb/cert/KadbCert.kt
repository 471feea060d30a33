// Stand-in for kadb's key handling (com.flyfishxu:kadb is not served).
package com.flyfishxu.kadb.cert

import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.interfaces.RSAPrivateCrtKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.RSAPublicKeySpec
import java.util.Base64
import okio.FileSystem
import okio.Path

/** Where the phone's key lives: the private key as PEM in [path], made on first use. */
class OkioFilePrivateKeyStore(private val path: Path) {
    fun load(): KeyPair {
        val fs = FileSystem.SYSTEM
        if (!fs.exists(path)) {
            val made = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
            val b64 = Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(made.private.encoded)
            path.parent?.let { fs.createDirectories(it) }
            fs.write(path) { writeUtf8("-----BEGIN PRIVATE KEY-----\n$b64\n-----END PRIVATE KEY-----\n") }
        }
        val pem = fs.read(path) { readUtf8() }
        val der = Base64.getMimeDecoder().decode(pem.substringAfter("-----BEGIN PRIVATE KEY-----").substringBefore("-----END"))
        val rsa = KeyFactory.getInstance("RSA")
        val private = rsa.generatePrivate(PKCS8EncodedKeySpec(der)) as RSAPrivateCrtKey
        return KeyPair(rsa.generatePublic(RSAPublicKeySpec(private.modulus, private.publicExponent)), private)
    }
}

/** The key every connection and pairing presents. */
object KadbCert {
    private var store: OkioFilePrivateKeyStore? = null
    private var keys: KeyPair? = null

    fun configure(store: OkioFilePrivateKeyStore) {
        this.store = store
        keys = null
    }

    @Synchronized
    internal fun keyPair(): KeyPair = keys ?: (store ?: error("KadbCert.configure was not called."))
        .load().also { keys = it }
}
