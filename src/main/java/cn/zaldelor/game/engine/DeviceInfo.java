/*
 * Fixed 800×480 screen size in pixels that the effects scale against.
 */
package cn.zaldelor.game.engine;

public class DeviceInfo {
	/**
	 * 屏幕宽度
	 */
	public static final int WIDTH = 800;
	/**
	 * 屏幕高度
	 */
	public static final int HEIGHT = 480;
}
