/*
 * Collects the sender's name, phone and email and three consent choices for an assignment passed
 * in the launching intent, then uploads it. pushActivity starts the screen for a result. onCreate
 * sets RESULT_CANCELED at once, so leaving by any path other than the success alert reports
 * cancellation. The submit listener checks the fields, copies them onto mAssignment and calls
 * postAssignmentOrTip. That method runs RegAPIManager.uploadAssignment off the main thread and,
 * back on the main thread, replaces the progress dialog with a success or connection-error alert.
 */
package nz.co.valdavio.regionals.ui.assignments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import nz.co.valdavio.regionals.R;
import nz.co.valdavio.regionals.data.model.RegAssignment;
import nz.co.valdavio.regionals.data.model.RegConfig;
import nz.co.valdavio.regionals.manager.RegAPIManager;
import nz.co.valdavio.regionals.manager.RegApplication;
import nz.co.valdavio.regionals.manager.RegGAHelper;
import nz.co.valdavio.regionals.util.HttpClients;
import nz.co.valdavio.regionals.util.SmudgeAndroidHelper;
import nz.co.valdavio.regionals.util.SmudgeLocationHelper;

import org.apache.http.client.HttpClient;

public class RegAssignmentsDetailsSubmissionActivity extends Activity {
	
	private Button mSubmitButton;
	private EditText mEmailField;
	private EditText mNameField;
	private EditText mPhoneField;
	private RegAssignment mAssignment;
	private CheckBox mIncludeName;
	private CheckBox mPrivacyCheck;
	private CheckBox mIncludeLocation;
	
	private static final String ASSIGNMENT_EXTRA = "assignmentextra";
	/**
	 * Opened for a result with SUBMIT_ASSIGNMENT_REQUEST_CODE, which the caller must match in onActivityResult.
	 * A null assignment is simply left out of the extras.
	 */
	public static void pushActivity (Activity context, RegAssignment assignment){
		Intent intent = new Intent(context, RegAssignmentsDetailsSubmissionActivity.class);
		
		if (assignment != null)
			intent.putExtra(ASSIGNMENT_EXTRA, assignment);
		
		context.startActivityForResult(intent, RegAssignmentsAddContentActivity.SUBMIT_ASSIGNMENT_REQUEST_CODE);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reg_assignments_details_submission_activity);
		
		RegApplication app = ((RegApplication)getApplication());
		RegGAHelper ga = app.getTrackerHelper(this);
		if (ga!=null)
			ga.trackPageViewAssignmentsSubmission();
		
		// Null when pushActivity was given a null assignment; the submit path writes into this
		// object, so a non-null assignment is a precondition for submitting.
		mAssignment = (RegAssignment)getIntent().getSerializableExtra(ASSIGNMENT_EXTRA);
		// Stays the result unless the user confirms the success alert, so the back key or a failed
		// upload reports cancellation to the caller.
		setResult(Activity.RESULT_CANCELED);
		
		//Set the headerview image
		final ImageView headerImage = (ImageView)findViewById(R.id.titleImage);
		// The header image is chosen by orientation and loaded on the main thread before the form
		// appears; landscape uses the IMGHEADERLANDSCAPE key and every other orientation uses
		// IMGHEADER.
		final int orientation = SmudgeAndroidHelper.getScreenOrientation(this);
		String headerImageKey = RegConfig.IMGHEADER;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE)
			headerImageKey = RegConfig.IMGHEADERLANDSCAPE;
		final Bitmap bitmap = RegConfig.theConfig.getConfigImageSynchronous(headerImageKey);
		headerImage.setImageBitmap(bitmap);
		
		mSubmitButton = (Button)findViewById(R.id.submitButton);
		mPhoneField = (EditText)findViewById(R.id.phoneEdit);
		mNameField = (EditText)findViewById(R.id.nameEdit);
		mEmailField = (EditText)findViewById(R.id.emailEdit);
		
		mPhoneField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// Returning false leaves the editor action to its default handling after the
				// keyboard is hidden.
				imm.hideSoftInputFromWindow(mPhoneField.getWindowToken(), 0);
				return false;
			}
		});
		
		//PRIVACY NOTE
		TextView txtPrivacyNotice = (TextView)findViewById(R.id.privacyNotice);
		Spanned spanned = Html.fromHtml(getString(R.string.privacy_notice));
		// LinkMovementMethod makes the links in the HTML string respond to taps; the privacy
		// checkbox below gets the same treatment, so a link inside its label can be opened.
		txtPrivacyNotice.setMovementMethod(LinkMovementMethod.getInstance());
		txtPrivacyNotice.setText(spanned);
		
		mIncludeName = (CheckBox)findViewById(R.id.nameCheckbox);
		mIncludeLocation = (CheckBox)findViewById(R.id.locationCheckbox);
		mPrivacyCheck = (CheckBox)findViewById(R.id.privacyCheckbox);
		spanned = Html.fromHtml(getString(R.string.privacy_policy));
		mPrivacyCheck.setMovementMethod(LinkMovementMethod.getInstance());
		mPrivacyCheck.setText(spanned);
		
		mSubmitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The checkbox and field values are read at the moment of the tap, not tracked as
				// they change.
				boolean allowsName = mIncludeName.isChecked();
				boolean includesLocation = mIncludeLocation.isChecked();
				boolean privacyOkay = mPrivacyCheck.isChecked();
				
				String name = mNameField.getText().toString();
				String phone = mPhoneField.getText().toString();
				String email = mEmailField.getText().toString();
				
				String errorForm = null;
				
				if (name.length() == 0)
					errorForm = "The name field has been left empty, please ensure all field have been completed before submitting";
				
				else if (phone.length() == 0)
					errorForm = "The phone field has been left empty, please ensure all field have been completed before submitting";
				
				else if (email.length() == 0)
					errorForm = "The email field has been left empty, please ensure all field have been completed before submitting";
				
				else if (!email.contains("@") || !email.contains("."))
					errorForm = "The email address entered is not valid";
				
				else if (!privacyOkay)
					errorForm = "Please accept the conditions of use & privacy policy";
				
				
				if (errorForm != null){
					
					AlertDialog alert =  new AlertDialog.Builder(RegAssignmentsDetailsSubmissionActivity.this)
					.setTitle("Submission Failed")
					.setMessage(errorForm)
					.setNeutralButton("OK", null).create();
					
					alert.show();
				} else {
					
					// Values are written onto the shared mAssignment, which the background upload
					// task reads later.
					mAssignment.authorEmail = email;
					mAssignment.authorName = name;
					mAssignment.authorPhone = phone;
					
					//Add in the optional properties
					if (includesLocation){
						// When no location is known, lat and lon keep whatever the assignment
						// already held. Otherwise the doubles become decimal strings, e.g.
						// -41.2865 becomes "-41.2865".
						Location loc = SmudgeLocationHelper.getLastKnownLocation();
						if (loc != null){
							mAssignment.lat = ""+ loc.getLatitude();
							mAssignment.lon = ""+loc.getLongitude();
						}
					}
					
					// publishDetails holds the text "true" or "false" rather than a boolean.
					if (allowsName)
						mAssignment.publishDetails = "true";
					else mAssignment.publishDetails = "false";
					
					postAssignmentOrTip();
				}
				
			}
		});
		
	}

	
	/**
	 * Uploads mAssignment on an AsyncTask while a modal progress dialog blocks the form, then
	 * reports the outcome in an alert.
	 */
	private void postAssignmentOrTip() {
		
		final ProgressDialog dialog = new ProgressDialog(this);
		// Not cancelable, so the form can't be edited or submitted again while the upload is
		// running.
		dialog.setCancelable(false);
		dialog.setIcon(null);
		dialog.setTitle("Uploading content.. this may take a few minutes");
		dialog.show();

		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... arg0) {
				// A new HTTP client is built for each upload attempt.
				HttpClient httpclient = HttpClients.createHttpClient(
						"nz.co.valdavio.regionals", "1.0");
				return RegAPIManager.uploadAssignment(
						RegAssignmentsDetailsSubmissionActivity.this,
						httpclient, mAssignment);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// The progress dialog is dismissed before either alert is shown.
				if (dialog != null && dialog.isShowing())
					dialog.dismiss();

				// The Boolean is unboxed, so uploadAssignment is expected to return non-null. True
				// leads to the success alert; false leads to the retry message.
				if (result == true) {
					// Not cancelable, so OK is the only way out. OK sets RESULT_OK, records the
					// title with the tracker and closes the screen.
					AlertDialog alert = new AlertDialog.Builder(
							RegAssignmentsDetailsSubmissionActivity.this)
							.setTitle("Success")
							.setMessage(
									"Your content was submitted successfully")
							.setCancelable(false)
							.setNeutralButton("OK",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											setResult(RESULT_OK);
											
											RegApplication app = ((RegApplication)getApplication());
											RegGAHelper ga = app.getTrackerHelper(RegAssignmentsDetailsSubmissionActivity.this);
											if (ga!=null)
												ga.trackAssignmentSubmitted(mAssignment.title);
											
											finish();

										}
									}).create();
					alert.show();
				} else {
					// The screen stays open with the fields still filled, so tapping submit again
					// retries with the same values.
					AlertDialog alert = new AlertDialog.Builder(
							RegAssignmentsDetailsSubmissionActivity.this)
							.setTitle("Connection error")
							.setMessage(
									"There was a problem with the connection to the server while uploading your content. Please try again.")
							.setCancelable(true)
							.setNeutralButton("OK",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									}).create();

					alert.show();
				}
			}
		};
		task.execute((Void) null);
	}
}
