package com.valvonex.extstorage;

/**
 * The StorageException is thrown when an error occurs in the file system or
 * other storage layer.
 *
 */
public class StorageException extends Exception
{
	private int _code;
	private Throwable _reason;

	// Implementation note: _error_strings entries and error code definitions
	// must be kept in sync

	public static final int GENERAL_IO = 2;
	public static final int NOT_FOUND = 3;
	public static final int ILLEGAL_NAME = 10;

	/**
	 * Each index is an error code, so GENERAL_IO 2, NOT_FOUND 3 and ILLEGAL_NAME 10 must match
	 * their positions.
	 */
	private static final String[] _error_strings = new String[]
	{
		"No error",
		"Operation not supported",
		"General I/O error",
		"Not found",
		"Cannot Open",
		"Already Exists",
		"Read only",
		"File busy",
		"Not enough space",
		"Access denied",
		"Illegal name"
	};

	/**
	 * Creates a storage exception with the specified error code. Code should be
	 * one of the constants defined in this class.
	 * @param reason The underlying cause of the exception.
	 * @param code The code of the exceptional event which occurred.
	 */
	public StorageException(Throwable reason, int code)
	{
		// Codes past the table get a generic message; reason must not be null here.
		super(((code < _error_strings.length)
				? _error_strings[code]
				: "Unknown storage problem")
					+ ": " + reason.getMessage());
		_code = code;
		_reason = reason;
	}
	
	/**
	 * Creates a storage exception with the specified error code. Code should be
	 * one of the constants defined in this class.
	 * @param code The code of the exceptional event which occurred.
	 */
	public StorageException(int code)
	{
		super((code < _error_strings.length)
				? _error_strings[code]
				: "Unknown storage problem");
		_code = code;
		_reason = null;
	}

	/**
	 * @return Error code for the exceptional event the occurred.
	 */
	public int getCode()
	{
		return _code;
	}
}
