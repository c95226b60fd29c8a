package cn.zaldelor.game.effect;

import cn.zaldelor.engine.ICanvas;
import cn.zaldelor.game.knightaspiration.TMFunctions;

class SnowFlakeSide {
	/**
	 * Fixed point with 10 fractional bits, so 1.0 is 1024.
	 */
	static private final int C_RADIX_POINT_POS					= 10;
	static private final int C_RESISTANCE_COEFFICIENT			= 3;
	static private final int C_GRAVITY_COEFFICIENT				= 2;
	static private final int C_RADIUS_UNIT_MASS					= ( 3 << C_RADIX_POINT_POS );
	static private final int C_MAX_MASS							= 3 * C_RADIUS_UNIT_MASS;
	static private final int C_MIN_MASS							= 1 * C_RADIUS_UNIT_MASS;
	
	static private int _actionAreaW = 0;
	static private int _actionAreaH = 0;

	private int _x;
	private int _y;
	private int _vx;
	private int _vy;
	private int _radius;
	private int _gravity;
	private int _accelerateRate;
	
	SnowFlakeSide( int x, int y ) {
		_x = ( x << C_RADIX_POINT_POS );
		_y = ( y << C_RADIX_POINT_POS );
		_vx = 0;
		_vy = 0;
		// Mass starts at C_MIN_MASS (3072). Radius is mass / 3072, e.g. mass 6144 gives radius 2.
		// Gravity scales with mass.
		int mass = C_MIN_MASS + TMFunctions.RandomPositive( C_MAX_MASS - C_MIN_MASS );
		_radius = mass / C_RADIUS_UNIT_MASS;
		_gravity = mass * C_GRAVITY_COEFFICIENT;
		// This is 1/mass in fixed point (2^20 / mass), so heavier flakes react less to wind. For
		// example, mass 3072 gives 341.
		_accelerateRate = ( 1 << ( C_RADIX_POINT_POS << 1 ) ) / mass;
	}
	
	final void draw( ICanvas g, int camx, int camy, int camw, int camh ) {
		int x = ( _x >> C_RADIX_POINT_POS )-camx;
		int y = ( _y >> C_RADIX_POINT_POS )-camy;
		// Strict bounds skip row and column 0 as well as anything off camera.
		if ( x > 0 && x < camw && y > 0 && y < camh )
			g.fillRect( x, y, _radius, _radius );
	}
	
	// input form outside need integer format:
	// outsideVx and outsideVy are integer format.
	final void update( int outsideVx, int outsideVy ) {
		// internal use fixed point number value.
		// outside need integer format.
		int environmentVx = outsideVx << C_RADIX_POINT_POS;
		int environmentVy = outsideVy << C_RADIX_POINT_POS;
		
		// calc resistance of wind and internal use fixed point number value.
		int resistanceX = ( environmentVx - _vx ) * C_RESISTANCE_COEFFICIENT;
		int resistanceY = ( environmentVy - _vy ) * C_RESISTANCE_COEFFICIENT;

		// calc force: internal use fixed point number value.
		int forceX = resistanceX;
		int forceY = _gravity + resistanceY;
		
		// calc accelerate and internal use fixed point number value.
		int ax = ( _accelerateRate * ( forceX ) ) >> C_RADIX_POINT_POS;
		int ay = ( _accelerateRate * ( forceY ) ) >> C_RADIX_POINT_POS;
		
		// calc velocity: internal use fixed point number value.
		_vx += ax;
		_vy += ay;
		
		// calc position: internal use fixed point number value.
		_x += _vx;
		_y += _vy;
		
		this.adjustPosInActionArea();
	}
	
	/**
	 * Wraps the flake inside the action area. Going below 0 adds the full size, while going past
	 * the far edge restarts at 0.
	 */
	private void adjustPosInActionArea() {
		if ( _x < 0 ) {
			_x += _actionAreaW;
		} else if ( _x > _actionAreaW ) {
			_x = 0;
		}
		
		if ( _y < 0 ) {
			_y += _actionAreaH;
		} else if ( _y > _actionAreaH ) {
			_y = 0;
		}
	}
	
	/**
	 * Static and shared by every flake, so the last SnowSide built sets the area for all of them.
	 * It must be set before update() is called.
	 */
	static final void setActionArea( int actionW, int actionH ) {
		_actionAreaW = ( actionW << C_RADIX_POINT_POS );
		_actionAreaH = ( actionH << C_RADIX_POINT_POS );
	}
}
