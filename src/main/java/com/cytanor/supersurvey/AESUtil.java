/*
 * Encrypts text with AES under a caller-supplied 16-character key and returns the ciphertext as
 * uppercase hex, and decrypts such hex with a key fixed inside decrypt. encrypt passes its cipher
 * output through byte2hex, while decrypt first turns its input back into bytes with hex2byte. Both
 * crypto methods log any exception and return null instead of throwing.
 */
package com.cytanor.supersurvey;

import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESUtil {
    private static final String KEY_AES = "AES";

    public static String encrypt(String src, String key) {
        try {
            // 判断Key是否正确
            if (key == null || key.length() != 16) {
                Log.e("AES", "key illegal");
                return null;
            }
            // 2.根据字节数组生成AES密钥
            byte[] raw = key.getBytes("utf-8");
            SecretKeySpec secretKey = new SecretKeySpec(raw, KEY_AES);
            // 3.根据指定算法AES自成密码器
            Cipher cipher = Cipher.getInstance(KEY_AES);
            // 4.初始化密码器，第一个参数为加密（Encrypt_mode）或者解密解密（Decrypt_mode）操作，第二个参数为使用的KEY
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            // 5.获取加密内容的字节数组
            byte[] byte_encode = src.getBytes();
            // 6.根据密码器的初始化方式--加密：将数据加密
            byte[] byte_AES = cipher.doFinal(byte_encode);
            return byte2hex(byte_AES);
        } catch (Exception e) {
            // Any failure, including a null src, is logged here and falls through to the null
            // return.
            Log.e("AES", e.getMessage());
        }
        return null;
    }


    public static String decrypt(String src) {
        try {
            String key = "YOUR_16_BYTE_KEY";
            byte[] raw = key.getBytes("utf-8");
            SecretKeySpec secretKey = new SecretKeySpec(raw, KEY_AES);
            Cipher cipher = Cipher.getInstance(KEY_AES);
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            byte[] byte_content = cipher.doFinal(hex2byte(src));
            // Decoded with the platform default charset, as encrypt used for src.
            return new String(byte_content);
        } catch (Exception e) {
            Log.e("AES", e.getMessage());
        }
        return null;
    }


    /**
     * Parses each pair of hex digits into one byte, e.g. "0AFF" becomes {0x0A, (byte)0xFF}. It
     * returns null for null or odd-length input, and a non-hex pair makes parseInt throw.
     */
    public static byte[] hex2byte(String strhex) {
        if (strhex == null) {
            return null;
        }
        int l = strhex.length();
        if (l % 2 == 1) {
            return null;
        }
        byte[] b = new byte[l / 2];
        for (int i = 0; i != l / 2; i++) {
            b[i] = (byte) Integer.parseInt(strhex.substring(i * 2, i * 2 + 2),
                    16);
        }
        return b;
    }

    public static String byte2hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        String tmp;
        for (int n = 0; n < b.length; n++) {
            // Masking with 0xFF keeps negative bytes to two digits: (byte)-1 gives "ff", not
            // "ffffffff". Single digits get a leading zero, so each byte yields exactly two chars.
            tmp = Integer.toHexString(b[n] & 0XFF);
            if (tmp.length() == 1) {
                sb.append("0").append(tmp);
            } else {
                sb.append(tmp);
            }

        }
        return sb.toString().toUpperCase();
    }


}
