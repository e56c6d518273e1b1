/*
 * Builds a ShapeDrawable for the given shape whose paint is set once, at construction, to one ARGB
 * colour.
 */
package tv.signet.eyesync.view;

import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

/**
 * A ShapeDrawable that paints its shape in one colour.
 */
public class CustomDrawable extends ShapeDrawable {

	public CustomDrawable(Shape shape, int color) {
		super(shape);
		getPaint().setColor(color);
	}
}
