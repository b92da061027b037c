/*
 * Encrypts and decrypts strings with AES keyed by the raw bytes of a string, carrying the
 * ciphertext as Base64 text, and converts strings and bytes to and from hex. Both cipher methods
 * print any exception and return null instead of throwing.
 */
package com.ZALLANEX.DataEngine;

import android.annotation.SuppressLint;
import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@SuppressLint({ "ParserError", "ParserError", "ParserError" })
public class AESUtil
  {
    static private void appendHexByte(StringBuffer buffer, byte value)
    {
      // Writes the high nibble, then the low one, as uppercase hex; for byte -91 (0xA5) the
      // shifted value masked with 0xF is 10, giving 'A', and the low mask is 5, giving "A5".
      buffer.append("0123456789ABCDEF".charAt(0xF & value >> 4)).append("0123456789ABCDEF".charAt(value & 0xF));
    }

  public static String decryptAES(String str, String str2)
    {
        String ret = null;
        
        if(str2 == null)
            return null;
        
        // Only a 16-character key is accepted, which gives a 16-byte AES key when each character
        // encodes to one byte.
        if(str2.length()!= 16)
            return null;
        
    	try
	 	{
    		byte key [] = str2.getBytes();
	 		SecretKeySpec aesKey=new SecretKeySpec(key,"AES");
	 		Cipher cipher=Cipher.getInstance("AES");
	 		
	 		cipher.init(Cipher.DECRYPT_MODE,aesKey);
	 		byte[] bytes=cipher.doFinal(android.util.Base64.decode(str,Base64.DEFAULT));
	 		ret = new String(bytes);
	 	}
	 	catch (Exception e)
		 {
	 		e.printStackTrace();
		 }
		return ret;
    }
    public static String encryptAES(String str2, String str)
    {
	 	String ret = null;
		try
		 {
			 	byte key [] = str2.getBytes();
			 	SecretKeySpec aesKey=new SecretKeySpec(key,"AES");
			 	Cipher cipher = Cipher.getInstance("AES");
			 	cipher.init(Cipher.ENCRYPT_MODE, aesKey);
			 	byte result[] =  cipher.doFinal(str.getBytes());
			 	ret = Base64.encodeToString(result, Base64.DEFAULT);
		 }
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return ret;
    }
    public static String fromHex(String str)
    {
      return new String(toByte(str));
    }

    public static byte[] toByte(String str)
    {
      // Takes two hex digits per byte and ignores an odd last character, so "4A6" gives the single
      // byte 0x4A; "FF" gives -1 after byteValue.
      int i = str.length() / 2;
      byte ret[] = new byte[i];

      for (int j = 0; j < i; j++)
        ret[j] = Integer.valueOf(str.substring(2 * j, 2 * j + 2), 16).byteValue();

      return ret;
    }

    public static String toHex(String data)
    {
      return toHex(data.getBytes());
    }

    public static String toHex(byte[] bin)
    {
      String ret = "";

      if (bin != null)
      {
        StringBuffer hex = new StringBuffer(bin.length * 2);
        for (int i = 0; i < bin.length; i++)
          appendHexByte(hex, bin[i]);
        ret =  hex.toString();
      }
      return ret;
    }
  }
