/*
 * Computes one-shot message digests of byte arrays with the JDK MessageDigest API. Each named
 * helper passes a fixed standard algorithm name to encode, which builds a fresh MessageDigest for
 * every call, so no digest state is carried between calls.
 */
package top.weldenix.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.annotation.Nonnull;

/**
 * Hash helper
 */
public abstract class Hash {
    /**
     * Standard names accepted by MessageDigest.getInstance; digests are 16 bytes for MD5, 20 for
     * SHA-1, and 28, 32, 48 and 64 for the SHA-2 variants.
     */
    private static final String MD5 = "MD5";
    private static final String SHA1 = "SHA-1";
    private static final String SHA224 = "SHA-224";
    private static final String SHA256 = "SHA-256";
    private static final String SHA384 = "SHA-384";
    private static final String SHA512 = "SHA-512";

    /**
     * 取得字节数组的MD5摘要
     */
    @Nonnull
    public static byte[] md5(@Nonnull byte[] data) {
        return encode(data, MD5);
    }

    /**
     * 取得字节数组的SHA1摘要
     */
    @Nonnull
    public static byte[] sha1(@Nonnull byte[] data) {
        return encode(data, SHA1);
    }

    /**
     * 取得字节数组的SHA224摘要
     */
    @Nonnull
    public static byte[] sha224(@Nonnull byte[] data) {
        return encode(data, SHA224);
    }

    /**
     * 取得字节数组的SHA256摘要
     */
    @Nonnull
    public static byte[] sha256(@Nonnull byte[] data) {
        return encode(data, SHA256);
    }

    /**
     * 取得字节数组的SHA384摘要
     */
    @Nonnull
    public static byte[] sha384(@Nonnull byte[] data) {
        return encode(data, SHA384);
    }

    /**
     * 取得字节数组的SHA512摘要
     */
    @Nonnull
    public static byte[] sha512(@Nonnull byte[] data) {
        return encode(data, SHA512);
    }

    /**
     * Hash encode
     */
    @Nonnull
    public static byte[] encode(@Nonnull byte[] data, @Nonnull String algorithm) {
        // One update followed by digest hashes the whole array; an empty array still yields a
        // full-length digest, e.g. 32 bytes for SHA-256.
        try {
            // create a hash algorithm instance
            MessageDigest md = MessageDigest.getInstance(algorithm);
            // input raw bytes using update
            md.update(data);
            // digest a final hash result
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            // The checked lookup failure becomes an unchecked exception naming the algorithm, so
            // the helpers need no throws clause.
            throw new RuntimeException("No such hash algorithm: " +
                    algorithm);
        }
    }
}
