/*
 * Makes a floating action button draggable up and down inside its parent while still acting as a
 * button. Both constructors register the view as its own touch listener. A press records the raw
 * finger point and the offset from the view's corner, a move repositions the view from that offset
 * and clamps it to the parent minus the margins, and a release that stays within 10 pixels of the
 * press counts as a click.
 */
package se.branefen.gpsorientering;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class MovableFloatingActionButton extends FloatingActionButton implements View.OnTouchListener {

	private float offsetX, offsetY;
	private float touchDownX, touchDownY;

	public MovableFloatingActionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// There is no one-argument constructor, so the view must be built with an AttributeSet, as
		// layout inflation does.
		setOnTouchListener(this);
	}

	public MovableFloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setOnTouchListener(this);
	}


	@Override
    public final boolean onTouch(View v, MotionEvent event) {
		boolean clickDone;
		View parentView;

		View fab = v;
		ViewGroup.MarginLayoutParams fabMargins;
		// The cast requires the parent's layout params to be MarginLayoutParams; any other type
		// throws ClassCastException on the first touch.
		fabMargins = (ViewGroup.MarginLayoutParams) fab.getLayoutParams();

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchDownX = event.getRawX();
				touchDownY = event.getRawY();
				// The offset keeps the grab point fixed under the finger, e.g. view y 200 and raw
				// y 260 give offsetY -60, so a finger at raw y 300 places the view at y 240.
				offsetX = fab.getX() - event.getRawX();
				offsetY = fab.getY() - event.getRawY();
				break;
			case MotionEvent.ACTION_MOVE:
				parentView = (View) fab.getParent();
				int fabHeight = fab.getHeight();
				int fabWidth = fab.getWidth();

				int parentHeight = parentView.getHeight();
				int parentWidth = parentView.getWidth();
				float newX = event.getRawX() + offsetX;
				float newY = event.getRawY() + offsetY;

				// avoid movement outside parent
				newX = Math.max(fabMargins.leftMargin, newX);
				newX = Math.min(parentWidth - fabWidth - fabMargins.rightMargin, newX);
				newY = Math.max(fabMargins.topMargin, newY);
				// Example: parent height 1920, view height 150, margins 30 give a y range of 30 to
				// 1740.
				newY = Math.min(parentHeight - fabHeight - fabMargins.bottomMargin, newY);

				// the horizontal position stays where the touch started, only y follows the finger
				fab.animate()
						.x(touchDownX+offsetX)
						.y(newY)
						.setDuration(0)
						.start();
				break;
			case MotionEvent.ACTION_UP:
				// Example: press at (500, 800), release at (506, 795) is a click; a release at
				// (500, 815) is treated as the end of a drag.
				clickDone = (Math.abs(event.getRawX() - touchDownX) < 10 &&
						Math.abs(event.getRawY() - touchDownY) < 10);
				if (clickDone) { return this.performClick();}
				break;
			default:
				// Other actions, such as cancel, go to the normal FloatingActionButton touch
				// handling.
				return super.onTouchEvent(event);
		}
		// Returning true consumes the press, which Android requires before it delivers the later
		// move and up events for the gesture.
		return true;
	}
}
