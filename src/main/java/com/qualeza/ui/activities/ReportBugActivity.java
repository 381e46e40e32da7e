/*
 * Collects free-text bug details and mails them, with the user's saved email in the subject,
 * through a background SendMailTask. reportBug takes a View as a click handler does; it rejects
 * empty text and a missing connection with toasts before building the mail. The toolbar up arrow
 * closes the screen.
 */
package com.qualeza.ui.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.qualeza.android.client.R;
import com.qualeza.asynctasks.SendMailTask;
import com.qualeza.util.AppConstants;
import com.qualeza.util.AppUtils;
import com.qualeza.util.GUIUtils;
import com.qualeza.util.Preferences;
import com.qualeza.utils.mailsender.SendMailUtility;

public class ReportBugActivity extends BaseActivity implements AppConstants {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_bug);
		
		//set up toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        AppUtils.sendScreenViewAnalytics(this, getString(R.string.title_activity_report_bug));
        AppUtils.sendLocalyticsScreenViewAnalytics(this,"ReportBug");
		
	}
	
	/**
	 * Sends the entered bug details by mail.
	 */
	public void reportBug(View v) {
		
		// Trimming makes input that is only whitespace count as empty.
		String bugReport = ((EditText) findViewById(R.id.bug_details)).getText().toString().trim();
		
		if (TextUtils.isEmpty(bugReport)) {
			GUIUtils.showToast(this, "Please enter some details about the bug");
		} else if(AppUtils.checkInternetConnection(this)) {
			
			SendMailUtility sendMailUtility = new SendMailUtility("sender@mail.example", "PASSWORD_PLACEHOLDER");

			// The subject joins the bug title resource with the saved email, and the recipients
			// are given as one comma-separated string.
			SendMailUtility.EmailSenderParams params = new SendMailUtility.EmailSenderParams(
					sendMailUtility.getSession(),
					"sender@mail.example",
					getString(R.string.bug_qualeza_android) + " - From : " + Preferences.getEmail(this),
					"dev1@mail.example, dev2@mail.example, sender@mail.example",
					bugReport, null, this);
			// The task is given a progress message and separate success and failure texts to show
			// when it finishes.
			new SendMailTask(this, "submitting bug report...", params, true, 
					"Bug report submitted.", "Unable to send bug report. Please try again").execute();
		} else {
			GUIUtils.showToast(this, getString(R.string.no_internet_connection_msg));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
        case android.R.id.home:
        	finish();
            break;
	    }
		return super.onOptionsItemSelected(item);
	}
}
