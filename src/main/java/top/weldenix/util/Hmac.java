/*
 * Computes keyed HMAC codes over byte arrays with the JCA Mac API. Each helper passes a fixed Hmac
 * algorithm name to encode. encode wraps the raw key bytes in a SecretKeySpec tagged with that
 * name, gets a Mac for the same name, initialises it with the key and finishes over the data in
 * one doFinal call. A new Mac is created per call, so nothing is shared between calls.
 */
package top.weldenix.util;

import javax.annotation.Nonnull;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Base on Hmac algorithm with a user pre-shared key
 */
public abstract class Hmac {
    /**
     * JCA Mac algorithm names; the result is as long as the underlying digest, e.g. 32 bytes for
     * HmacSHA256 and 64 for HmacSHA512.
     */
    private static final String MD5 = "HmacMD5";
    private static final String SHA1 = "HmacSHA1";
    private static final String SHA224 = "HmacSHA224";
    private static final String SHA256 = "HmacSHA256";
    private static final String SHA384 = "HmacSHA384";
    private static final String SHA512 = "HmacSHA512";

    /**
     * 取得客户密钥与字节数组的MD5摘要
     */
    @Nonnull
    public static byte[] md5(@Nonnull byte[] key, @Nonnull byte[] data) {
        return encode(key, data, MD5);
    }

    /**
     * 取得客户密钥与字节数组SHA1摘要
     *
     * @param key  客户密钥
     * @param data 被摘要的字节数组
     * @return 返回该字节数组的摘要
     */
    @Nonnull
    public static byte[] sha1(@Nonnull byte[] key, @Nonnull byte[] data) {
        return encode(key, data, SHA1);
    }

    /**
     * 取得客户密钥与字节数组SHA224摘要
     */
    @Nonnull
    public static byte[] sha224(@Nonnull byte[] key, @Nonnull byte[] data) {
        return encode(key, data, SHA224);
    }

    /**
     * 取得客户密钥与字节数组SHA256摘要
     */
    @Nonnull
    public static byte[] sha256(@Nonnull byte[] key, @Nonnull byte[] data) {
        return encode(key, data, SHA256);
    }

    /**
     * 取得客户密钥与字节数组SHA384摘要
     */
    @Nonnull
    public static byte[] sha384(@Nonnull byte[] key, @Nonnull byte[] data) {
        return encode(key, data, SHA384);
    }

    /**
     * 取得客户密钥与字节数组SHA512摘要
     */
    @Nonnull
    public static byte[] sha512(@Nonnull byte[] key, @Nonnull byte[] data) {
        return encode(key, data, SHA512);
    }

    /**
     * HMAC encode
     */
    @Nonnull
    public static byte[] encode(@Nonnull byte[] key, @Nonnull byte[] data, @Nonnull String algorithm) {
        // The key spec takes its algorithm name from the argument, and Mac.getInstance reads it
        // back from the key, so both always agree.
        try {
            // 构造密钥
            SecretKey secretKey = new SecretKeySpec(key, algorithm);
            // 实例化Mac
            Mac mac = Mac.getInstance(secretKey.getAlgorithm());
            // 初始化mac
            mac.init(secretKey);
            // 执行摘要
            return mac.doFinal(data);
        } catch (Exception e) {
            // Every failure is rethrown unchecked with the original exception as its cause. This
            // covers an unknown algorithm name, an empty key rejected by SecretKeySpec and a key
            // refused by Mac.init.
            throw new RuntimeException("Hmac encode failed!", e);
        }
    }
}
