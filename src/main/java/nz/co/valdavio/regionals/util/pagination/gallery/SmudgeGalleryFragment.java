/*
 * Shows one gallery page as a full-size image on black. When the paginator moves the fragment to a
 * position, it clears the old image, records that position's url and asks the app-wide bitmap
 * cache for it. The cache calls loaded, which shows the bitmap only if its url is still the one
 * wanted.
 */
package nz.co.valdavio.regionals.util.pagination.gallery;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

import nz.co.valdavio.regionals.util.SmudgeAppWideBitmapCache;
import nz.co.valdavio.regionals.util.pagination.SmudgePaginatedFragment;

/**
 * One page of the gallery: the image at its position's url, loaded through the app-wide cache.
 */
public class SmudgeGalleryFragment extends SmudgePaginatedFragment implements SmudgeAppWideBitmapCache.ImageLoadListener
{
	private ArrayList<String> mUrls;
	private ImageView mImageView;
	/**
	 * The url most recently asked for; loaded compares each answer against it.
	 */
	private String mUrl;

	/**
	 * A fragment built this way has no url list, so onPositionChanged does nothing for it.
	 */
	public SmudgeGalleryFragment()
	{
	}

	public SmudgeGalleryFragment(ArrayList<String> urls)
	{
		mUrls = urls;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mImageView = new ImageView(getActivity());
		mImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mImageView.setBackgroundColor(Color.BLACK);
		// FIT_CENTER scales the whole image to fit while keeping its shape, leaving black bars
		// where the shapes differ.
		mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		return mImageView;
	}

	@Override
	public void onPositionChanged(int position)
	{
		if (mImageView == null || mUrls == null)
		{
			return;
		}
		mUrl = mUrls.get(position);
		// Clearing first keeps the previous page's image from showing while the new one loads.
		mImageView.setImageBitmap(null);
		SmudgeAppWideBitmapCache.downloadImageFromUrlAsynchronous(getActivity(), mUrl, null, true, true, 0, false, this);
	}

	@Override
	public void loaded(Bitmap bitmap, String url, String fileName)
	{
		// A page that has moved on since the request keeps its newer image.
		if (url.equals(mUrl))
		{
			mImageView.setImageBitmap(bitmap);
		}
	}
}
