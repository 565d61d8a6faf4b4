/*
 * Signals a refused download, with a fixed title and message taken from string resources.
 */
package ru.lanvivan.lib.util;

import ru.lanvivan.reader.R;

public class DownloadDeniedException extends ReportableException
{
	private static final long serialVersionUID = 1L;

	public DownloadDeniedException() 
	{
        super(R.string.download_over_wifi_only_dlg_title, R.string.download_over_wifi_only_dlg_msg);
	}
}
