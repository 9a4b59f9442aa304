/*
 * Encrypts and decrypts strings with AES-CBC using a fixed key. encrypt prepends a fresh random
 * 16-byte IV to the ciphertext and Base64-encodes the whole; decrypt splits that layout back
 * apart. Both methods must agree on IV_SIZE and the no-wrap Base64 flag.
 */
package com.velvorio.commercialunion.utils

import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * 本地保存用户信息的加解密: AES/CBC, 随机 IV 放在密文前, 整体 Base64
 */
object SecretUtils {

    private const val TRANSFORMATION = "AES/CBC/PKCS5Padding"
    private val KEY = SecretKeySpec("cu.local.user.k1".toByteArray(Charsets.UTF_8), "AES")
    private const val IV_SIZE = 16

    fun encrypt(plain: String): String {
        // A new IV per call means the same text encrypts differently every time.
        val iv = ByteArray(IV_SIZE).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, KEY, IvParameterSpec(iv))
        val encrypted = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        // A 5-byte text pads to 16 cipher bytes; with the IV that is 32 bytes, or 44 Base64
        // characters.
        return Base64.encodeToString(iv + encrypted, Base64.NO_WRAP)
    }

    fun decrypt(secret: String): String {
        val bytes = Base64.decode(secret, Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The first IV_SIZE bytes are the IV. Input shorter than that, or with bad padding, makes
        // the cipher throw.
        cipher.init(Cipher.DECRYPT_MODE, KEY, IvParameterSpec(bytes, 0, IV_SIZE))
        return String(cipher.doFinal(bytes, IV_SIZE, bytes.size - IV_SIZE), Charsets.UTF_8)
    }
}
