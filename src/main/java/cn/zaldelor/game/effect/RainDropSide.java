package cn.zaldelor.game.effect;

import cn.zaldelor.engine.ICanvas;
import cn.zaldelor.game.knightaspiration.TMFunctions;

/**
 * One side-view rain streak. It starts above the camera, falls slanted by the wind and becomes
 * invalid once it has left the camera, so RainSide can reset it.
 */
class RainDropSide {
	static private final int C_MIN_SPEED				= 36;
	static private final int C_SPEED_RANGE				= 16;
	static private final int C_LENGTH					= 24;

	static private int _camW = 0;
	static private int _camH = 0;

	private int _x;
	private int _y;
	private int _vx;
	private int _vy;
	private boolean _valid;

	/**
	 * Static and shared by every drop, like SnowFlakeSide's action area.
	 */
	static final void setCamera( int camw, int camh ) {
		_camW = camw;
		_camH = camh;
	}

	final boolean isValid() {
		return _valid;
	}

	final void setInvalid() {
		_valid = false;
	}

	/**
	 * windDirection is the sideways speed in pixels per frame (negative blows left). The start is
	 * spread over the camera width plus the sideways way the drop goes while falling, so drops
	 * cover the whole view.
	 */
	final void reset( int windDirection ) {
		_vy = C_MIN_SPEED + TMFunctions.RandomPositive( C_SPEED_RANGE );
		_vx = windDirection;
		int drift = _vx * ( _camH + C_LENGTH ) / _vy;
		_x = TMFunctions.RandomPositive( _camW + Math.abs( drift ) ) - ( ( drift > 0 ) ? drift : 0 );
		_y = -TMFunctions.RandomPositive( _vy );
		_valid = true;
	}

	/**
	 * Moves one frame. Returns false (and the drop is invalid) once it is below the camera.
	 */
	final boolean update() {
		_x += _vx;
		_y += _vy;
		if ( _y - C_LENGTH > _camH ) {
			_valid = false;
		}
		return _valid;
	}

	final void draw( ICanvas g ) {
		// The tail points back along the way the drop came.
		g.drawLine( _x, _y, _x - _vx * C_LENGTH / _vy, _y - C_LENGTH );
	}
}
