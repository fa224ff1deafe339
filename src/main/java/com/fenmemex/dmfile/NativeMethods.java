package com.fenmemex.dmfile;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * Provides access to native methods for the DMFile library.
 * 
 */
abstract class NativeMethods {

	/** Name of the library that contains the native methods. */
	private static final String LIBRARY_NAME = "dmfile"; //$NON-NLS-1$

	/**
	 * Flag to determine if the JNI has been loaded.
	 */
	private static final boolean jniLoaded;
	
	/**
	 * Flag to control if unicode API's should be used in native calls.
	 */
	private static final boolean unicode;
	
	/**
	 * The default encoding of the VM on initialization.
	 */
	private static String defaultEncoding;

	/*
	 * Static initializer to load the native library.
	 */
	static {
		// Determine the platform default encoding
		InputStreamReader isr = new InputStreamReader(new ByteArrayInputStream(new byte[0]));
		// An InputStreamReader built without a charset reports the platform default charset's
		// name, so this captures once the encoding that toAnsi uses for every later ANSI call.
		defaultEncoding = isr.getEncoding();
		
		// Attempt to load the JNI
		boolean tempJniLoaded;
		// These temporaries exist because each static final flag must be assigned exactly once,
		// and assigning them in both the try and the catch would not compile.
		boolean tempUnicode;
		try {
			System.loadLibrary(LIBRARY_NAME);
			tempJniLoaded = true;
			// This native call must come after loadLibrary succeeds. If the library loads but
			// lacks this entry point, the UnsatisfiedLinkError is caught below and jniLoaded still
			// ends up false.
			tempUnicode = nativeIsUnicode(); 
		} catch (UnsatisfiedLinkError e) {
			// Only UnsatisfiedLinkError is caught. Any other throwable from loading escapes the
			// static initializer, and the class then fails to initialize.
			logJNINotLoaded(e);
			tempJniLoaded = false;
			tempUnicode = false;
		}
		
		// Assign to static constants
		jniLoaded = tempJniLoaded;
		// unicode is true only when the library loaded and reported unicode support. Both flags
		// are fixed for the life of the class.
		unicode = tempUnicode;
	}

	/**
	 * Returns the attributes for the specified file, or 0 if the library is
	 * not loaded.
	 * 
	 * @param path
	 *            The path of the file or directory to query.
	 * @return The attributes of the file.
	 */
	static final int getFileAttributes(final String path) {
		int ret = 0;

		// When the library is not loaded this returns 0, which cannot be told apart from a file
		// whose attribute bits are all clear.
		if (jniLoaded) {
			if (unicode) {
				// The wide API receives the Java UTF-16 chars directly, while the ANSI branch
				// receives bytes in the captured default encoding.
				ret = nativeGetFileAttributesW(path.toCharArray());
			} else {
				ret = nativeGetFileAttributesA(toAnsi(path));
			}
		}
		
		return ret;
	}

	/**
	 * Returns the effective access control information for the specified file,
	 * or 0 if the library is not loaded.
	 * 
	 * @param path
	 *            The path of the file or directory to query.
	 * @return The effective access control information for the file.
	 */
	static final int getFileMode(final String path) {
		int ret = 0;

		// With no library this yields 0, the same value as an empty mode.
		if (jniLoaded) {
			if (unicode) {
				ret = nativeGetFileModeW(path.toCharArray());
			} else {
				ret = nativeGetFileModeA(toAnsi(path));
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns the <code>true</code> if the JNI was found and successful
	 * loaded and initialized.
	 * 
	 * @return <code>true</code> if the JNI was found and successful
	 * loaded and initialized.
	 */
	static final boolean isJNILoaded() {
		return jniLoaded;
	}
	
	/**
	 * Returns the <code>true</code> if unicode API's should be used in
	 * native calls.
	 * 
	 * @return <code>true</code> if unicode API's should be used in
	 * native calls.
	 */
	static final boolean isUnicode() {
		return unicode;
	}
	
	/**
	 * Logs the library installation error via standard err.
	 * 
	 * @param e
	 *            The error reported by the libary loader
	 */
	private static final void logJNINotLoaded(final UnsatisfiedLinkError e) {
		// This gives the platform file name, e.g. "dmfile.dll" on Windows or "libdmfile.so" on
		// Linux, so the message names the file that was looked for.
		String libName = System.mapLibraryName(LIBRARY_NAME);
		String message = new StringBuffer().append("Could not load library ") //$NON-NLS-1$
				.append(libName).toString();
		System.err.println(message);
	}

	/**
	 * Returns the attributes for the specified file using the ANSI API.
	 * 
	 * @param path
	 *            The path of the file or directory to query.
	 * @return The attributes of the file.
	 */
	private static final native int nativeGetFileAttributesA(final byte[] path);

	/**
	 * Returns the attributes for the specified file using the unicode API.
	 * 
	 * @param path
	 *            The path of the file or directory to query.
	 * @return The attributes of the file.
	 */
	private static final native int nativeGetFileAttributesW(final char[] path);

	/**
	 * Returns the effective access control information for the specified file
	 * using the ANSI API.
	 * 
	 * @param path
	 *            The path of the file or directory to query.
	 * @return The effective access control information for the file.
	 */
	private static final native int nativeGetFileModeA(final byte[] path);

	/**
	 * Returns the effective access control information for the specified file
	 * using the unicode API.
	 * 
	 * @param path
	 *            The path of the file or directory to query.
	 * @return The effective access control information for the file.
	 */
	private static final native int nativeGetFileModeW(final char[] path);
	
	
	/**
	 * This is queried once during class initialization. Every later call uses the cached unicode
	 * flag rather than asking again.
	 */
	private static final native boolean nativeIsUnicode();
	
	/**
	 * Sets the attributes on the specified file using the ANSI API.
	 * 
	 * @param path
	 *            The path for the file or directory to modify.
	 * @param mask
	 *            The bitmask to apply to the specified attributes.
	 * @param attributes
	 *            The attributes to set on the file.
	 * @return <code>true</code> if successful, <code>false</code> otherwise.
	 */
	private static final native boolean nativeSetFileAttributesA(
			final byte[] path, final int mask, final int attributes);

	/**
	 * Sets the attributes on the specified file using the unicode API.
	 * 
	 * @param path
	 *            The path for the file or directory to modify.
	 * @param mask
	 *            The bitmask to apply to the specified attributes.
	 * @param attributes
	 *            The attributes to set on the file.
	 * @return <code>true</code> if successful, <code>false</code> otherwise.
	 */
	private static final native boolean nativeSetFileAttributesW(
			final char[] path, final int mask, final int attributes);

	/**
	 * Sets the last modified time on the specified file using the ANSI API.
	 * 
	 * @param path
	 *            The path for the file or directory to modify.
	 * @param lastModified
	 *            The last modified time of the file.
	 * @return <code>true</code> if successful, <code>false</code> otherwise.
	 */
	private static final native boolean nativeSetFileLastModifiedA(
			final byte[] path, final long lastModified);

	/**
	 * Sets the last modified time on the specified file using the unicode API.
	 * 
	 * @param path
	 *            The path for the file or directory to modify.
	 * @param lastModified
	 *            The last modified time of the file.
	 * @return <code>true</code> if successful, <code>false</code> otherwise.
	 */
	private static final native boolean nativeSetFileLastModifiedW(
			final char[] path, final long lastModified);

	/**
	 * Sets the effective access control information on the specified file
	 * using the ANSI API.
	 * 
	 * @param path
	 *            The path for the file or directory to modify.
	 * @param mask
	 *            The bitmask to apply to the specified mode.
	 * @param mode
	 *            The effective access control information to set on the file.
	 * @return <code>true</code> if successful, <code>false</code> otherwise.
	 */
	private static final native boolean nativeSetFileModeA(final byte[] path,
			final int mask, final int mode);

	/**
	 * Sets the effective access control information on the specified file
	 * using the unicode API.
	 * 
	 * @param path
	 *            The path for the file or directory to modify.
	 * @param mask
	 *            The bitmask to apply to the specified mode.
	 * @param mode
	 *            The effective access control information to set on the file.
	 * @return <code>true</code> if successful, <code>false</code> otherwise.
	 */
	private static final native boolean nativeSetFileModeW(final char[] path,
			final int mask, final int mode);

	/**
	 * Sets the attributes on the specified file. Only the attribute bits
	 * within the mask are passed on.
	 * 
	 * @param path
	 *            The path for the file or directory to modify.
	 * @param mask
	 *            The bitmask to apply to the specified attributes.
	 * @param attributes
	 *            The attributes to set on the file.
	 * @return <code>true</code> if successful, <code>false</code> otherwise.
	 */
	static final boolean setFileAttributes(final String path, final int mask,
			final int attributes) {
		boolean ret = false;

		if (isJNILoaded()) {
			if (unicode) {
				// Only bits inside the mask are sent, e.g. mask 0x06 with attributes 0x0F passes
				// 0x06. The mask itself is passed as well, so a bit in the mask but clear in
				// attributes reaches the native side as zero.
				ret = nativeSetFileAttributesW(path.toCharArray(), mask,
						attributes & mask);
			} else {
				ret = nativeSetFileAttributesA(toAnsi(path), mask,
						attributes & mask);
			}
		}
		
		return ret;
	}

	/**
	 * Sets the last modified time on the specified file.
	 * 
	 * @param path
	 *            The path for the file or directory to modify.
	 * @param lastModified
	 *            The last modified time of the file.
	 * @return <code>true</code> if successful, <code>false</code> otherwise.
	 */
	static final boolean setFileLastModified(final String path,
			final long lastModified) {
		boolean ret = false;

		if (jniLoaded) {
			if (unicode) {
				ret = nativeSetFileLastModifiedW(path.toCharArray(),
						lastModified);
			} else {
				ret = nativeSetFileLastModifiedA(toAnsi(path), lastModified);
			}
		}
		
		return ret;
	}

	/**
	 * Sets the effective access control information on the specified file.
	 * Only the mode bits within the mask are passed on.
	 * 
	 * @param path
	 *            The path for the file or directory to modify.
	 * @param mask
	 *            The bitmask to apply to the specified mode.
	 * @param mode
	 *            The effective access control information to set on the file.
	 * @return <code>true</code> if successful, <code>false</code> otherwise.
	 */
	static final boolean setFileMode(String path, final int mask, final int mode) {
		boolean ret = false;

		if (jniLoaded) {
			if (unicode) {
				// This masks the mode the same way as setFileAttributes, e.g. mask 0x1C0 with mode
				// 0x1FF passes 0x1C0.
				ret = nativeSetFileModeW(path.toCharArray(), mask, mode & mask);
			} else {
				ret = nativeSetFileModeA(toAnsi(path), mask, mode & mask);
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns the supplied string a ANSI encoded byte sequence
	 * based on the platforms current encoding.
	 * 
	 * @param target
	 * 		The target string to convert.
	 * @return
	 * 		The platform converted byte array.
	 */
	private static final byte[] toAnsi(final String target) {
		// Null means the captured encoding was unavailable or already failed, so the platform
		// default of String.getBytes() is used.
		if (defaultEncoding == null) {
			return target.getBytes();
		}
		
		try {
			return target.getBytes(defaultEncoding);
		} catch (UnsupportedEncodingException e) {
			// Fall back to the default encoding behavior and set the
			// encoding to null
			defaultEncoding = null;
			return target.getBytes();
		}
	}
}
