/*
 * Marks a failure that needs a subscription; each constructor passes its title and message
 * straight to the matching ReportableException constructor.
 */
package ru.lanvivan.lib.util;

public class SubscriptionRequiredException extends ReportableException
{

	public SubscriptionRequiredException(int error_title_id, int error_message_id)
	{
		super(error_title_id, error_message_id);
	}

	public SubscriptionRequiredException(String error_title, String error_message)
	{
		super(error_title, error_message);
	}

	public SubscriptionRequiredException(int error_title_id, String error_message)
	{
		super(error_title_id, error_message);
	}

}
