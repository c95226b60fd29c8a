package cn.zaldelor.game.knightaspiration;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
