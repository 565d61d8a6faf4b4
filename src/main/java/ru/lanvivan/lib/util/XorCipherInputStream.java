package ru.lanvivan.lib.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Класс - враппер, делает свои преобразования для массивов байт, читаемых для последующей обработки в inner потоке
 */
public class XorCipherInputStream extends InputStream
{
	private final InputStream in;
	private long inOffset = 0; 
	private XorCipher cipher;
	
	public XorCipherInputStream(InputStream in, String passPhrase)
	{
		this.in = in;
		try
		{
			cipher = new XorCipher(passPhrase);
		}
		catch(Exception utterlyImpossible)
		{}
			
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#read()
	 */
	@Override
	public int read() throws IOException
	{
		int res = in.read();
		if (res < 0)
			return res;
		return cipher.xorWithKey((byte) res, inOffset++) & 0xff;
	}
	
	/* (non-Javadoc)
	 * @see java.io.InputStream#read(byte[], int, int)
	 */
	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException
	{
		int len = in.read(buffer, byteOffset, byteCount);
		if(len > 0)
		{
			cipher.xorWithKey(buffer, byteOffset, inOffset, buffer, byteOffset, len);
			inOffset += len;
		}
		return len;
	}


	/* (non-Javadoc)
	 * @see java.io.InputStream#close()
	 */
	@Override
	public void close() throws IOException
	{
		if(in != null)
			in.close();
	}
}
