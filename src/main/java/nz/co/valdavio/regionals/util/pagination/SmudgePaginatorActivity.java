/*
 * Shows a swipeable, optionally looping run of mCount pages using only three fragments. The
 * fragments sit in side-by-side containers inside a horizontal scroll view three screens wide,
 * with the middle container on screen. A drag past half a screen, or a fast fling, animates to a
 * neighbouring container. When that animation ends, the container layout slots and the fragment
 * references rotate so the new page sits in the middle again, the scroll jumps back to the centre,
 * and the neighbours get the wrapped previous and next indexes. setup must run before
 * setContentView or any touch handling, because it creates every view they use.
 */
package nz.co.valdavio.regionals.util.pagination;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;

import java.util.Timer;
import java.util.TimerTask;

import nz.co.valdavio.regionals.util.SmudgeAndroidHelper;
import nz.co.valdavio.regionals.util.pagination.gallery.SmudgeGalleryOverlayFragment;

/**
 * T is the page fragment type; the same three instances are reused for every index through
 * setPosition.
 */
public class SmudgePaginatorActivity<T extends SmudgePaginatedFragment> extends FragmentActivity {

	private int mScreenWidth=0;
	private int mScreenHeight=0;
	private PaginationScrollingView mScrollview;
	private RelativeLayout mContentView;
	/**
	 * Index of the page in the centre container, kept within 0..mCount-1 by wrapping in
	 * scrollToPage; it changes when an animation starts, not when it ends.
	 */
	protected int mCurrentIndex = 0;
	private RelativeLayout mFragmentView1, mFragmentView2 , mFragmentView3;
	/**
	 * Fixed view ids let the fragment transactions find the containers; MAIN_VIEW_ID hosts the
	 * overlay fragment above the pages.
	 */
	private static final int MAIN_VIEW_ID =99988776;
	private static final int FRAGMENT_VIEW_1_ID =99988777;
	private static final int FRAGMENT_VIEW_2_ID =99988778;
	private static final int FRAGMENT_VIEW_3_ID =99988779;
	private RelativeLayout mMainView;
	private int mCount;
	private boolean mShouldLoop;
	/**
	 * Sets the animation timer period as 21 minus twice this value in milliseconds, so it must
	 * stay at 10 or below; java.util.Timer rejects a period of zero or less.
	 */
	private int mScrollSpeed;
	private Fragment mOverlayFragment;
	protected T mFragment1;
	protected T mFragment2;
	protected T mFragment3;
	/**
	 * When true, the scroll view takes horizontal drags away from its children once they pass a
	 * threshold; see onInterceptTouchEvent.
	 */
	private boolean mShouldStealHorizontalTouches=false;

	@Override
	protected void onCreate(Bundle arg0)
	{
		// No views are built here; the hierarchy exists only after setup is called.
		super.onCreate(arg0);
	}


	@Override
	protected void onResume(){

		// Re-adds any page fragment or overlay that is not currently attached, using the same
		// container ids as setup.
		FragmentTransaction mTransaction = getSupportFragmentManager().beginTransaction();
		if(mFragment1!=null && !mFragment1.isAdded())
		{
			mTransaction.add(FRAGMENT_VIEW_1_ID, mFragment1);
		}
		if(mFragment2 !=null &&!mFragment2.isAdded())
		{
			mTransaction.add(FRAGMENT_VIEW_2_ID, mFragment2);
		}
		if(mFragment3!=null &&!mFragment3.isAdded())
		{
			mTransaction.add(FRAGMENT_VIEW_3_ID, mFragment3);
		}
		if(mOverlayFragment!=null &&!mOverlayFragment.isAdded())
		{
			mTransaction.add(MAIN_VIEW_ID, mOverlayFragment);
		}
		mTransaction.commitAllowingStateLoss();


		// Re-sends each fragment its current index so it can refresh; fragments still at -1 are
		// skipped.
		if(mFragment1!=null && mFragment1.getPosition()!=-1)mFragment1.onPositionChanged(mFragment1.getPosition());
		if(mFragment2!=null&&mFragment2.getPosition()!=-1)mFragment2.onPositionChanged(mFragment2.getPosition());
		if(mFragment3!=null&&mFragment3.getPosition()!=-1)mFragment3.onPositionChanged(mFragment3.getPosition());

		super.onResume();
	}

	/**
	 * Scroll view that snaps between the left, centre and right pages and drives the page
	 * animation.
	 */
	private class PaginationScrollingView extends HorizontalScrollView{

		private boolean mIsFlinging = false;
		/**
		 * Target of the running animation: 1 is left, 2 is centre, 3 is right; didFinish resets it
		 * to -1.
		 */
		private int mPage;
		/**
		 * Last horizontal scroll offset, written in onScrollChanged and read by the timer thread
		 * and the release logic; the centre page sits at mScreenWidth.
		 */
		private int mCurrentX;
		private boolean mIsFirstMove=false;
		/**
		 * Stays false until the first release or fling, and while it is false every layout pass
		 * re-centres the view.
		 */
		private boolean mIsSetupComplete=false;

		public PaginationScrollingView(Activity context)
		{
			super(context);

			// Without looping, the first item has no left neighbour, so its container is hidden
			// from the start.
			if(!mShouldLoop && (mCurrentIndex == 0))  mFragmentView1.setVisibility(View.INVISIBLE);

			this.setFadingEdgeLength(0);
			this.setHorizontalScrollBarEnabled(false);
			this.setVerticalFadingEdgeEnabled(false);
			this.setHorizontalFadingEdgeEnabled(false);

			// Thresholds are given in dp and converted once to pixels so they can be compared with
			// raw touch coordinates.
			this.mDifferenceBeforeHorizontalTouchIntercept = SmudgeAndroidHelper.dpToPixels(context,DIFFERENCE_BEFORE_HORIZONTAL_TOUCH_INTERCEPT);
			this.mDifferenceBeforeVerticalTouchIntercept = SmudgeAndroidHelper.dpToPixels(context,DIFFERENCE_BEFORE_VERTICAL_TOUCH_INTERCEPT);
		}


		/**
		 * Animates to x in 3-pixel steps on a timer, and each tick posts its step to the main
		 * thread. For example, speed 5 gives an 11 ms period, so a 1080-pixel move takes 360
		 * ticks, about 4 seconds.
		 */
		private void customSmoothScrollTo(final int x)
		{
			final boolean movingRight = x>mCurrentX;
			mIsScrolling =true;
			final Timer mTimer = new Timer();
			mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Once the offset reaches or passes the target, didFinish is posted and the
					// timer stops; the check reads mCurrentX as last set on the main thread.
					if( (movingRight && mCurrentX>=x) || (!movingRight && mCurrentX<=x)){
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								didFinish();
							}
						});
						mTimer.cancel();
					}
					else
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								int xToScrollTo;
								if(movingRight){
									// The last step is clamped so the scroll lands exactly on x
									// instead of overshooting.
									if(mCurrentX+3>x){
										xToScrollTo = x;
									}else{
										xToScrollTo = mCurrentX + (3);
									}
								}
								else{
									if(mCurrentX-3<x){
										xToScrollTo=x;
									}
									else{
										xToScrollTo=mCurrentX - (3);
									}
								}
								scrollTo(xToScrollTo, 0);
							}
						});
				}
			}, 0, 21 - SmudgePaginatorActivity.this.mScrollSpeed * 2); // higher scroll speed -> shorter step period
		}


		private boolean mIsScrolling=false;
		/**
		 * Completes a page move. It acts only while the view is disabled, which scrollToPage sets,
		 * so a repeat call after re-enabling does nothing; page 2 skips both rotations.
		 */
		private void didFinish()
		{
			if(!this.isEnabled())
			{
				int page = this.mPage;
				// Moved left: the old left container becomes the centre, the old centre moves to
				// the right slot, and the old right container is recycled into the left slot.
				if(page==1)
				{

					ViewGroup.LayoutParams p1 = SmudgePaginatorActivity.this.mFragmentView1.getLayoutParams();
					ViewGroup.LayoutParams p2 =  SmudgePaginatorActivity.this.mFragmentView2.getLayoutParams();
					ViewGroup.LayoutParams p3 =  SmudgePaginatorActivity.this.mFragmentView3.getLayoutParams();


					SmudgePaginatorActivity.this.mFragmentView2.setLayoutParams(p3);
					SmudgePaginatorActivity.this.mFragmentView3.setLayoutParams(p1);
					SmudgePaginatorActivity.this.mFragmentView1.setLayoutParams(p2);


					// The references rotate the same way, so mFragmentView2 and mFragment2 again
					// name the centre page.
					RelativeLayout fv = mFragmentView2;
					mFragmentView2 = mFragmentView1;
					mFragmentView1 = mFragmentView3;
					mFragmentView3 = fv;

					final T f = mFragment2;
					mFragment2 = mFragment1;
					mFragment1 = mFragment3;
					mFragment3 = f;

					// The new centre now occupies the middle slot, so jumping back to mScreenWidth
					// shows the same content with no visible jump.
					this.scrollTo(mScreenWidth, 0);

					f.onAnimatedFrom(SmudgePaginatedFragment.NAVIGATION_DIRECTION_LEFT);
					mFragment2.onAnimatedTo(SmudgePaginatedFragment.NAVIGATION_DIRECTION_LEFT,mCurrentIndex);

				}else{
					 // Moved right: the mirror rotation, with old right to centre, old centre to
					 // left, and the old left recycled into the right slot.
					 if(page==3){
						ViewGroup.LayoutParams p1 = mFragmentView1.getLayoutParams();
						ViewGroup.LayoutParams p2 =  mFragmentView2.getLayoutParams();
						ViewGroup.LayoutParams p3 =  mFragmentView3.getLayoutParams();


						mFragmentView2.setLayoutParams(p1);
						mFragmentView3.setLayoutParams(p2);
						mFragmentView1.setLayoutParams(p3);


						RelativeLayout fv = mFragmentView2;
						mFragmentView2 = mFragmentView3;
						mFragmentView3 = mFragmentView1;
						mFragmentView1 = fv;

						final T f = mFragment2;
						mFragment2 = mFragment3;
						mFragment3 = mFragment1;
						mFragment1 = f;

						this.scrollTo(mScreenWidth, 0);


						f.onAnimatedFrom(SmudgePaginatedFragment.NAVIGATION_DIRECTION_RIGHT);
						mFragment2.onAnimatedTo(SmudgePaginatedFragment.NAVIGATION_DIRECTION_RIGHT,mCurrentIndex);
					}
				}

				// Neighbours get wrapped indexes: with mCount 5 and index 0 the left shows 4 and
				// the right shows 1; with index 4 the right shows 0.
				if(mCurrentIndex-1>=0)
					mFragment1.setPosition(mCurrentIndex-1);
				else
					mFragment1.setPosition(mCount-1);

				// Only an overlay of exactly this class gets the page number, because
				// getClass().equals does not match subclasses.
				if(mOverlayFragment!=null && mOverlayFragment.getClass().equals(SmudgeGalleryOverlayFragment.class))
				{
					SmudgeGalleryOverlayFragment o = (SmudgeGalleryOverlayFragment) mOverlayFragment;
					o.setPageNumber(mCurrentIndex,mCount);
				}
				mFragment2.setPosition(mCurrentIndex);

				if(mCurrentIndex+1<mCount)
					mFragment3.setPosition(mCurrentIndex+1);
				else
					mFragment3.setPosition(0);


				mFragmentView1.setVisibility(View.VISIBLE);
				mFragmentView2.setVisibility(View.VISIBLE);
				mFragmentView3.setVisibility(View.VISIBLE);

				// Without looping, edge neighbours are hidden so the wrapped page is never seen.
				if(!mShouldLoop)
				{
					if(mCurrentIndex==0)  mFragmentView1.setVisibility(View.INVISIBLE);
					if(mCurrentIndex==mCount-1) mFragmentView3.setVisibility(View.INVISIBLE);
				}

				mIsScrolling = false;
				mPage=-1;
				// Re-enabling ends the animation; while the view is disabled, onTouchEvent
				// swallows every touch.
				this.setEnabled(true);
			}
		}


		/**
		 * Replaces the default fling. A velocity over 120 toward the side already scrolled into
		 * moves to that page; anything else leaves the decision to onTouchEvent. mIsFlinging tells
		 * onTouchEvent, which reaches this method through super.onTouchEvent on release, to skip
		 * its own snap.
		 */
		@Override
		public void fling(int velocityX){
			mIsSetupComplete=true;
			int tmpPage=-1;
			if(velocityX>120 && mCurrentX>mScreenWidth)
			{
				mIsFlinging = true;
				SmudgePaginatedFragment f = fragmentForFragmentView(SmudgePaginatorActivity.this.mFragmentView2);
				f.onFling(SmudgePaginatedFragment.NAVIGATION_DIRECTION_RIGHT);
				tmpPage=3;
			}
			else if(velocityX<-120 && mCurrentX<mScreenWidth){
				mIsFlinging = true;
				SmudgePaginatedFragment f = fragmentForFragmentView(SmudgePaginatorActivity.this.mFragmentView2);
				f.onFling(SmudgePaginatedFragment.NAVIGATION_DIRECTION_LEFT);
				tmpPage=1;
			}

			// Without looping, a fling past the first or last item snaps back to the centre
			// instead.
			if(!SmudgePaginatorActivity.this.mShouldLoop && ( (tmpPage==1 && SmudgePaginatorActivity.this.mCurrentIndex==0) || (tmpPage==3 &&  SmudgePaginatorActivity.this.mCurrentIndex==SmudgePaginatorActivity.this.mCount-1))){
				this.scrollToPage(2);
			}else if(tmpPage!=-1){
				this.scrollToPage(tmpPage);
			}

		}

		/**
		 * Set once the finger moves vertically past the threshold. While set, no horizontal
		 * intercept happens and onTouchEvent returns false; it is cleared on any action other than
		 * down or move.
		 */
		private MotionEvent mCurrentEvent;
		private static final int DIFFERENCE_BEFORE_HORIZONTAL_TOUCH_INTERCEPT=20;
		private static final int DIFFERENCE_BEFORE_VERTICAL_TOUCH_INTERCEPT=15;
		private int mStartX;
		private int mStartY;
		private int mDifferenceBeforeHorizontalTouchIntercept;
		private int mDifferenceBeforeVerticalTouchIntercept;

		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev){
			super.onInterceptTouchEvent(ev);
			if(ev.getAction()==MotionEvent.ACTION_DOWN){
				// The down event is also passed to the scroll view's own handler, so a later
				// intercepted move can continue the drag from the start point.
				super.onTouchEvent(ev);
			}

			if(SmudgePaginatorActivity.this.mShouldStealHorizontalTouches){


				int currentrawX = (int) ev.getRawX();
				int currentrawY = (int) ev.getRawY();

				if(ev.getAction()==MotionEvent.ACTION_DOWN){
					mStartX=currentrawX;
					mStartY=currentrawY;
				}
				else if(ev.getAction()==MotionEvent.ACTION_MOVE)
				{
					// -1 marks a start that was used or reset, so the current position becomes the
					// new start.
					if(mStartX!=-1)
					{

						int diff = mStartX - currentrawX;
						if(diff<0){diff=-diff;}
						// a vertical drag already started keeps the touch for the child views
						if(mCurrentEvent==null && diff>mDifferenceBeforeHorizontalTouchIntercept){
							mStartX=-1;
							mStartY=-1;
							Log.e("intercepted","intercepted");
							return true;
						}
					}
					else mStartX=currentrawX;

					if(mStartY!=-1){

						int diff = mStartY - currentrawY;
						if(diff<0){diff=-diff;}
						if(diff>mDifferenceBeforeVerticalTouchIntercept){
							mCurrentEvent=ev;
						}
					}
					else mStartY=currentrawY;


				}
				else{
					mCurrentEvent=null;
					mStartX=-1;
					mStartY=-1;
				}



			}

			// The superclass result is discarded, so touches are intercepted only through the
			// horizontal threshold above.
			return false;
		}

		@Override
		protected void onLayout (boolean changed, int l, int t, int r, int b){
			super.onLayout(changed, l, t, r, b);

			// Until the first release or fling, each layout keeps the view on the centre page,
			// since a new scroll view starts at offset 0, the left page.
			if(!mIsSetupComplete){
				this.scrollTo(mScreenWidth, 0);
			}
		}



		@Override
		protected void onScrollChanged (int l, int t, int oldl, int oldt){
			super.onScrollChanged(l, t, oldl, oldt);
			mCurrentX = l;
		}

		private Handler mHandler = new Handler();

		@Override
		public boolean onTouchEvent(MotionEvent event){
			boolean result = true;

			boolean onTouchEvent = false;
			try{
				// While a page animation runs the view is disabled, and touches are consumed
				// without scrolling.
				if(!this.isEnabled())
				{
					return result;
				}
				onTouchEvent = super.onTouchEvent(event);
				// A fling was already handled inside super.onTouchEvent; returning here keeps the
				// release logic below from starting a second scroll.
				if(mIsFlinging){
					mIsFlinging=false;
					return onTouchEvent;
				}
			}catch(Exception e){
				e.printStackTrace();
			}


			if(mCurrentEvent!=null)
			{
				return false;
			}else{


			switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:{
				mIsFirstMove=true;
			}break;

			case MotionEvent.ACTION_MOVE:
				if(mIsFirstMove)
				{
					SmudgePaginatorActivity.this.fragmentForFragmentView(mFragmentView2).onDraggingBegan();
					mIsFirstMove=false;
				}
				break;


			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			// Up, cancel and every other action fall through to the snap decision.
			default:
				mIsSetupComplete=true;

				int percentageOfPage;
				int page;
				// Computes how far the view is from centre as a percent of a screen, toward the
				// side it is on. With a 1080-pixel screen and offset 1700, (1700-1080)*100/1080
				// gives 57, so page 3 is chosen and passes 50.
				if(mCurrentX>mScreenWidth){
					double onePercentage = 100.0 /(float) mScreenWidth;
					double percentage = onePercentage*(mCurrentX-mScreenWidth);
					page=3;
					percentageOfPage = (int) percentage;
				}
				else{
					double onePercentage = 100.0 /(float) mScreenWidth;
					double percentage = onePercentage*( mScreenWidth - mCurrentX);
					page=1;

					percentageOfPage = (int) percentage;
				}

				// Without looping, dragging beyond the first or last item counts as 0 percent and
				// always snaps back.
				if(!mShouldLoop && ((page==1 && mCurrentIndex==0) || (page==3 && mCurrentIndex==mCount-1))) percentageOfPage = 0;
				if(percentageOfPage>50 )
				{
					fragmentForFragmentView(mFragmentView2).onDraggingEnded(true,page);
					this.scrollToPage(page);
				}
				else{
					fragmentForFragmentView(mFragmentView2).onDraggingEnded(false,SmudgePaginatedFragment.NAVIGATION_DIRECTION_NONE);
					this.scrollToPage(2);
				}

				break;
			}
			result = onTouchEvent;
			}

			return result;
		}

		/**
		 * Starts the animation to page 1, 2 or 3, and is ignored while one is running. It first
		 * updates mCurrentIndex with wrapping: with mCount 5, moving left from 0 gives 4 and
		 * moving right from 4 gives 0; page 2 leaves the index unchanged.
		 */
		private void scrollToPage(int page)
		{
			if(mIsScrolling) return;
			this.mPage = page;
			// Disabling blocks touches and is the signal didFinish checks before doing its work.
			this.setEnabled(false);
			if(page==1)
			{
				mCurrentIndex--;
				if(mCurrentIndex<0)mCurrentIndex=mCount-1;
				SmudgePaginatorActivity.this.fragmentForFragmentView(mFragmentView2).onBeganAnimatingFrom(
						SmudgePaginatedFragment.NAVIGATION_DIRECTION_LEFT);
				SmudgePaginatorActivity.this.fragmentForFragmentView(mFragmentView1).onBeganAnimatingTo
								(SmudgePaginatedFragment.NAVIGATION_DIRECTION_LEFT,mCurrentIndex);
				customSmoothScrollTo(0);
			}else if(page==2)
			{
				customSmoothScrollTo(mScreenWidth);
			}
			else if(page==3)
			{
				SmudgePaginatorActivity.this.mCurrentIndex++;
				if(mCurrentIndex>=mCount)mCurrentIndex=0;
				SmudgePaginatorActivity.this.fragmentForFragmentView(mFragmentView2).onBeganAnimatingFrom
							(SmudgePaginatedFragment.NAVIGATION_DIRECTION_RIGHT);
				SmudgePaginatorActivity.this.fragmentForFragmentView(mFragmentView3).onBeganAnimatingTo
							(SmudgePaginatedFragment.NAVIGATION_DIRECTION_RIGHT,mCurrentIndex);

				customSmoothScrollTo(mScreenWidth *2);
			}
		}
	}


	/**
	 * Used to get the Fragment for the associated PageFragmentView.
	 * @param fragmentView the fragment view
	 *
	 * @return Fragment used in that fragment view
	 */
	private SmudgePaginatedFragment fragmentForFragmentView(RelativeLayout fragmentView)
	{
		// Views are compared by identity, and any view other than the first two maps to
		// mFragment3.
		return (((fragmentView == mFragmentView1) ? mFragment1 : ((fragmentView == mFragmentView2) ? mFragment2 : mFragment3)));
	}



	/**
	 * Inflates into mMainView, so setup must run first. With a root given, inflate attaches the
	 * layout and returns the root, so the transparent background lands on mMainView; the layout is
	 * added after the scroll view and draws above the pages.
	 */
	@Override
	public void setContentView(int layoutResId)
	{
		//just inflate the given layout into this RelativeLayout and show it
		LayoutInflater.from(this).inflate(layoutResId, this.mMainView).setBackgroundColor(0);
	}




	public boolean isShouldStealHorizontalTouches() {
		return mShouldStealHorizontalTouches;
	}


	/**
	 * Builds the whole view hierarchy and attaches the fragments, and every other member relies on
	 * the views made here; call it before setContentView.
	 */
	public void setup(T fragment1, T fragment2, T fragment3, final Fragment overlayFragment, final int count, int startingIndex,
		final boolean shouldLoop, int scrollSpeed) {
	
		this.mCount = count;
		this.mShouldLoop = shouldLoop;
		this.mScrollSpeed = scrollSpeed;
	
		this.mCurrentIndex = startingIndex;
		this.mScreenWidth = SmudgeAndroidHelper.getScreenWidth(this);
		this.mScreenHeight = SmudgeAndroidHelper.getScreenHeight(this);
	
		this.mFragment1=fragment1;
		
		this.mFragment2=fragment2;
		this.mFragment3=fragment3;
	
		if(overlayFragment!=null)this.mOverlayFragment = overlayFragment;
	
		//first initialize everything
		//view containing all other views
		mMainView = new RelativeLayout(this);
		mMainView.setId(MAIN_VIEW_ID);
		super.setContentView(mMainView);
	
		//this one is the one which gets actually scrolled
		mContentView = new RelativeLayout(this);
		// Three screens wide, so the left, centre and right containers fit side by side at offsets
		// of zero, one and two screen widths.
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(mScreenWidth*3, mScreenHeight);
		//should not have any margins
		mContentView.setLayoutParams(params2);
	
		//this one contains the left fragment
		mFragmentView1 = new RelativeLayout(this);
		mFragmentView1.setId(FRAGMENT_VIEW_1_ID);
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(mScreenWidth,mScreenHeight);
		mFragmentView1.setLayoutParams(lp1);
		mContentView.addView(mFragmentView1);
	
		//this one contains the center fragment
		mFragmentView2 = new RelativeLayout(this);
		mFragmentView2.setId(FRAGMENT_VIEW_2_ID);
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(mScreenWidth,mScreenHeight);
	
		//is in the middle, thus should be screen-width away
		lp2.setMargins(mScreenWidth, 0, 0, 0);
		mFragmentView2.setLayoutParams(lp2);
		mContentView.addView(mFragmentView2);
	
		//this one contains the right fragment
		mFragmentView3 = new RelativeLayout(this);
		mFragmentView3.setId(FRAGMENT_VIEW_3_ID);
		RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(mScreenWidth,mScreenHeight);
		lp3.setMargins(mScreenWidth *2, 0, 0, 0);
		mFragmentView3.setLayoutParams(lp3);
		mContentView.addView(mFragmentView3);
	
		//the scrollview, which actually handles the scrolling
		mScrollview = new PaginationScrollingView(this);
		RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(mScreenWidth,mScreenHeight);
	
		//should not have any margins
		mScrollview.setLayoutParams(params3);
	
	
		// Add the views in the layout
		mMainView.addView(mScrollview);
		mScrollview.addView(mContentView);
	
		//attach the fragments
		FragmentTransaction mTransaction = getSupportFragmentManager().beginTransaction();
		mTransaction.add(FRAGMENT_VIEW_1_ID, fragment1);
		mTransaction.add(FRAGMENT_VIEW_2_ID, fragment2);
		mTransaction.add(FRAGMENT_VIEW_3_ID, fragment3);
		if(overlayFragment!=null)mTransaction.add(MAIN_VIEW_ID, overlayFragment);
		mTransaction.commitAllowingStateLoss();
	
		// With a single item there is nowhere to page to, so the scroll view is disabled and
		// consumes touches.
		if(count==1){mScrollview.setEnabled(false);}
	
		// Position setup is deferred to a later main-thread message, queued after the commit
		// above.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
			//update content accordingly!
	
			if(mCurrentIndex-1>=0)
				fragment1.setPosition(mCurrentIndex-1);
			else
				fragment1.setPosition(count-1);
	
			// The centre is told it arrived with no direction, then the three fragments get the
			// starting, previous and next wrapped indexes, as in didFinish.
			fragment2.onAnimatedTo(SmudgePaginatedFragment.NAVIGATION_DIRECTION_NONE, mCurrentIndex);
			fragment2.setPosition(mCurrentIndex);
	
			if(overlayFragment!=null && overlayFragment.getClass().equals(SmudgeGalleryOverlayFragment.class))
			{
				SmudgeGalleryOverlayFragment o = (SmudgeGalleryOverlayFragment) overlayFragment;
				o.setPageNumber(mCurrentIndex,count);
			}
	
			if(mCurrentIndex+1<count)
				fragment3.setPosition(mCurrentIndex+1);
			else
				fragment3.setPosition(0);
			}
		});
	
	}


	public void setShouldStealHorizontalTouches(boolean shouldStealHorizontalTouches) {
		this.mShouldStealHorizontalTouches = shouldStealHorizontalTouches;
	}

}
