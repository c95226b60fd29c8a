package cn.zaldelor.engine;

import android.graphics.Bitmap;

import cn.zaldelor.lua.ResourceManager;

/**
 * A PNG shared by name (ResourceManager.getBitmapRef). Every getBitmapRef of the name counts one
 * holder; dispose gives that back, and after the last one the cache lets the bitmap go.
 */
public class BitmapRef {
	private String name;
	private Bitmap bitmap;

	public BitmapRef(String name, Bitmap bitmap) {
		this.name = name;
		this.bitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void dispose() {
		ResourceManager.release(name);
	}
}
