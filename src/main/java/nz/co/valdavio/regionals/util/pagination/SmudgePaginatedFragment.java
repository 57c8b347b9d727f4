package nz.co.valdavio.regionals.util.pagination;

import android.support.v4.app.Fragment;

/**
 * A page in a horizontal pager. The pager drives these hooks, and all of them do nothing unless
 * overridden, except onPositionChanged.
 */
public abstract class SmudgePaginatedFragment extends Fragment
{
	/**
	 * -1 means no position has been assigned yet, so the first setPosition with any index from 0
	 * up notifies.
	 */
	private int mPosition = -1;
	
	abstract public void onPositionChanged(int position);
	
	/*
	 * User has begun dragging horizontally
	 */
	public void onDraggingBegan()
	{
	}
	
	/*
	 * User has lifted the finger that was dragging horizontally
	 * 
	 * @param isNavigating Whether or not pagination is animating
	 * @param navigationDirection NAVIGATION_DIRECTION_LEFT, NAVIGATION_DIRECTION_NONE, or NAVIGATION_DIRECTION_RIGHT
	 */
	public void onDraggingEnded(boolean isNavigating, int navigationDirection)
	{
	}
	
	/*
	 * Called when this fragment begins being animated to
	 * 
	 * @param navigationDirection The direction of the animation
	 * @param position The position being animated to
	 */
	public void onBeganAnimatingTo(int navigationDirection, int position)
	{
	}
	
	/*
	 * Called when this fragment begins being animated away from
	 * 
	 * @param navigationDirection The direction of the animation
	 */
	public void onBeganAnimatingFrom(int navigationDirection)
	{
	}

	/*
	 * Called after this fragment has been animated to
	 * 
	 */
	public void onAnimatedTo(int navigationDirection, int position)
	{
	}
	
	/*
	 * Called after this fragment has been animated away from
	 * 
	 */
	public void onAnimatedFrom(int navigationDirection)
	{
	}
	
	/**
	 * Setter for position identifier of this pageViewer fragment
	 */
	public void setPosition(int position)
	{
		// Setting the same position again does not call onPositionChanged again.
		if(mPosition != position)
		{
			// Assigned before the callback, so getPosition inside onPositionChanged already
			// returns the new value.
			mPosition = position;
			onPositionChanged(position);
		}
	}
	
	/**
	 * Getter for position identifier of this pageViewer fragment
	 */
	public int getPosition()
	{
		return mPosition;
	}
	
	public void onFling(int navigationDirection)
	{
	}
	
	static public int NAVIGATION_DIRECTION_NONE = 0;
	static public int NAVIGATION_DIRECTION_LEFT = 1;
	/**
	 * The values are 0, 1 and 3, not consecutive, so compare against the constants rather than
	 * doing arithmetic on them.
	 */
	static public int NAVIGATION_DIRECTION_RIGHT = 3;
}
