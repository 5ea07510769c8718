/*
 * Stand-in for the GlowPadView library (com.fima.glowpadview), which no registry serves. A plain
 * view with the members the app calls: at rest it draws its handle, a blue circle, at its centre;
 * a touch grabs the handle and shows the target drawables around the centre, and a release far
 * enough from the centre triggers the nearest target.
 */
package com.fima.glowpadview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class GlowPadView extends View {

	public interface OnTriggerListener {
		void onGrabbed(View v, int handle);

		void onReleased(View v, int handle);

		void onTrigger(View v, int target);

		void onGrabbedStateChange(View v, int handle);

		void onFinishFinalAnimation();
	}

	private final int[] targetIds;
	private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnTriggerListener listener;
	private boolean vibrateEnabled, showTargetsOnIdle, grabbed;

	public GlowPadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		int arrayId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "targetDrawables", 0);
		TypedArray array = context.getResources().obtainTypedArray(arrayId);
		targetIds = new int[array.length()];
		for (int i = 0; i < targetIds.length; i++)
			targetIds[i] = array.getResourceId(i, 0);
		array.recycle();
		handlePaint.setColor(0xFF1976D2);
	}

	public void setOnTriggerListener(OnTriggerListener listener) {
		this.listener = listener;
	}

	public void setVibrateEnabled(boolean enabled) {
		vibrateEnabled = enabled;
	}

	public void setShowTargetsOnIdle(boolean show) {
		showTargetsOnIdle = show;
		invalidate();
	}

	/** Draws attention to the pad: here, a redraw. */
	public void ping() {
		invalidate();
	}

	public int getResourceIdForTarget(int index) {
		return targetIds[index];
	}

	/** Target i sits at angle 2*pi*i/n from the right of the centre, counter-clockwise. */
	private double targetAngle(int i) {
		return 2 * Math.PI * i / targetIds.length;
	}

	private float radius() {
		return Math.min(getWidth(), getHeight()) / 3f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!grabbed)
			canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, 32 * getResources().getDisplayMetrics().density, handlePaint);
		if (!grabbed && !showTargetsOnIdle)
			return;
		for (int i = 0; i < targetIds.length; i++) {
			Drawable d = getContext().getResources().getDrawable(targetIds[i]);
			int x = (int) (getWidth() / 2 + radius() * Math.cos(targetAngle(i)));
			int y = (int) (getHeight() / 2 - radius() * Math.sin(targetAngle(i)));
			int w = d.getIntrinsicWidth() / 2, h = d.getIntrinsicHeight() / 2;
			d.setBounds(x - w, y - h, x + w, y + h);
			d.draw(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (listener == null)
			return false;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			grabbed = true;
			listener.onGrabbed(this, 0);
			listener.onGrabbedStateChange(this, 0);
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
			grabbed = false;
			double dx = event.getX() - getWidth() / 2.0, dy = getHeight() / 2.0 - event.getY();
			if (Math.hypot(dx, dy) >= radius() / 2) {
				double angle = Math.atan2(dy, dx);
				int nearest = 0;
				for (int i = 1; i < targetIds.length; i++)
					if (angleBetween(angle, targetAngle(i)) < angleBetween(angle, targetAngle(nearest)))
						nearest = i;
				listener.onTrigger(this, nearest);
			}
			listener.onReleased(this, 0);
			listener.onGrabbedStateChange(this, 0);
			listener.onFinishFinalAnimation();
			invalidate();
			return true;
		default:
			return grabbed;
		}
	}

	private static double angleBetween(double a, double b) {
		double d = Math.abs(a - b) % (2 * Math.PI);
		return Math.min(d, 2 * Math.PI - d);
	}
}
