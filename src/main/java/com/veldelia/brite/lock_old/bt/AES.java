package com.veldelia.brite.lock_old.bt;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AES {
        /**
         * AES/ECB/PKCS5Padding
         * @param sKey  key
         * @param cleartext  clear data
         * @return encrypted bytes, or null if the key or the data is null
         * @throws Exception
         */
        public static byte[] aesEncrypt(String sKey,String cleartext) throws Exception {
                if(cleartext==null || sKey==null) return null;
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sKey.getBytes("utf-8"), "AES"));
                byte[] encrypted = cipher.doFinal(cleartext.getBytes("utf-8"));
                return encrypted;
        }

        /**
         * AES/ECB/PKCS5Padding
         * @param sKey  key
         * @param encryptedData  encrypted data
         * @return decrypted text, or null if the key is null
         * @throws Exception
         */
        public static String aesDecrypt(String sKey, byte[]  encryptedData) throws Exception {
                if (sKey == null) {
                        return null;
                }
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                SecretKeySpec key = new SecretKeySpec(sKey.getBytes("utf-8"), "AES");
                cipher.init(Cipher.DECRYPT_MODE, key);

                byte[] original = cipher.doFinal(encryptedData);
                String originalString = new String(original, "utf-8");
                return originalString;
        }


}
