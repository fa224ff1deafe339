package com.fenmemex.dmfile.metadb;

/**
 * Failure of a database file operation. The message starts with the message code.
 */
class DbException extends Exception
{
	private static final long serialVersionUID = 1L;

	DbException(String code, String message)
	{
		super(code + " " + message);
	}

	DbException(String code, String message, Exception cause)
	{
		super(code + " " + message, cause);
	}
}
