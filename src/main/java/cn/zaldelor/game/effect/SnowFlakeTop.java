package cn.zaldelor.game.effect;

import cn.zaldelor.engine.ICanvas;
import cn.zaldelor.game.knightaspiration.TMFunctions;

/**
 * One top-view snow flake drifting down to its ground point, seen in perspective from above the
 * observe point: a higher flake is nearer the eye, so it is drawn bigger and farther out from
 * that point. It falls for 16 frames, the time SnowTop's ring buffer leaves a slot before reusing
 * it.
 */
class SnowFlakeTop {
	static private final int C_FALL_FRAMES			= 16;
	static private final int C_PERSPECTIVE			= 32;
	static private final int C_MAX_DRIFT			= 2;

	static private int _observeX = 0;
	static private int _observeY = 0;

	private int _x;
	private int _y;
	private int _vx;
	/** Frames until the flake lands; it is not drawn at 0. */
	private int _height;

	static final void setObservePoint( int x, int y ) {
		_observeX = x;
		_observeY = y;
	}

	final void reset( int x, int y ) {
		_x = x;
		_y = y;
		_vx = TMFunctions.RandomPositive( ( C_MAX_DRIFT << 1 ) + 1 ) - C_MAX_DRIFT;
		_height = C_FALL_FRAMES;
	}

	final void update() {
		if ( _height > 0 ) {
			_height--;
			_x += _vx;
		}
	}

	final void draw( ICanvas g, int camw, int camh ) {
		if ( _height <= 0 ) {
			return;
		}
		int x = _x + ( _x - _observeX ) * _height / C_PERSPECTIVE;
		int y = _y + ( _y - _observeY ) * _height / C_PERSPECTIVE;
		// 3 pixels square high up, down to 1 near the ground.
		int size = 1 + _height * 2 / C_FALL_FRAMES;
		if ( x >= 0 && x < camw && y >= 0 && y < camh ) {
			g.fillRect( x, y, size, size );
		}
	}
}
