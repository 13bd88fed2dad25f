/*
 * Encrypts strings with AES-256 in CBC mode, using a key derived by PBKDF2 from a stored secret
 * and a salt, and decrypts text in the same format. The constructor picks the secret (the log key
 * when keySource is 0, the API key otherwise) and the salt. createCipher derives the key and
 * stores it in encryptKey. encrypt then reuses that key with a fresh IV on each call and puts the
 * IV in front of the output. encryptIfEnabled Base64-encodes that output when the server setting
 * asks for it, and decrypt reverses this, returning JSON text and anything it cannot decrypt
 * unchanged.
 */
package app.util;

import com.velvivel.mdm.VelvivelApplication;

import ezvcard.util.org.apache.commons.codec.binary.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AesEncryptor {
    /**
     * Built in encryption mode by the constructor and initialised again by every encrypt call with
     * that call's IV.
     */
    public Cipher cipher;
    /**
     * Sixteen bytes, one AES block; encrypt refills it on each call, and decrypt uses its length
     * to cut off the leading IV block.
     */
    public final byte[] iv = new byte[16];
    /**
     * 0 selects the "aes_log_key" preference as the secret, any other value selects getApiKey();
     * decrypt reads this too, so it must match what was used to encrypt.
     */
    public int keySource = 0;
    private SecretKey encryptKey;

    /**
     * A null key or salt falls back to stored values. If key derivation throws, the exception is
     * only printed, and cipher and encryptKey stay null. Because keySource is assigned only after
     * the cipher is built, it also stays 0 in that case.
     */
    public AesEncryptor(String key, String salt, int keySource){
        try {
            String fallbackSecret = key;
            String fallbackSalt = salt;
            if (key == null) {
                if (keySource == 0) {
                    fallbackSecret= PreferenceStore.getInstance().getString("aes_log_key", "AES_LOG_KEY_PLACEHOLDER");
                } else {
                    fallbackSecret = getApiKey();
                }
            }
            if (salt == null) {
                // The cloud host is the salt here and in decrypt, so both sides derive the same
                // key from the same secret.
                fallbackSalt = DeviceUtil.getCloudHost();
            }
            this.cipher = createCipher(Cipher.ENCRYPT_MODE, fallbackSecret, fallbackSalt);
            this.keySource = keySource;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * PBKDF2 with HMAC-SHA1, 65536 iterations and a 256-bit output, wrapped as an AES key. The IV
     * is random; only the encryption-mode key is kept in encryptKey, so calls made for decryption
     * never replace it.
     */
    public final Cipher createCipher(int mode, String secret, String salt)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, NoSuchPaddingException {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        KeySpec spec = new PBEKeySpec(secret.toCharArray(),
                salt.getBytes(), 65536, 256); // AES-256
        SecretKey secretKey = factory.generateSecret(spec);
        SecretKey secret_ = new SecretKeySpec(secretKey.getEncoded(), "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        SecureRandom random = new SecureRandom();
        byte[] ivBytes = new byte[iv.length];
        random.nextBytes(ivBytes);
        cipher.init(mode, secret_, new IvParameterSpec(ivBytes));
        if (mode == Cipher.ENCRYPT_MODE) encryptKey = secret_;
        return cipher;
    }

    /**
     * Output layout is IV followed by ciphertext. For example, a 5-byte text pads to one 16-byte
     * block, giving 16 + 16 = 32 bytes. On any failure the plain text bytes are returned instead.
     */
    public byte[] encrypt(String text){
        try{
            // A new IV per call makes the same text encrypt to different bytes each time.
            new SecureRandom().nextBytes(iv);
            cipher.init(Cipher.ENCRYPT_MODE, encryptKey, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(text.getBytes());
            byte[] cipherText = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, cipherText, 0, iv.length);
            System.arraycopy(encrypted, 0, cipherText, iv.length, encrypted.length);
            return cipherText;
        }catch (Exception e){
            e.printStackTrace();
            return text.getBytes();
        }
    }

    /**
     * Text that parses as a JSON object or array is treated as never encrypted and returned as is.
     * The key is re-derived from the secret chosen by keySource and the cloud-host salt, not from
     * a key or salt given to the constructor.
     */
    public String decrypt(String text){
        try{
            boolean isjson = false;
            try {
                new JSONObject(text);
                isjson = true;
            } catch (JSONException e) {}
            try {
                new JSONArray(text);
                isjson = true;
            } catch (JSONException e) {}
            if (isjson) return text;
            String keyString =  PreferenceStore.getInstance().getString("aes_log_key", "AES_LOG_KEY_PLACEHOLDER");
            if (keySource != 0)
                keyString = getApiKey();
            Cipher decryptCipher = createCipher(Cipher.DECRYPT_MODE, keyString, DeviceUtil.getCloudHost());
            // The input is IV then C1..Cn, but the cipher has a random IV, so only the first
            // decrypted block is garbage; C1 is chained with the real IV that precedes it. For a
            // 32-byte input holding 5 plain bytes, unpadding leaves 16 + 5 = 21 bytes.
            byte[] contentBytes = decryptCipher.doFinal(Base64.decodeBase64(text));
            // Dropping the first 16 bytes of those 21 leaves the 5 plain bytes.
            byte[] plain = Arrays.copyOfRange(contentBytes, iv.length, contentBytes.length);
            return new String(plain);
        }catch (Exception e){
            e.printStackTrace();
            // Bad Base64, a wrong key or bad padding all end here, returning the input unchanged.
            return text;
        }
    }

    /**
     * Without server encryption the data passes through untouched; with it, the IV-prefixed bytes
     * from encrypt are Base64-encoded.
     */
    public String encryptIfEnabled(String data){
        if (DeviceUtil.isServerEncrypted(VelvivelApplication.context)) {
            try {
                return Base64.encodeBase64String(this.encrypt(data));
            }catch (Exception e){
                e.printStackTrace();
                return data;
            }
        }
        else return  data;
    }

    public static String getApiKey() {
        return PreferenceStore.getInstance().getString("aes_api_key", "AES_API_KEY_PLACEHOLDER");
    }
}
