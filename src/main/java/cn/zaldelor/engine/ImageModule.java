package cn.zaldelor.engine;

import cn.zaldelor.lua.ResourceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Image module (.xmod): rectangles ("modules") cut from one PNG.
 *
 * Format: UTF-8 text; lines starting with # are comments, blank lines are ignored. The first line
 * is the PNG asset name; every following line is one module "x y w h", a rectangle of that PNG.
 * Module ids count from 0 in line order.
 *
 * Loaded modules are shared by name and counted like BitmapRef: each load is one holder, dispose
 * gives it back.
 */
public class ImageModule {
	private String name;
	private BitmapRef image;
	/** x, y, w, h of each module. */
	private int[][] modules;

	public static synchronized ImageModule load(String name) {
		ImageModule im = (ImageModule) ResourceManager.take(name);
		if (im == null) {
			String[] lines = readLines(name);
			im = new ImageModule();
			im.name = name;
			im.image = ResourceManager.getBitmapRef(lines[0]);
			im.modules = new int[lines.length - 1][];
			for (int i = 1; i < lines.length; i++)
				im.modules[i - 1] = numbers(lines[i]);
			ResourceManager.keep(name, im);
		}
		return im;
	}

	/** Draws module id at (x, y) placed by the anchor (0 means TOP|LEFT). */
	public void draw(ICanvas g, int x, int y, int id, int anchor) {
		draw(g, x, y, id, anchor, false);
	}

	void draw(ICanvas g, int x, int y, int id, int anchor, boolean flip) {
		int[] m = modules[id];
		g.drawRegion(image.getBitmap(), m[0], m[1], m[2], m[3], flip, x, y, anchor);
	}

	public void dispose() {
		if (ResourceManager.release(name))
			image.dispose();
	}

	/** The asset's lines without comments and blank lines. */
	static String[] readLines(String name) {
		Vector v = new Vector();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(ResourceManager.getInstance().getStream(name), "UTF-8"));
			try {
				String line;
				while ((line = in.readLine()) != null) {
					line = line.trim();
					if (line.length() > 0 && !line.startsWith("#"))
						v.addElement(line);
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new RuntimeException("cannot read " + name + ": " + e.getMessage());
		}
		String[] lines = new String[v.size()];
		v.copyInto(lines);
		return lines;
	}

	static int[] numbers(String line) {
		String[] s = line.split("\\s+");
		int[] n = new int[s.length];
		for (int i = 0; i < s.length; i++)
			n[i] = Integer.parseInt(s[i]);
		return n;
	}
}
