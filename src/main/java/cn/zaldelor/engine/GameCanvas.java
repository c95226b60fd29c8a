/*
 * Maps the game's J2ME-style drawing calls onto an Android Canvas through one shared Paint, which
 * each call sets to fill or stroke before drawing. Anchor bits move the given point by the image's
 * or text's width and height before it is drawn. The colour from setColor is kept in a field, so
 * fillTransparentRect can put it back after drawing with its own alpha. setClip saves the canvas
 * state and stores the save count; restore returns to that count.
 */
package cn.zaldelor.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * ICanvas over an android.graphics.Canvas. Anchors are J2ME's: 0 means TOP|LEFT; for images
 * BASELINE counts as BOTTOM. One clip at a time: setClip replaces it, restore drops it.
 */
public class GameCanvas implements ICanvas {
	/**
	 * Anchor bits are ORed together. HCENTER is tested before RIGHT, and VCENTER before BOTTOM, so
	 * the centre bit wins when both are set.
	 */
	public static final int HCENTER = 1;
	public static final int VCENTER = 2;
	public static final int LEFT = 4;
	public static final int RIGHT = 8;
	public static final int TOP = 16;
	public static final int BOTTOM = 32;
	public static final int BASELINE = 64;

	private Canvas canvas;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int color;
	/** Save count to return to when the clip is dropped, -1 while there is none. */
	private int clipSave = -1;

	private Rect src = new Rect();
	private Rect dst = new Rect();

	public GameCanvas(Canvas canvas, int width, int height) {
		this.canvas = canvas;
		paint.setStrokeWidth(1);
		// Starts with opaque black.
		setColor(0);
	}

	public void setColor(int color) {
		this.color = color;
		// The alpha byte is forced to opaque, so any high bits passed in are overridden.
		paint.setColor(0xff000000 | color);
	}

	public void setFont(Font font) {
		paint.setTypeface(font.paint.getTypeface());
		paint.setTextSize(font.paint.getTextSize());
	}

	public void fillRect(int x, int y, int w, int h) {
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(x, y, x + w, y + h, paint);
	}

	public void drawRect(int x, int y, int w, int h) {
		// Like J2ME the outline covers w + 1 by h + 1 pixels.
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(x + 0.5f, y + 0.5f, x + w + 0.5f, y + h + 0.5f, paint);
	}

	public void fillTransparentRect(int x, int y, int w, int h, int color, int opacity) {
		paint.setStyle(Paint.Style.FILL);
		// Opacity is a percentage turned into alpha. For example, 50 gives 50 * 255 / 100 = 127.
		paint.setColor((opacity * 255 / 100) << 24 | (color & 0xffffff));
		canvas.drawRect(x, y, x + w, y + h, paint);
		setColor(this.color);
	}

	public void fillRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
		paint.setStyle(Paint.Style.FILL);
		// J2ME gives arc diameters, but Android takes corner radii, so each is halved.
		canvas.drawRoundRect(new RectF(x, y, x + w, y + h), arcW / 2f, arcH / 2f, paint);
	}

	public void drawRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRoundRect(new RectF(x + 0.5f, y + 0.5f, x + w + 0.5f, y + h + 0.5f), arcW / 2f, arcH / 2f, paint);
	}

	public void fillArc(int x, int y, int w, int h, int startAngle, int arcAngle) {
		// Android measures clockwise, so the same sector starts at -(start + arc).
		paint.setStyle(Paint.Style.FILL);
		// For example, start 0 and arc 90 become start -90 with sweep 90 on Android, which is the
		// upper-right quarter in both systems.
		canvas.drawArc(new RectF(x, y, x + w, y + h), -(startAngle + arcAngle), arcAngle, true, paint);
	}

	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		Path path = new Path();
		path.moveTo(x1, y1);
		path.lineTo(x2, y2);
		path.lineTo(x3, y3);
		path.close();
		paint.setStyle(Paint.Style.FILL);
		canvas.drawPath(path, paint);
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawLine(x1 + 0.5f, y1 + 0.5f, x2 + 0.5f, y2 + 0.5f, paint);
	}

	public void drawImage(Bitmap image, int x, int y, int anchor) {
		drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), false, x, y, anchor);
	}

	public void drawRegion(Bitmap image, int sx, int sy, int w, int h, boolean flip, int x, int y, int anchor) {
		// For example, with HCENTER, x 100 and w 32, the left edge becomes 84.
		if ((anchor & HCENTER) != 0)
			x -= w >> 1;
		else if ((anchor & RIGHT) != 0)
			x -= w;
		if ((anchor & VCENTER) != 0)
			y -= h >> 1;
		else if ((anchor & (BOTTOM | BASELINE)) != 0)
			y -= h;
		src.set(sx, sy, sx + w, sy + h);
		dst.set(x, y, x + w, y + h);
		if (flip) {
			canvas.save();
			// Mirrors about the vertical centre of dst, so the flipped image fills the same
			// rectangle. Save and restore keep the scale off later draws.
			canvas.scale(-1, 1, x + w / 2f, 0);
			canvas.drawBitmap(image, src, dst, null);
			canvas.restore();
		} else {
			canvas.drawBitmap(image, src, dst, null);
		}
	}

	public void drawString(String str, int x, int y, int anchor) {
		paint.setStyle(Paint.Style.FILL);
		float w = paint.measureText(str);
		if ((anchor & HCENTER) != 0)
			x -= w / 2;
		else if ((anchor & RIGHT) != 0)
			x -= w;
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		// Android's ascent is negative, so subtracting it moves the baseline down until the text's
		// top sits at y.
		if ((anchor & VCENTER) != 0)
			y -= (fm.ascent + fm.descent) / 2;
		else if ((anchor & BOTTOM) != 0)
			y -= fm.descent;
		else if ((anchor & BASELINE) == 0)
			y -= fm.ascent;
		canvas.drawText(str, x, y, paint);
	}

	public void setClip(int x, int y, int w, int h) {
		// Drops any earlier clip first, so the new rectangle replaces it instead of being
		// intersected with it.
		restore();
		clipSave = canvas.save();
		canvas.clipRect(x, y, x + w, y + h);
	}

	public void restore() {
		if (clipSave >= 0) {
			canvas.restoreToCount(clipSave);
			clipSave = -1;
		}
	}
}
