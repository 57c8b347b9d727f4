/*
 * Draws the gallery's title and page counter over the pages. The title travels in the fragment's
 * arguments. The page number is kept in fields, so it can be set before the view exists and is
 * applied when onCreateView runs.
 */
package nz.co.valdavio.regionals.util.pagination.gallery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import nz.co.valdavio.regionals.R;

/**
 * Shown over the gallery's pages: its title and "n of N".
 */
public class SmudgeGalleryOverlayFragment extends Fragment
{
	private static final String TITLE_ARGUMENT = "title";

	private TextView mPageText;
	/**
	 * -1 means no page number has been set yet.
	 */
	private int mIndex = -1;
	private int mCount;

	public static SmudgeGalleryOverlayFragment newInstance(String title)
	{
		SmudgeGalleryOverlayFragment fragment = new SmudgeGalleryOverlayFragment();
		Bundle arguments = new Bundle();
		arguments.putString(TITLE_ARGUMENT, title);
		fragment.setArguments(arguments);
		return fragment;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.reg_gallery_activity, container, false);
		((TextView) view.findViewById(R.id.title)).setText(getArguments().getString(TITLE_ARGUMENT));
		mPageText = (TextView) view.findViewById(R.id.text);
		// Applies a page number that arrived before the view was made.
		if (mIndex != -1)
		{
			setPageNumber(mIndex, mCount);
		}
		return view;
	}

	/**
	 * The page number may come before the view exists; it is shown once the view is made.
	 */
	public void setPageNumber(int index, int count)
	{
		mIndex = index;
		mCount = count;
		if (mPageText != null)
		{
			// index counts from zero: index 0 with count 5 shows "1 of 5".
			mPageText.setText((index + 1) + " of " + count);
		}
	}
}
