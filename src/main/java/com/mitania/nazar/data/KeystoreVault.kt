package com.mitania.nazar.data

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource

/**
 * Hardware-backed vault iki görev üstlenir:
 *
 * 1) Veritabanı parolası + ayar tercihleri → EncryptedSharedPreferences
 *    (anahtarı Android Keystore'daki AES-GCM master key ile korunan prefs).
 *
 * 2) Kanıt fotoğraf AES anahtarını (v3) AndroidKeyStore AES-GCM anahtarıyla
 *    kilitler. Paket formatı:
 *      [0x03][12-baytlık IV][AES-GCM şifreli 32-baytlık AES anahtarı + 16-byte tag]
 *    Toplam 61 bayt. v2 (RSA-OAEP) kayıtlar `unseal()` tarafından otomatik
 *    çözülür; yeni kayıtlar her zaman v3 yazılır.
 */
object KeystoreVault {

    private const val RSA_ALIAS = "nazar_evidence_rsa_v2"   // legacy (okuma için)
    private const val AES_ALIAS = "nazar_evidence_aes_v3"   // yeni kilitleme anahtarı
    private const val PREFS = "nazar_secure_prefs"
    private const val KEY_DB_PASS = "db_pass_b64"

    private const val V3_MAGIC: Byte = 0x03
    /**
     * Magic byte, 12-byte GCM IV, 32-byte key ciphertext and 16-byte tag: 1 + 12 + 32 + 16 = 61.
     */
    private const val V3_LEN = 1 + 12 + 32 + 16 // 61

    // --- Prefs: kullanıcı ayarları + DB parolası ---

    /** Şifreli prefs: DB parolası; yoksa 32 rastgele bayt üretilip saklanır. */
    fun dbPassphrase(ctx: Context): ByteArray {
        val prefs = securePrefs(ctx)
        prefs.getString(KEY_DB_PASS, null)?.let {
            return android.util.Base64.decode(it, android.util.Base64.NO_WRAP)
        }
        // 32 random bytes are stored as a 44-character Base64 string.
        val raw = ByteArray(32).also { SecureRandom().nextBytes(it) }
        prefs.edit()
            .putString(KEY_DB_PASS, android.util.Base64.encodeToString(raw, android.util.Base64.NO_WRAP))
            .apply()
        return raw
    }

    /** Şifreli prefs: ayar değerini string olarak sakla. */
    fun putSecure(ctx: Context, key: String, value: String) {
        securePrefs(ctx).edit().putString(key, value).apply()
    }

    /** Şifreli prefs: ayar değerini oku (null = yok). */
    fun getSecure(ctx: Context, key: String): String? =
        securePrefs(ctx).getString(key, null)

    /**
     * Each call rebuilds the prefs and looks up or creates the master key.
     */
    private fun securePrefs(ctx: Context) = EncryptedSharedPreferences.create(
        ctx,
        PREFS,
        MasterKey.Builder(ctx).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    // --- Seal/Unseal: hardware-bound wrap ---

    private fun keyStore(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    /** AES-GCM wrapping key; yoksa Keystore'da oluşturulur. */
    private fun wrapKey(): SecretKey {
        val ks = keyStore()
        (ks.getKey(AES_ALIAS, null) as? SecretKey)?.let { return it }

        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        val spec = KeyGenParameterSpec.Builder(
            AES_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()
        gen.init(spec)
        return gen.generateKey()
    }

    /**
     * Ham 32-byte AES-256 foto anahtarını Keystore AES-GCM ile mühürler.
     * Çıktı 61 byte: [magic=0x03][iv(12)][ct+tag(48)].
     */
    fun sealKey(rawAesKey: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed because Keystore keys require randomized encryption by default, so init
        // makes a fresh IV on every call.
        cipher.init(Cipher.ENCRYPT_MODE, wrapKey())
        val ct = cipher.doFinal(rawAesKey)
        // The IV is read after init and stored in the package, since decryption cannot work
        // without it.
        val iv = cipher.iv
        return byteArrayOf(V3_MAGIC) + iv + ct
    }

    /** Sealed paketi çöz. v3 → Keystore AES-GCM unwrap; v2 → eski RSA-OAEP unwrap. */
    fun unseal(sealed: ByteArray): ByteArray {
        // Only an exact 61-byte package starting with 0x03 is read as v3. Any other length or
        // first byte goes to legacy RSA, so sealKey needs a 32-byte key for its output to be
        // recognized.
        if (sealed.size == V3_LEN && sealed[0] == V3_MAGIC) {
            // Bytes 1..12 are the IV, and bytes 13..60 are the 48-byte ciphertext with its tag.
            val iv = sealed.copyOfRange(1, 13)
            val ct = sealed.copyOfRange(13, sealed.size)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The 128-bit tag matches the 16 tag bytes counted in V3_LEN. A changed package or a
            // different wrapping key makes doFinal throw.
            cipher.init(Cipher.DECRYPT_MODE, wrapKey(), GCMParameterSpec(128, iv))
            return cipher.doFinal(ct)
        }
        return unsealLegacyRsa(sealed)
    }

    // --- Legacy RSA-OAEP çözme (yalnızca eski kanıt fotoları için) ---

    @Deprecated("unseal(sealed) kullan")
    fun unsealCipher(): Cipher? = null

    private fun unsealLegacyRsa(sealed: ByteArray): ByteArray {
        val ks = keyStore()
        // A missing RSA entry fails at once, before any padding variant is tried.
        val entry = ks.getEntry(RSA_ALIAS, null) as? KeyStore.PrivateKeyEntry
            ?: throw IllegalStateException("Eski kayıt anahtarı bulunamadı")
        // Farklı OAEP MGF1 özet varyantları sırayla denenir.
        val candidates = listOf(
            { -> Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding").apply {
                init(Cipher.DECRYPT_MODE, entry.privateKey)
            }},
            { -> Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding").apply {
                init(Cipher.DECRYPT_MODE, entry.privateKey,
                    OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT))
            }},
            { -> Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding").apply {
                init(Cipher.DECRYPT_MODE, entry.privateKey,
                    OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT))
            }},
        )
        var lastErr: Exception? = null
        // Variants run in list order and the first successful decrypt is returned. If all fail,
        // the last error is thrown.
        for ((i, build) in candidates.withIndex()) {
            try {
                return build().doFinal(sealed)
            } catch (e: Exception) {
                lastErr = e
                android.util.Log.w("Nazar", "Eski foto anahtari cozme denemesi ${i + 1} basarisiz: ${e.javaClass.simpleName}")
            }
        }
        throw lastErr ?: IllegalStateException("Eski kayıt çözülemedi")
    }

    private fun legacyRsaExists() = runCatching { keyStore().containsAlias(RSA_ALIAS) }.getOrDefault(false)
    private fun legacyGenerator() = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore")
}
