/*
 * Encrypts strings with DES and returns them as upper-case hex, and turns such hex back into the
 * string. A key comes either from a keyword through generateKey or from the default key built once
 * in the static block. encrypt and decrypt run a Cipher over bytes, byte2Hex and hex2byte convert
 * between bytes and text, and the public methods report any failure as BaseException.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.util;

import com.ralsarex.toptea.exception.BaseException;

import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 *  加密解密字符串
 *  
 */
public class DESUtil
{
	//默认的密钥key word
	private final static String DEFAULT_KEYWORD = "CHANGEME";; 
	//默认的密钥
	private static SecretKey defaultKey = null;
	//加密算法名称
	private final static String ALGORITHM = "DES";
	
	/**
	 * 初始化，主要用于生成默认的密钥
	 */
	static
	{
		try
		{
			defaultKey = generateKey(DEFAULT_KEYWORD);
		} catch(NoSuchAlgorithmException e){}
	}
	
	/**
	 * 私有构造函数，避免实例化
	 */
	private DESUtil()
	{	
	}
	
	/**
	 *  生成密钥
	 * 
	 * @param keyword 生成密钥的关键词
	 * @return 密钥
	 * @throws NoSuchAlgorithmException
	 */
	private synchronized static SecretKey generateKey(String keyword) throws NoSuchAlgorithmException
	{
		// DES takes an 8-byte key. Each of the first eight characters contributes only its low
		// byte, shorter keywords leave the rest zero and longer ones are cut at eight, so keywords
		// that agree in those bytes give the same key; for "123" the bytes are 0x31, 0x32, 0x33
		// and then five zeros.
		byte keyBytes[] = new byte[8];
		String key = null;
		if(keyword != null)
			key = keyword;
		else
			key = DEFAULT_KEYWORD;
		
		for(int i = 0; i < key.length() && i < keyBytes.length; i++)
			keyBytes[i] = (byte)key.charAt(i);

		return new SecretKeySpec(keyBytes, ALGORITHM);
	}
	
	
	/**
	 * DES加密
	 * 
	 * @param key 密钥
	 * @param data 要加密的信息
	 * @return 加密后的内容
	 * @throws Exception
	 */
	private static byte[] encrypt(Key key, byte[] data)
		throws Exception
	{
		byte returnValue[] = (byte[]) null;
		try
		{
			// Naming only "DES" leaves the mode and padding to the provider's default, so both
			// directions need the same provider to round-trip.
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			returnValue = cipher.doFinal(data);
		}
		finally
		{
			Cipher cipher = null;
		}

		return returnValue;
	}
    
    
    /**
     * 解密
     * 
     * @param key 密钥
     * @param encryptedData 要解密的内容
     * @return 解密后的内容
     * @throws Exception
     */
    private static byte[] decrypt(Key key, byte[] encryptedData)
		throws Exception
    {
    	byte returnValue[] = (byte[]) null;
		try
		{
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, key);
			returnValue = cipher.doFinal(encryptedData);
		}
		finally
		{
			Cipher cipher = null;
		}

		return returnValue;
    }
    

    /**
	 * 将二进制字节流编码为16进制字符串
	 * @param  b 二进制的字节流
	 * @return 16进制字符串组成的一个字符串
	 */
	private static String byte2Hex(byte b[])
	{
		StringBuffer sb = new StringBuffer("");
		String tmp = "";
		for(int n = 0; n < b.length; n++)
		{
			// Masking with 0xFF maps a negative byte into 0 to 255 before formatting, and a single
			// digit gets a leading zero so each byte takes exactly two characters: -1 becomes "FF"
			// and 10 becomes "0A".
			tmp = (Integer.toHexString(b[n] & 0XFF));
			if(tmp.length() == 1)
				sb.append("0").append(tmp);
			else
				sb.append(tmp);
		}
		return sb.toString().toUpperCase();
	}
	
	 /**
	  * 将16进制字符串转换为二进制字节流
	  * @param  hex 16进制字符串组成的一个字符串
	  * @return 二进制的字节流
	  */
	private final static byte[] hex2byte(String hex)
		throws IllegalArgumentException
	{
	    byte[] b = hex.getBytes();
	    // An odd length cannot be split into byte pairs. Each pair is parsed in base 16 and
	    // narrowed, so "FF" gives 255 and then -1, while a non-hex pair throws
	    // NumberFormatException.
	    if((b.length % 2) != 0)
	    {
	    	throw new IllegalArgumentException("长度不是偶数");
	    }
	    byte[] result = new byte[b.length/2];
	    for(int n = 0; n < b.length; n+=2)
	    {
	        String item = new String(b, n, 2);
	        result[n/2] = (byte)Integer.parseInt(item, 16);
	    }
	    return result;
	}
	
	
	/**
	 * 对字符串进行加密
	 * 
	 * @param data 要加密的数据
	 * @return 加密后以16进制字符串表示的字符串
	 */
	public static String encryptString(String data)
	{
		return encryptString(data, null);
	}
	
	
	/**
	 * 对字符串进行加密
	 * 
	 * @param data 要加密的数据
	 * @param keyword 密钥关键词
	 * @return 加密后以16进制字符串表示的字符串
	 */
	public static String encryptString(String data, String keyword)
	{
		try
		{
			SecretKey key = null;
			if(keyword == null) {
				key = defaultKey;
			} else {
				key = generateKey(keyword);
			}
			// The plaintext becomes bytes in the platform default charset, and decryptString
			// rebuilds the string the same way, so both ends need the same default for non-ASCII
			// text to survive.
			return byte2Hex(encrypt(key, data.getBytes()));
		}
		catch(Exception e)
		{
			throw new BaseException("加密失败", e);
		}
	}
	
	
	/**
	 * 对加密后的字符串进行解密
	 * 
	 * @param encryptedData 要解密的数据
	 * @return 解密后的字符串
	 */
	public static String decryptString(String encryptedData)
	{
		return decryptString(encryptedData, null);
	}
	
	
	/**
	 * 对加密后的字符串进行解密
	 * 
	 * @param encryptedData 要解密的数据
	 * @param keyword 密钥关键词
	 * @return 解密后的字符串
	 */
	public static String decryptString(String encryptedData, String keyword)
	{
		try
		{
			SecretKey key = null;
			if(keyword == null) {
				key = defaultKey;
			} else {
				key = generateKey(keyword);
			}
			// Null, odd-length or non-hex input, a wrong key or bad padding all end up here as
			// BaseException.
			return new String(decrypt(key, hex2byte(encryptedData)));
		}
		catch(Exception e)
		{
			throw new BaseException("解密失败", e);
		}
	}
	
	public static void main(String[] args) throws Exception
	{
		String strEnc = DESUtil.encryptString("哈哈123df哦","123");                            
        System.out.println(strEnc);
        String strDes = DESUtil.decryptString(strEnc,"123");                            
        System.out.println(strDes);  
        
        strEnc = DESUtil.encryptString("啊撒旦法1sk;&^3蝦");                            
        System.out.println(strEnc);
        strDes = DESUtil.decryptString(strEnc);                            
        System.out.println(strDes);                                                                               
	}
}
