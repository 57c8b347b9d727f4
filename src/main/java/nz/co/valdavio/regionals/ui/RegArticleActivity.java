/*
 * Shows a paged, swipeable view of a list of stories, starting at a chosen index, with a sliding
 * drawer and a Report button. The story list and start index arrive as intent extras from
 * PushStoryViewWithStories, or from the saved state after a recreate. onCreate hands the list to
 * the inherited paginator. It then finds the drawer fragment, sets the drawer's handle text, and
 * wires the Report menu, which opens the assignments list or a blank add-content screen. A restart
 * notification sends the user back to the home screen, and onDestroy unregisters the observers
 * that onCreate relies on.
 */
package nz.co.valdavio.regionals.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;

import nz.co.valdavio.regionals.R;
import nz.co.valdavio.regionals.data.model.RegStory;
import nz.co.valdavio.regionals.manager.RegApplication;
import nz.co.valdavio.regionals.manager.RegGAHelper;
import nz.co.valdavio.regionals.ui.assignments.RegAssignmentsAddContentActivity;
import nz.co.valdavio.regionals.ui.assignments.RegAssignmentsListActivity;
import nz.co.valdavio.regionals.ui.fragments.RegArticleFragment;
import nz.co.valdavio.regionals.ui.fragments.RegSlidingDrawerFragment;
import nz.co.valdavio.regionals.util.SmudgeAndroidHelper;
import nz.co.valdavio.regionals.util.SmudgeAndroidNotificationCenter;
import nz.co.valdavio.regionals.util.pagination.SmudgePaginatorActivity;

public class RegArticleActivity extends SmudgePaginatorActivity<RegArticleFragment> implements SmudgeAndroidNotificationCenter.NotificationCenterObserver {

	/**
	 * Read by onCreate from the intent or saved state; must be non-null, since its size is taken
	 * without a check.
	 */
	public ArrayList<RegStory> stories;
	public int startingIndex = 0;
	private static final String STARTING_INDEX_EXTRA = "startingindexextra";
	private static final String STORIES_ARRAY_EXTRA = "storiesarrayextra";

	private RegSlidingDrawerFragment mSliderFragment;
	private Button mReportButton;
	
	/**
	 * Starts the activity from any Context; the list goes in as a Serializable extra, so RegStory
	 * must be serializable for the intent to carry it.
	 */
	public static void PushStoryViewWithStories(Context context, ArrayList<RegStory> stories, int startingIndex) {

		Intent intent = new Intent(context, RegArticleActivity.class);
		intent.putExtra(STARTING_INDEX_EXTRA, startingIndex);
		intent.putExtra(STORIES_ARRAY_EXTRA, stories);
		
		context.startActivity(intent);		
	}

	public void onBackPressed() {
		// If the drawer was open, back only closes it; the activity stays.
		if(mSliderFragment.closeIfOpen()) {
			return;
		}
		else {
			super.onBackPressed();			
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable(STORIES_ARRAY_EXTRA, stories);
		// Saves the page currently shown, not the original start index, under the start-index key,
		// so a recreate reopens on the same page.
		outState.putInt(STARTING_INDEX_EXTRA, mCurrentIndex);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		final RegApplication application = (RegApplication) getApplication();
		
		// Go for the GA tracker
		final RegGAHelper tracker = application.getTrackerHelper(this);
		if(tracker != null) {
			tracker.trackPageViewArticle();
		}
		
		// Saved state takes priority over the launching intent, so the page the user was on after
		// rotation wins over the original start index.
		if(savedInstanceState != null) {
			startingIndex = savedInstanceState.getInt(STARTING_INDEX_EXTRA, 0);
			stories = (ArrayList<RegStory>) savedInstanceState.getSerializable(STORIES_ARRAY_EXTRA);
		}
		else {
			Intent intent = getIntent();
			startingIndex = intent.getIntExtra(STARTING_INDEX_EXTRA, 0);
			stories = (ArrayList<RegStory>) intent.getSerializableExtra(STORIES_ARRAY_EXTRA);
		}
		
		setShouldStealHorizontalTouches(true);
		
		// Three separate fragment instances share the same story list; the page count passed in is
		// stories.size().
		setup(new RegArticleFragment(this, stories), new RegArticleFragment(this, stories), new RegArticleFragment(this, stories), null, stories.size(), startingIndex, true, 10);
		
		setContentView(R.layout.reg_article_activity);
		
		SmudgeAndroidNotificationCenter.addObserver(this, RegApplication.APPLICATION_RESTART_NOTIFICATION,  new SmudgeAndroidNotificationCenter.MethodToRun() {
			public void run(String notificationName, Object extraData) {		
				
				// Finish this activity
				
				final Intent homeScreenIntent = new Intent(RegArticleActivity.this, RegHomeScreenActivity.class);
				// CLEAR_TOP brings an existing home screen instance forward and finishes every
				// activity above it in the task, which is how this screen is closed.
				homeScreenIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				RegArticleActivity.this.startActivity(homeScreenIntent);
				
			}
		});
		
		// Only valid after setContentView, since the fragment comes from the inflated layout.
		mSliderFragment = (RegSlidingDrawerFragment)getSupportFragmentManager().findFragmentById(R.id.sliderFragment);		
		mSliderFragment.setup(true);
		
		// force the slider's text to be updated
		updateSliderHandleText(startingIndex, stories.size());
		
		mReportButton = (Button) findViewById(R.id.reportButton);
		Drawable cameraDrawable = getResources().getDrawable(R.drawable.camera_image);
		// Bounds are in pixels and fixed, so the icon size does not follow screen density, unlike
		// the 5dp padding below.
		cameraDrawable.setBounds(0, 0, 27, 20);
		mReportButton.setCompoundDrawables(cameraDrawable, null, null, null);
		mReportButton.setCompoundDrawablePadding(SmudgeAndroidHelper.dpToPixels(this, 5));
		mReportButton.setOnClickListener(new View.OnClickListener() {	
			
			public void onClick(View v) {
				String[] items = new String[] {
						"Assignments",
				        "Send a tip"
				    };
				new AlertDialog.Builder(RegArticleActivity.this)
				        .setItems(items, new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int item) {
				            	                                
				            	// Index 0 is "Assignments"; any other choice is "Send a tip".
				            	if(item == 0) {
				            		RegAssignmentsListActivity.pushActivity(RegArticleActivity.this);
				            	}
				            	else {
				            		
				            		if(tracker != null) {
				            			tracker.trackSendATip();
				            		}
				            		
				            		// A null assignment makes the add-content screen start from a
				            		// new, empty assignment.
				            		RegAssignmentsAddContentActivity.pushActivity(RegArticleActivity.this, null);
				            	}
				            	
				    
				            }
				        }).setTitle("Report").create().show();
			}
		});
		
		mReportButton.setVisibility(View.VISIBLE);
		
	}
	
	@Override
	protected void onDestroy() {
		
		// Unregistering stops restart notifications from reaching a destroyed activity.
		SmudgeAndroidNotificationCenter.removeObserver(this);
		
		if(mSliderFragment != null) {
			SmudgeAndroidNotificationCenter.removeObserver(mSliderFragment);
		}
		
		mSliderFragment = null;
		
		super.onDestroy();
	}
	
	/**
	 * Guarded because the fragment is null before onCreate looks it up and after onDestroy clears
	 * it.
	 */
	public void updateSliderHandleText(int startPageLabelIndex, int maxPages) {
		
		if(mSliderFragment != null) {
			mSliderFragment.updateSliderHandleText(startPageLabelIndex, maxPages);
		}
		
	}
}
