/*
 * A carousel for choosing the player character from gl.characters. It holds the current character
 * and its wrap-around neighbours, each with its own animation frame and wrapped info text. A
 * horizontal drag moves all three by offX. On release, move is set to one of four modes, and draw
 * steps the slide by 80 pixels per frame. A full slide rotates the three characters, and a short
 * one snaps back. Confirming makes the current character the player and raises EVT_RETURN_VALUE.
 * The right soft key or back closes the window.
 */
package cn.zaldelor.game.window;

import cn.zaldelor.engine.BitmapRef;
import cn.zaldelor.engine.GameCanvas;
import cn.zaldelor.engine.ICanvas;
import cn.zaldelor.engine.ImageModule;
import cn.zaldelor.game.game.GameNPC;
import cn.zaldelor.game.game.Player;
import cn.zaldelor.game.knightaspiration.GameKeyboard;
import cn.zaldelor.game.knightaspiration.GameMainLogic;
import cn.zaldelor.game.util.Constant;
import cn.zaldelor.lua.ResourceManager;
import cn.zaldelor.window.AbstractWindow;
import cn.zaldelor.window.IWindow;

public class GameActorSelect extends AbstractWindow implements IWindow {

    private GameNPC npc;
    private GameNPC preNpc;
    private GameNPC nextNpc;
    private short frame;
    private short preFrame;
    private short nextFrame;
    private String[] preNpcInfo;
    private String[] npcInfo;
    private String[] nextNpcInfo;
    private BitmapRef background;

    private ImageModule im;

    private byte move;
    private int offX;
    private int touchX;

    private int tick;

    private static final int WIDTH = GameText.TXT_W * 7;


    /**
     * The colour is chosen by character id, so ids must stay below the six entries here.
     */
    public static final int[] color = {0xFF0CF2, 0xFF121A, 0xFF931D, 0x47FF, 0x463C58, 0x9200FF};

    public GameActorSelect() {
        GameMainLogic gl = GameMainLogic.getInstance();
        // This starts on index 0 with the last entry to its left and entry 1 to its right, so
        // gl.characters needs at least two entries.
        npc = (GameNPC) gl.characters[0];
        preNpc = (GameNPC) gl.characters[gl.characters.length - 1];
        nextNpc = (GameNPC) gl.characters[1];

        frame = npc.getAni().setActCurrentFrame(0, 0);
        preFrame = preNpc.getAni().setActCurrentFrame(0, 0);
        nextFrame = nextNpc.getAni().setActCurrentFrame(0, 0);
        preNpcInfo = getNpcInfo(preNpc);
        npcInfo = getNpcInfo(npc);
        nextNpcInfo = getNpcInfo(nextNpc);

        background = ResourceManager.getBitmapRef("I_BackGround.png");
        im = ImageModule.load("I_System.xmod");

        this.tick = 25;
    }

    /**
     * Builds four labelled lines from strings 15, 16, 18 and 19 (name, age, birthday, blood type)
     * and wraps them to WIDTH. A null character gives null.
     */
    private String[] getNpcInfo(GameNPC npc) {
        String[] ss;
        if (npc == null) {
            ss = null;
        } else {
            StringBuffer sb = new StringBuffer();
            sb.append(GameMainLogic.getString(15)).append("：").append(npc.getName()).append("\n")
                    .append(GameMainLogic.getString(16)).append("：").append(npc.getAge()).append("\n")
                    .append(GameMainLogic.getString(18)).append("：").append(npc.getBirthday()).append("\n")
                    .append(GameMainLogic.getString(19)).append("：").append(npc.getBloodtype());
            ss = GameText.getStrings(sb.toString(), WIDTH);
        }
        return ss;
    }


    public void keyEventHandler(int key, int evt) {
        if (evt == GameKeyboard.KEY_RELEASED) return;
        GameMainLogic gl = GameMainLogic.getInstance();
        // for touch events the position is packed as (x << 16) | y
        int px = (key >> 16) & 0xffff;
        int py = key & 0xffff;
        // Any event other than a key press turns key into -1, so the switch below acts only on
        // real key presses or on taps in the corners remapped below.
        if (evt != GameKeyboard.KEY_PRESSED) key = -1;

        if (evt == GameKeyboard.POINTER_PRESSED) {
            touchX = px;
        } else if (evt == GameKeyboard.POINTER_DRAGGED) {
            offX = px - touchX;
        } else if (evt == GameKeyboard.POINTER_RELEASED) {
            // On release the drag distance picks the mode. Past 200 pixels to the left is mode 1
            // (advance to the next character) and past 200 to the right is mode 3 (go back to the
            // previous one). Shorter drags give modes 2 and 4, which slide back to centre. A tap
            // with no drag gives mode 4, which settles at 0 on the next frame.
            if (offX < 0) {
                if (offX < -200) {
                    move = 1;
                } else {
                    move = 2;
                }
            } else {
                if (offX > 200) {
                    move = 3;
                } else {
                    move = 4;
                }
            }
            // A release below y 400 within 80 pixels of either side acts as the left or right soft
            // key.
            if (py > 400) {
                if (px <= 80) {
                    key = GameKeyboard.KEY_SOFT_LEFT;
                } else if (px >= 720) {
                    key = GameKeyboard.KEY_SOFT_RIGHT;
                }
            }
        }

        switch (key) {
            case GameKeyboard.KEY_SOFT_LEFT:
            case 53:
            case GameKeyboard.KEY_FIRE:
                // A new Player is made for the current character, and the choice is reported to
                // the listener with value 0.
                Player player = new Player();
                npc.setPlayer(true);
                player.setCharacter(npc);
                gl.setPlayer(player);
                event(Constant.EVT_RETURN_VALUE, this, new Integer(0));
                break;
            case GameKeyboard.KEY_SOFT_RIGHT:
            case GameKeyboard.KEY_BACK:
                close();
                break;
        }


    }

    public void draw(ICanvas g) {
        GameMainLogic gl = GameMainLogic.getInstance();
        g.drawImage(background.getBitmap(), 0, 0, 0);
        super.draw(g);
        if (npc != null) {
            // Addition binds before the shift, so the current character is centred at (800 - WIDTH
            // + 20) / 2, shifted by the drag offset.
            int drawAniX = (800 - WIDTH + 20 >> 1) + offX;
            int drawInfoX = 800 - WIDTH + offX;

            npc.getAni().draw(g, drawAniX, 480, 0, frame, 0, false);
            frame = npc.getAni().nextFrame(0, frame);

            int height = GameText.TXT_H_H;
            for (int i = 0; i < npcInfo.length; i++) {
                GameText.drawString(g, npcInfo[i], drawInfoX, height, 0xffffff000000L | color[npc.getId()], GameCanvas.LEFT);
                height +=GameText.TXT_H;
            }

            if (preNpc != null) {
                // The previous character is drawn one screen, 800 pixels, to the left. The next
                // character then adds 1600, putting it one screen to the right of the current one.
                drawAniX -= 800;
                drawInfoX -= 800;
                preNpc.getAni().draw(g, drawAniX, 480, 0, preFrame, 0, false);
                preFrame = preNpc.getAni().nextFrame(0, preFrame);

                height = GameText.TXT_H_H;
                for (int i = 0; i < preNpcInfo.length; i++) {
                    GameText.drawString(g, preNpcInfo[i], drawInfoX, height, 0xffffff000000L | color[preNpc.getId()], GameCanvas.LEFT);
                    height += GameText.TXT_H;
                }
            }
            if (nextNpc != null) {
                drawAniX += (800 << 1);
                drawInfoX += (800 << 1);
                nextNpc.getAni().draw(g, drawAniX, 480, 0, nextFrame, 0, false);
                nextFrame = nextNpc.getAni().nextFrame(0, nextFrame);

                height = GameText.TXT_H_H;
                for (int i = 0; i < nextNpcInfo.length; i++) {
                    GameText.drawString(g, nextNpcInfo[i], drawInfoX, height, 0xffffff000000L | color[nextNpc.getId()], GameCanvas.LEFT);
                    height += GameText.TXT_H;
                }
            }

            im.draw(g, 10, 390, 34, 0);
            im.draw(g, 710, 390, 35, 0);

            switch (move) {
                case 1:
                    // A slide to the left moves 80 pixels per frame until a full screen is
                    // covered; from offX -300 that takes 7 frames, reaching -860.
                    offX += -80;
                    if (Math.abs(offX) >= 800) {
                        offX = 0;
                        move = 0;
                        preNpc = npc;
                        preNpcInfo = npcInfo;
                        preFrame = frame;
                        if (nextNpc != null) {
                            npc = nextNpc;
                            npcInfo = nextNpcInfo;
                            frame = nextFrame;
                        }
                        // The new right neighbour is found from the id plus 1, wrapping at the end
                        // of the list. This relies on each id equalling its index in
                        // gl.characters.
                        int next = npc.getId() + 1;
                        if (next >= gl.characters.length) next = 0;
                        nextNpc = (GameNPC) gl.characters[next];
                        nextNpcInfo = getNpcInfo(nextNpc);
                        nextFrame = nextNpc.getAni().setActCurrentFrame(0, 0);
                    }
                    break;
                case 2:
                    offX += 80;
                    // A short left drag eases back by 80 pixels per frame and stops exactly at 0.
                    if (offX >= 0) {
                        offX = 0;
                        move = 0;
                    }
                    break;
                case 3:
                    offX += 80;
                    if (Math.abs(offX) >= 800) {
                        offX = 0;
                        move = 0;
                        nextNpc = npc;
                        nextNpcInfo = npcInfo;
                        nextFrame = frame;
                        if (preNpc != null) {
                            npc = preNpc;
                            npcInfo = preNpcInfo;
                            frame = preFrame;
                        }
                        // The new left neighbour is the id minus 1, wrapping from 0 to the last
                        // index.
                        int pre = npc.getId() - 1;
                        if (pre < 0) pre = gl.characters.length - 1;
                        preNpc = (GameNPC) gl.characters[pre];
                        preNpcInfo = getNpcInfo(preNpc);
                        preFrame = preNpc.getAni().setActCurrentFrame(0, 0);
                    }
                    break;
                case 4:
                    offX += -80;
                    if (offX <= 0) {
                        offX = 0;
                        move = 0;
                    }
                    break;
            }
        }
    }

    public void destroy() {
        npcInfo = null;
        nextNpcInfo = null;


        if (background != null){
            background.dispose();
        }
        // im is always loaded by the constructor, so it is disposed without a null check.
        im.dispose();
        removeAll();
    }
}
