/*
 * Shows the assignments downloaded from the server and opens the add-content screen for the one
 * the user taps. onCreate tracks the page view, sets the header image and calls
 * beginAssignmentsRequest. Its background task fetches the list and passes it to dataReceived on
 * the main thread. dataReceived either shows an alert that closes the screen (for a null or empty
 * list) or binds the list to RegAssignmentsListAdapter. In each case it hides the progress bar.
 * The list and progress fields are set in onCreate before the request starts, because dataReceived
 * uses both.
 */
package nz.co.valdavio.regionals.ui.assignments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import nz.co.valdavio.regionals.R;
import nz.co.valdavio.regionals.data.model.RegAssignment;
import nz.co.valdavio.regionals.data.model.RegConfig;
import nz.co.valdavio.regionals.manager.RegAPIManager;
import nz.co.valdavio.regionals.manager.RegApplication;
import nz.co.valdavio.regionals.manager.RegGAHelper;
import nz.co.valdavio.regionals.util.HttpClients;
import nz.co.valdavio.regionals.util.SmudgeAndroidHelper;

import org.apache.http.client.HttpClient;

public class RegAssignmentsListActivity extends Activity {
	
	private ListView list;
	private ProgressBar progress;
	
	/**
	 * Started without a request code, so nothing is returned to the caller.
	 */
	public static void pushActivity (Context context){
		Intent intent = new Intent(context, RegAssignmentsListActivity.class);
		context.startActivity(intent);
	}
	
	/**
	 * Downloads on a background thread; onPostExecute runs on the main thread, which is where
	 * dataReceived touches the views.
	 */
	private void beginAssignmentsRequest(){
		AsyncTask<Void, Void, ArrayList<RegAssignment>> task = new AsyncTask<Void, Void, ArrayList<RegAssignment>>(){
			
			@Override
			protected ArrayList<RegAssignment> doInBackground(Void... arg0) {
				HttpClient httpclient = HttpClients.createHttpClient("nz.co.valdavio.regionals", "1.0");
				return RegAPIManager.downloadAssignments(RegAssignmentsListActivity.this, httpclient);
			}
			
			@Override
			protected void onPostExecute(ArrayList<RegAssignment> result) {
				dataReceived(result);
				super.onPostExecute(result);
			}
		};
		task.execute((Void)null);
	}
	
	@SuppressWarnings("deprecation")
	private void dataReceived(ArrayList<RegAssignment> data){
		// The download can finish after the user has left, so an activity that is already
		// finishing gets no dialog or adapter.
		if (isFinishing())
			return;
		
		// Null is treated as a connection failure and an empty list as "nothing available". Both
		// alerts are non-cancelable and finish the activity on OK, so the user never stays on an
		// empty list.
		if (data == null){
			new AlertDialog.Builder(this).setTitle("There was a problem with the connection")
			.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).setCancelable(false).create().show();
		} else if (data.size() == 0){
			new AlertDialog.Builder(this).setTitle("No assignments are available at this time")
			.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).setCancelable(false).create().show();
		}else {
			
			// Declared final so the click listener can look up the tapped row through the same
			// adapter.
			final RegAssignmentsListAdapter adapter = new RegAssignmentsListAdapter(this, data);
			list.setAdapter(adapter);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
					
					// The position maps straight into the downloaded list, because the adapter
					// adds no header rows.
					RegAssignment assign = (RegAssignment)adapter.getItem(position);
					
					RegApplication app = ((RegApplication)getApplication());
					RegGAHelper ga = app.getTrackerHelper(RegAssignmentsListActivity.this);
					if (ga!=null)
						ga.trackAssignmentSelected(assign.title);
					
					RegAssignmentsAddContentActivity.pushActivity(RegAssignmentsListActivity.this, assign);
				}
			});
		}
		
		//Hide progress
		progress.setVisibility(View.GONE);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reg_assignments_list_activity);
		
		RegApplication app = ((RegApplication)getApplication());
		RegGAHelper ga = app.getTrackerHelper(this);
		if (ga!=null)
			ga.trackPageViewAssignmentsList();
		
		list = (ListView)findViewById(R.id.assignmentsList);
		progress = (ProgressBar)findViewById(R.id.progress);
		
		final ImageView headerImage = (ImageView)findViewById(R.id.titleImage);
		final int orientation = SmudgeAndroidHelper.getScreenOrientation(this);
		String headerImageKey = RegConfig.IMGHEADER;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE)
			headerImageKey = RegConfig.IMGHEADERLANDSCAPE;
		final Bitmap bitmap = RegConfig.theConfig.getConfigImageSynchronous(headerImageKey);
		headerImage.setImageBitmap(bitmap);
		
		beginAssignmentsRequest();
	}
	
	/**
	 * Wraps the downloaded list without copying it; getCount and getItem read straight from it.
	 */
	private static class  RegAssignmentsListAdapter extends BaseAdapter{

		private Context mContext;
		private ArrayList<RegAssignment> mAssignments;
		
		public RegAssignmentsListAdapter (Context context, ArrayList<RegAssignment> assignments){
			mAssignments = assignments;
			mContext = context;
		}
		
		@Override
		public int getCount() {
			return mAssignments.size();
		}

		@Override
		public Object getItem(int position) {
			return mAssignments.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Item ids are not used; every row reports 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			
			// A recycled row is reused as it is; a new one is inflated only when there is nothing
			// to reuse.
			if (view == null){
				view = LayoutInflater.from(mContext).inflate(R.layout.reg_assignment_adapter_cell, null);
				
			} 
			
			TextView title = (TextView)view.findViewById(R.id.title);
			TextView caption = (TextView)view.findViewById(R.id.caption);
			
			RegAssignment assignment = mAssignments.get(position);
			
			// Title and summary are set on every call because a recycled row still shows the
			// previous assignment's text.
			title.setText(assignment.title);
			caption.setText(assignment.summary);
			
			return view;
		}

	}
	
	

}
