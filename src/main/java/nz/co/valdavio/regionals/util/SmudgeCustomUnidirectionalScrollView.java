package nz.co.valdavio.regionals.util;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.Scroller;

/**
 * A vertical ScrollView that wraps its content in a nested horizontal scroll
 * view, reporting scroll and fling progress to a listener and optionally
 * supporting pinch zooming.
 */
public class SmudgeCustomUnidirectionalScrollView extends ScrollView {
	private boolean manualScrollBy = false;
	private boolean manualScrollTo = false;

	private SmudgeCustomUnidirectionalScrollViewListener scrollListener;

	/**
	 * Inner horizontal view that never intercepts touches; the outer view hands it events
	 * directly. Its scroll changes go to the outer view's onScrollChanged, so the listener's x
	 * values come from here.
	 */
	public static class CustomHorizontalScrollView extends HorizontalScrollView {
		SmudgeCustomUnidirectionalScrollView mScrollDelegate;
		public Scroller scroller;
		private Runnable mScrollerTask;

		public CustomHorizontalScrollView(Context context, AttributeSet attrs,
				final SmudgeCustomUnidirectionalScrollView scrollDelegate) {
			super(context, attrs);
			mScrollDelegate = scrollDelegate;

			this.scroller = new Scroller(this.getContext());

			// Steps a horizontal fling one frame per post and reposts until the scroller finishes,
			// then reports the final X once.
			this.mScrollerTask = new Runnable() {

				@Override
				public void run() {
					CustomHorizontalScrollView.this.scroller.computeScrollOffset();
					scrollDelegate.onTick();
					CustomHorizontalScrollView.this.scrollTo(CustomHorizontalScrollView.this.scroller.getCurrX(), 0);

					if (!CustomHorizontalScrollView.this.scroller.isFinished()) {
						post(this);
					} else {
						didFinish();
					}
				}
			};
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			// Returning false leaves touches with the content; the outer view forwards every event
			// here itself.
			return false;
		}

		@Override
		protected void onScrollChanged(int l, int t, int oldl, int oldt) {

			mScrollDelegate.onScrollChanged(l, t, oldl, oldt);
			super.onScrollChanged(l, t, oldl, oldt);
		}

		@Override
		public void scrollBy(int x, int y) {
			super.scrollBy(x, y);
		}

		@Override
		public void scrollTo(int x, int y) {
			super.scrollTo(x, y);
		}

		@Override
		public void fling(int velocityX) {
			if (this.getChildCount() > 0) {

				int width = this.getChildAt(0).getWidth();

				// X is bounded from 0 to the content's width and Y is pinned at 0, so this fling
				// only moves sideways.
				this.scroller.fling(this.getScrollX(), this.getScrollY(), velocityX, 0, 0, width, 0, 0);

				post(this.mScrollerTask);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			boolean b;

			if (!this.isEnabled()) {
				// Disabled. Ignore the touch event and return as if it was
				// handled.
				b = true;
			} else {
				b = super.onTouchEvent(ev);

				if (b) {
					// The action is not masked, so only a plain single-pointer up matches. If a
					// fling is still running, the task reports the finish instead.
					switch (ev.getAction()) {
					case MotionEvent.ACTION_UP:
						if (this.scroller.isFinished()) {
							didFinish();
						}
					}
				}
			}

			return b;
		}

		public void didFinish() {
			mScrollDelegate.horizontalFinished(this.scroller.getFinalX());
		}
	}

	public CustomHorizontalScrollView customHorizontalScrollView;

	public SmudgeCustomUnidirectionalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Built from the same attrs and added through super.addView, because the overridden
		// addView would put children inside the horizontal view.
		customHorizontalScrollView = new CustomHorizontalScrollView(context, attrs, this);
		super.addView(customHorizontalScrollView);

		setSmoothScrollingEnabled(false);
		customHorizontalScrollView.setSmoothScrollingEnabled(false);

	}

	// scroll position tracking

	public void onTick() {
		// setScrollDelegate must be called before any scroll, fling or size change, because every
		// callback uses the listener without a null check.
		this.scrollListener.flingTick();
	}

	public int getCurrentX() {
		return this.customHorizontalScrollView.scroller.getCurrX();
	}

	public int getFinalX() {
		return this.customHorizontalScrollView.scroller.getFinalX();
	}

	public int getCurrentY() {
		return this.scroller.getCurrY();
	}

	public int getFinalY() {
		return this.scroller.getFinalY();
	}

	public boolean isVerticalFinished() {
		return this.scroller.isFinished();
	}

	public boolean isHorizontalFinished() {
		return this.customHorizontalScrollView.scroller.isFinished();
	}

	public void horizontalFinished(int scrollX) {
		this.scrollListener.finishedHorizontalScroll(scrollX);
		didFinish();
	}

	public void verticalFinished(int scrollY) {
		this.scrollListener.finishedVericalScroll(scrollY);
		didFinish();
	}

	/**
	 * Fires only when both scrollers are finished, so the axis that ends last triggers it, and it
	 * can fire more than once per gesture.
	 */
	public void didFinish() {
		if (this.scroller.isFinished() && this.customHorizontalScrollView.scroller.isFinished()) {
			this.scrollListener.StoppedAllScrolling(this.customHorizontalScrollView.scroller.getFinalX(), this.scroller.getFinalY());
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		int yDif = t - oldt;
		// The flag is true whenever x changed, even if y changed too.
		int xDif = l - oldl;
		if (yDif != 0 || xDif != 0) {
			if (xDif == 0) {
				this.scrollListener.scrolled(l, t, oldl, oldt, false);
			} else {
				this.scrollListener.scrolled(l, t, oldl, oldt, true);
			}
		}
		super.onScrollChanged(l, t, oldl, oldt);
	}

	// scrolling

	@Override
	public void scrollBy(int x, int y) {
		// Only a call from manuallyScrollBy sends x to the horizontal view. The flag is cleared
		// first so nested calls do not send it again.
		if (this.manualScrollBy) {
			this.manualScrollBy = false;
			this.customHorizontalScrollView.scrollBy(x, 0);
			if (y != 0) {
				super.scrollBy(0, y);
			}
			return;
		}
		super.scrollBy(x, y);
	}

	@Override
	public void scrollTo(int x, int y) {
		if (this.manualScrollTo) {
			this.manualScrollTo = false;
			this.customHorizontalScrollView.scrollTo(x, 0);
			if (y != 0)
				super.scrollTo(0, y);
		}
		super.scrollTo(x, y);
	}

	public void manuallyScrollBy(int x, int y) {
		// The flag is cleared afterwards as well, so a later ordinary scrollBy is never treated as
		// manual.
		this.manualScrollBy = true;
		scrollBy(x, y);
		this.manualScrollBy = false;
	}

	public void manuallyScrollTo(int x, int y) {
		this.manualScrollTo = true;
		scrollTo(x, y);
		this.manualScrollTo = false;
	}

	// scroll delegate

	public void setScrollDelegate(SmudgeCustomUnidirectionalScrollViewListener scrollDelegate) {
		this.scrollListener = scrollDelegate;
	}

	public static interface SmudgeCustomUnidirectionalScrollViewListener {
		void scrolled(int l, int t, int oldl, int oldt, boolean horizontal);

		void finishedHorizontalScroll(int scrollX);

		void finishedVericalScroll(int scrollY);

		void StoppedAllScrolling(int scrollX, int scrollY);

		void flingTick();

		void sizeChanged();
	}

	// zooming

	private ScaleDelegate scaleDelegate;

	public static interface ScaleDelegate {
		void scrollViewDidScale(float scale);
	}

	public void setScale(float scale) {
		// Does nothing until setupForZooming has been called.
		if (this.zoomEnabled) {
			this.realScale = scale;
			this.scaleDelegate.scrollViewDidScale(scale);
		}
	}

	public void setupForZooming(final ScaleDelegate delegate, float maxScale, float minScale, float startingScale) {
		this.scaleDelegate = delegate;
		this.minScale = minScale;
		this.maxScale = maxScale;
		this.zoomEnabled = true;
		// Pinch changes are added to realScale starting from this value.
		this.realScale = startingScale;

	}

	public void shutdownZooming() {
		// realScale is kept, so calling setupForZooming again resets it through startingScale.
		this.zoomEnabled = false;
		this.scaleDelegate = null;
		this.maxScale = 0.0f;
		this.minScale = 0.0f;
	}

	private boolean zoomEnabled = false;

	private float maxScale = 0.0f;
	private float minScale = 0.0f;
	private float realScale = 0.0f;

	// Magic numbers called "Touch Modes" that help determine the touch state
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	int mode = NONE;

	// Starting point of a drag event
	PointF start = new PointF();
	// Midpoint of a zoom event
	PointF mid = new PointF();
	// The distance between the two touch points. Particularly important for
	// pinch zoom.
	float oldDist = 1f;

	// The reference value that tracks the scale.
	float scaleReference = 0.0f;
	// A boolean determining if a zoom event has been started.
	boolean startedZooming = false;

	// Scroller associated with fling events
	public Scroller scroller = new Scroller(this.getContext());

	// Runnable that posts to the message queue, similar to the scroller, that
	// will call for the scroll view to scroll itself.
	private Runnable scrollerTask = new Runnable() {

		@Override
		public void run() {
			SmudgeCustomUnidirectionalScrollView.this.scroller.computeScrollOffset();
			onTick();
			// X stays 0 because horizontal movement belongs to the inner view. The flag is false
			// here, so this reaches only the plain scrollTo.
			SmudgeCustomUnidirectionalScrollView.this.scrollTo(0, SmudgeCustomUnidirectionalScrollView.this.scroller.getCurrY());

			if (SmudgeCustomUnidirectionalScrollView.this.scroller.isFinished() == false) {
				post(this);
			} else {
				verticalFinished(SmudgeCustomUnidirectionalScrollView.this.scroller.getFinalY());
			}
		}
	};

	/**
	 * This method subscribes to the Fling event. Essentially we are going to see
	 * if we have a View within our ScrollView. If we do, we are going to
	 * determine the height of this sole child, and allow the scroller to handle
	 * the heavy lifting of smoothly scrolling to the last destination that the
	 * fling event signifies.
	 * 
	 */
	@Override
	public void fling(int velocityY) {
		if (this.customHorizontalScrollView.getChildCount() > 0) {

			// The content is the horizontal view's child, since this view's only direct child is
			// that wrapper. The fling is bounded from 0 to its height.
			int height = this.customHorizontalScrollView.getChildAt(0).getHeight();

			this.scroller.fling(getScrollX(), getScrollY(), 0, velocityY, 0, 0, 0, height);

			post(this.scrollerTask);
		}
	}

	/**
	 * This, like onTouchEvent(), is an override method that grants access by
	 * "interception". If this scroll view is disabled this value will return
	 * true, else the event is passed to the horizontal scroll view and to
	 * onTouchEvent() and false is returned.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean b;

		if (!isEnabled()) {
			// Disabled. Ignore the touch event and return as if it was
			// handled.
			b = true;
		} else {
			// Every event is also handled here and by the horizontal view. Returning false lets it
			// still reach the children.
			this.customHorizontalScrollView.onTouchEvent(ev);
			onTouchEvent(ev);
			b = false;
		}

		return b;
	}

	@Override
	public void addView(View child, ViewGroup.LayoutParams params) {
		// Children added with layout params go into the horizontal view instead of this one.
		this.customHorizontalScrollView.addView(child, params);
	}

	/**
	 * This overriden method handles on-screen touches. Depending if you've
	 * enabled zooming or not, it ensures the touch is zooming properly. Most
	 * important part is that it eventually calls
	 * {@link ScrollView#onTouchEvent(android.view.MotionEvent)} inside of its
	 * own super class implementation.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		boolean b;

		if (!isEnabled()) {
			// Disabled. Ignore the touch event and return as if it was
			// handled.
			b = true;
		} else {

			this.customHorizontalScrollView.onTouchEvent(ev);

			if (this.zoomEnabled) {
				switch (ev.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					this.oldDist = spacing(ev);
					// Requires more than 10 px between the fingers, which keeps oldDist well away
					// from zero before it is used as a divisor.
					if (this.oldDist > 10f && ev.getPointerCount() >= 2) {
						this.startedZooming = true;
						this.mode = ZOOM;
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
					this.startedZooming = false;
					this.mode = NONE;
					break;
				case MotionEvent.ACTION_CANCEL:
					this.startedZooming = false;
					this.mode = NONE;
					break;
				case MotionEvent.ACTION_MOVE:
					if (this.mode == ZOOM) {

						// Calculate the distance between the two points

						float newDist = spacing(ev);
						if (newDist > 10f) {
							float scale = (newDist / this.oldDist);

							// The first move only records a baseline ratio. Later moves add the
							// change in ratio to realScale. With oldDist 100, moves to 120 and
							// then 130 give ratios 1.2 and 1.3, so realScale rises by 0.1, from
							// 1.0 to 1.1.
							if (this.startedZooming) {
								this.scaleReference = scale;
								this.startedZooming = false;
							} else {

								float scaleChange = scale - this.scaleReference;
								this.scaleReference = scale;

								float oldRealScale = this.realScale;

								this.realScale += scaleChange;

								// Both bounds are exclusive. A value that leaves the range is
								// clamped and reported once, and it stays at the bound until it
								// moves back inside.
								if (this.realScale < this.maxScale && this.realScale > this.minScale) {
									this.scaleDelegate.scrollViewDidScale(this.realScale);
								} else {
									if (this.realScale != oldRealScale) {

										if (this.realScale > this.maxScale) {
											this.scaleDelegate.scrollViewDidScale(this.maxScale);
											this.realScale = this.maxScale;
										}
										if (this.realScale < this.minScale) {
											this.scaleDelegate.scrollViewDidScale(this.minScale);
											this.realScale = this.minScale;
										}
									}
								}
							}
						}
					}
					break;
				}
			}

			b = super.onTouchEvent(ev);

			if (b) {
				// The action is unmasked here too, so only a plain single-pointer up reports the
				// vertical finish.
				switch (ev.getAction()) {
				case MotionEvent.ACTION_UP:
					if (this.scroller.isFinished()) {
						verticalFinished(this.scroller.getFinalY());
					}
				}
			}
		}
		return b;
	}

	/** Determine the space between the first two fingers */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// A zero width or height is not reported.
		if (w != 0 && h != 0) {
			this.scrollListener.sizeChanged();
		}

	}

	// scrolling

	public void setHorizontalScrollingEnabled(boolean enabled) {
		this.customHorizontalScrollView.setEnabled(enabled);
		if (!enabled) {
			// The consuming listener stops touches dispatched to the horizontal view. Touches
			// forwarded straight to its onTouchEvent are ignored through isEnabled instead.
			this.customHorizontalScrollView.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}

			});
		} else {
			this.customHorizontalScrollView.setOnTouchListener(null);
		}
	}

	public boolean isHorizontalScrollingEnabled() {
		return this.customHorizontalScrollView.isEnabled();
	}

	public void setVerticalScrollingEnabled(boolean enabled) {
		this.setEnabled(enabled);
		if (!enabled) {
			this.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Horizontal touches are still forwarded, so sideways scrolling keeps working
					// while vertical scrolling is off.
					SmudgeCustomUnidirectionalScrollView.this.customHorizontalScrollView.onTouchEvent(event);
					return true;
				}

			});
		} else {
			this.setOnTouchListener(null);
		}
	}

	public boolean isVerticalalScrollingEnabled() {
		return this.isEnabled();
	}

}
