/*
 * Checks that a string was signed by the holder of an RSA key. The public entry point rejects
 * empty inputs and decodes the Base64 X.509 public key into a PublicKey. It then hands the key to
 * the private overload, which decodes the Base64 signature and runs a SHA1withRSA check over the
 * string's bytes. Any exception along the way is logged and becomes false, so the public function
 * returns only true or false.
 */
package voiceapp.toonify.security

import android.util.Base64
import android.util.Log

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.KeySpec
import java.security.spec.X509EncodedKeySpec

fun verify(base64PublicKey: String, signedData: String, base64Signature: String): Boolean {
    // All three strings must be non-empty; an empty one logs "missing data" and returns false
    // without touching the crypto code.
    if (base64PublicKey.isNotEmpty() && signedData.isNotEmpty() && base64Signature.isNotEmpty()) {
        try {
            return verify(
                generatePublicKey(base64PublicKey),
                signedData,
                base64Signature
            )
        } catch (e: Exception) {
            // Bad Base64, a malformed key or an unavailable algorithm all land here and yield
            // false.
            Log.d("_security", e.message.toString())
        }
    } else {
        Log.d("_security", "missing data")
    }
    return false
}

private fun generatePublicKey(base64PublicKey: String): PublicKey{
    val decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT)
    val keySpec: KeySpec = X509EncodedKeySpec(decodedKey)
    val keyFactory = KeyFactory.getInstance("RSA")
    return keyFactory.generatePublic(keySpec)
}

private fun verify(publicKey: PublicKey, signedData: String, base64Signature: String): Boolean {
    val signatureBytes = Base64.decode(base64Signature, Base64.DEFAULT)
    val signature = Signature.getInstance("SHA1withRSA")
    signature.initVerify(publicKey)
    // toByteArray encodes as UTF-8, so the check passes only if the signer signed the same UTF-8
    // bytes.
    signature.update(signedData.toByteArray())
    return if (signature.verify(signatureBytes)) {
        Log.d("_security", "signature verification success")
        true
    } else {
        Log.d("_security", "signature verification failed")
        false
    }
}
