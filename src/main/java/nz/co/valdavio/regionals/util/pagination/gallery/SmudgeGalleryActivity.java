/*
 * Opens a paged view of images. pushGalleryWithUrls packs the url list and title into an intent,
 * and onCreate reads them back and hands page fragments and a title overlay to the paginator base
 * class.
 */
package nz.co.valdavio.regionals.util.pagination.gallery;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import nz.co.valdavio.regionals.util.pagination.SmudgePaginatorActivity;

/**
 * Pages through the images at a list of urls, with the page number and title over them.
 */
public class SmudgeGalleryActivity extends SmudgePaginatorActivity<SmudgeGalleryFragment>
{
	/**
	 * Extra keys shared by the intent written in pushGalleryWithUrls and the one read in onCreate.
	 */
	private static final String URLS_EXTRA = "urlsextra";
	private static final String TITLE_EXTRA = "titleextra";

	public static void pushGalleryWithUrls(Context context, ArrayList<String> urls, String title)
	{
		Intent intent = new Intent(context, SmudgeGalleryActivity.class);
		intent.putExtra(URLS_EXTRA, urls);
		intent.putExtra(TITLE_EXTRA, title);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The url extra must be present: without it urls is null and urls.size() below throws.
		ArrayList<String> urls = getIntent().getStringArrayListExtra(URLS_EXTRA);
		// The three page fragments share one url list, and each picks its url by the position it
		// is given.
		setup(new SmudgeGalleryFragment(urls), new SmudgeGalleryFragment(urls), new SmudgeGalleryFragment(urls),
				SmudgeGalleryOverlayFragment.newInstance(getIntent().getStringExtra(TITLE_EXTRA)), urls.size(),
				0, false, 10);
	}
}
