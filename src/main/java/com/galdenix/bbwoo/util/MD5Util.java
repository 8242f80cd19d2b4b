/*
 * Computes MD5 digests of files, strings and byte arrays and renders them as hex text. Most
 * methods feed bytes to a new MessageDigest and pass the 16-byte result to toHex, which gives 32
 * uppercase characters. getMD5_32 formats its own digits instead. The methods differ in string
 * encoding and in failure handling: the encode and md5_3 methods use UTF-8 and treat null as "",
 * getMD5String uses the default charset, encode(File) returns null on any read error, and
 * getMD5_32 returns "" if MD5 is unavailable.
 */
package com.galdenix.bbwoo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5算法
 */
public final class MD5Util {

    // 返回形式为数字跟字符串
    private static final char hexDigits[] = {'0', '1', '2', '3', '4', '5', '6',
            '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * 对文件全文生成MD5摘要
     *
     * @param file 要加密的文件
     * @return MD5摘要码; null when the file cannot be read
     */
    public static String encode(File file) {
        FileInputStream in = null;
        MessageDigest messagedigest = null;
        try {
            in = new FileInputStream(file);
            // The whole file is memory-mapped from offset 0 to its current length. A file longer
            // than Integer.MAX_VALUE bytes makes map throw, which the catch turns into a null
            // result.
            MappedByteBuffer byteBuffer = in.getChannel().map(
                    FileChannel.MapMode.READ_ONLY, 0, file.length());
            messagedigest = MessageDigest.getInstance("MD5");
            messagedigest.update(byteBuffer);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // This is reached only when the try finished normally, so messagedigest has been set.
        return toHex(messagedigest.digest());
    }

    /**
     * 对字符串（UTF-8）生成MD5摘要，null按空字符串""处理
     */
    public static String encode(String inStr) {
        // Because of this, encode(null) returns the same digest as encode("").
        if (inStr == null) {
            inStr = "";
        }
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
            md5.update(inStr.getBytes("utf-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return toHex(md5.digest());
    }

    /**
     * Each byte gives two characters, high half first: 0x3C gives "3C". Masking with 0xf0 before
     * the shift stops a negative byte's sign bits from reaching the index, so 0xA5 gives "A5".
     */
    private static String toHex(byte[] data) {
        StringBuffer sb = new StringBuffer(32);
        for (int i = 0; i < data.length; i++) {
            sb.append(hexDigits[(data[i] & 0xf0) >> 4]);
            sb.append(hexDigits[data[i] & 0x0f]);
        }
        return sb.toString();
    }

    /**
     * md5三次加密
     */
    public static String md5_3(String inStr) {
        if (inStr == null) {
            inStr = "";
        }
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
            // Each digest() call returns its hash and resets md5. The inner call hashes the UTF-8
            // input, the middle call hashes those 16 bytes, and update plus the final digest()
            // hash them once more. The result is MD5(MD5(MD5(input))).
            md5.update(
                    md5.digest(md5.digest(inStr.getBytes("utf-8"))));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return toHex(md5.digest());
    }

    /**
     * 获取字符串的MD5值
     */
    public static String getMD5String(String str) {
        // Uses the default charset, which is UTF-8 on Android, so non-null text matches
        // encode(String) there. A null str, however, throws NullPointerException instead of being
        // treated as "".
        return getMD5String(str.getBytes());
    }

    /**
     * 获取byte[]数组的MD5值
     */
    public static String getMD5String(byte[] bytes) {
        MessageDigest messagedigest = null;
        try {
            messagedigest = MessageDigest.getInstance("MD5");
            messagedigest.update(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return toHex(messagedigest.digest());
    }

    /**
     * MD5加密字符串，返回32位小写十六进制
     */
    public static String getMD5_32(String sourceStr) {
        String result; // 返回值
        result = "";
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
            md.update(sourceStr.getBytes());
            byte[] b = md.digest(); // 加密
            StringBuffer buf = new StringBuffer("");
            for (int i = 0; i < b.length; i++) {
                // Adding 256 maps a signed byte into 0-255, so -1 becomes 255 and gives "ff".
                // Values below 16 get a leading 0 so that each byte takes two characters: 10 gives
                // "0a".
                int value = b[i];
                if (value < 0)
                    value += 256; // 调整
                if (value < 16)
                    buf.append("0"); // 如果是1位的话，补前缀0
                buf.append(Integer.toHexString(value));
            }
            result = buf.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }
}
