package cn.zaldelor.game.effect;

import cn.zaldelor.engine.Animation;
import cn.zaldelor.engine.ICanvas;
import cn.zaldelor.game.engine.DeviceInfo;
import cn.zaldelor.game.knightaspiration.TMFunctions;
import cn.zaldelor.window.AbstractWindow;
import cn.zaldelor.window.IWindow;

/**
 * Scene effect: num copies of an animation float up (up) or drift down across the screen, each
 * playing one of the given actions (copy i plays actions[i % length]) at its own speed. A copy
 * that leaves the screen comes back in at the other edge at a new place.
 */
public class MobileAnimation extends AbstractWindow implements IWindow {
	/** How far outside the screen a copy starts and ends, so whole frames slide in and out. */
	static private final int C_MARGIN				= 60;
	static private final int C_MIN_SPEED			= 4;
	static private final int C_SPEED_RANGE			= 8;

	private Animation _ani;
	private boolean _up;
	private int[] _x;
	private int[] _y;
	private int[] _speed;
	private int[] _action;
	private short[] _frame;

	public MobileAnimation( String aniName, int num, byte[] actions, boolean up ) {
		_ani = Animation.load( aniName );
		_up = up;
		_x = new int[ num ];
		_y = new int[ num ];
		_speed = new int[ num ];
		_action = new int[ num ];
		_frame = new short[ num ];
		for ( int i = 0; i < num; i++ ) {
			_action[ i ] = actions[ i % actions.length ];
			_frame[ i ] = _ani.setActCurrentFrame( _action[ i ], 0 );
			this.reset( i );
			// The first copies are spread over the whole screen instead of all entering at once.
			_y[ i ] = TMFunctions.RandomPositive( DeviceInfo.HEIGHT );
		}
	}

	private void reset( int i ) {
		_x[ i ] = TMFunctions.RandomPositive( DeviceInfo.WIDTH );
		_y[ i ] = _up ? DeviceInfo.HEIGHT + C_MARGIN : -C_MARGIN;
		_speed[ i ] = C_MIN_SPEED + TMFunctions.RandomPositive( C_SPEED_RANGE );
	}

	public final void draw( ICanvas g ) {
		for ( int i = 0; i < _x.length; i++ ) {
			_y[ i ] += _up ? -_speed[ i ] : _speed[ i ];
			if ( _up ? _y[ i ] < -C_MARGIN : _y[ i ] > DeviceInfo.HEIGHT + C_MARGIN ) {
				this.reset( i );
			}
			_frame[ i ] = _ani.nextFrame( _action[ i ], _frame[ i ] );
			_ani.draw( g, _x[ i ], _y[ i ], _action[ i ], _frame[ i ], 0, false );
		}
	}

	public void destroy() {
		if ( _ani != null ) {
			_ani.dispose();
			_ani = null;
		}
	}
}
