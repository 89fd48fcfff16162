// Stand-in for the host platform: the base library's digests.
package kd.tmc.fbp.common.helper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import kd.bos.exception.KDException;

public class TmcDigestHelper {

    /**
     * SHA-256 of the UTF-8 bytes, in Base64.
     */
    public static String getSHA256Base64Str(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new KDException("SHA-256 not available", e);
        }
    }
}
