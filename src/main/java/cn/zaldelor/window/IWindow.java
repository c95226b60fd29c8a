/*
 * Contract for game windows that form a tree of stacked child windows and components. Keys are
 * dispatched down to the topmost window and events are passed up to parents. Windows draw on an
 * ICanvas and have a tick method.
 */
package cn.zaldelor.window;

import android.app.Activity;

import cn.zaldelor.engine.ICanvas;

import java.util.Vector;

/**
 * 游戏窗口接口，用以管理基本的窗口功能
 * 如：添加子窗口、添加组件、绘制、删除等
 */
public interface IWindow {
	/**
	 * Event type for window open and close notifications, with WIN_OPEN or WIN_CLOSE wrapped in an
	 * Integer as the data argument.
	 */
	static final byte EVT_WIN = 0;
	static final int WIN_CLOSE = 0;
	static final int WIN_OPEN = 1;
	
	/**添加子窗口*/
	public void add(IWindow window);
	
	/**这个方法用来添加组件，组件不是窗口*/
	public void addComponent(IWindow window);

	/**
	 * Removes this window from its parent, whether as a child window or as a component.
	 */
	public void close();
	
	/**判断是否包含该子窗口*/
	public boolean contains(IWindow window);
	
	public void destroy();
	
	/**绘制函数*/
	public void draw(ICanvas g);

	/**
	 * Carries an event up toward the root window.
	 */
	public void event(int type, Object source, Object data);
	
	public String formCallback(Activity ac);

	public Vector getChilds();

	public boolean isFocus();
	
	public boolean isFullScreen();

	/**
	 * 按键处理函数
	 * 接受按键信息，并进行相应的处理
	 */
	public void keyEventHandler(int keyCode, int state);
	
	public void msgEventHandler(Object msg);

	/**分发按键事件*/
	public void notifyKeyEvent(int keyCode,int state);
	
	public void removeAll();
	
	public void removeComponent(IWindow window);
	
	public void setFocus(boolean focused);
	
	public void setFullScreen(boolean isFullScreen);

	public void tick();

	public void winEventHandler(int win_status);
}
