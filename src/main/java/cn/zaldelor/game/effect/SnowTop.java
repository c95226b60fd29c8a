/*
 * Draws top-down snow as a ring of SnowFlakeTop objects, sixteen per unit of frequency. Each draw
 * call resets the next frequency-many flakes in the ring at random points in an area a quarter
 * larger than the camera and centered on it. It then updates and paints every flake. Because the
 * ring length is a multiple of the frequency, the write index reaches the end exactly after
 * sixteen frames and wraps.
 */
package cn.zaldelor.game.effect;

import cn.zaldelor.engine.ICanvas;
import cn.zaldelor.game.knightaspiration.TMFunctions;
import cn.zaldelor.window.AbstractWindow;
import cn.zaldelor.window.IWindow;

public class SnowTop extends AbstractWindow implements IWindow {
	static private final int C_DEFAULT_DROP_STEP			= 16;
	static private final int C_DEFAULT_DROP_FREQUENCE		= 1;
	static private final int C_DEFAULT_SNOW_COLOR			= 0xffffff;

	private int _snowIndex;
	private int _dropFrequence;
	private SnowFlakeTop _snow[];
	private int _camW;
	private int _camH;
	private int _snowAreaW;
	private int _snowAreaH;
	private int _snowAreaX;
	private int _snowAreaY;
	private int _snowColor;
	
	public SnowTop( int camw, int camh ) {
		this.initialize( camw, camh );
		this.initSnowDrop( C_DEFAULT_DROP_FREQUENCE );
	}
	
	public SnowTop( int camw, int camh, int frequence ) {
		this.initialize( camw, camh );
		this.initSnowDrop( ( frequence > 0 ) ? frequence : C_DEFAULT_DROP_FREQUENCE );
	}
	
	private void initialize( int camw, int camh ) {
		this.setCameraSize( camw, camh );
		this.calculateSnowArea();
		
		// The camera center is the observe point, set statically for the whole SnowFlakeTop class.
		SnowFlakeTop.setObservePoint( camw >> 1, camh >> 1 );
		this.setColor( C_DEFAULT_SNOW_COLOR );
	}
	
	private void setCameraSize( int camw, int camh ) {
		_camW = camw;
		_camH = camh;
	}
	
	private void calculateSnowArea() {
		_snowAreaW = _camW + ( _camW >> 2 );
		_snowAreaH = _camH + ( _camH >> 2 );

		// Centers the area: a 240-wide camera gives a 300-wide area starting at x = (240 - 300) >>
		// 1 = -30.
		_snowAreaX = ( _camW - _snowAreaW ) >> 1;
		_snowAreaY = ( _camH - _snowAreaH ) >> 1;
	}
	
	public final void setColor( int color ) {
		_snowColor = color;
	}
	
	public final void setFrequence(int newFrequence) {
		if (newFrequence <= 0 || newFrequence == _dropFrequence)
			return;
		
		int newSnowSize = C_DEFAULT_DROP_STEP * newFrequence;
		SnowFlakeTop[] newSnow = new SnowFlakeTop[ newSnowSize ];

		int oldSnowSize = _snow.length;
		int minSnowSize = Math.min( newSnowSize, oldSnowSize );
		System.arraycopy( _snow, 0, newSnow, 0, minSnowSize );
		
		// Negative when shrinking, so the loop is skipped and only the first newSnowSize flakes
		// survive.
		int remainSnow = newSnowSize - oldSnowSize;
		for ( int i = 0; i < remainSnow; i++ ) {
			newSnow[ oldSnowSize + i ] = new SnowFlakeTop();
		}
		
		_dropFrequence = newFrequence;
		_snow = null;
		_snow = newSnow;
		// Restarted because the old index, a multiple of the old frequency, could step past the
		// end of the resized ring.
		_snowIndex = 0;
	}
	
	private void initSnowDrop( int frequence ) {
		_dropFrequence = frequence;
		int snowSize = C_DEFAULT_DROP_STEP * _dropFrequence;
		
		SnowFlakeTop snow[] = new SnowFlakeTop[ snowSize ];
		for ( int i = 0; i < snowSize; i++ ) {
			snow[ i ] = new SnowFlakeTop();
		} //for
		
		_snowIndex = 0;
		_snow = snow;
	}
	
	public final void draw( ICanvas g ) {
		// Reset before updating so new flakes move in the same frame they appear.
		this.produceSnowDrop();
		
		this.setEnvironment( g );
		
		SnowFlakeTop[] snow = _snow;
		int snowSize = snow.length;
		int camw = _camW;
		int camh = _camH;
		for ( int i = 0; i < snowSize; i++ ) {
			snow[ i ].update();
			snow[ i ].draw( g, camw, camh );
		}
	}
	
	private void setEnvironment( ICanvas g ) {
		g.setColor( _snowColor );
	}
	
	private void produceSnowDrop() {
		int areaX = _snowAreaX;
		int areaY = _snowAreaY;
		int areaW = _snowAreaW;
		int areaH = _snowAreaH;
		SnowFlakeTop[] snow = _snow;

		for ( int i = 0; i < _dropFrequence; i++ ) {
			int x = areaX + TMFunctions.RandomPositive( areaW );
			int y = areaY + TMFunctions.RandomPositive( areaH );
			
			snow[ _snowIndex++ ].reset( x, y );
		}
		
		if ( _snowIndex == snow.length ) {
			_snowIndex = 0;
		}
	}
}
