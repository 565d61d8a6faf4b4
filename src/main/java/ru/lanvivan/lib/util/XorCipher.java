package ru.lanvivan.lib.util;

import java.security.MessageDigest;

/**
 * Обеспечивает симметричное шифорвание Xor
 * 
 */
public class XorCipher 
{
	private final byte[] key;
	
	/**
	 * @param passPhrase кодовая фраза для шифрования
	 * @throws Exception
	 */
	public XorCipher(String passPhrase) throws Exception
	{
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(passPhrase.getBytes());
		key = md5.digest();
		assert key.length == 16;
	}
	
	/**
	 * Генерация битового Xor с ключом
	 * @param src символ для шифрования
	 * @param offset текущее смещение от начала спольхуемой части массива
	 * @return зашифрованный байт 
	 */
	public byte xorWithKey(byte src, long offset)
	{
		int keyoffset = (int)(offset % key.length);
		return (byte) (src ^ key[keyoffset++]);
	}

	/**
	 * Генерация битового Xor с ключом
	 * @param src массив байт для шифрования
	 * @param srcoffset текущее смещение от начала спольхуемой части массива
	 * @param offset смещение в потоке, определяющее начальную позицию в ключе
	 * @param dst
	 * @param dstoffset
	 * @param length
	 */
	public void xorWithKey(byte[] src, int srcoffset, long offset, byte[] dst, int dstoffset, int length)
	{
		assert src.length - srcoffset >= length;
		assert dst.length - dstoffset >= length;
		
		int keyoffset = (int)(offset % key.length);
		while(--length >= 0)
		{
			dst[dstoffset++] = (byte) (src[srcoffset++] ^ key[keyoffset++]);
			if(keyoffset >= key.length)
			    keyoffset = 0;
		}
	}
}
