/*
 * Verifies a purchase by decoding the base64 RSA public key on each call and checking the base64
 * signature over the UTF-8 bytes of the signed data with SHA1withRSA. Empty input gives false, and
 * any exception from key parsing, decoding or verification is logged and also gives false.
 */
package ru.lanvivan.reader.billing;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

/**
 * Checks a store purchase: the signature over the purchase JSON must verify (SHA1withRSA)
 * against the app's base64-encoded public key.
 */
public class Security {

    private static final String TAG = "Security";
    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

    public static boolean verify(String signedData, String signature) {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(BASE64_PUBLIC_KEY, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The exact UTF-8 bytes of the JSON string are what was signed, so a changed encoding
            // or reformatted JSON fails verification.
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Purchase signature not verified", e);
            return false;
        }
    }
}
