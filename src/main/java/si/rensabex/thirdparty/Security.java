package si.rensabex.thirdparty;

import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Signature checks for data signed by Google Play: an RSA public key in base64 X.509 form, and
 * SHA1withRSA signatures in base64.
 */
public class Security
{
    private static final String TAG = "Security";
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * Returns null for a key that does not decode.
     */
    public static PublicKey generatePublicKey(String encodedPublicKey)
    {
        try
        {
            byte[] decoded_key = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory key_factory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return key_factory.generatePublic(new X509EncodedKeySpec(decoded_key));
        }
        catch (Exception e)
        {
            Log.e(TAG, "Invalid key specification: " + e);
            return null;
        }
    }

    /**
     * False for any bad input: a null key, data or signature, a signature that does not decode, or
     * one that does not match.
     */
    public static boolean verify(PublicKey publicKey, String signedData, String signature)
    {
        if (publicKey == null || signedData == null || signature == null)
        {
            return false;
        }

        try
        {
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(publicKey);
            verifier.update(signedData.getBytes());
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        }
        catch (Exception e)
        {
            Log.e(TAG, "Signature verification failed: " + e);
            return false;
        }
    }
}
