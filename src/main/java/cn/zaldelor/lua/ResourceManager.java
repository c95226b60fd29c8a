package cn.zaldelor.lua;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.zaldelor.engine.Animation;
import cn.zaldelor.engine.BitmapRef;
import cn.zaldelor.engine.ImageModule;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The game's assets (src/main/assets, opened through the Context given to init) and the cache of
 * loaded resources: PNGs (BitmapRef), image modules and animations are shared by asset name and
 * counted, one count per load. A resource stays cached while it has holders, so what GameLoad's
 * preload loads (and never gives back) stays for the whole game.
 */
public class ResourceManager {
	private static ResourceManager instance = new ResourceManager();

	/** name -> Object[] { resource, Integer holders } */
	private static Hashtable cache = new Hashtable();

	private Context context;

	public static ResourceManager getInstance() {
		return instance;
	}

	public void init(Context context) {
		this.context = context;
	}

	/** Raw bytes of an asset (Lua scripts, .xmod, .xani, PNG). */
	public InputStream getStream(String name) throws IOException {
		return context.getAssets().open(name);
	}

	/** Music and sounds; null if the asset cannot be opened (assets are stored uncompressed). */
	public AssetFileDescriptor getFd(String name) {
		try {
			return context.getAssets().openFd(name);
		} catch (IOException e) {
			return null;
		}
	}

	/** The PNG asset name, shared; each call is one more holder, BitmapRef.dispose ends it. */
	public static synchronized BitmapRef getBitmapRef(String name) {
		BitmapRef ref = (BitmapRef) take(name);
		if (ref == null) {
			Bitmap bitmap;
			try {
				InputStream in = instance.getStream(name);
				try {
					bitmap = BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				throw new RuntimeException("cannot read " + name + ": " + e.getMessage());
			}
			ref = new BitmapRef(name, bitmap);
			keep(name, ref);
		}
		return ref;
	}

	/** The cached resource of name with one more holder, or null if none is cached. */
	public static synchronized Object take(String name) {
		Object[] entry = (Object[]) cache.get(name);
		if (entry == null)
			return null;
		entry[1] = new Integer(((Integer) entry[1]).intValue() + 1);
		return entry[0];
	}

	/** Caches a newly loaded resource with its first holder. */
	public static synchronized void keep(String name, Object resource) {
		cache.put(name, new Object[] { resource, new Integer(1) });
	}

	/** One holder less; true if that was the last one and the entry is gone. */
	public static synchronized boolean release(String name) {
		Object[] entry = (Object[]) cache.get(name);
		if (entry == null)
			return false;
		int holders = ((Integer) entry[1]).intValue() - 1;
		if (holders > 0) {
			entry[1] = new Integer(holders);
			return false;
		}
		cache.remove(name);
		return true;
	}

	/**
	 * Gives back one holder of a resource: a BitmapRef, ImageModule or Animation, or the asset
	 * name it was loaded under (nothing happens for a name that is not cached, such as a script).
	 */
	public static synchronized void remove(Object resource) {
		if (resource instanceof String) {
			Object[] entry = (Object[]) cache.get(resource);
			if (entry == null)
				return;
			resource = entry[0];
		}
		if (resource instanceof BitmapRef)
			((BitmapRef) resource).dispose();
		else if (resource instanceof ImageModule)
			((ImageModule) resource).dispose();
		else if (resource instanceof Animation)
			((Animation) resource).dispose();
	}
}
