/*
 * Computes MD5 digests with MessageDigest, either over the first len bytes of an array or over a
 * file read in 1024-byte chunks, and returns them as 32 lowercase hex characters built by
 * toHexString. On any exception, both md5sum forms print it and return null.
 */
package com.obnebex.novoUtils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5 {
  private static final char HEX_DIGITS[] = {'0', '1', '2', '3', '4',
                                            '5', '6', '7', '8', '9',
                                            'a', 'b', 'c', 'd', 'e', 'f'};

  public String toHexString(byte[] b) {
  StringBuilder sb = new StringBuilder(b.length * 2);
  for (int i = 0; i < b.length; i++) {
    // Masking before the shift keeps the index in 0..15 even for negative bytes: 0xA7 (-89) gives
    // 0xA0 >>> 4 = 10, so 'a', then low nibble 7, so "a7".
    sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);
    sb.append(HEX_DIGITS[b[i] & 0x0f]);
  }
  return sb.toString();
  }

  public String md5sum(byte[] b, int len) {
	  String result = null;
	  try {
		  MessageDigest messagedigest = MessageDigest.getInstance("MD5");
		  messagedigest.update(b, 0, len);
		  byte[] digest = messagedigest.digest();
		  result = toHexString(digest);
	  } catch (Exception e) {
		  e.printStackTrace();
	  }
	  
	  return result;
  }
  
  public String md5sum(String fname) {
	  String result = null;
	  byte buffer[] = new byte[1024];
	  int len;
	  
	  try (InputStream inputstream = new FileInputStream(fname)) {
		  MessageDigest messagedigest = MessageDigest.getInstance("MD5");
		  
		  // read returns -1 at end of file, which ends the loop, and only the len bytes actually
		  // read from the last chunk are hashed.
		  while((len = inputstream.read(buffer)) > 0) {
			  messagedigest.update(buffer, 0, len);
		  }
		  
		  inputstream.close();
		  byte[] digest = messagedigest.digest();
		  result = toHexString(digest);
	  } catch (Exception e) {
		  e.printStackTrace();
	  }

	  return result;
  }
}
