/*
 * Draws a debug overlay on two black strips. The top strip shows free, used and total heap in KB
 * and the frame rate. The bottom strip shows the last key code and the canvas size. The
 * two-argument overload keeps running frame timing in static fields, resets it after more than 300
 * frames, and passes the frame count and elapsed milliseconds to the full overload.
 */
package cn.zaldelor.game.util;

import cn.zaldelor.engine.ICanvas;
import cn.zaldelor.game.knightaspiration.GameMainLogic;
import cn.zaldelor.game.window.GameText;

public class TMDebug {
    private static long memoryTotal = 0;
    private static long memoryFree = 0;
    private static long memoryUsed = 0;
    private static long memoryPrevious = 0;
    private static long fps = 0;
    private static long fps_integer = 0;
    private static long fps_decimal = 0;
    /**
     * The timestamp of the previous call, first set when the class loads; each call adds the gap
     * since it to frameTimeTotal.
     */
    private static long frameTime = System.currentTimeMillis();
    private static long frameTimeTotal = 0;
    private static long frameCount = 0;

    public static void paintDebug(ICanvas g, int lastKeyCode, int width, int height, long frames, long time) {
        memoryTotal = Runtime.getRuntime().totalMemory();
        memoryFree = Runtime.getRuntime().freeMemory();
        if ((memoryTotal - memoryFree) < memoryPrevious && (memoryTotal - memoryFree) > memoryUsed) {
            memoryUsed = memoryTotal - memoryFree;
        }
        memoryPrevious = memoryTotal - memoryFree;

        // Draw memory
        g.setColor(0x000000);
        g.setClip(0, 0, width, GameText.TXT_H);
        g.fillRect(0, 0, width, GameText.TXT_H);
        g.setColor(0xffffff);
        // Shifting right by 10 divides the byte counts by 1024, giving kilobytes.
        g.drawString((memoryFree >> 10) + "/" + ((memoryTotal - memoryFree) >> 10) + "/" + (memoryTotal >> 10) + "KB.", 0, 0, 20);

        // Draw FPS
        if (time > 1024) {
            // Dividing by time >> 10 treats 1024 ms as one second, and the factor 10 keeps one
            // decimal digit. For example, 300 frames over 10240 ms gives 3000 / 10 = 300, which is
            // shown as "30.0fps".
            fps = 10 * frames / (time >> 10);
            fps_integer = fps / 10;
            fps_decimal = fps % 10;
            g.drawString(fps_integer + "." + fps_decimal + "fps", width, 0, 24);
        }

        // Draw last keyCode and canvas width/height
        g.setColor(0x000000);
        g.setClip(0, height - GameText.TXT_H, width, GameText.TXT_H);
        g.fillRect(0, height - GameText.TXT_H, width, GameText.TXT_H);
        g.setColor(0xffffff);
        if (lastKeyCode != 0) {
            g.drawString("keyCode: " + lastKeyCode, 0, height, 36);
        }
        g.drawString(width + "x" + height + "px", width, height, 40);

        g.restore();
    }


    public static void paintDebug(ICanvas g, int lastKeyCode) {

        // Restarting after 300 frames keeps the average over recent frames. The first call after a
        // reset adds zero elapsed time because frameTime has just been set to now.
        if (frameCount > 300) {
            frameTime = System.currentTimeMillis();
            frameTimeTotal = 0;
            frameCount = 0;
        }
        frameTimeTotal += System.currentTimeMillis() - frameTime;
        frameTime = System.currentTimeMillis();
        frameCount += 1;

        GameMainLogic gl = GameMainLogic.getInstance();
        TMDebug.paintDebug(g, lastKeyCode, gl.getGameView().getWidth(), gl.getGameView().getHeight(), frameCount, frameTimeTotal);
    }
}
