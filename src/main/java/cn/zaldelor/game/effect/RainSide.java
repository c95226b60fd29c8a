/*
 * Animates side-view rain from a fixed pool of RainDropSide objects, ten per unit of frequency.
 * Each draw call sets the color, advances every live drop and paints those whose update returns
 * true. It then revives up to a frequency's worth of dead drops using the current wind direction.
 * Changing the wind direction kills every drop, so none keeps falling at the old angle.
 */
package cn.zaldelor.game.effect;

import cn.zaldelor.engine.ICanvas;
import cn.zaldelor.window.AbstractWindow;
import cn.zaldelor.window.IWindow;

public class RainSide extends AbstractWindow implements IWindow {
	/**
	 * Pool size per unit of frequency: a frequency of 3 gives 30 drops.
	 */
	static private final int C_RAIN_DROP_NUM_RATE			= 10;
	static private final int C_DEFAULT_DROP_FREQUENCE		= 1;
	static private final int C_DEFAULT_RAIN_COLOR			= 0xffffff;

	private int _windDirection;
	private int _frequence;
	private RainDropSide _rain[];
	private int _camW;
	private int _camH;
	private int _color;
	
	public final void setWindDirection( int direction ) {
		if ( _windDirection != direction ) {
			_windDirection = direction;
			// Runs only on an actual change, so setting the same direction again leaves the
			// falling drops alone.
			clearRainDrop();
		}
	}

	public final void setColor( int color ) {
		_color = color;
	}
	
	private void setCameraSize( int camw, int camh ) {
		_camW = camw;
		_camH = camh;
	}
	
	/**
	 * Changes only how many dead drops are revived per frame; the pool length stays as
	 * initRainDrop built it.
	 */
	public final void setFrequence( int newFrequence ) {
		_frequence = newFrequence;
	}
	
	public RainSide( int camw, int camh ) {
		this.initialize( camw, camh );
		this.initRainDrop( C_DEFAULT_DROP_FREQUENCE );
	}
	
	public RainSide( int camw, int camh, int frequence ) {
		this.initialize( camw, camh );
		this.initRainDrop( ( frequence > 0 ) ? frequence : C_DEFAULT_DROP_FREQUENCE );
	}
	
	private void initialize( int camw, int camh ) {
		this.setCameraSize( camw, camh );
		// Static call, so the camera size is set for the RainDropSide class as a whole rather than
		// for each drop.
		RainDropSide.setCamera( camw, camh );
		this.setColor( C_DEFAULT_RAIN_COLOR );
		_windDirection = 0;
	}
	
	private void initRainDrop( int frequence ) {
		_frequence = frequence;
		int rainSize = C_RAIN_DROP_NUM_RATE * _frequence;
		
		RainDropSide rain[] = new RainDropSide[ rainSize ];
		for ( int i = 0; i < rainSize; i++ ) {
			rain[ i ] = new RainDropSide();
		} //for
		
		_rain = rain;
	}
	
	public final void draw( ICanvas g ) {
		this.setEnvironment( g );
		
		RainDropSide[] rain = _rain;
		int size = rain.length;
		for ( int i = 0; i < size; i++ ) {
			RainDropSide rainDrop = rain[ i ];
			if ( rainDrop.isValid() ) {
				if ( rainDrop.update() ) {
					rainDrop.draw( g );
				}
			}
		}
		
		this.produceRainDrop();
	}
	
	private void setEnvironment( ICanvas g ) {
		g.setColor( _color );
	}

	private void produceRainDrop() {
		for ( int i = 0; i < _frequence; i++ ) {
			RainDropSide rain = getInvalidRainDrop();
			// A null means every drop in the pool is live, so no more can be revived this frame.
			if ( null == rain ) {
				break;
			} else {
				rain.reset( _windDirection );
			}
		} //for
	}
	
	private RainDropSide getInvalidRainDrop() {
		RainDropSide[] rain = _rain;
		int size = rain.length;
		for ( int i = 0; i < size; i++ ) {
			if ( rain[ i ].isValid() == false ) {
				return rain[ i ];
			}
		}
		return null;
	}
	
	private void clearRainDrop() {
		RainDropSide[] rain = _rain;
		int size = rain.length;
		for ( int i = 0; i < size; i++ ) {
			rain[ i ].setInvalid();
		} //for
	}
}
