// Stand-in for the Android Keystore, which Robolectric lacks: a JCA provider named "AndroidKeyStore"
// that keeps keys in memory by alias. Its KeyGenerator "AES" takes a KeyGenParameterSpec and makes a
// real AES key of the asked size under the spec's alias, so app code using the Keystore runs unchanged.
package io.github.solvolor.glucose.host

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStandIn {
    private const val NAME = "AndroidKeyStore"
    internal val keys = Collections.synchronizedMap(LinkedHashMap<String, SecretKey>())

    /** Installs a fresh, empty key store (Security is JVM-wide, so each test starts clean). */
    fun install() {
        // Keys live only in this in-memory map, unlike the Android Keystore, which keeps them
        // across restarts.
        Security.removeProvider(NAME)
        keys.clear()
        Security.addProvider(object : Provider(NAME, "1.0", "Stand-in for the Android Keystore") {
            init {
                put("KeyStore.$NAME", Store::class.java.name)
                put("KeyGenerator.AES", Generator::class.java.name)
            }
        })
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetEntry(alias: String, protection: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            keys[alias]?.let { KeyStore.SecretKeyEntry(it) }
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases() = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
    }

    class Generator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("Needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("Needs a KeyGenParameterSpec")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            // Only the spec's alias and key size are used; its purposes, modes, padding and
            // authentication rules are never enforced, unlike on Android.
            spec = params as KeyGenParameterSpec
            random?.let { this.random = it }
        }

        override fun engineGenerateKey(): SecretKey {
            val spec = spec ?: throw IllegalStateException("Not initialized")
            val bits = if (spec.keySize > 0) spec.keySize else 256
            // The key is a plain SecretKeySpec whose getEncoded gives its bytes, whereas an
            // Android Keystore key gives null.
            return SecretKeySpec(ByteArray(bits / 8).also { random.nextBytes(it) }, "AES").also { keys[spec.keystoreAlias] = it }
        }
    }
}
