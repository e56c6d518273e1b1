/*
 * Measures the grid with an AT_MOST height of MEASURED_SIZE_MASK, the largest size a measure spec
 * can hold. GridView therefore sizes itself to all its rows and never scrolls on its own.
 */
package tv.signet.eyesync.view;

import android.content.Context;
import android.widget.GridView;

/**
 * A GridView as tall as all its rows, so that a scrolling parent holds the whole grid.
 */
public class NonScrollableGridView extends GridView {

	public NonScrollableGridView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(MEASURED_SIZE_MASK, MeasureSpec.AT_MOST));
	}
}
