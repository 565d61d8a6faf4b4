/*
 * Shows the program's help page in a WebView, fetched from the server for the current library
 * language. show() opens a progress dialog and launches a Task. Inside perform, a successful
 * download is cached to a private file, and a failed one falls back to the last cached copy, or to
 * an empty string if there is none. onFinish dismisses the progress dialog and loads the text it
 * got into the WebView.
 */
package ru.lanvivan.reader.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import ru.lanvivan.lib.util.Progressor;
import ru.lanvivan.lib.util.Task;
import ru.lanvivan.reader.R;
import ru.lanvivan.reader.data.BMProgressDialog;
import ru.lanvivan.reader.general.Settings;
import ru.lanvivan.reader.logger.Logger;
import ru.lanvivan.reader.network.Session;

public class AboutProgramDlg extends Dialog {

	private static final String FILE_NAME = "about.html"; 
	private Logger logger = Logger.getLogger(AboutProgramDlg.class);
		
    /**
     * Being static, this string takes Session.getServer() once, when the class is initialized. The
     * %s is filled with the language in show().
     */
    private static String ABOUT_PROGRAM_URL = Session.getServer() + "/a/3/help/android/base.json?lang=%s";
	
	private WebView web; 
	
	public AboutProgramDlg(Context context) {
		super(context, android.R.style.Theme_DeviceDefault);		
		setContentView(R.layout.about_dlg);
		setTitle(R.string.about_lanvivan_dlg_title);
		
		this.web = (WebView) findViewById(R.id.about_program_description);
	}
	
	@Override
	public void show() {
		super.show();
		final Context context = this.getContext();
		final BMProgressDialog progressDialog = new BMProgressDialog(context, context.getString(R.string.loading), "", null);
		progressDialog.show();
		
		// For example, the language "ru" gives ".../base.json?lang=ru".
		final String aboutProgramUrl = String.format(ABOUT_PROGRAM_URL, Settings.getLibraryLanguage());
		
		new Task() {
			// Held as a field of the task so the text that perform obtains is visible to onFinish.
			private String html = null;
			@Override
			public boolean perform(Progressor progressor) {
				html = getHtml(aboutProgramUrl);
				if ( html == null ) {
					html = restoreHtml();
				}
				else {
					saveHtml(html);
				}
				// onFinish below does not consult this flag and loads html either way.
				return false;
			}

			@Override
			protected void onFinish(boolean succeed) {
				super.onFinish(succeed);
				
				if ( progressDialog != null && progressDialog.isShowing() ) {
					progressDialog.dismiss();
				}
				
				// The html string is empty when neither the download nor the cache produced text,
				// so the page shows blank.
				web.loadData(html, "text/html; charset=utf-8", "utf-8");
			}
			
		}.launch(progressDialog.buildProgressor());
	}
	
	/**
	 * Returns the response body, or null when the server answers with an error status or the
	 * request or read throws. Lines are joined without separators, so line breaks are dropped.
	 */
	private String getHtml(String url) {
		String html = null;
		 
	    HttpClient httpclient = new DefaultHttpClient();
	    HttpGet httpGet = new HttpGet(url);
	    try {
	        HttpResponse response = httpclient.execute(httpGet);
	        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
	            return null;
	        }
	        InputStream is = response.getEntity().getContent(); 
	        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
	        StringBuilder content = new StringBuilder();
	        String line;
	        while ((line = rd.readLine()) != null) {
	            content.append(line);
	        }
	        is.close();
	        html = content.toString();
	    } catch (ClientProtocolException e) {
	    	logger.error("getHtml()", e);
	    } catch (IOException e) {
	    	logger.error("getHtml()", e);
	    }
		return html;
	}
	
    /**
     * MODE_PRIVATE replaces any earlier about.html with the new text. If writing fails, the error
     * is only logged, and the previous cache, if any, may remain.
     */
    private void saveHtml(String html) {
    	try {
	    	FileOutputStream fs = getContext().openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
	    	// UTF-8 matches both the reader in restoreHtml and the charset passed to loadData.
	    	OutputStreamWriter os = new OutputStreamWriter(fs, "UTF-8");
	    	os.write(html);
	    	os.close();
	    	fs.close();
    	}
    	catch (IOException e) {
			logger.error("saveHtml()", e);
		}
    }
    
	/**
	 * Returns the empty string when the cache file is missing or unreadable, because
	 * openFileInput's FileNotFoundException is an IOException. onFinish therefore never receives
	 * null from this path. Line breaks are dropped, as in getHtml.
	 */
	private String restoreHtml() {
		String html = "";  
		try {
			FileInputStream fs = getContext().openFileInput(FILE_NAME);
			BufferedReader br = new BufferedReader(new InputStreamReader(fs, "UTF-8"));
			StringBuilder content = new StringBuilder();
	        String line;
	        while ((line = br.readLine()) != null) {
	            content.append(line);
	        }
	        br.close();
	        fs.close();	
                
            html = content.toString();
		}
		catch (IOException e) {
			logger.error("restoreHtml()", e);
		}
		return html;
	}
}
