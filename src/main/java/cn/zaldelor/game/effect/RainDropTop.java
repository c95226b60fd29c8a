package cn.zaldelor.game.effect;

import cn.zaldelor.engine.ICanvas;

/**
 * One top-view rain drop: it falls toward its ground point for a few frames, seen in perspective
 * from above the observe point (a higher drop is nearer the eye, so farther out from that point),
 * then splashes as a growing ring. Its whole life is 8 frames, the time RainTop's ring buffer
 * leaves a slot before reusing it.
 */
class RainDropTop {
	static private final int C_FALL_FRAMES			= 6;
	static private final int C_SPLASH_FRAMES		= 2;
	/**
	 * A drop h frames above the ground is drawn out from its ground point by h / 16 of its
	 * distance from the observe point.
	 */
	static private final int C_PERSPECTIVE			= 16;

	static private int _observeX = 0;
	static private int _observeY = 0;

	private int _x;
	private int _y;
	/** Frames left: above C_SPLASH_FRAMES falling, then splashing, 0 when done. */
	private int _life;

	static final void setObservePoint( int x, int y ) {
		_observeX = x;
		_observeY = y;
	}

	final void reset( int x, int y ) {
		_x = x;
		_y = y;
		_life = C_FALL_FRAMES + C_SPLASH_FRAMES;
	}

	final void update() {
		if ( _life > 0 ) {
			_life--;
		}
	}

	final void draw( ICanvas g, int camw, int camh ) {
		if ( _life <= 0 || _x < 0 || _x >= camw || _y < 0 || _y >= camh ) {
			return;
		}
		int height = _life - C_SPLASH_FRAMES;
		if ( height > 0 ) {
			int dx = _x - _observeX;
			int dy = _y - _observeY;
			// A streak from this frame's position to the next, lower one.
			g.drawLine( _x + dx * height / C_PERSPECTIVE, _y + dy * height / C_PERSPECTIVE,
					_x + dx * ( height - 1 ) / C_PERSPECTIVE, _y + dy * ( height - 1 ) / C_PERSPECTIVE );
		} else {
			// The ring grows over the splash frames.
			int r = ( C_SPLASH_FRAMES + 1 - _life ) << 1;
			g.drawRoundRect( _x - r, _y - r, r << 1, r << 1, r << 1, r << 1 );
		}
	}
}
