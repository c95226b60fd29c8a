/*
 * Draws full-screen black transition overlays, one style per type byte given to the constructor.
 * The constructor seeds w and h for the chosen style. Each draw call advances them by one step and
 * paints the shapes they describe, so the caller invokes draw once per frame. When the size, angle
 * or transparency value reaches its limit, draw calls the inherited close(). The two banded shade
 * styles also need initShade before drawing, and they cycle without ever closing.
 */
package cn.zaldelor.game.effect;

import cn.zaldelor.engine.ICanvas;
import cn.zaldelor.game.engine.DeviceInfo;
import cn.zaldelor.game.knightaspiration.TMFunctions;
import cn.zaldelor.window.AbstractWindow;
import cn.zaldelor.window.IWindow;

public class WinEffect extends AbstractWindow implements IWindow{

	/**
	 * 百叶窗效果（横向）
	 */
	public static final byte	WIN_EFFECT_JALOUSIE_H	= 0;
	/**
	 * 百叶窗效果（竖向）
	 */
	public static final byte	WIN_EFFECT_JALOUSIE_V	= 1;

	/**
	 * 扇形效果（两片）
	 */
	public static final byte	WIN_EFFECT_SPOKE2		= 2;

	/**
	 * 扇形效果（四片）
	 */
	public static final byte	WIN_EFFECT_SPOKE4		= 3;

	/**
	 * 四角收缩效果
	 */
	public static final byte	WIN_EFFECT_PLUS			= 4;

	/**
	 * 盒子展开效果
	 */
	public static final byte	WIN_EFFECT_BOX_EXP		= 5;

	/**
	 * 盒子收缩效果
	 */
	public static final byte	WIN_EFFECT_BOX_SHRINK	= 6;

	/**
	 * 窗口展开效果（横向，开）
	 */
	public static final byte	WIN_EFFECT_EXPAND_H		= 7;
	
	/**
	 * 窗口收缩效果（横向，闭）
	 */
	public static final byte	WIN_EFFECT_SHRINK_H		= 8;
	
	/**
	 * 窗口展开效果（竖向，开）
	 */
	public static final byte	WIN_EFFECT_EXPAND_V		= 9;
	
	/**
	 * 窗口收缩效果（竖向，闭）
	 */
	public static final byte	WIN_EFFECT_SHRINK_V		= 10;
	
	/**
	 * Edge and corner wipes: the black cover retreats toward the named edge or corner. DOWN and
	 * RIGHT do this by growing their h or w from zero.
	 */
	public static final byte	WIN_EFFECT_DRAWOUT_UP = 11;
	public static final byte	WIN_EFFECT_DRAWOUT_DOWN = 12;
	public static final byte	WIN_EFFECT_DRAWOUT_LEFT = 13;
	public static final byte	WIN_EFFECT_DRAWOUT_RIGHT = 14;
	public static final byte	WIN_EFFECT_DRAWOUT_LEFTDOWN = 15;
	public static final byte	WIN_EFFECT_DRAWOUT_LEFTUP = 16;
	public static final byte	WIN_EFFECT_DRAWOUT_RIGHTDOWN = 17;
	public static final byte	WIN_EFFECT_DRAWOUT_RIGHTUP = 18;
	
	/**
	 * 渐显效果
	 */
	public static final byte	WIN_EFFECT_SHADE_SHOW		= 19;
	
	/**
	 * 窗口消失效果（渐渐消失）
	 */
	public static final byte	WIN_EFFECT_SHADE_CLOSE		= 20;
	
	/**
	 * 部分区域反复变换透明度（由亮变暗开始）
	 */
	public static final byte	WIN_EFFECT_SHADE_FBLD		= 21;
	
	/**
	 * 部分区域反复变换透明度（由暗变亮开始）
	 */
	public static final byte	WIN_EFFECT_SHADE_FDLB		= 22;
	
	
	
	
	private byte	type;
	/**
	 * Per-style state: sizes in pixels for boxes and bars; for spokes, w is the arc diameter and h
	 * the sweep in degrees; for shade styles, w is the 0–100 value passed to fillTransparentRect.
	 */
	private int	w, h;
	private int startY, endY;
	private int brightTime, darkTime;
	private int tick;
	private int shadeStep;
	/**
	 * Shade cycle phase: 1 while w is moving, 0 while holding at w=0 for brightTime, 2 while
	 * holding at w=100 for darkTime.
	 */
	private byte stage;
	
	/**
	 * Styles not listed here, such as BOX_EXP, EXPAND_H, DRAWOUT_DOWN and SHADE_CLOSE, start from
	 * the field default of zero and grow; an unknown type byte leaves draw painting nothing and
	 * never closing.
	 */
	public WinEffect(byte type){
		this.type = type;
		switch (type) {
		case WIN_EFFECT_JALOUSIE_H:{
			// 48 at 480 px: the starting height of each of the ten slats.
			h = DeviceInfo.HEIGHT / 10;
			break;
		}
		case WIN_EFFECT_JALOUSIE_V:{
			w = DeviceInfo.WIDTH / 10;
			break;
		}
		case WIN_EFFECT_SPOKE2:{
			// The side of the square bounding the arcs is TMFunctions.sqrt of WIDTH²+HEIGHT²
			// (870400 here), the screen diagonal. Two 180° sweeps start by covering the full
			// circle.
			w = TMFunctions.sqrt(DeviceInfo.WIDTH * DeviceInfo.WIDTH + DeviceInfo.HEIGHT * DeviceInfo.HEIGHT);
			h = 180;
			break;
		}
		case WIN_EFFECT_SPOKE4:{
			w = TMFunctions.sqrt(DeviceInfo.WIDTH * DeviceInfo.WIDTH + DeviceInfo.HEIGHT * DeviceInfo.HEIGHT);
			h = 90;
			break;
		}
		case WIN_EFFECT_PLUS:{
			w = DeviceInfo.WIDTH / 2;
			h = DeviceInfo.HEIGHT / 2;
			break;
		}
		case WIN_EFFECT_SHADE_SHOW:{
			w = 100;
			break;
		}
		case WIN_EFFECT_BOX_SHRINK:
		case WIN_EFFECT_SHRINK_H:
		case WIN_EFFECT_SHRINK_V:
		case WIN_EFFECT_DRAWOUT_UP:
		case WIN_EFFECT_DRAWOUT_LEFT:
		case WIN_EFFECT_DRAWOUT_LEFTDOWN:
		case WIN_EFFECT_DRAWOUT_LEFTUP:
		case WIN_EFFECT_DRAWOUT_RIGHTDOWN:
		case WIN_EFFECT_DRAWOUT_RIGHTUP:{
			w = DeviceInfo.WIDTH;
			h = DeviceInfo.HEIGHT;
			break;
		}
		case WIN_EFFECT_SHADE_FBLD:{
			stage = 1;
			w = 0;
			break;
		}
		case WIN_EFFECT_SHADE_FDLB:{
			stage = 1;
			w = 100;
			break;
		}
		default:
			break;
		}
	}
	
	/**
	 * Required before drawing SHADE_FBLD or SHADE_FDLB: sets the band between startY and endY and
	 * the hold length at each end. shadeStep is 100/shadeTime, so 20 gives 5 per frame; shadeTime
	 * must be nonzero (zero throws ArithmeticException) and at most 100 for the step to be
	 * nonzero.
	 */
	public void initShade(int startY, int endY, int brightTime, int darkTime, int shadeTime){
		this.startY = startY;
		this.endY = endY;
		this.brightTime = brightTime;
		this.darkTime = darkTime;
		this.shadeStep = 100 / shadeTime;
	}
	
	/**
	 * Advances the current style by one step and paints it in black; call once per frame.
	 */
	@Override
	public void draw(ICanvas g) {
		boolean closed = false;
		g.setColor(0x000000);
		switch (type) {
		case WIN_EFFECT_JALOUSIE_H:{
			// Slats thin by 4 px per frame, so 48/4 gives 12 frames; each slat is the bottom h
			// pixels of its tenth of the screen.
			h -= 4;
			if(h<=0) {
				closed = true;
			} else {
				closed = false;
			}
			for(int i=0; i<10; i++) {
				g.fillRect(0, (i+1)*DeviceInfo.HEIGHT/10-h, DeviceInfo.WIDTH, h);
			}
			break;
		}
		case WIN_EFFECT_JALOUSIE_V:{
			// 80 px slats thinning by 8 close after 10 frames.
			w -= 8;
			if(w<=0) {
				closed = true;
			} else {
				closed = false;
			}
			for(int i=0; i<10; i++) {
				g.fillRect((i+1)*DeviceInfo.WIDTH/10-w, 0, w, DeviceInfo.HEIGHT);
			}
			break;
		}
		case WIN_EFFECT_SPOKE2:{
			// 180° losing 20° per frame closes after 9 frames; SPOKE4's four quarters lose 10° a
			// frame, also 9 frames.
			h -= 20;
			if(h<=0) {
				closed = true;
			} else {
				closed = false;
			}
			g.fillArc((DeviceInfo.WIDTH - w)/2, (DeviceInfo.HEIGHT - w)/2, w, w, 90, h);
			g.fillArc((DeviceInfo.WIDTH - w)/2, (DeviceInfo.HEIGHT - w)/2, w, w, 270, h);
			break;
		}
		case WIN_EFFECT_SPOKE4:{
			h -= 10;
			if(h<=0) {
				closed = true;
			} else {
				closed = false;
			}
			g.fillArc((DeviceInfo.WIDTH - w)/2, (DeviceInfo.HEIGHT - w)/2, w, w, 0, h);
			g.fillArc((DeviceInfo.WIDTH - w)/2, (DeviceInfo.HEIGHT - w)/2, w, w, 90, h);
			g.fillArc((DeviceInfo.WIDTH - w)/2, (DeviceInfo.HEIGHT - w)/2, w, w, 180, h);
			g.fillArc((DeviceInfo.WIDTH - w)/2, (DeviceInfo.HEIGHT - w)/2, w, w, 270, h);
			break;
		}
		case WIN_EFFECT_PLUS:{
			// Four corner blocks start at 400×240. After 15 frames h is 0; on the 16th w is -16,
			// which closes.
			w -= 26;
			h -= 16;
			if(w<=0) {
				closed = true;
			} else {
				closed = false;
			}
			g.fillRect(0, 0, w, h);
			g.fillRect(DeviceInfo.WIDTH - w, 0, w, h);
			g.fillRect(0, DeviceInfo.HEIGHT - h, w, h);
			g.fillRect(DeviceInfo.WIDTH - w, DeviceInfo.HEIGHT - h, w, h);
			break;
		}
		case WIN_EFFECT_BOX_EXP:{
			// Opens a centered w×h hole by framing it with four bars; steps of 80 and 48 reach 800
			// in 10 frames.
			w += DeviceInfo.WIDTH / 10;
			h += DeviceInfo.HEIGHT / 10;
			if(w>=DeviceInfo.WIDTH){
				closed = true;
			} else {
				closed = false;
			}
			g.fillRect(0, 0, DeviceInfo.WIDTH, (DeviceInfo.HEIGHT - h)/2);
			g.fillRect(0, (h + DeviceInfo.HEIGHT)/2, DeviceInfo.WIDTH, (DeviceInfo.HEIGHT - h)/2);
			g.fillRect(0, (DeviceInfo.HEIGHT - h)/2, (DeviceInfo.WIDTH - w)/2, h);
			g.fillRect((w + DeviceInfo.WIDTH)/2, (DeviceInfo.HEIGHT - h)/2, (DeviceInfo.WIDTH - w)/2, h);
			break;
		}
		// A centered black box shrinks from full screen over 10 frames.
		case WIN_EFFECT_BOX_SHRINK:{
			w -= DeviceInfo.WIDTH / 10;
			h -= DeviceInfo.HEIGHT / 10;
			if(w<=0) {
				closed = true;
			} else {
				closed = false;
			}
			g.fillRect((DeviceInfo.WIDTH - w)/2, (DeviceInfo.HEIGHT - h)/2, w, h);
			break;
		}
		case WIN_EFFECT_EXPAND_H:{
			// Top and bottom bars leave a centered band of height h, closing after 10 frames of 48
			// px.
			h += DeviceInfo.HEIGHT / 10;
			if(h>=DeviceInfo.HEIGHT){
				closed = true;
			} else {
				closed = false;
			}
			g.fillRect(0, 0, DeviceInfo.WIDTH, (DeviceInfo.HEIGHT - h)/2);
			g.fillRect(0, (h + DeviceInfo.HEIGHT)/2, DeviceInfo.WIDTH, (DeviceInfo.HEIGHT - h)/2);
			break;
		}
		case WIN_EFFECT_SHRINK_H:{
			h -= DeviceInfo.HEIGHT / 10;
			if(h<=0) {
				closed = true;
			} else {
				closed = false;
			}
			g.fillRect(0, (DeviceInfo.HEIGHT - h)/2, DeviceInfo.WIDTH, h);
			break;
		}
		case WIN_EFFECT_EXPAND_V:{
			w += DeviceInfo.WIDTH / 10;
			if(w>=DeviceInfo.WIDTH){
				closed = true;
			} else {
				closed = false;
			}
			g.fillRect(0, 0, (DeviceInfo.WIDTH - w)/2, DeviceInfo.HEIGHT);
			g.fillRect((w + DeviceInfo.WIDTH)/2, 0, (DeviceInfo.WIDTH - w)/2, DeviceInfo.HEIGHT);
			break;
		}
		case WIN_EFFECT_SHRINK_V:{
			w -= DeviceInfo.WIDTH / 10;
			if(w<=0) {
				closed = true;
			} else {
				closed = false;
			}
			g.fillRect((DeviceInfo.WIDTH - w)/2, 0, w, DeviceInfo.HEIGHT);
			break;
		}
		case WIN_EFFECT_DRAWOUT_LEFT: {
			// WIDTH/15 is 53 by integer division, so 800 needs 16 steps to reach zero or below.
			w -= DeviceInfo.WIDTH/15;
			if (w <= 0) {
				closed = true;
			} else {
				closed = false;
			}
			g.fillRect(0, 0, w, DeviceInfo.HEIGHT);
			break;
		}
		case WIN_EFFECT_DRAWOUT_RIGHT: {
			w += DeviceInfo.WIDTH/15;
			if (w >= DeviceInfo.WIDTH) {
				closed = true;
			} else {
				closed = false;
			}
			g.fillRect(w, 0, DeviceInfo.WIDTH-w, DeviceInfo.HEIGHT);
			break;
		}
		case WIN_EFFECT_DRAWOUT_UP: {
			// 32 px per frame takes 15 frames to go from 480 to zero.
			h -= 32;
			if (h <= 0) {
				closed = true;
			} else {
				closed = false;
			}
			g.fillRect(0, 0, DeviceInfo.WIDTH, h);
			break;
		}
		case WIN_EFFECT_DRAWOUT_DOWN: {
			h += 32;
			if (h >= DeviceInfo.HEIGHT) {
				closed = true;
			} else {
				closed = false;
			}
			g.fillRect(0, h, DeviceInfo.WIDTH, DeviceInfo.HEIGHT-h);
			break;
		}
		case WIN_EFFECT_DRAWOUT_LEFTDOWN: {
			// Both sides shrink, but only w decides closing: h hits 0 on frame 15 and w on frame
			// 16.
			w -= DeviceInfo.WIDTH/15;
			h -= DeviceInfo.HEIGHT/15;
			if (w <= 0) {
				closed = true;
			} else {
				closed = false;
			}
			g.fillRect(0, DeviceInfo.HEIGHT - h, w, h);
			break;
		}
		case WIN_EFFECT_DRAWOUT_LEFTUP: {
			w -= DeviceInfo.WIDTH/15;
			h -= DeviceInfo.HEIGHT/15;
			if (w <= 0) {
				closed = true;
			} else {
				closed = false;
			}
			g.fillRect(0, 0, w, h);
			break;
		}
		case WIN_EFFECT_DRAWOUT_RIGHTDOWN: {
			w -= DeviceInfo.WIDTH/15;
			h -= DeviceInfo.HEIGHT/15;
			if (w <= 0) {
				closed = true;
			} else {
				closed = false;
			}
			g.fillRect(DeviceInfo.WIDTH - w, DeviceInfo.HEIGHT - h, w, h);
			break;
		}
		case WIN_EFFECT_DRAWOUT_RIGHTUP: {
			w -= DeviceInfo.WIDTH/15;
			h -= DeviceInfo.HEIGHT/15;
			if (w <= 0) {
				closed = true;
			} else {
				closed = false;
			}
			g.fillRect(DeviceInfo.WIDTH - w, 0, w, h);
			break;
		}
		case WIN_EFFECT_SHADE_SHOW:{
			// Draws before stepping, so the first frame uses 100 and the last uses 10. The step
			// WIDTH/80 is 10 at 800 px, giving 10 frames.
			g.fillTransparentRect(0, 0, DeviceInfo.WIDTH, DeviceInfo.HEIGHT, 0, w);
			w -= DeviceInfo.WIDTH / 80;
			if(w<=0) {
				closed = true;
			} else {
				closed = false;
			}
			break;
		}
		case WIN_EFFECT_SHADE_CLOSE:{
			// w starts at 0 here and rises by 10 per frame, closing once it reaches 100.
			g.fillTransparentRect(0, 0, DeviceInfo.WIDTH, DeviceInfo.HEIGHT, 0, w);
			w += DeviceInfo.WIDTH / 80;
			if(w>=100){
				closed = true;
			} else {
				closed = false;
			}
			break;
		}
		case WIN_EFFECT_SHADE_FBLD:{
			// While fading, w moves by shadeStep until clamped at 0 or 100, then holds for
			// brightTime or darkTime.
			if(stage==1) {
				w+=shadeStep;
				if(w<=0) {
					stage = 0;
					tick = brightTime;
					w = 0;
				} else if(w>=100) {
					stage = 2;
					tick = darkTime;
					w = 100;
				}
			} else {
				// The post-decrement makes a hold of T last T+2 frames (it checks T down to 0,
				// then -1). The step's sign then flips so w heads back.
				if(tick--<0) {
					stage = 1;
					shadeStep=-shadeStep;
				}
			}
			// Outside the band is opaque black; inside, black is drawn with transparency value w.
			// Neither shade style ever sets closed.
			g.fillRect(0, 0, DeviceInfo.WIDTH, startY);
			g.fillRect(0, endY, DeviceInfo.WIDTH, DeviceInfo.HEIGHT-endY);
			g.fillTransparentRect(0, startY, DeviceInfo.WIDTH, endY-startY, 0, w);
			break;
		}
		case WIN_EFFECT_SHADE_FDLB:{
			if(stage==1) {
				// Mirror of FBLD: w starts at 100 and falls first because the step is subtracted.
				w-=shadeStep;
				if(w<=0) {
					stage = 0;
					tick = brightTime;
					w = 0;
				} else if(w>=100) {
					stage = 2;
					tick = darkTime;
					w = 100;
				}
			} else {
				if(tick--<0) {
					stage = 1;
					shadeStep=-shadeStep;
				}
			}
			g.fillRect(0, 0, DeviceInfo.WIDTH, startY);
			g.fillRect(0, endY, DeviceInfo.WIDTH, DeviceInfo.HEIGHT-endY);
			g.fillTransparentRect(0, startY, DeviceInfo.WIDTH, endY-startY, 0, w);
			break;
		}
		default:
			break;
		}
		
		// close() comes from AbstractWindow and runs on the same frame the limit is reached, after
		// the last shapes are painted.
		if(closed) {
			close();
		}
	}

}
