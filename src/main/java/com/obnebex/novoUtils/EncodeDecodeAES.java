/*
 * Performs AES/CFB/NoPadding encryption and decryption with one shared Cipher, plus helpers that
 * derive keys and IVs and convert between bytes and hex text. A key is set first, either the fixed
 * key and IV from createAesKey or a key from model, serial and version strings via
 * createAesKeyWithParameter. The matching encrypt or decrypt call then runs. The two-argument
 * encrypt and decrypt write into fixed 400-byte member buffers that getCipherText and getClearText
 * return. The four-argument decrypt builds its IV from a pin. The reset-password path derives its
 * own key and IV from the received data and leaves the stored key untouched.
 */
package com.obnebex.novoUtils;

import android.util.Log;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CFB/NoPadding Encryption and Decryption
 */

public class EncodeDecodeAES {

    /**
     * Tag used for all Log output of this class.
     */
    public static final String LOG_TAG = "AESEncodeDecode";

    private Cipher m_cipher = null;
    private SecretKeySpec m_key = null;
    private IvParameterSpec m_ivspec = null;
    /**
     * Reused by the pin-based decrypt as scratch space for the 16-byte IV; every call overwrites
     * it.
     */
    byte[] m_IV_byte = new byte[16];
    /**
     * Four bytes of the pin, lowest byte first, filled by nvc_crypto_getIV.
     */
    byte[] m_bufT = new byte[4];
    /**
     * Four bytes of the bitwise complement of the pin, lowest byte first.
     */
    byte[] m_bufN = new byte[4];
    /**
     * Filled by nvc_crypto_getKey; the SecretKeySpec built from it becomes the active key.
     */
    byte[] m_key_bytes = new byte[16];
    /**
     * Output of the two-argument decrypt; it is overwritten on each call, and only the returned
     * length is meaningful.
     */
    private byte[] m_outpput_clearText = new byte[400];
    /**
     * Output of encrypt; the same overwrite rule as the clear-text buffer applies.
     */
    private byte[] m_output_cipherText = new byte[400];

    /**
     * Tries the BouncyCastle provider ("BC") first, and any failure there is only printed. It then
     * falls back to the platform default provider, throwing IllegalStateException if
     * AES/CFB/NoPadding is unavailable there too, so m_cipher is non-null after construction.
     */
    public EncodeDecodeAES() {
        try {
            m_cipher = Cipher.getInstance("AES/CFB/NoPadding", "BC");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
            e.printStackTrace();
        }
        if (m_cipher == null) {
            try {
                m_cipher = Cipher.getInstance("AES/CFB/NoPadding");
            } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Sets both the key and the IV, which encrypt and the two-argument decrypt need; calling them
     * before either key method leaves m_key null.
     */
    public void createAesKey() {
        try {
            byte[] keyValue = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
            m_key = new SecretKeySpec(keyValue, "AES");
            String iv = "0000000000000000";
            // String.getBytes uses the platform default charset, giving one byte per character for
            // this text.
            m_ivspec = new IvParameterSpec(iv.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces only the key; m_ivspec keeps whatever value it had, so this pairs with the
     * pin-based decrypt, which supplies its own IV.
     */
    public void createAesKeyWithParameter(String strModel, String strSlnum, String strSlver) {
        try {
            nvc_crypto_getKey(m_key_bytes, strModel, strSlnum, strSlver);
            m_key = new SecretKeySpec(m_key_bytes, "AES");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * CFB without padding produces exactly as many output bytes as input, so the returned length
     * should equal len. len must be at least 5 and at most 400 to fit m_output_cipherText. A
     * caught exception is only printed, and the length accumulated so far is returned.
     */
    public int encrypt(byte[] byteArray, int len) {
        int returnLength = 0;
        try {
            m_cipher.init(Cipher.ENCRYPT_MODE, m_key, m_ivspec);
            // The first five bytes and the rest go through separate update calls; with a stream
            // mode the result matches a single pass over all len bytes.
            returnLength = m_cipher.update(byteArray, 0, 5, m_output_cipherText, 0);
            returnLength += m_cipher.update(byteArray, 5, len - 5, m_output_cipherText, returnLength);
            returnLength += m_cipher.doFinal(m_output_cipherText, returnLength);

        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (ShortBufferException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        Log.i(LOG_TAG, "encrypt: clear text lenght=" + len + "  cipher text length=" + returnLength);

        return returnLength;
    }

    /**
     * Returns 16 fresh random bytes from SecureRandom on each call; nothing here stores them.
     */
    public byte[] getIv() {
        SecureRandom random = new SecureRandom();

        byte[] iv = new byte[16];
        random.nextBytes(iv);

        return iv;
    }

    /**
     * Mirrors encrypt using m_key and m_ivspec, writing into m_outpput_clearText; the same length
     * limits of 5 to 400 apply.
     */
    public int decrypt(byte[] byteArray, int len) {
        int returnLength = 0;
        try {
            m_cipher.init(Cipher.DECRYPT_MODE, m_key, m_ivspec);
            returnLength = m_cipher.update(byteArray, 0, 5, m_outpput_clearText, 0);
            returnLength += m_cipher.update(byteArray, 5, len - 5, m_outpput_clearText, returnLength);
            returnLength += m_cipher.doFinal(m_outpput_clearText, returnLength);

        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (ShortBufferException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        Log.i(LOG_TAG, "decrypt:  cipher text lenght=" + len + "  clear text length=" + returnLength);
        return (returnLength);
    }

    /**
     * Builds the 16-byte IV by scattering the pin's bytes and its complement's bytes; output must
     * hold at least 16 bytes, and the result is always 0. For example, pin 0x01020304 gives
     * T={04,03,02,01} and N={FB,FC,FD,FE}, so the output is 04 03 02 01 02 FB 01 FC FE 03 FD 04 FE
     * FD FC FB.
     */
    public int nvc_crypto_getIV(byte[] output, int pin, int strLen) {
        int n = ~pin;
        int i;

        int t = 0xFF;
        for (i = 0; i < 4; ++i) {
            // For i=3 the mask is 0xFF000000 and >> is arithmetic, but the byte cast keeps only
            // the low 8 bits, so the top byte still comes out right.
            byte b = (byte) ((pin & t) >> (i * 8));
            m_bufT[i] = b;
            t = t << 8;
        }

        int td = 0xFF;
        for (i = 0; i < 4; ++i) {
            byte c = (byte) ((n & td) >> (i * 8));
            m_bufN[i] = c;
            td = td << 8;
        }

        output[0] = m_bufT[0];
        output[1] = m_bufT[1];
        output[2] = m_bufT[2];
        output[3] = m_bufT[3];

        output[4] = m_bufT[2];
        output[5] = m_bufN[0];
        output[6] = m_bufT[3];
        output[7] = m_bufN[1];

        output[8] = m_bufN[3];
        output[9] = m_bufT[1];
        output[10] = m_bufN[2];
        output[11] = m_bufT[0];

        output[12] = m_bufN[3];
        output[13] = m_bufN[2];
        output[14] = m_bufN[1];
        output[15] = m_bufN[0];

        return 0;
    }

    /**
     * Zeroes the 16-byte key, copies in up to 16 model bytes, folds in up to 16 serial bytes in
     * reverse and then up to 4 version bytes. It returns false as soon as any string is null,
     * leaving the key partly built. Bytes come from the default charset and are signed, so each
     * averaging with >> 1 rounds toward negative infinity.
     */
    public boolean nvc_crypto_getKey(byte[] key, String strModel, String strSlnum, String strSlver) {

        int len, i;

        for (i = 0; i < 16; ++i)
            key[i] = 0;

        byte[] model;
        int ilenModels = 0;
        if (strModel != null) {
            model = strModel.getBytes();
            ilenModels = model.length;
            if (ilenModels > 16)
                ilenModels = 16;

            for (i = 0; i < ilenModels; ++i) {
                key[i] = (byte) ((int) model[i]);
            }
        } else
            return false;

        byte[] strn;
        if (strSlnum != null) {
            strn = strSlnum.getBytes();
            len = strn.length;

            if (len > 16)
                len = 16;
            for (i = 0; i < len; ++i) {
                // Writes key[15-i] while reading key[i], so from i=8 on it reads slots already
                // rewritten in this loop. Example: model "AB" and serial "C" give key[15] = (0x43
                // + 0x41) >> 1 = 0x42.
                key[15 - i] = (byte) (((int) strn[i] + (int) key[i]) >> 1);
            }
        } else
            return false;

        byte[] strv;
        if (strSlver != null) {
            strv = strSlver.getBytes();
            len = strv.length;
            if (len > 4)
                len = 4;
            for (i = 0; i < len; ++i) {
                // The version bytes are averaged into key[0], key[4], key[8] and key[12] only.
                key[i * 4] = (byte) (((int) strv[i] + key[i * 4]) >> 1);
            }
        } else
            return false;

        return true;
    }

    /**
     * Decrypts len bytes in one doFinal into the caller's clearText using the key set earlier and
     * an IV derived from pin. It returns 0 if a caught exception fires before output.
     */
    public int decrypt(byte[] byteArray, int len, int pin, byte[] clearText) {
        int returnLength = 0;
        try {
            nvc_crypto_getIV(m_IV_byte, pin, len);
            IvParameterSpec ivspec = new IvParameterSpec(m_IV_byte);
            m_cipher.init(Cipher.DECRYPT_MODE, m_key, ivspec);

            returnLength = m_cipher.doFinal(byteArray, 0, len, clearText);

        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (ShortBufferException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }

        return returnLength;
    }

    /**
     * Returns the internal buffer itself, not a copy; the next encrypt call overwrites it.
     */
    public byte[] getCipherText() {
        return m_output_cipherText;
    }

    public byte[] getClearText() {
        return m_outpput_clearText;
    }


    /**
     * Seeds a SHA1PRNG SecureRandom before it produces any output and lets KeyGenerator draw a
     * 128-bit AES key from it, returning the encoded key bytes.
     */
    public static byte[] getRawKey(byte[] seed) throws Exception {
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
        sr.setSeed(seed);
        kgen.init(128, sr);
        SecretKey skey = kgen.generateKey();
        byte[] raw = skey.getEncoded();
        return raw;
    }


    public static String toHex(String txt) {
        return toHex(txt.getBytes());
    }

    /**
     * Turns the decoded bytes into a String with the platform default charset.
     */
    public static String fromHex(String hex) {
        return new String(toByte(hex));
    }

    /**
     * Reads two hex digits per byte and ignores a trailing odd digit; a non-hex pair throws
     * NumberFormatException. Example: "0AFF" gives {0x0A, (byte)0xFF}, since byteValue of 255 is
     * -1.
     */
    public static byte[] toByte(String hexString) {
        int len = hexString.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++)
            result[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2), 16).byteValue();
        return result;
    }

    public static String toHex(byte[] buf) {
        if (buf == null)
            return "";
        StringBuffer result = new StringBuffer(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            appendHex(result, buf[i]);
        }
        return result.toString();
    }

    private final static String HEX = "0123456789ABCDEF";

    private static void appendHex(StringBuffer sb, byte b) {
        // Masking after the shift keeps negative bytes in range: b = -1 gives "FF".
        sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }

    /**
     * Width in bytes of the big-endian MAC-count field that follows the first 256 bytes of reset
     * data.
     */
    public static final int RESET_PASSWORD_NUM_OF_MAC_ADDRESS = 2;
    public static final int RESET_PASSWORD_NUM_OF_BYTES_FOR_MAC_ADDRESS = 17;
    public static final int RESET_PASSWORD_RANDOM_TABLE = 256;


    /**
     * Generate the 16 bytes AES key string
     * @param option: 0: return AES key string, 1: return AES IV string
     * @param data: received data
     * @return encoded AES key string or IV string
     * */
    public String generate_aes_key_for_reset_passwrod(int option, byte[] data) {

        //
        // Pick 32 bytes of the data from the positions in the following table
        // (shifted by 2 for the IV), then take the MD5 of them
        //====================================
        int temp_key_index[] = {0, 3, 4, 6, 12, 13, 23, 26, 29, 59, 65, 128, 129, 140, 155, 158, 173, 174, 186, 199, 201, 207, 208, 212, 216, 219, 221, 229, 238, 241, 249, 253};


        // Gathers 32 bytes from data at the table positions; the largest position is 253, or 255
        // for the IV, so data must hold at least 256 bytes. Any option other than 0 selects the
        // IV.
        byte temp_key_array_before_md5[] = new byte[32];
        int i;

        if (option == 0) {              // Generate key
            for (i = 0; i < 32; i++) {
                temp_key_array_before_md5[i] = data[temp_key_index[i]];
            }

        } else {                      // Generate IV
            for (i = 0; i < 32; i++) {
                temp_key_array_before_md5[i] = data[temp_key_index[i]+2];
            }
        }

        MD5 md5 = new MD5();
        String md5_str = md5.md5sum(temp_key_array_before_md5, temp_key_array_before_md5.length);

        // The first 16 characters of the MD5 string become the key or IV text, which the caller
        // converts to bytes.
        String keyStr = md5_str.substring(0, 16);
        return keyStr;
    }

    /**
     * Decrypt the received data to reset the password
     *
     * @param data:               received data
     * @param ciphertextLength:   length of the received data
     * @param outputClearText:    decrypted bytes to reset the password
     * @return number of decrypted bytes
     */
    public int decrypt_for_reset_password(byte[] data, int ciphertextLength, byte[] outputClearText) {
        // Layout: bytes 0 to 255 feed key and IV derivation, bytes 256 and 257 hold the MAC count,
        // and the encrypted MAC list starts at 258. It returns -1 on a length check failure,
        // otherwise the decrypted byte count, or 0 if a caught cipher exception fires first.
        int returnLength = 0;
        int numOfMacAddress = 0;
        int lengthOfMacAddress = 0;

        // The minimum of 256 + 2 + 17 = 275 bytes covers the header plus one MAC entry.
        if (ciphertextLength < (256 + RESET_PASSWORD_NUM_OF_MAC_ADDRESS + RESET_PASSWORD_NUM_OF_BYTES_FOR_MAC_ADDRESS)) {
            Log.e(LOG_TAG, "Error: ciphertextLength=" + ciphertextLength + ". ciphertext's length is less than the minimum length " + (256 + RESET_PASSWORD_NUM_OF_MAC_ADDRESS + RESET_PASSWORD_NUM_OF_BYTES_FOR_MAC_ADDRESS) + ". Stop decrypt 'Reset Password'.");
            return -1;
        }


        String keyStr = generate_aes_key_for_reset_passwrod(0, data);
        byte[] keyArray = keyStr.getBytes();

        String ivStr = generate_aes_key_for_reset_passwrod(1, data);
        byte[] ivArray = ivStr.getBytes();

        try
        {
            // Bytes are signed, so a count byte of 0x80 or above adds a negative value, and a
            // non-positive total is rejected below.
            numOfMacAddress = data[256]<<8;
            numOfMacAddress += data[257];

            // Lenth of the encrypted MAC address + length of seperation space
            // 17 bytes for the max length for MAC address with seperation character or '0'
            lengthOfMacAddress = numOfMacAddress * RESET_PASSWORD_NUM_OF_BYTES_FOR_MAC_ADDRESS + (numOfMacAddress -1);
            Log.i(LOG_TAG, "numOfMacAddress=" + numOfMacAddress + "  lengthOfMacAddress=" + lengthOfMacAddress);
            if (numOfMacAddress <= 0 || 258 + lengthOfMacAddress > ciphertextLength) {
                Log.e(LOG_TAG, "Error: lengthOfMacAddress=" + lengthOfMacAddress + " does not fit ciphertextLength=" + ciphertextLength + ". Stop decrypt 'Reset Password'.");
                return -1;
            }


            // Builds a one-off key and IV without touching m_key or m_ivspec, but it
            // re-initialises the shared m_cipher.
            m_cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyArray, "AES"), new IvParameterSpec(ivArray));
            returnLength = m_cipher.doFinal(data, 258, lengthOfMacAddress, outputClearText);

           Log.i(LOG_TAG, "numOfOutputBytes=" + returnLength);
           // outputClearText must hold at least lengthOfMacAddress bytes.
           Log.i(LOG_TAG, "strMacAddresses=" + new String(outputClearText, 0, lengthOfMacAddress));
        }
        catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (ShortBufferException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }

        return returnLength;
    }

}
