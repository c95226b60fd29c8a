package cn.zaldelor.engine;

import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * A text face for GameCanvas.setFont: the platform default typeface at a pixel size.
 */
public class Font {
	final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public Font(int size) {
		paint.setTypeface(Typeface.DEFAULT);
		paint.setTextSize(size);
	}

	public int stringWidth(String str) {
		return (int) Math.ceil(paint.measureText(str));
	}
}
