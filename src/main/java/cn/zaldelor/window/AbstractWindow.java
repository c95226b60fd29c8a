/*
 * Base for a tree of game windows. Each window keeps stacked child windows and non-window
 * components, both linked back to their parent. Key input goes down to the last-added child at
 * each level, while events bubble up the parent chain until a subclass's event override stops
 * them. draw paints components only, and add and close fire WIN_OPEN and WIN_CLOSE events through
 * that chain.
 */
package cn.zaldelor.window;

import android.app.Activity;

import cn.zaldelor.engine.ICanvas;

import java.util.Vector;

public abstract class AbstractWindow implements IWindow {
	/**
	 * Stack of child windows; the last element is the topmost and receives keys.
	 */
	private Vector children;
	private Vector components;

	private boolean focus = true;
	private boolean fullScreen = false;

	public AbstractWindow() {}

	private AbstractWindow parent;

	public void add(IWindow child) {
		if (children == null)
				children = new Vector(2, 2);
		children.addElement(child);
		((AbstractWindow) child).parent = this;
		// The event starts at this window, so it reaches this window's parents, not the child.
		this.event(EVT_WIN, child, new Integer(WIN_OPEN));
	}

	public void addComponent(IWindow child) {
		if (components == null)
				components = new Vector(2, 2);
		((AbstractWindow) child).parent = this;
		components.addElement(child);
	}

	public void close() {
		if (parent != null) {
			boolean removeChild = false;
			// A window found among the parent's children is destroyed and reported as closed.
			// Otherwise it is treated as a component, and removeComponent destroys it only if it
			// is present there.
			if (parent.children != null &&	parent.children.removeElement(this)) {
				this.destroy();
				removeChild = true;
			}
			
			if (removeChild) {
				parent.event(EVT_WIN, this, new Integer(WIN_CLOSE));
			} else {
				parent.removeComponent(this);
			}
		}
	}

	public boolean contains(IWindow window) {
		if (children == null)
			return false;

		return children.contains(window);
	}

	public void destroy() {
	}

	public void draw(ICanvas canvas) {
		if (components != null) {
			for (int i = 0; i < components.size(); i ++) {
				((IWindow)components.elementAt(i)).draw(canvas);
			}
		}
	}

	public void event(int type, Object source, Object data) {
		if (parent != null)
			parent.event(type, source, data);
	}

	public String formCallback(Activity act) {
		return null;
	}

	/**
	 * Returns the live vector, or null before any add.
	 */
	public Vector getChilds() {
		return children;
	}

	public boolean isFocus() {
		return focus;
	}

	public boolean isFullScreen() {
		return fullScreen;
	}

	public void keyEventHandler(int keyCode,int state) {
	}

	public void msgEventHandler(Object msg) {
	}

	public void notifyKeyEvent(int keyCode,int state) {
		// Descends to the deepest topmost child: with children A then B, and B childless,
		// B.keyEventHandler handles the key and A gets nothing.
		if (children != null && children.size() > 0) {
			IWindow topChild = (IWindow) children.lastElement();
			topChild.notifyKeyEvent(keyCode, state);
		} else {
			keyEventHandler(keyCode, state);
		}
	}

	public void removeAll() {
		if (children != null) {
			for (int i = 0; i < children.size(); i++) {
				IWindow win = (IWindow)children.elementAt(i);
				win.removeAll();
				win.destroy();
				// Children are removed only after the loop, so indexes stay valid. Each close
				// event starts at the child and bubbles up through this window.
				win.event(EVT_WIN, win, new Integer(WIN_CLOSE));
			}
			children.removeAllElements();
		}
		
		if (components != null) {
			for (int i = 0; i < components.size(); i++) {
				IWindow win = (IWindow)components.elementAt(i);
				// Components are destroyed without a recursive removeAll.
				win.destroy();
			}
			components.removeAllElements();
		}
	}
	
	public void removeComponent(IWindow window) {
		if (components != null && window != null) {
		    if (components.removeElement(window))
		        window.destroy();
		}
	}

	public void setFocus(boolean focused) {
		focus = focused;
	}

	public void setFullScreen(boolean isFullScreen) {
		fullScreen = isFullScreen;
	}

	public void tick() {
	}

	public void winEventHandler(int win_status) {
	}
}
