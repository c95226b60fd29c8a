/*
 * Simulates side-view snow as SnowFlakeSide objects that drift under wind and gravity inside a
 * wrap-around field a quarter larger than the camera on each axis. Construction spreads the flakes
 * evenly over a 4x4 grid of that field. It also sets the field size on the SnowFlakeSide class,
 * which is static and so shared by every SnowSide. Each draw call updates every flake with the
 * current wind and paints those inside the camera window. It then clears the wind, so setWind
 * lasts one frame and must be repeated to keep blowing.
 */
package cn.zaldelor.game.effect;

import cn.zaldelor.engine.ICanvas;
import cn.zaldelor.game.knightaspiration.TMFunctions;
import cn.zaldelor.window.AbstractWindow;
import cn.zaldelor.window.IWindow;

public class SnowSide extends AbstractWindow implements IWindow{
	static private final int C_DEFAULT_SNOW_COLOR					= 0xffffff;
	static private final int C_DEFAULT_MAX_SNOW_NUM					= 96;
	static private final int C_INIT_AREA_ROW_NUM					= 4;
	static private final int C_INIT_AREA_COL_NUM					= 4;
	
	private SnowFlakeSide[] _snow;
	private int _snowColor;
	
	private int _windVx;
	private int _windVy;
	
	private int _cameraW;
	private int _cameraH;
	private int _cameraX;
	private int _cameraY;
	private int _snowAreaW;
	private int _snowAreaH;
	
	public SnowSide( int cameraW, int cameraH ) {
		this.initialize( cameraW, cameraH );
		this.initSnowFlake( C_DEFAULT_MAX_SNOW_NUM );
	}
	
	public SnowSide( int cameraW, int cameraH, int maxSnowNum ) {
		this.initialize( cameraW, cameraH );
		this.initSnowFlake( ( maxSnowNum > 0 ) ? maxSnowNum : C_DEFAULT_MAX_SNOW_NUM );
	}
	
	/**
	 * Shrinking keeps the first newSnowNum flakes. Growing adds flakes at random points over the
	 * whole field, without the grid spreading or rounding used at construction.
	 */
	public final void setSum(int newSnowNum) {
		if (newSnowNum <= 0)
			return;
		
		int oldSnowNum = _snow.length;
		if ( newSnowNum == oldSnowNum )
			return;

		SnowFlakeSide[] newSnow = new SnowFlakeSide[ newSnowNum ];
		int minSnowSize = Math.min( newSnowNum, oldSnowNum );
		System.arraycopy( _snow, 0, newSnow, 0, minSnowSize );
		
		int remainSnow = newSnowNum - oldSnowNum;
		for ( int i = 0; i < remainSnow; i++ ) {
			int snowX = TMFunctions.RandomPositive( _snowAreaW );
			int snowY = TMFunctions.RandomPositive( _snowAreaH );
			newSnow[ oldSnowNum + i ] = new SnowFlakeSide( snowX, snowY );
		}
		
		_snow = null;
		_snow = newSnow;
	}

	private void initialize( int cameraW, int cameraH ) {
		this.initWeatherArea( cameraW, cameraH );
		this.setColor( C_DEFAULT_SNOW_COLOR );
	}
	
	private void initWeatherArea( int cameraW, int cameraH ) {
		_cameraW = cameraW;
		_cameraH = cameraH;
		// A 240-wide camera gives a 300-wide field, with the camera offset (300 - 240) >> 1 = 30
		// into it.
		_snowAreaW = ( cameraW >> 2 ) + cameraW;
		_snowAreaH = ( cameraH >> 2 ) + cameraH;
		_cameraX = ( _snowAreaW - cameraW ) >> 1;
		_cameraY = ( _snowAreaH - cameraH ) >> 1;
	}
	
	private void initSnowFlake( int maxSnowNum ) {
		int snowNum = maxSnowNum;
		int areaNum = C_INIT_AREA_ROW_NUM * C_INIT_AREA_COL_NUM;
		int remainSnowNum = snowNum % areaNum;
		// Rounds up to a multiple of the 16 grid cells so each cell gets the same count: 100
		// becomes 112, seven per cell, while the default 96 stays at six per cell.
		if ( remainSnowNum != 0 ) {
			snowNum += ( areaNum - remainSnowNum );
		}
		SnowFlakeSide[] snow = new SnowFlakeSide[ snowNum ];
		
		int counter = 0;
		int currentAreaCounter;
		int snowNumInArea = snowNum / areaNum;
		int areaWidth = _snowAreaW / C_INIT_AREA_COL_NUM;
		int areaHeight = _snowAreaH / C_INIT_AREA_ROW_NUM;
		int currentRow;
		int currentCol;
		int currentAreaX;
		int currentAreaY;
		int snowX;
		int snowY;
		for ( currentRow = 0; currentRow < C_INIT_AREA_ROW_NUM; currentRow++ ) {
			currentAreaY = currentRow * areaHeight;
			currentAreaX = 0;
			for ( currentCol = 0; currentCol < C_INIT_AREA_COL_NUM; currentCol++ ) {
				for ( currentAreaCounter = 0; currentAreaCounter < snowNumInArea; currentAreaCounter++, counter++ ) {
					snowX = currentAreaX + TMFunctions.RandomPositive( areaWidth );
					snowY = currentAreaY + TMFunctions.RandomPositive( areaHeight );
					snow[ counter ] = new SnowFlakeSide( snowX, snowY );
				} //for
				currentAreaX += areaWidth;
			} //for
		} //for
		
		_snow = snow;
		// The field size is passed in pixels; SnowFlakeSide shifts it into its fixed-point units
		// for wrapping.
		SnowFlakeSide.setActionArea( _snowAreaW, _snowAreaH );
	}
	
	public final void draw( ICanvas g ) {
		this.setEnvironment( g );
		
		SnowFlakeSide[] snow = _snow;
		int windVx = _windVx;
		int windVy = _windVy;
		int cameraX = _cameraX;
		int cameraY = _cameraY;
		int cameraW = _cameraW;
		int cameraH = _cameraH;
		int len = snow.length;
		for ( int i = 0; i < len; i++ ) {
			snow[ i ].update( windVx, windVy );
			snow[ i ].draw( g, cameraX, cameraY, cameraW, cameraH );
		}
		
		// Cleared after use, so wind pushes only during the frame after setWind.
		this.clearWind();
	}
	
	private void setEnvironment( ICanvas g ) {
		g.setColor( _snowColor );
	}
	
	public final void setColor( int color ) {
		_snowColor = color;
	}
	
	public final void setWind( int vx, int vy ) {
		_windVx = vx;
		_windVy = vy;
	}

	private void clearWind() {
		_windVx = 0;
		_windVy = 0;
	}
}
