/*
 * Edits the assignment's text and returns the changed assignment to the add-content screen as an
 * activity result. The default result is cancelled, so leaving by back or Cancel makes the caller
 * keep its own copy. Submit stores the typed text and returns the assignment under the shared
 * extra key with RESULT_OK.
 */
package nz.co.valdavio.regionals.ui.assignments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import nz.co.valdavio.regionals.R;
import nz.co.valdavio.regionals.data.model.RegAssignment;
import nz.co.valdavio.regionals.manager.RegApplication;
import nz.co.valdavio.regionals.manager.RegGAHelper;

public class RegAssignmentsAddTextActivity extends Activity {

	private static final String ASSIGNMENT_EXTRA = "assignmentextra";
	private RegAssignment mAssignment;
	private EditText summaryText;
	
	/**
	 * Takes an Activity because it launches for a result under ADD_TEXT_REQUEST_CODE, which the
	 * add-content screen checks for.
	 */
	public static void pushActivity(Activity context, RegAssignment assignment) {
		Intent intent = new Intent(context, RegAssignmentsAddTextActivity.class);
		if(assignment != null) {
			intent.putExtra(ASSIGNMENT_EXTRA, assignment);
		}
		context.startActivityForResult(intent, RegAssignmentsAddContentActivity.ADD_TEXT_REQUEST_CODE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reg_assignments_add_text_activity);
		
		final RegApplication application = (RegApplication) getApplication();
		
		// Go for the GA tracker
		final RegGAHelper tracker = application.getTrackerHelper(this);
		if(tracker != null) {
			tracker.trackPageViewAssignmentsAddText();
		}
		
		// Set first so that any exit other than submit reports a cancellation.
		setResult(Activity.RESULT_CANCELED);
				
		Intent startingIntent = getIntent();
		
		// Dereferenced without a check, so the caller must always pass an assignment; the
		// add-content screen always has a non-null one.
		mAssignment = (RegAssignment) startingIntent.getSerializableExtra(ASSIGNMENT_EXTRA);
		
		summaryText = (EditText) findViewById(R.id.summaryText);
		
		if(mAssignment.userStory != null) {
			summaryText.setText(mAssignment.userStory + "\n");
		}
		
		Button submitButton = (Button) findViewById(R.id.submitButton);
		submitButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				submit();
			}
		});
		
		Button cancelButton = (Button) findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				finish();							
			}
		});
	}

	private void submit() {
		
		// Overwrites the text with exactly what is in the field, including an empty string if it
		// was cleared.
		mAssignment.userStory = summaryText.getText().toString();
		
		Intent submittingIntent = new Intent();
		submittingIntent.putExtra(ASSIGNMENT_EXTRA, mAssignment);
		setResult(RESULT_OK, submittingIntent);
		finish();		
	}

}
