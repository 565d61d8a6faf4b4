/*
 * Encrypts bytes with XorCipher before passing them to the wrapped stream, counting written bytes
 * so that each byte uses the key position matching its place in the whole stream.
 */
package ru.lanvivan.lib.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Класс - враппер, делает свои преобразования для массивов байт, записываемых для последующей обработки в inner потоке
 */
public class XorCipherOutputStream extends OutputStream
{
	private final OutputStream out;
	/**
	 * Total bytes written so far, which sets the key position, so single-byte and array writes can
	 * be mixed.
	 */
	private long outOffset = 0; 
	private XorCipher cipher;
	private final byte[] tmpbuf = new byte[1024];
	
	public XorCipherOutputStream(OutputStream out, String passPhrase)
	{
		this.out = out;
		try
		{
			cipher = new XorCipher(passPhrase);
		}
		catch(Exception utterlyImpossible)
		{}	
	}	

	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(int)
	 */
	@Override
	public void write(int oneByte) throws IOException
	{
		byte enc = cipher.xorWithKey((byte)oneByte, outOffset++);
		out.write(enc);
	}
	
	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(byte[], int, int)
	 */
	@Override
	public void write(byte[] bytes, int offset, int count) throws IOException
	{
		for (int next; count > 0; count -= next, offset += next)
		{
			// Chunks of at most 1024 bytes go through tmpbuf, so the caller's array is left
			// unchanged; 2500 bytes go out as 1024, 1024 and 452.
			next = count >= tmpbuf.length ? tmpbuf.length : count; 
			cipher.xorWithKey(bytes, offset, outOffset, tmpbuf, 0, next);
			out.write(tmpbuf, 0, next);
			outOffset += next;
		}
	}	

	@Override
	public void flush() throws IOException
	{
		out.flush();
	}

	@Override
	public void close() throws IOException
	{
		out.close();
	}
}
