package cn.zaldelor.engine;

import cn.zaldelor.lua.ResourceManager;

import java.util.Vector;

/**
 * Animation (.xani): actions made of frames, each frame a few modules of one image module.
 *
 * Format: UTF-8 text; lines starting with # are comments, blank lines are ignored. The first line
 * is the .xmod asset name the frames draw from; every following line is one frame:
 * "action module dx dy [module dx dy ...]", whose modules are drawn with their top-left at
 * (x + dx, y + dy) from the drawing point. Frames of an action are listed in order; actions are
 * numbered from 0 with no gaps.
 *
 * A frame number is an index within its action. Callers keep their own frame numbers; the
 * animation itself is shared by name and counted (each load is one holder, dispose gives it back).
 */
public class Animation {
	private String name;
	private ImageModule im;
	/** frames[action][frame] = module, dx, dy, module, dx, dy, ... */
	private int[][][] frames;

	public static synchronized Animation load(String name) {
		Animation ani = (Animation) ResourceManager.take(name);
		if (ani == null) {
			String[] lines = ImageModule.readLines(name);
			Vector actions = new Vector();
			for (int i = 1; i < lines.length; i++) {
				int[] n = ImageModule.numbers(lines[i]);
				while (actions.size() <= n[0])
					actions.addElement(new Vector());
				int[] frame = new int[n.length - 1];
				System.arraycopy(n, 1, frame, 0, frame.length);
				((Vector) actions.elementAt(n[0])).addElement(frame);
			}
			ani = new Animation();
			ani.name = name;
			ani.im = ImageModule.load(lines[0]);
			ani.frames = new int[actions.size()][][];
			for (int i = 0; i < ani.frames.length; i++) {
				Vector v = (Vector) actions.elementAt(i);
				ani.frames[i] = new int[v.size()][];
				v.copyInto(ani.frames[i]);
			}
			ResourceManager.keep(name, ani);
		}
		return ani;
	}

	/**
	 * Draws frame of action with the drawing point at (x, y). A frame number past the action's
	 * end wraps (callers draw several actions with one counter). anchor places every module at
	 * its point (0 means its top-left, as the format says). flip mirrors the frame left to right
	 * about x.
	 */
	public void draw(ICanvas g, int x, int y, int action, int frame, int anchor, boolean flip) {
		int[] f = frames[action][frame % frames[action].length];
		if (flip) {
			// The mirrored module has its right edge where its left edge was.
			if ((anchor & (GameCanvas.LEFT | GameCanvas.RIGHT | GameCanvas.HCENTER)) == 0)
				anchor |= GameCanvas.LEFT;
			if ((anchor & GameCanvas.HCENTER) == 0)
				anchor ^= GameCanvas.LEFT | GameCanvas.RIGHT;
		}
		for (int i = 0; i + 2 < f.length; i += 3)
			im.draw(g, flip ? x - f[i + 1] : x + f[i + 1], y + f[i + 2], f[i], anchor, flip);
	}

	/** The frame to show action from: frm, wrapped into the action's frames. */
	public short setActCurrentFrame(int action, int frm) {
		return (short) (frm % frames[action].length);
	}

	/** The frame after frame in action; after the last one the action starts again at 0. */
	public short nextFrame(int action, int frame) {
		return (short) ((frame + 1) % frames[action].length);
	}

	/** Whether frame is the last frame of action. */
	public boolean isActionEnd(int action, int frame) {
		return frame >= frames[action].length - 1;
	}

	public void dispose() {
		if (ResourceManager.release(name))
			im.dispose();
	}
}
