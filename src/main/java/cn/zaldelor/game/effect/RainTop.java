/*
 * Draws top-down rain as a ring of RainDropTop objects, eight per unit of frequency. Each draw
 * call first resets the next frequency-many drops in the ring at random points inside a rain area
 * that is twice the camera size and centered on it. It then updates and paints every drop. Because
 * the ring length is a multiple of the frequency, the write index lands exactly on the end after
 * eight frames and wraps to zero.
 */
package cn.zaldelor.game.effect;

import cn.zaldelor.engine.ICanvas;
import cn.zaldelor.game.knightaspiration.TMFunctions;
import cn.zaldelor.window.AbstractWindow;
import cn.zaldelor.window.IWindow;

public class RainTop extends AbstractWindow implements IWindow {
	static private final int C_DEFAULT_DROP_STEP		= 8;
	static private final int C_DEFAULT_DROP_FREQUENCE	= 2;
	static private final int C_DEFAULT_RAIN_COLOR		= 0xffffff;

	private int _rainIndex;
	private int _frequence;
	private RainDropTop _rain[];
	private int _camW;
	private int _camH;
	private int _rainAreaW;
	private int _rainAreaH;
	private int _rainAreaX;
	private int _rainAreaY;
	private int _rainColor;
	
	public RainTop( int camw, int camh ) {
		this.initialize( camw, camh );
		this.initRainDrop( C_DEFAULT_DROP_FREQUENCE );
	}
	
	public RainTop( int camw, int camh, int frequence ) {
		this.initialize( camw, camh );
		this.initRainDrop( ( frequence > 0 ) ? frequence : C_DEFAULT_DROP_FREQUENCE );
	}
	
	private void initialize( int camw, int camh ) {
		this.setCameraSize( camw, camh );
		this.calculateRainArea();
		
		// The observe point is the camera center, set statically for the whole RainDropTop class.
		RainDropTop.setObservePoint( camw >> 1, camh >> 1 );
		this.setColor( C_DEFAULT_RAIN_COLOR );
	}
	
	private void setCameraSize( int camw, int camh ) {
		_camW = camw;
		_camH = camh;
	}
	
	private void calculateRainArea() {
		_rainAreaW = _camW + _camW;
		_rainAreaH = _camH + _camH;

		// Centers the doubled area on the camera: a 240x320 camera gives a 480x640 area starting
		// at (-120, -160).
		_rainAreaX = ( _camW - _rainAreaW ) >> 1;
		_rainAreaY = ( _camH - _rainAreaH ) >> 1;
	}

	public final void setColor( int color ) {
		_rainColor = color;
	}
	
	public final void setFrequence(int newFrequence) {
		if (newFrequence <= 0 || newFrequence == _frequence)
			return;
		
		int newRainSize = C_DEFAULT_DROP_STEP * newFrequence;
		RainDropTop[] newRain = new RainDropTop[ newRainSize ];

		int oldRainSize = _rain.length;
		int minRainSize = Math.min( newRainSize, oldRainSize );
		System.arraycopy( _rain, 0, newRain, 0, minRainSize );
		
		// Negative when shrinking, which skips the loop and keeps only the first newRainSize
		// drops.
		int remainRain = newRainSize - oldRainSize;
		for ( int i = 0; i < remainRain; i++ ) {
			newRain[ oldRainSize+i ] = new RainDropTop();
		}
		
		_frequence = newFrequence;
		_rain = null;
		_rain = newRain;
		// Restarted because the old index is a multiple of the old frequency and could step past
		// the end of the resized ring.
		_rainIndex = 0;
	}
	
	private void initRainDrop( int frequence ) {
		_frequence = frequence;
		int rainSize = C_DEFAULT_DROP_STEP * _frequence;
		
		RainDropTop rain[] = new RainDropTop[ rainSize ];
		for ( int i = 0; i < rainSize; i++ ) {
			rain[ i ] = new RainDropTop();
		} //for
		
		_rainIndex = 0;
		_rain = rain;
	}
	
	public final void draw( ICanvas g ) {
		// Produced before updating, so freshly reset drops are advanced in this same frame.
		this.produceRainDrop();
		
		this.setEnvironment( g );
		
		RainDropTop[] rain = _rain;
		int rainSize = rain.length;
		int camw = _camW;
		int camh = _camH;
		for ( int i = 0; i < rainSize; i++ ) {
			rain[ i ].update();
			rain[ i ].draw( g, camw, camh );
		} //for
	}
	
	private void setEnvironment( ICanvas g ) {
		g.setColor( _rainColor );
	}

	private void produceRainDrop() {
		int rainAreaX = _rainAreaX;
		int rainAreaY = _rainAreaY;
		int rainAreaW = _rainAreaW;
		int rainAreaH = _rainAreaH;
		RainDropTop[] rain = _rain;

		for ( int i = 0; i < _frequence; i++ ) {
			int x = rainAreaX + TMFunctions.RandomPositive( rainAreaW );
			int y = rainAreaY + TMFunctions.RandomPositive( rainAreaH );
			
			rain[ _rainIndex++ ].reset( x, y );
		}
		
		if ( _rainIndex == rain.length ) {
			_rainIndex = 0;
		} //if
	}
}
