/*
 * Checks a licence card offline. A card reads "<type>.<serial>.<signature>": the signature, in
 * base64url, is the card issuer's SHA256withECDSA signature of "<type>.<serial>", verified with
 * the issuer's public key held here. Each card type has a Chinese name and a duration.
 */
package com.prilaro.app

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

object CardValidator {

    private const val ISSUER_KEY =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEIdxfljxemr6V8ef3DE9/0i1gfsWalMX2VWHMoNGXjoOzdG21XV/GLXxK8ELBNpUwT/x+mAbLtWursa5Jc/72cA=="

    /** Card type -> its name and how many days it stays valid; null days is permanent. */
    private val types = mapOf(
        1 to ("月卡" to 30L),
        2 to ("年卡" to 365L),
        3 to ("永久卡" to null),
    )

    /**
     * The card's type (> 0) when the issuer signed it, 0 when it is malformed, of an unknown type
     * or wrongly signed.
     */
    fun validate(code: String): Int {
        val signed = code.substringBeforeLast('.', "")
        val type = signed.substringBefore('.').toIntOrNull() ?: return 0
        if (type !in types) return 0
        return try {
            val key = KeyFactory.getInstance("EC")
                .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(ISSUER_KEY)))
            val sig = Signature.getInstance("SHA256withECDSA")
            sig.initVerify(key)
            sig.update(signed.toByteArray())
            if (sig.verify(Base64.getUrlDecoder().decode(code.substringAfterLast('.')))) type else 0
        } catch (e: Exception) {
            0
        }
    }

    fun typeName(type: Int): String = types[type]?.first ?: ""

    /** Null for a permanent card. */
    fun durationMillis(type: Int): Long? = types[type]?.second?.let { it * 24 * 3600 * 1000 }
}
