package com.brarenor.redimphoto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * The picture view. Zoom mode: two fingers pinch the picture, one finger drags it. Drawing mode:
 * the crop rectangle point1 (top-left), point2 (top-right), point3 (bottom-right), point4
 * (bottom-left) is drawn over the picture and a finger near a corner drags it. Each new picture
 * is shown whole, fitted and centred. A tap goes to the parent's click handler in either mode.
 */
public class TouchImageView extends ImageView {
	/**
	 * These are static, so they are shared by every instance, and the tests read them directly.
	 */
	static PointF point1 = new PointF(),point2 = new PointF(),point3 = new PointF(),point4 = new PointF();
	// width, height: the view's size handed over with the rectangle; offsetY, offsetX: the
	// picture's vertical and horizontal margins in the view, which a dragged corner keeps inside
	// when positive.
	static float width,height,offsetY,offsetX;
	private static boolean zoomEnable = true,drawingEnabled = false;
	int viewWidth,viewHeight;
	private Matrix matrix = new Matrix();
	private ScaleGestureDetector scaleDetector;
	private PointF last = new PointF(),start = new PointF();
	private int dragged = -1;
	private boolean tap;
	private Paint paint = new Paint();

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// setImageMatrix only places the picture under the MATRIX scale type.
		setScaleType(ScaleType.MATRIX);
		paint.setColor(Color.YELLOW);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				setImageMatrix(matrix);
				return true;
			}
		});
	}

	public static void setZoomEnable(boolean enable) {
		zoomEnable = enable;
	}

	public static void setDrawingEnabled(boolean enable) {
		drawingEnabled = enable;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		fit();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		fit();
	}

	@Override
	protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
		super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
		viewWidth = newWidth;
		viewHeight = newHeight;
		fit();
	}

	// Shows the whole picture, as large as the view allows, centred.
	private void fit() {
		Drawable d = getDrawable();
		// Nothing can be fitted before a picture is set or before the view has a size. The setters
		// and onSizeChanged each call back here, so whichever comes last does the fit.
		if (d == null || d.getIntrinsicWidth() <= 0 || viewWidth == 0) return;
		float dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
		// Example: a 400 x 300 picture in a 320 x 480 view gets scale min(0.8, 1.6) = 0.8. It
		// shows at 320 x 240 and moves down (480 - 240) / 2 = 120.
		float scale = Math.min(viewWidth / dw, viewHeight / dh);
		matrix.setScale(scale, scale);
		matrix.postTranslate((viewWidth - dw * scale) / 2, (viewHeight - dh * scale) / 2);
		setImageMatrix(matrix);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Two opposite corners are enough because moveCorner keeps the four a rectangle.
		if (drawingEnabled) canvas.drawRect(point1.x, point1.y, point3.x, point3.y, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees every event, pointer downs included, so it can follow a pinch from its
		// start.
		if (zoomEnable) scaleDetector.onTouchEvent(event);
		float x = event.getX(), y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			last.set(x, y);
			start.set(x, y);
			tap = true;
			dragged = drawingEnabled ? nearestCorner(x, y) : -1;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			tap = false;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// the finger left on the screen goes on dragging from where it is
			int i = event.getActionIndex() == 0 ? 1 : 0;
			last.set(event.getX(i), event.getY(i));
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.hypot(x - start.x, y - start.y) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) tap = false;
			if (dragged >= 0) moveCorner(x, y);
			else if (zoomEnable && event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
				matrix.postTranslate(x - last.x, y - last.y);
				setImageMatrix(matrix);
			}
			// This is updated even when nothing moved, so the next pan step starts from here.
			last.set(x, y);
			break;
		case MotionEvent.ACTION_UP:
			if (tap) ((View) getParent()).performClick();
			dragged = -1;
			break;
		}
		invalidate();
		// Consuming ACTION_DOWN is what sends the rest of the gesture to this view.
		return true;
	}

	private static PointF[] corners() {
		return new PointF[] {point1, point2, point3, point4};
	}

	// The index of the corner within 40 dp of the finger, the nearest one, or -1.
	private int nearestCorner(float x, float y) {
		int nearest = -1;
		float best = 40 * getResources().getDisplayMetrics().density;
		PointF[] p = corners();
		for (int k = 0; k < 4; k++) {
			float d = (float) Math.hypot(p[k].x - x, p[k].y - y);
			if (d < best) {
				best = d;
				nearest = k;
			}
		}
		return nearest;
	}

	// Moves the dragged corner inside the view and the margins; the corner beside it on the same
	// row takes its y and the one in the same column its x, so the four stay a rectangle.
	private void moveCorner(float x, float y) {
		// A negative margin counts as 0, so the corner can then reach the view's edge on that
		// axis.
		float mx = Math.max(offsetX, 0), my = Math.max(offsetY, 0);
		x = Math.max(mx, Math.min(width - mx, x));
		y = Math.max(my, Math.min(height - my, y));
		PointF[] p = corners();
		// Relies on the order in corners(). index ^ 1 pairs 0 with 1 and 2 with 3, the other
		// corner on the same row. 3 - index pairs 0 with 3 and 1 with 2, the other corner in the
		// same column. Dragging point3 (index 2) sets point4's y and point2's x.
		p[dragged ^ 1].y = y;
		p[3 - dragged].x = x;
		p[dragged].set(x, y);
	}
}
