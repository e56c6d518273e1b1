/*
 * Adds a header to a ListView that grows while the user drags down from the top.
 * dispatchTouchEvent tracks the drag only while idle and sizes the header to half the distance
 * moved. Releasing past the header's layout height calls startRefreshing and then the listener.
 * The header stays open until the caller calls completeRefreshing.
 */
package tv.signet.eyesync.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import tv.signet.eyesync.R;

/**
 * A ListView with a pull-to-refresh header: pulling the list down from its top past the header's
 * height and releasing it calls the OnRefreshListener.
 */
public class RefreshableListView extends ListView {

	public interface OnRefreshListener {
		public void onRefresh(RefreshableListView listView);
	}

	private OnRefreshListener mOnRefreshListener;
	private final View mHeader;
	private final View mArrow;
	private final View mProgress;
	private final TextView mText;
	private final int mHeaderHeight;
	private String mRefreshingText;
	private boolean mIsRefreshing = false;
	/**
	 * -1 while no pull started at the top of the list.
	 */
	private float mDownY = -1;

	public RefreshableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		final View headerRoot = LayoutInflater.from(context).inflate(R.layout.refreshable_list_header, this, false);
		mHeader = headerRoot.findViewById(R.id.refreshable_list_header);
		mArrow = headerRoot.findViewById(R.id.refreshable_list_arrow);
		mProgress = headerRoot.findViewById(R.id.refreshable_list_progress);
		mText = (TextView) headerRoot.findViewById(R.id.refreshable_list_text);
		// The layout height is stored before it is set to 0. It serves both as the open size and
		// as the release threshold.
		mHeaderHeight = mHeader.getLayoutParams().height;
		addHeaderView(headerRoot, null, false);
		setHeaderHeight(0);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	public void setRefreshingText(String text) {
		mRefreshingText = text;
		if (mIsRefreshing) {
			mText.setText(text);
		}
	}

	public void startRefreshing() {
		mIsRefreshing = true;
		mArrow.setVisibility(View.GONE);
		mProgress.setVisibility(View.VISIBLE);
		mText.setText(mRefreshingText);
		setHeaderHeight(mHeaderHeight);
	}

	public void completeRefreshing() {
		mIsRefreshing = false;
		mArrow.setVisibility(View.VISIBLE);
		mProgress.setVisibility(View.GONE);
		setHeaderHeight(0);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (!mIsRefreshing) {
			switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Position 0 is the header, so a pull starts only when the list is scrolled
					// fully to its top. A touch that goes down anywhere else stores -1, and the
					// later moves are ignored.
					mDownY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
					break;
				case MotionEvent.ACTION_MOVE:
					if (mDownY != -1) {
						final int pull = pulledHeight(ev);
						setHeaderHeight(pull);
						// For example, with a 60 px header, a finger 150 px below its down point
						// gives 75. That is past 60, so the text switches to the release prompt.
						mText.setText(pull > mHeaderHeight ? R.string.refreshable_list_release : R.string.refreshable_list_pull);
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					if (mDownY != -1 && pulledHeight(ev) > mHeaderHeight) {
						startRefreshing();
						if (mOnRefreshListener != null) {
							mOnRefreshListener.onRefresh(this);
						}
					} else {
						setHeaderHeight(0);
					}
					// Reset after every up or cancel, so the next pull must start with a new down
					// at the top.
					mDownY = -1;
					break;
			}
		}
		// The event always reaches ListView as well, so scrolling and clicks keep working during a
		// pull.
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * The header follows half the finger's way down, as a pull with some resistance.
	 */
	private int pulledHeight(MotionEvent ev) {
		// Clamped at 0, so dragging upward collapses the header instead of producing a negative
		// height.
		return Math.max(0, (int) (ev.getY() - mDownY) / 2);
	}

	private void setHeaderHeight(int height) {
		final ViewGroup.LayoutParams params = mHeader.getLayoutParams();
		params.height = height;
		mHeader.setLayoutParams(params);
	}
}
