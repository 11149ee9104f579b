package si.rensabex;

import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;

/**
 * A drag shadow that shows nothing, so a drag moves no image over the game. The system needs a
 * shadow of at least one pixel.
 */
public class HiddenDragShadow extends View.DragShadowBuilder
{
	public HiddenDragShadow(View view)
	{
		super(view);
	}

	@Override
	public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint)
	{
		shadowSize.set(1, 1);
		shadowTouchPoint.set(0, 0);
	}

	@Override
	public void onDrawShadow(Canvas canvas)
	{
	}
}
