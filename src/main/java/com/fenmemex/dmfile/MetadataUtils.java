package com.fenmemex.dmfile;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Helpers for metadata checksums.
 */
public class MetadataUtils
{
	private MetadataUtils()
	{
	}

	/**
	 * @param is the stream to read to its end
	 * @param bufferSize size of the read buffer
	 * @return the MD5 digest of the stream, as MetadataReader compares it, or null on failure
	 */
	public static byte[] computeChecksum(InputStream is, int bufferSize)
	{
		try
		{
			return computeChecksum(is, new byte[bufferSize], MessageDigest.getInstance("MD5"));
		}
		catch (NoSuchAlgorithmException nsae)
		{
			return null;
		}
	}

	/**
	 * @param is the stream to read to its end
	 * @param buffer the read buffer
	 * @param md5 the digest to use; it is reset first
	 * @return the MD5 digest of the stream, or null on failure
	 */
	static byte[] computeChecksum(InputStream is, byte[] buffer, MessageDigest md5)
	{
		md5.reset();
		try
		{
			int len;
			while ((len = is.read(buffer)) != -1)
			{
				md5.update(buffer, 0, len);
			}
		}
		catch (IOException ioe)
		{
			return null;
		}
		return md5.digest();
	}
}
