/*
 * Runs a sliding drawer whose handle shows the current section title and an "n of total" counter,
 * and whose list holds the sections followed by fixed reporting rows. onCreateView only finds the
 * views. setup must be called afterwards to colour the handle, install the list adapter and click
 * handling, and register notification observers for section changes and the header and footer
 * images. Optionally it also slides the header bar with the drawer. onDestroy removes this
 * fragment's observers and nulls mContext, which the asynchronous callbacks check before touching
 * views.
 */
package nz.co.valdavio.regionals.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import nz.co.valdavio.regionals.R;
import nz.co.valdavio.regionals.data.RegDatabaseHelper;
import nz.co.valdavio.regionals.data.model.RegConfig;
import nz.co.valdavio.regionals.data.model.RegSection;
import nz.co.valdavio.regionals.manager.RegApplication;
import nz.co.valdavio.regionals.manager.RegGAHelper;
import nz.co.valdavio.regionals.manager.RegManager;
import nz.co.valdavio.regionals.ui.RegHomeScreenActivity;
import nz.co.valdavio.regionals.ui.assignments.RegAssignmentsAddContentActivity;
import nz.co.valdavio.regionals.ui.assignments.RegAssignmentsListActivity;
import nz.co.valdavio.regionals.util.SmudgeAndroidHelper;
import nz.co.valdavio.regionals.util.SmudgeAndroidNotificationCenter;

public class RegSlidingDrawerFragment extends Fragment implements
		SmudgeAndroidNotificationCenter.NotificationCenterObserver {

	private SlidingDrawer mDrawer;
	private LinearLayout mHandle;
	private ListView mContent;
	/**
	 * Null after onDestroy; the click, image and drawer callbacks skip their work when it is null.
	 */
	private Activity mContext;

	private ImageView mHandleImage;
	private ImageView mTitleImage;

	/**
	 * Covers the fragment and swallows taps until setup hides it.
	 */
	private View mBlockerView;
	private View mHeaderBar;
	private View mMainView;

	/**
	 * Set to true by setup.
	 */
	public boolean mIsSetup = false;

	private TextView mLeftText;
	private TextView mRightText;

	/**
	 * Returns true only when the drawer exists and was open, in which case its closing animation
	 * has been started.
	 */
	public boolean closeIfOpen() {
		boolean isClosing = false;

		if (mDrawer != null) {
			if (mDrawer.isOpened()) {
				isClosing = true;
				mDrawer.animateClose();
			}
		}
		return isClosing;
	}

	/**
	 * Nulling mContext first turns any late image or drawer callback into a no-op.
	 */
	public void onDestroy() {
		mContext = null;
		SmudgeAndroidNotificationCenter.removeObserver(this);
		super.onDestroy();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mMainView = inflater.inflate(R.layout.reg_sliding_draw_fragment, null);
		mDrawer = (SlidingDrawer) mMainView.findViewById(R.id.drawer);
		mHandle = (LinearLayout) mMainView.findViewById(R.id.handle);
		mContent = (ListView) mMainView.findViewById(R.id.content);
		mLeftText = (TextView) mMainView.findViewById(R.id.handle_left_text);
		mRightText = (TextView) mMainView.findViewById(R.id.handle_right_text);

		mHandleImage = (ImageView) mMainView.findViewById(R.id.handleImage);
		mBlockerView = mMainView.findViewById(R.id.blockerView);
		mHeaderBar = mMainView.findViewById(R.id.headerBar);
		mTitleImage = (ImageView) mMainView.findViewById(R.id.titleImage);

		mContext = getActivity();

		// The empty listener consumes taps so they do not reach the views underneath the blocker.
		mBlockerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// intercept the touch
			}
		});

		return mMainView;
	}

	/**
	 * Needs onCreateView to have run, since it uses the views found there; each call registers the
	 * observers again.
	 */
	public void setup(boolean animateHeader) {
		mIsSetup = true;

		// The first three entries are used as the red, green and blue components.
		int[] color = RegConfig.theConfig.getColor();

		mHandle.setBackgroundColor(Color.rgb(color[0], color[1], color[2]));

		RegSection currentSection = RegManager.getCurrentSection(mContext);

		if (currentSection != null) {

			mLeftText.setText(currentSection.title);
		}

		// On each section change the title is read again from RegManager rather than taken from
		// the notification data.
		SmudgeAndroidNotificationCenter.addObserver(this,
				RegManager.SECTION_CHANGED_NOTIFICATION,
				new SmudgeAndroidNotificationCenter.MethodToRun() {
					@Override
					public void run(String notificationName, Object extraData) {
						RegSection currentSection = RegManager
								.getCurrentSection(mContext);
						mLeftText.setText(currentSection.title);
					}
				});

		mContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {

				if (mContext != null) {

					RegApplication application = (RegApplication) mContext
							.getApplication();
					RegGAHelper trackerHelper = application
							.getTrackerHelper(mContext);

					SlidingDrawAdapter adapter = (SlidingDrawAdapter) mContent
							.getAdapter();
					
					// The view type sorts section, header and button rows; button rows are then
					// told apart by item type.
					int itemViewType = adapter.getItemViewType(position);

					if (itemViewType == SlidingDrawAdapter.SECTION_CELL_TYPE) {

						mDrawer.animateClose();
						
						// Away from the home screen, the current activity finishes and the home
						// screen is started with CLEAR_TOP; the section is still set afterwards.
						if (!mContext.getClass().equals(RegHomeScreenActivity.class)) {

							mContext.finish();

							Intent intent = new Intent(mContext,
									RegHomeScreenActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						} 
						
						// Section rows occupy positions 0 to size-1, so the position indexes
						// mSections directly.
						RegSection section = adapter.mSections.get(position);
						// The previous id is read before the new section is set, so tapping the
						// section that is already current records no change.
						String previousSectionId = RegManager.getCurrentSectionId();
						RegManager.setCurrentSection(section);

						if (section != null) {

							if (!section.id.equals(previousSectionId)) {
								if (trackerHelper != null) {
									trackerHelper
											.trackSectionChanged(section.title);
								}
							}
						}
					} else if (itemViewType == SlidingDrawAdapter.HEADER_CELL_TYPE) {
						// do nothing, it's a header cell (hopefully it
						// doesn't ever get here because the user can't
						// click it).
					} else {

						int itemType = adapter.getItemType(position);

						if (itemType == SlidingDrawAdapter.ASSIGNMENTS) {

							RegAssignmentsListActivity.pushActivity(mContext);

						} else if (itemType == SlidingDrawAdapter.SEND_A_TIP) {
							if (trackerHelper != null) {
								trackerHelper.trackSendATip();
							}
							RegAssignmentsAddContentActivity.pushActivity(
									mContext, null);
						}
					}
				}
			}
		});

		mContent.setAdapter(new SlidingDrawAdapter(mContext));

		// The call returns the notification key under which the footer bitmap arrives as
		// extraData.
		String notificationKey = RegConfig.theConfig
				.getConfigImageAsynchronous(RegConfig.IMGFOOTER);
		SmudgeAndroidNotificationCenter.addObserver(this, notificationKey,
				new SmudgeAndroidNotificationCenter.MethodToRun() {
					@Override
					public void run(String notificationName, Object extraData) {
						if (mContext != null) {
							final Bitmap b = (Bitmap) extraData;
							if (b != null) {
								mHandleImage.setImageBitmap(b);
							}
						}
					}
				});

		// Landscape screens request a separate header image.
		String key = RegConfig.IMGHEADER;

		if (SmudgeAndroidHelper.getScreenOrientation(mContext) == Configuration.ORIENTATION_LANDSCAPE) {
			key = RegConfig.IMGHEADERLANDSCAPE;
		}

		notificationKey = RegConfig.theConfig.getConfigImageAsynchronous(key);

		SmudgeAndroidNotificationCenter.addObserver(this, notificationKey,
				new SmudgeAndroidNotificationCenter.MethodToRun() {
					@Override
					public void run(String notificationName, Object extraData) {
						if (mContext != null) {
							Bitmap b = (Bitmap) extraData;
							mTitleImage.setImageBitmap(b);
						}
					}
				});

		mBlockerView.setVisibility(View.GONE);

		// With animation on, the header bar starts hidden. Closing slides it from 0 to -45dp, and
		// fill-after keeps it there. Opening slides it from -45dp back to 0 and records that the
		// chooser was opened.
		if (animateHeader == true) {
			/**
			 * Animations
			 */

			mHeaderBar.setVisibility(View.GONE);

			// add listeners for the sliding draw to open/close the actionbar.
			mDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {

				@Override
				public void onDrawerClosed() {
					if (mContext != null) {
						TranslateAnimation animation = new TranslateAnimation(
								0.0f, 0.0f, 0.0f,
								SmudgeAndroidHelper.dpToPixels(mContext, -45));
						animation.setFillAfter(true);
						animation.setDuration(250);
						mHeaderBar.setVisibility(View.VISIBLE);
						mHeaderBar.startAnimation(animation);
					}
				}
			});

			mDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {

				public void onDrawerOpened() {
					if (mContext != null) {
						TranslateAnimation animation = new TranslateAnimation(
								0f, 0.0f,
								SmudgeAndroidHelper.dpToPixels(mContext, -45),
								0.0f);
						animation.setFillAfter(true);
						animation.setDuration(250);
						mHeaderBar.setVisibility(View.VISIBLE);
						mHeaderBar.startAnimation(animation);

						RegApplication application = (RegApplication) mContext
								.getApplication();

						RegGAHelper trackerHelper = application
								.getTrackerHelper(mContext);
						if (trackerHelper != null) {
							trackerHelper.trackSectionChooserOpened();
						}
					}
				}
			});
		}
	}

	/**
	 * Lists the sections first, then fixed rows, and caches section images by position.
	 */
	private class SlidingDrawAdapter extends BaseAdapter implements
			SmudgeAndroidNotificationCenter.NotificationCenterObserver {

		/**
		 * Three view types, matching getViewTypeCount so the ListView recycles rows only within a
		 * type.
		 */
		private static final int SECTION_CELL_TYPE = 0;
		private static final int HEADER_CELL_TYPE = 1;
		private static final int BUTTON_CELL_TYPE = 2;

		/**
		 * These item types reuse the numbers of the view types; for section rows getItemType
		 * returns SECTION_CELL_TYPE (0), so item types only tell apart rows after the sections.
		 */
		private static final int REPORTING_HEADER = 0;
		private static final int SEND_A_TIP = 1;
		private static final int ASSIGNMENTS = 2;
		private static final int SETTINGS_HEADER = 3;
		private static final int FONT_SIZE = 4;

		private ArrayList<RegSection> mSections;
		/**
		 * Keyed by list position, filled as section images arrive.
		 */
		private HashMap<Integer, Bitmap> mImageCache;

		private Context mContext;

		public SlidingDrawAdapter(Context context) {
			mImageCache = new HashMap<Integer, Bitmap>();
			mContext = context;
			// Sections are read once here; the adapter never reloads them.
			mSections = RegDatabaseHelper.retrieveAllSections(context);
		}

		@Override
		public int getCount() {
			// With 5 sections the count is 8: positions 0-4 are sections, 5 is the Reporting
			// header, 6 Send a tip and 7 Assignments, so positions from size+3 on are never
			// requested.
			return mSections.size() + 3;// a cell per section and the always
										// displayer buttons
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		/**
		 * Maps a position to an item type.
		 */
		private int getItemType(int position) {

			int itemType = REPORTING_HEADER;

			if (position < mSections.size()) {
				itemType = SECTION_CELL_TYPE;
			} else {
				if (position == mSections.size()) {
					itemType = REPORTING_HEADER;
				} else if (position == mSections.size() + 1) {
					itemType = SEND_A_TIP;
				} else if (position == mSections.size() + 2) {
					itemType = ASSIGNMENTS;
				} else if (position == mSections.size() + 3) {
					itemType = SETTINGS_HEADER;
				} else {
					itemType = FONT_SIZE;
				}
			}

			return itemType;
		}

		/**
		 * Maps a position to one of the three view types; positions past size+2 fall into the last
		 * branch.
		 */
		@Override
		public int getItemViewType(int position) {
			int type = SECTION_CELL_TYPE;
			
			if (position < mSections.size()) {
				type = SECTION_CELL_TYPE;
			} else if (position == mSections.size()) {
				type = HEADER_CELL_TYPE;
			} else if (position == mSections.size() + 1) {
				type = BUTTON_CELL_TYPE;
			} else if (position == mSections.size() + 2) {
				type = BUTTON_CELL_TYPE;
			} else if (position == mSections.size() + 3) {
				type = HEADER_CELL_TYPE;
			} else {
				type = BUTTON_CELL_TYPE;
			}
			return type;
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup vparent) {
			int type = getItemViewType(position);
			int itemType = getItemType(position);

			Context context = mContext;

			// A recycled view always comes from a row of the same view type, so only a null view
			// needs inflating.
			if (convertView == null) {

				LayoutInflater inflater = LayoutInflater.from(context);

				if (type == SECTION_CELL_TYPE) {
					convertView = inflater.inflate(
							R.layout.reg_section_adapter_section_cell, null);
				} else if (type == HEADER_CELL_TYPE) {
					convertView = inflater.inflate(
							R.layout.reg_section_adapter_header_cell, null);
				} else {
					convertView = inflater.inflate(
							R.layout.reg_section_adapter_button_cell, null);
				}
			}

			final TextView text = (TextView) convertView.findViewById(R.id.text);

			if (type == SECTION_CELL_TYPE) {

				RegSection regSection = mSections.get(position);
				final ImageView image = (ImageView) convertView
						.findViewById(R.id.image);
				text.setText(regSection.title);

				// see if we have the image for this section cached already...
				// The tag marks which row the image view shows now, so a late image for a row it
				// showed before is not drawn.
				image.setTag(position);
				// A cached bitmap is drawn at once; otherwise the reused view is cleared and an
				// observer waits for the section's image.
				Bitmap b = mImageCache.get(position);
				if (b != null) {
					image.setImageBitmap(b);
				} else {
					image.setImageBitmap(null);
					String notificationKey = regSection
							.getSectionImageAsynchronous(mContext);

					SmudgeAndroidNotificationCenter.addObserver(this,
							notificationKey, new SmudgeAndroidNotificationCenter.MethodToRun() {
								@Override
								public void run(String notificationName,
										Object extraData) {

									Bitmap b = (Bitmap) extraData;

									if (b != null) {
										if (image.getTag().equals(position)) {
											image.setImageBitmap(b);
										}
										// The bitmap is cached even when the row now shows another
										// position, so the next getView for this position draws it
										// directly.
										mImageCache.put(position, b);
									}
								}
							});
				}
			} else if (type == HEADER_CELL_TYPE) {
				// Header rows are labelled by item type: REPORTING_HEADER gets "Reporting", any
				// other header "Settings".
				if (itemType == REPORTING_HEADER) {
					text.setText("Reporting");
				} else {
					text.setText("Settings");
				}
			} else {
				if (itemType == SEND_A_TIP) {
					text.setText("Send a tip");
				} else if (itemType == ASSIGNMENTS) {
					text.setText("Assignments");
				} else if (itemType == FONT_SIZE) {
					text.setText("Font Size");
				}
			}
			return convertView;
		}
	}

	/**
	 * Turns the zero-based position into a one-based count: position 2 of 10 shows "3 of 10".
	 */
	public void updateSliderHandleText(int position, int total) {
		mRightText.setText((position + 1) + " of " + (total));
	}
}
