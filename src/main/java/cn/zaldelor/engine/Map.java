package cn.zaldelor.engine;

/**
 * A map larger than the screen, seen through GameView's camera: it only keeps its size and the
 * camera position (the map point at the screen's top-left).
 */
public class Map {
	private int width, height;
	private int x, y;

	public Map(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void initXY(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void scroll(int dx, int dy) {
		x += dx;
		y += dy;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
