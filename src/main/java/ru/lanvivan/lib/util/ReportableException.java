/*
 * Exception that holds a user-facing title and message, either as literal strings or as string
 * resource ids, which are read through a Context when requested.
 */
package ru.lanvivan.lib.util;

import android.content.Context;

public class ReportableException extends Exception
{
	private static final long serialVersionUID = 1L;
	private final int errorTitleId;
	private final int errorMessageId;
	/**
	 * When these literals are non-null, they take priority over the ids.
	 */
	private final String errorTitle, errorMessage;

	public ReportableException(int error_title_id, int error_message_id)
	{
		errorTitleId = error_title_id;
		errorMessageId = error_message_id;
		errorTitle = errorMessage = null;		
	}

	public ReportableException(String error_title, String error_message)
	{
		errorTitleId = errorMessageId = 0;
		errorTitle = error_title;
		errorMessage = error_message; 
	}

	/**
	 * Mixed form, with the title from a resource and the message as literal text.
	 */
	public ReportableException(int error_title_id, String error_message)
	{
		errorTitleId = error_title_id;
		errorMessageId = 0;
		errorTitle = null;
		errorMessage = error_message;		
	}

	public String getTitle(Context context)
	{
		// A null literal title falls back to the id, which the string-only constructor sets to 0.
		return errorTitle != null ? errorTitle : context.getString(errorTitleId);
	}

	public String getMessage(Context context)
	{
		return errorMessage != null ? errorMessage : context.getString(errorMessageId);
	}
}
