/*
 * Builds the settings "about" screen. It shows the app version together with the build branch and
 * number from the manifest's meta-data. It also wires three tappable rows: one opens the site in a
 * browser, one opens AboutProgramDlg, and one opens a RaterDialog. All wiring happens in the
 * constructor, and show() only adds page-view tracking.
 */
package ru.lanvivan.reader.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import ru.lanvivan.reader.LanvivanApp;
import ru.lanvivan.reader.R;
import ru.lanvivan.reader.analytics.AnalyticsTracker;

public class AboutProgramSettingsDlg extends Dialog {

	private static final String PAGEVIEW = "/Library/Settings/About";
	private Context mContext;
	
	public AboutProgramSettingsDlg(Context context) {
		super(context, android.R.style.Theme_DeviceDefault);
		mContext = context;
		
		initViews();
	}
	
	@Override
	public void show() {
		super.show();
		
		AnalyticsTracker.getInstance(getContext()).trackPageView(PAGEVIEW);
	}
	
	private void initViews() {
		setTitle(R.string.about_program);
		
		// The layout has to be set before the helpers below, since each of them looks up views by
		// id.
		setContentView(R.layout.about_program);
		initVersionView();
		initSiteAddressView();
		initAboutLanvivanView();
		initSendFeedbackView();
	}

	private void initVersionView() {
		TextView versionText = (TextView)findViewById(R.id.about_program_version); 
		
        // These defaults remain when the meta-data lookup fails. The text then reads "<version> [
        // : -1]".
        String branch = "";
        Integer buildNumber = -1;
		try {
	    	ApplicationInfo ai = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
	    	branch = (String)ai.metaData.get("buildBranch");
	    	buildNumber = (Integer)ai.metaData.get("buildNumber");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		catch (ClassCastException cce) {
			cce.printStackTrace();
		}
		
		versionText.setText(new StringBuilder(String.valueOf(LanvivanApp.getVersion()))
			.append(" [").append(branch).append(" : ").append(buildNumber).append("]")
			.toString());
	}
	
	private void initSiteAddressView() {
		TextView siteAddressText = (TextView)findViewById(R.id.about_program_site_address); 
		final String siteAddress = siteAddressText.getText().toString();
		
		View siteView = findViewById(R.id.about_program_site);
		siteView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"+siteAddress));
				getContext().startActivity(browserIntent);
			}
		});
	}
	
	private void initAboutLanvivanView() {
		View aboutLanvivan = findViewById(R.id.about_program_about_lanvivan);
		aboutLanvivan.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens on top of this dialog. This dialog stays open underneath.
				AboutProgramDlg aboutDlg = new AboutProgramDlg(AboutProgramSettingsDlg.this.getContext());
				aboutDlg.show();
			}
		});
	}
	
	private void initSendFeedbackView() {
		View sendFeedback = findViewById(R.id.about_program_send_review);
		sendFeedback.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showAppRaterDialog();
			}
		});
	}
	
	private void showAppRaterDialog() {
		// Built from the context stored at construction, not from getContext().
		RaterDialog rater = new RaterDialog(mContext, mContext.getString(R.string.cancel), false);
		rater.show();
	}
}
