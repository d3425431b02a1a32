/*
 * Crop overlay drawn on an ImageView: it keeps a crop rectangle inside the shown bitmap's bounds,
 * darkens everything outside it and draws four corner handles. A touch pressed inside the
 * rectangle moves it through moveCropRect, while a touch near a corner picks a dragMode that
 * dragHandle turns into equal diagonal steps for the matching resize method. Layout is lazy: init,
 * rotate and cropBitmap set needsLayout, and the next onDraw rebuilds the rectangle through
 * updateCropRect before drawing. cropBitmap maps the rectangle back to bitmap pixels and returns
 * that region, and rotate turns the bitmap a quarter turn.
 */
package com.dorsalio.app.ui.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.fc.tjlib.util.BitmapUtils;
import com.dorsalio.app.config.AppConfig;

/**
 * All rectangles share one coordinate space: imageRect is bitmapRect itself, in bitmap pixels, and
 * touch coordinates are compared with it directly.
 */
public class Crop_Canvas extends ImageView {

	private Bitmap sourceBitmap = null;// backup source
	private Bitmap workBitmap = null;// bitmap to work on

	/**
	 * Full bitmap bounds after setBitmap or rotate, but the cut region after cropBitmap;
	 * updateCropRect copies this reference into imageRect.
	 */
	private RectF bitmapRect = null;// Bitmap required Rectangle
	/**
	 * Bounds that cropRect must stay within during moves and resizes.
	 */
	private RectF imageRect = null;// Shows Bitmap Rectangle on Canvas
	/**
	 * Replaced in updateCropRect and changed in place by the move and resize methods; the handles
	 * and shades are derived from it.
	 */
	private RectF cropRect = null; // cropping rectangle
	private Paint borderPaint = null;// cropping rectangle pant
	private Matrix imageMatrix = null;

	/**
	 * Touch position of the last applied step; drags take their deltas from it and then reset it,
	 * so each MOVE event adds only its own increment.
	 */
	private int downX = 0;
	private int downY = 0;
	/**
	 * Set only when ACTION_DOWN lands inside the crop interior or near a handle; MOVE events are
	 * ignored otherwise.
	 */
	private boolean dragging = false;
	/**
	 * Set true in init and not cleared anywhere in this class; ACTION_DOWN is acted on only while
	 * it is true.
	 */
	private boolean ready = false;
	/**
	 * -1 means no handle; 0 to 3 are bottom-left, top-left, bottom-right and top-right, as chosen
	 * by selectHandle.
	 */
	private int dragMode = -1;
	/**
	 * When true, the next onDraw rebuilds cropRect before drawing; set by init, rotate and
	 * cropBitmap, but not by setBitmap.
	 */
	private boolean needsLayout = false;

	// definition button rectangle
	private RectF topLeftHandle = null;
	private RectF topRightHandle = null;
	private RectF bottomLeftHandle = null;
	private RectF bottomRightHandle = null;

	// def rectangle for dark cropping
	private RectF leftShade = null;
	private RectF rightShade = null;
	private RectF topShade = null;
	private RectF bottomShade = null;
	private Paint shadePaint = null;

	private int maxWidth = 0;// widest image cropped whole
	private int maxHeight = 0;// tallest image cropped whole
	/**
	 * Derived in updateCropRect as the shorter side of imageRect, e.g. 600 for a 1000x600 image.
	 */
	private float maxSide = 0f; // upper bound for a side while resizing

	// rotation control
	private float rotation = 0f;

	// pendefinition farbe and breite
	private int borderWidth = 3;
	/**
	 * Red while idle, green while the rectangle is being moved; every touch event first resets the
	 * border to red.
	 */
	private int borderColor = Color.RED;
	private int activeColor = Color.GREEN;

	public Crop_Canvas(Context context) {
		super(context);
		init();
	}

	public Crop_Canvas(Context context, AttributeSet attrs){
		super(context, attrs);
		init();
	}

	/**
	 * The order matters: cropRect must exist before updateHandles reads it, and while cropRect is
	 * still empty all four handles start as 10x10 squares around the origin.
	 */
	public void init() {

		ready = true;

		// buttons
		topLeftHandle = new RectF();
		bottomLeftHandle = new RectF();
		topRightHandle = new RectF();
		bottomRightHandle = new RectF();

		// darkning shades
		bottomShade = new RectF();
		leftShade = new RectF();
		rightShade = new RectF();
		topShade = new RectF();

		imageRect = new RectF();

		borderPaint = new Paint();
		borderPaint.setColor(borderColor);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(borderWidth);

		cropRect = new RectF();

		// define starting scale rectangles for buttons
		updateHandles();

		// bitmapRectangle
		bitmapRect = new RectF();

		// Makes the first onDraw compute the crop rectangle, provided a bitmap is present by then.
		needsLayout = true;
		shadePaint = new Paint();
		shadePaint.setStyle(Paint.Style.FILL);
		// Paint starts black, so alpha 127 gives a half-transparent dark shade.
		shadePaint.setAlpha(127);

	}

	/**
	 * Both bitmap fields point at the same object until rotate. needsLayout is not set here, so
	 * this must run before the first draw, as ImgCutActivity's onCreate does, for the crop to be
	 * laid out.
	 */
	public void setBitmap(Bitmap bitmap, int outW, int outH) {
		sourceBitmap = bitmap;
		workBitmap = sourceBitmap;
		bitmapRect = new RectF(0f, 0f, workBitmap.getWidth(), workBitmap.getHeight());
		setImageBitmap(sourceBitmap);
		// Images no larger than the output size plus 80 on each side get a crop of the whole image.
		maxWidth = outW + 80;
		maxHeight = outH + 80;
	}

	/**
	 * Does nothing until setBitmap has supplied a bitmap.
	 */
	public void rotate() {
		if (sourceBitmap != null) {

			Matrix matrix = new Matrix();

			// The total angle is kept mod 360; each tap turns the current sourceBitmap, which the
			// result then replaces, by a quarter turn.
			rotation = (rotation + 90f) % 360f;

			matrix.setRotate(90f);
			workBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
			// The rotated copy is shrunk to the app-wide size limit before it is shown, and
			// bitmapRect is taken from the shrunk result.
			workBitmap = BitmapUtils.compressToLimit(workBitmap, AppConfig.imageMaxSize);

			bitmapRect = new RectF(0f, 0f, workBitmap.getWidth(), workBitmap.getHeight());
			// CENTER shows the bitmap unscaled in the middle of the view.
			setScaleType(ScaleType.CENTER);

			setImageBitmap(workBitmap);
			sourceBitmap = workBitmap;

			// The next draw recomputes cropRect and maxSide for the turned size; e.g. 1000x600
			// becomes 600x1000 and the default crop switches to the vertical case.
			needsLayout = true;

		}

	}

	/**
	 * Builds the default crop: a centred square on the shorter side when the bitmap exceeds
	 * maxWidth or maxHeight, otherwise the whole image. The image matrix is only checked for null.
	 */
	public void updateCropRect() {
		imageMatrix = getImageMatrix();
		if ((imageMatrix != null) && workBitmap != null) {
			imageRect = bitmapRect;
			maxSide = Math.min((imageRect.right - imageRect.left), (imageRect.bottom - imageRect.top));

			if (workBitmap.getWidth() > maxWidth || workBitmap.getHeight() > maxHeight) {
				// Half the shorter side, so the square spans cropSize on either side of the
				// centre; e.g. 1000x600 gives 300 and a crop of (200,0)-(800,600).
				int cropSize = Math.min(workBitmap.getWidth(), workBitmap.getHeight()) >> 1;
				// Landscape and square images centre horizontally at full height; portrait images
				// centre vertically at full width.
				if (workBitmap.getWidth() >= workBitmap.getHeight()) {
					cropRect = new RectF((imageRect.right / 2f) - cropSize, imageRect.top, (imageRect.right / 2f) + cropSize, imageRect.bottom);
				} else {
					cropRect = new RectF(imageRect.left, (imageRect.bottom / 2f) - cropSize, imageRect.right, (imageRect.bottom / 2f) + cropSize);
				}
			} else {
				// e.g. a 300x300 output allows up to 380x380, so a 350x300 image is cropped whole.
				cropRect = new RectF(0f, 0f, imageRect.right, imageRect.bottom);
			}
			updateHandles();
		}

	}

	/**
	 * Expects setBitmap and at least one draw first. The scale is the bitmap size over the
	 * imageRect size, which is 1 while imageRect holds the full bitmap bounds; e.g. a crop of
	 * (200,0)-(800,600) on a 1000x600 bitmap yields a 600x600 region at x=200.
	 */
	public Bitmap cropBitmap() {

		float widthScale = workBitmap.getWidth() / (imageRect.right - imageRect.left);
		float heightScale = workBitmap.getHeight() / (imageRect.bottom - imageRect.top);
		int startX = (int) ((cropRect.left - imageRect.left) * (widthScale));
		int startY = (int) ((cropRect.top - imageRect.top) * (heightScale));
		int finishX = (int) (startX + ((cropRect.right - cropRect.left) * (widthScale)));
		int finishY = (int) (startY + ((cropRect.bottom - cropRect.top) * (heightScale)));

		// The cut region becomes the new bitmapRect and needsLayout is set, so the next draw
		// recomputes the crop from that region.
		bitmapRect = new RectF(startX, startY, finishX, finishY);

		needsLayout = true;

		updateShades();

		// Width and height are clipped to what remains of sourceBitmap past the start point; e.g.
		// a start of 200 on a 1000-wide bitmap allows at most 800.
		Bitmap outBitmap = Bitmap.createBitmap(workBitmap, startX, startY, Math.min(finishX - startX, sourceBitmap.getWidth() - startX),
				Math.min(finishY - startY, sourceBitmap.getHeight() - startY));

		return outBitmap;
	}

	public RectF getCropRect() {
		return cropRect;
	}

	/**
	 * A move that keeps the whole rectangle inside imageRect is applied unchanged. Otherwise each
	 * edge that would leave is pinned to the image edge, the opposite edge shifts to keep the
	 * size, and an axis that stayed inside does not move in that step; e.g. left 10, image left 0,
	 * dx -25 gives left 0 and right shifted by -10.
	 */
	public void moveCropRect(int dx, int dy) {

		if (((cropRect.left + dx) >= imageRect.left) && ((cropRect.right + dx) <= imageRect.right) && ((cropRect.top + dy) >= imageRect.top)
				&& ((cropRect.bottom + dy) <= imageRect.bottom)) {
			cropRect.set(cropRect.left + dx, cropRect.top + dy, cropRect.right + dx, cropRect.bottom + dy);
			updateHandles();
			// Green marks the rectangle as moving until the next touch event resets it.
			borderPaint.setColor(activeColor);
			invalidate();
		} else {
			if (cropRect.left + dx < imageRect.left) {
				cropRect.set(imageRect.left, cropRect.top, cropRect.right + imageRect.left - cropRect.left, cropRect.bottom);
			}

			if (cropRect.right + dx > imageRect.right) {
				cropRect.set(cropRect.left + imageRect.right - cropRect.right, cropRect.top, imageRect.right, cropRect.bottom);
			}

			if (cropRect.top + dy < imageRect.top) {
				cropRect.set(cropRect.left, imageRect.top, cropRect.right, cropRect.bottom + imageRect.top - cropRect.top);
			}

			if (cropRect.bottom + dy > imageRect.bottom) {
				cropRect.set(cropRect.left, cropRect.top + imageRect.bottom - cropRect.bottom, cropRect.right, imageRect.bottom);
			}

			updateHandles();
			borderPaint.setColor(activeColor);
			invalidate();

		}

	}

	/**
	 * ACTION_DOWN chooses between moving (point inside cropRect, tested first) and resizing (point
	 * near a handle). MOVE then resizes if a handle was chosen and moves otherwise, and ACTION_UP
	 * clears both.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		borderPaint.setColor(borderColor);

		if ((event.getAction() == MotionEvent.ACTION_DOWN) && ready) {

			// save starting points
			downX = (int) event.getX();
			downY = (int) event.getY();

			// Tested before the handles, so a point inside the inset interior that is also within
			// a handle's reach counts as a move.
			if (containsPoint(downX, downY)) {
				dragging = true;
				borderPaint.setColor(activeColor);
				invalidate();
				return true;

			} else if (selectHandle((int) event.getX(), (int) event.getY())) {
				dragging = true;
				borderPaint.setColor(borderColor);
				return true;
			}
		}

		// if dragging
		if (event.getAction() == (MotionEvent.ACTION_MOVE) && dragging) {

			// Returns false only when no handle was chosen, i.e. dragMode is -1.
			boolean handled = dragHandle((int) event.getX(), (int) event.getY());

			if (handled) {
				return true;
			} else {

				// if cropRect not same as overall area of image, move croprect
				if (!(cropRect.left == imageRect.left) || !(cropRect.top == imageRect.top) || !(cropRect.right == imageRect.right)
						|| !(cropRect.bottom == imageRect.bottom)) {
					moveCropRect((int) event.getX() - downX, (int) event.getY() - downY);
					// Reset after each applied move so the next MOVE supplies only its new
					// increment.
					downX = (int) event.getX();
					downY = (int) event.getY();
				}
			}

		}

		if (event.getAction() == (MotionEvent.ACTION_UP)) {
			dragMode = -1;
			invalidate();
			dragging = false;

		}

		// Events not consumed above, including move steps and ACTION_UP, go on to ImageView's own
		// handling.
		return super.onTouchEvent(event);
	}

	/**
	 * Resize the cropping rectangle with the handle selected in dragMode.
	 * 
	 * @return boolean true if a handle is being dragged
	 */
	private boolean dragHandle(int x, int y) {
		// get distance
		int dX = x - downX;
		int dY = y - downY;
		boolean handled = false;
		int lessDist = 0;

		// The smaller distance is applied to both axes with each axis' own sign, so corners move
		// along 45-degree diagonals; e.g. dX 12 and dY -5 give distX 5 and distY -5. A zero
		// distance counts as positive.
		if (Math.abs(dX) <= Math.abs(dY)) {
			lessDist = Math.abs(dX);
		} else {
			lessDist = Math.abs(dY);
		}

		// same distance on both axes, keeping each axis' direction
		int distX = (dX < 0 ? -1 : 1) * lessDist;
		int distY = (dY < 0 ? -1 : 1) * lessDist;

		switch (dragMode) {
		case 0:
			// Bottom-left and top-right change only when x and y move in opposite directions;
			// top-left and bottom-right need the same direction. Other motion, including a zero
			// step, is dropped but still counts as handled.
			if ((distX * distY) < 0) {
				resizeBottomLeft(distX, distY);
			}
			handled = true;
			break;
		case 1:
			if ((distX * distY) > 0) {
				resizeTopLeft(distX, distY);
			}
			handled = true;
			break;
		case 2:
			if ((distX * distY) > 0) {
				resizeBottomRight(distX, distY);
			}
			handled = true;
			break;
		case 3:
			if ((distX * distY) < 0) {
				resizeTopRight(distX, distY);
			}
			handled = true;
			break;
		}

		if (handled) {
			updateHandles();
			// The position is reset even when no resize happened, so motion off the diagonal is
			// discarded rather than accumulated.
			downX = x;
			downY = y;
			invalidate();
		}
		return handled;

	}

	/**
	 * Identify what handle is being touched.
	 * 
	 * @return boolean.
	 */
	public boolean selectHandle(int x, int y) {

		// Handles are tested bottom-left, top-left, bottom-right, top-right; on a 30-pixel-wide
		// rectangle the 50-pixel zones of neighbouring corners overlap, and the first match wins.
		if (isNearRect(x, y, bottomLeftHandle)) {
			dragMode = 0;
			return true;
		} else if (isNearRect(x, y, topLeftHandle)) {
			dragMode = 1;
			return true;
		} else if (isNearRect(x, y, bottomRightHandle)) {
			dragMode = 2;
			return true;
		} else if (isNearRect(x, y, topRightHandle)) {
			dragMode = 3;
			return true;
		}

		return false;
	}

	/**
	 * Identify point in range near to rect
	 * 
	 * @return boolean
	 */
	public boolean isNearRect(int x, int y, RectF rect) {
		// Grows rect by 20 on every side, with inclusive x limits and exclusive y limits, so a
		// 10x10 handle gets a 50x50 touch zone.
		if ((x >= (rect.left - 20)) && (x <= (rect.right + 20)) && (y > (rect.top - 20)) && (y < (rect.bottom + 20))) {
			return true;
		}

		return false;
	}

	/**
	 * Resize cropping rectangle from bottom left corner
	 * 
	 * @param deltaX
	 * @param deltaY
	 *            Delta values move while dragging
	 */
	private void resizeBottomLeft(int deltaX, int deltaY) {
		// Moves the left edge by deltaX and the bottom edge by deltaY while the top and right
		// edges stay fixed.
		float newX = cropRect.left + deltaX;
		float rightX = cropRect.right;
		float topY = cropRect.top;
		float newY = cropRect.bottom + deltaY;

		// A side longer than maxSide cancels the whole step.
		if ((Math.abs(rightX - newX) > maxSide)) {
			return;
		}

		if ((Math.abs(newY - topY) > maxSide)) {
			return;
		}

		// Accepted as is when each side keeps at least 30 pixels and the rectangle stays within
		// the image's left and bottom edges.
		if ((newX <= rightX - 30) && newX >= imageRect.left && newY <= imageRect.bottom && newY >= topY + 30) {
			cropRect.set(newX, topY, rightX, newY);
		} else {
			// Abandons the step when two deltas from the current edge would cross the image's left
			// or bottom edge.
			if (newX + deltaX < imageRect.left) {
				newX = imageRect.left;
				return;
			}

			if (newY + deltaY > imageRect.bottom) {
				newY = imageRect.bottom;
				return;
			}

			// Otherwise a side shrinking below the 30-pixel minimum is held at it; e.g.
			// (100,100,140,140) with delta (15,-15) becomes (110,100,140,130).
			if (cropRect.left + deltaX > cropRect.right - 30) {
				newX = cropRect.right - 30;
			}

			if (cropRect.bottom + deltaY < cropRect.top + 30) {
				newY = cropRect.top + 30;
			}

			cropRect.set(newX, topY, rightX, newY);
		}

	}

	/**
	 * Resize cropping rectangle from top left corner
	 * 
	 * @param deltaX
	 * @param deltaY
	 * 
	 *            Delta values move while dragging
	 */
	private void resizeTopLeft(int deltaX, int deltaY) {
		// Moves the left and top edges; the right and bottom edges stay fixed.
		float newX = cropRect.left + deltaX;
		float rightX = cropRect.right;
		float newY = cropRect.top + deltaY;
		float bottomY = cropRect.bottom;

		if ((Math.abs(rightX - newX) > maxSide)) {
			return;
		}

		if ((Math.abs(bottomY - newY) > maxSide)) {
			return;
		}

		if ((newX <= rightX - 30) && newX >= imageRect.left && newY <= bottomY - 30 && newY >= imageRect.top) {
			cropRect.set(newX, newY, rightX, bottomY);
		} else {
			// Crossing the image's left or top edge abandons the step; otherwise sides that would
			// get too small are held at 30 pixels.
			if (newX < imageRect.left) {
				newX = imageRect.left;
				return;
			}

			if (newY < imageRect.top) {
				newY = imageRect.top;
				return;
			}

			if (newX > rightX - 30) {
				newX = rightX - 30;
			}

			if (newY > bottomY - 30) {
				newY = bottomY - 30;
			}

			cropRect.set(newX, newY, rightX, bottomY);
		}

	}

	/**
	 * Resize cropping rectangle from top right corner
	 * 
	 * @param deltaX
	 * @param deltaY
	 * 
	 *            Delta values move while dragging
	 */
	private void resizeTopRight(int deltaX, int deltaY) {
		// Moves the right and top edges; the left and bottom edges stay fixed.
		float newX = cropRect.right + deltaX;
		float leftX = cropRect.left;
		float newY = cropRect.top + deltaY;
		float bottomY = cropRect.bottom;

		if ((Math.abs(newX - leftX) > maxSide)) {
			return;
		}

		if ((Math.abs(bottomY - newY) > maxSide)) {
			return;
		}

		if ((newX <= imageRect.right) && newX >= leftX + 30 && newY <= bottomY - 30 && newY >= imageRect.top) {
			cropRect.set(leftX, newY, newX, bottomY);
		} else {
			// Crossing the image's right or top edge abandons the step; otherwise sides are held
			// at 30 pixels.
			if (newX > imageRect.right) {
				newX = imageRect.right;
				return;
			}

			if (newY < imageRect.top) {
				newY = imageRect.top;
				return;
			}

			if (newX < leftX + 30) {
				newX = leftX + 30;
			}

			if (newY > bottomY - 30) {
				newY = bottomY - 30;
			}

			cropRect.set(leftX, newY, newX, bottomY);
		}

	}

	/**
	 * Resize cropping rectangle from bottom right corner
	 * 
	 * @param deltaX
	 * @param deltaY
	 * 
	 *            Delta values move while dragging
	 */
	private void resizeBottomRight(int deltaX, int deltaY) {
		// Moves the right and bottom edges; the left and top edges stay fixed.
		float leftX = cropRect.left;
		float newX = cropRect.right + deltaX;
		float topY = cropRect.top;
		float newY = cropRect.bottom + deltaY;

		if ((Math.abs(newX - leftX) > maxSide)) {
			return;
		}

		if ((Math.abs(newY - topY) > maxSide)) {
			return;
		}

		if ((newX <= imageRect.right) && newX >= leftX + 30 && newY <= imageRect.bottom && newY >= topY + 30) {
			cropRect.set(leftX, topY, newX, newY);
		} else {
			// Crossing the image's right or bottom edge abandons the step; otherwise sides are
			// held at 30 pixels.
			if (newX > imageRect.right) {
				newX = imageRect.right;
				return;
			}
			if (newY > imageRect.bottom) {
				newY = imageRect.bottom;
				return;
			}
			if (newX < leftX + 30) {
				newX = leftX + 30;
			}
			if (newY < topY + 30) {
				newY = topY + 30;
			}
			cropRect.set(leftX, topY, newX, newY);
		}

	}

	/**
	 * Input values for buttons
	 */
	private void updateHandles() {
		// Each handle is a 10x10 square centred on a corner of cropRect; this must run after every
		// cropRect change so hit tests and drawing follow it.
		topLeftHandle.set(cropRect.left - 5, cropRect.top - 5, cropRect.left + 5, cropRect.top + 5);

		bottomLeftHandle.set(cropRect.left - 5, cropRect.bottom - 5, cropRect.left + 5, cropRect.bottom + 5);

		topRightHandle.set(cropRect.right - 5, cropRect.top - 5, cropRect.right + 5, cropRect.top + 5);

		bottomRightHandle.set(cropRect.right - 5, cropRect.bottom - 5, cropRect.right + 5, cropRect.bottom + 5);

	}

	/**
	 * Checks point location.
	 * 
	 * @return boolean
	 */
	public boolean containsPoint(float x, float y) {
		float left = getCropRect().left;
		float top = getCropRect().top;
		float right = getCropRect().right;
		float bottom = getCropRect().bottom;

		// True only strictly more than 10 pixels inside every edge, which leaves the border band
		// to the handles; a rectangle 20 pixels wide or narrower contains no point.
		if (x > left + 10 && x < right - 10 && y > top + 10 && y < bottom - 10) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Runs once per needsLayout, and the flag is cleared even when updateCropRect found no
		// bitmap.
		if (needsLayout) {
			updateCropRect();
			needsLayout = false;
			borderPaint.setColor(borderColor);
			updateShades();
		} else {
			updateShades();
		}

		// Shades are drawn before the border and handles so that the outline sits on top.
		canvas.save();
		// darkern around cropping area
		canvas.drawRect(leftShade, shadePaint);
		canvas.drawRect(rightShade, shadePaint);
		canvas.drawRect(topShade, shadePaint);
		canvas.drawRect(bottomShade, shadePaint);
		// show cropping area
		canvas.drawRect(cropRect, borderPaint);
		// show handles
		canvas.drawRect(topLeftHandle, borderPaint);
		canvas.drawRect(bottomLeftHandle, borderPaint);
		canvas.drawRect(topRightHandle, borderPaint);
		canvas.drawRect(bottomRightHandle, borderPaint);
		canvas.restore();
	}

	/**
	 * Set rectangles around cropping area
	 */
	public void updateShades() {
		// Left and right strips take the full image height, while top and bottom strips span only
		// the crop's width, so the four never overlap and no area is darkened twice; a crop
		// covering the whole image leaves each strip with zero size.
		leftShade.set(imageRect.left, imageRect.top, cropRect.left, imageRect.bottom);
		rightShade.set(cropRect.right, imageRect.top, imageRect.right, imageRect.bottom);
		topShade.set(cropRect.left, imageRect.top, cropRect.right, cropRect.top);
		bottomShade.set(cropRect.left, cropRect.bottom, cropRect.right, imageRect.bottom);
	}
	

}
