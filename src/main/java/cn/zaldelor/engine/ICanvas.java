package cn.zaldelor.engine;

import android.graphics.Bitmap;

/**
 * The drawing calls the game makes. Colours are 0xRRGGBB; anchors are the J2ME ones of
 * GameCanvas (0 means TOP|LEFT). setClip replaces the clip; restore drops it again.
 */
public interface ICanvas {
	public void setColor(int color);

	public void setFont(Font font);

	public void fillRect(int x, int y, int w, int h);

	public void drawRect(int x, int y, int w, int h);

	/** Fills with the colour at opacity 0 (invisible) to 100 (opaque). */
	public void fillTransparentRect(int x, int y, int w, int h, int color, int opacity);

	public void fillRoundRect(int x, int y, int w, int h, int arcW, int arcH);

	public void drawRoundRect(int x, int y, int w, int h, int arcW, int arcH);

	/** Angles in degrees, 0 at three o'clock, counter-clockwise. */
	public void fillArc(int x, int y, int w, int h, int startAngle, int arcAngle);

	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3);

	public void drawLine(int x1, int y1, int x2, int y2);

	public void drawImage(Bitmap image, int x, int y, int anchor);

	/** Draws the w x h part of image at (sx, sy), mirrored left to right if flip (ImageModule). */
	public void drawRegion(Bitmap image, int sx, int sy, int w, int h, boolean flip, int x, int y, int anchor);

	public void drawString(String str, int x, int y, int anchor);

	public void setClip(int x, int y, int w, int h);

	public void restore();
}
