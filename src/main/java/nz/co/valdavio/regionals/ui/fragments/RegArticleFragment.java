/*
 * Shows one story at a time from a list in a WebView, as a page of a paginated fragment. The page
 * position is kept in mLastPosition. onCreateView sets it to 0, and onResume, onPositionChanged
 * and a finished image download all call loadStory with a position. loadStory records the story in
 * RegManager, starts fetching its image if the memory cache lacks it, and renders the story HTML.
 * The animation callbacks report swipes and views to the tracker and push "n of total" text to the
 * owning activity.
 */
package nz.co.valdavio.regionals.ui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.ArrayList;

import nz.co.valdavio.regionals.R;
import nz.co.valdavio.regionals.data.model.RegSection;
import nz.co.valdavio.regionals.data.model.RegStory;
import nz.co.valdavio.regionals.manager.RegApplication;
import nz.co.valdavio.regionals.manager.RegGAHelper;
import nz.co.valdavio.regionals.manager.RegManager;
import nz.co.valdavio.regionals.ui.RegArticleActivity;
import nz.co.valdavio.regionals.util.SmudgeAndroidHelper;
import nz.co.valdavio.regionals.util.SmudgeAppWideBitmapCache;
import nz.co.valdavio.regionals.util.pagination.SmudgePaginatedFragment;

public class RegArticleFragment extends SmudgePaginatedFragment implements
		SmudgeAppWideBitmapCache.ImageLoadListener {

	/**
	 * Stories paged through, indexed by page position; null when the framework builds the fragment
	 * with the no-arg constructor, and then loadStory does nothing.
	 */
	private ArrayList<RegStory> mStories;
	private RegArticleActivity mContext;
	private WebView mWebview;
	/**
	 * Index of the story last loaded; -1 until onCreateView sets it to 0, and onResume only loads
	 * when it is not -1.
	 */
	private int mLastPosition = -1;

	/**
	 * Bridge handed to page scripts under the name "AndroidFunction"; showToast uses the context
	 * given here, while openAndroidDialog uses the fragment's activity field.
	 */
	public class MyJavaScriptInterface {
		Context mContext;

		MyJavaScriptInterface(Context c) {
			mContext = c;
		}

		// method to show toast
		@JavascriptInterface
		public void showToast(String toast) {
			Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
		}

		// Opens a dialog; this is called from JS
		@JavascriptInterface
		public void openAndroidDialog() {
			AlertDialog.Builder myDialog = new AlertDialog.Builder(RegArticleFragment.this.mContext);
			myDialog.setTitle("DANGER!");
			myDialog.setMessage("You can do what you want!");
			myDialog.setPositiveButton("ON", null);
			myDialog.show();
		}
	}

	/**
	 * Called by the bitmap cache when a download started in loadStory ends; a non-null image
	 * re-renders the story at mLastPosition, while a null result leaves the page as it is.
	 */
	@Override
	public void loaded(Bitmap image, String tag,String name) {
		// if it's loaded then load the story again...
		if (image != null) {
			loadStory(mLastPosition);
		}
	}

	// use a default constructor as this is used by the android framework...
	public RegArticleFragment() {

	}

	/**
	 * The activity given here is used for the app directory, image downloads, slider text and
	 * tracking.
	 */
	public RegArticleFragment(RegArticleActivity context,
			ArrayList<RegStory> stories) {
		mStories = stories;
		mContext = context;
	}

	private void loadStory(int position) {
		if (mStories != null) {
			RegStory currentStory = mStories.get(position);
			RegManager.setCurrentStory(currentStory);
			mLastPosition = position;

			// The image is only fetched when the story has a link and no bitmap for its name is in
			// memory; this fragment is passed as listener, so loaded() runs on completion.
			if (currentStory.imageLink != null) {

				Bitmap b = SmudgeAppWideBitmapCache
						.loadImageFromMemoryCacheSynchronous(currentStory.imageName);
				if (b == null) {
					SmudgeAppWideBitmapCache
							.downloadImageFromUrlAsynchronous(mContext,
									currentStory.imageLink,
									currentStory.imageName, true, true, 0,
									false, this);
				}
			}

			// The base URL is the app's appcache directory, so relative references in the story
			// body resolve to local files.
			String path = SmudgeAndroidHelper.getAppdir(mContext) + "appcache/";
			
	
			mWebview.loadDataWithBaseURL("file://" + path, currentStory.mainStoryBody, "text/html", "UTF-8", null);

			// A new client is set on every load, replacing the previous one; once the page
			// finishes it calls the page's place_ads() script function.
			mWebview.setWebViewClient(new WebViewClient() {

				@Override
				public void onPageFinished(WebView view, String url) {
					mWebview.loadUrl("javascript:place_ads()");
				}
			});

		}

	}

	/**
	 * Configures the WebView for scripts and file access and resets the position to 0, so the
	 * first onResume loads the first story.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View inflate = inflater.inflate(R.layout.reg_article_fragment, null);

		mWebview = (WebView) inflate.findViewById(R.id.webview);
		mWebview.setHorizontalScrollBarEnabled(false);
		mWebview.getSettings().setJavaScriptEnabled(true);
		mWebview.getSettings().setPluginsEnabled(true);
		mWebview.getSettings().setAllowFileAccess(true);

		MyJavaScriptInterface myJavaScriptInterface = new MyJavaScriptInterface(
				getActivity());
		// Before Jelly Bean MR1 the story's script could reach every public method of the bridge
		// through reflection; from then on only the annotated methods are exposed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			mWebview.addJavascriptInterface(myJavaScriptInterface,
					"AndroidFunction");
		}

		mLastPosition = 0;

		return inflate;
	}

	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Re-renders the current story on every resume, which also re-checks its image.
	 */
	public void onResume() {
		if (mLastPosition != -1) {
			loadStory(mLastPosition);
		}
		super.onResume();
	}

	private void updateSliderHandleText(int position) {
		mContext.updateSliderHandleText(position, mStories.size());
	}

	/**
	 * Reports the swipe away using the story at mLastPosition, the one last loaded.
	 */
	@Override
	public void onAnimatedFrom(int navigationDirection) {

		RegApplication application = (RegApplication) mContext
				.getApplication();

		RegSection currentSection = RegManager.getCurrentSection(mContext);
		RegStory currentStory = mStories.get(mLastPosition);

		RegGAHelper trackerHelper = application.getTrackerHelper(mContext);

		if (trackerHelper != null) {
			trackerHelper.trackArticleSwiped(currentSection.title,
					currentStory.headline);
		}
	}

	/**
	 * Reports a view of the story at the target position, read directly from the list.
	 */
	@Override
	public void onAnimatedTo(int navigationDirection, int position) {

		RegApplication application = (RegApplication) mContext
				.getApplication();

		RegSection currentSection = RegManager.getCurrentSection(mContext);
		RegStory currentStory = mStories.get(position);

		RegGAHelper trackerHelper = application.getTrackerHelper(mContext);

		if (trackerHelper != null) {
			trackerHelper.trackArticleViewed(currentSection.title,
					currentStory.headline);
		}
	}

	@Override
	public void onBeganAnimatingFrom(int navigationDirection) {
	}

	/**
	 * Updates the handle text as soon as the animation starts, before the page settles.
	 */
	@Override
	public void onBeganAnimatingTo(int navigationDirection, int position) {

		updateSliderHandleText(position);
	}

	@Override
	public void onDraggingBegan() {
	}

	@Override
	public void onDraggingEnded(boolean isNavigating, int navigationDirection) {
	}

	@Override
	public void onFling(int navigationDirection) {
	}

	/**
	 * Loading the new story also moves mLastPosition to it.
	 */
	@Override
	public void onPositionChanged(int newPosition) {
		loadStory(newPosition);
	}
}
