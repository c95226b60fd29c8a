/*
 * Turns Android key and pointer events into a small fixed-size queue of game events that callers
 * drain one at a time. keyEvent maps number keys to the characters 0-9, * and #, maps direction,
 * centre, soft and back keys to action codes, and passes the code of pointer events through
 * unchanged. addKey then writes each event into a ten-slot ring. next reads the oldest unread
 * entry into lastEvent and lastKey, and removeAllEvents drops everything unread.
 */
package cn.zaldelor.game.knightaspiration;

import android.view.KeyEvent;

public class GameKeyboard
{
	private static final int BUFFER_SIZE = 10;		// 事件队列的最大数
	public static final char NO_KEY = 0xFFFF;		// 当前队列里没有更多的键值

	private byte evtType[] = new byte[BUFFER_SIZE];	// 存放事件类型的队列
	private int evtKeys[] = new int[BUFFER_SIZE];	// 与事件类型对应的按下的键值的队列
	private int posWrite = 0;			// 写入队列指针
	private int posRead = 0;				// 获取队列项指针

	/**
	 * Needed because posRead == posWrite means either empty or full; this flag tells the two cases
	 * apart.
	 */
	private boolean hasMoreKeys = false;	// 是否还有数据
	private int lastEvent;			// 当前事件类型
	private int lastKey;				// 当前事件键值

	public final static char KEY_SOFT_LEFT = 0;
	public final static char KEY_SOFT_RIGHT = 1;
	public final static char KEY_FIRE = 2;
	public final static char KEY_LEFT = 3;
	public final static char KEY_RIGHT = 4;
	public final static char KEY_DOWN = 6;
	public final static char KEY_UP = 5;
	public final static char KEY_BACK= 8;

	public final static byte KEY_PRESSED = 0;
	public final static byte KEY_RELEASED = 1;
	public final static byte POINTER_PRESSED = 2;
	public final static byte POINTER_RELEASED = 3;
	public final static byte POINTER_DRAGGED = 4;

	public final static int TOUCH_AREA = 80;

	public final static char CLEAR_KEY = 7;	// Clear键

	private final static String NUMBERS_CHARS = "0123456789*#";	// 数字键

	public boolean getHasMoreKeys ()
	{
		return hasMoreKeys;
	}

	public int getLastEvent ()
	{
		return lastEvent;
	}

	public int getLastKey ()
	{
		return lastKey;
	}

	/**
	 * Visits all ten slots, starting one past posRead and ending at posRead, and collects the keys
	 * of events that are not key releases, up to five; it does not use posWrite or hasMoreKeys,
	 * and unfilled array entries stay 0.
	 */
	public char[] getKeyPressBuffer()
	{
		char[] key = new char[5];
		int index = 0;
		int pos = posRead;

		do
		{
			if (++pos == BUFFER_SIZE) {
				pos = 0;
			}

			if (evtType[pos] != KEY_RELEASED) {
				key[index++] = (char) evtKeys[pos];

				if (index == key.length)
					break;
			}

		} while (pos != posRead);

		return key;
	}

	public int next()
	{
		if (!hasMoreKeys)
		{
			return NO_KEY;
		}

		// Example: with posRead 9 it reads slot 9 and wraps to 0; if posWrite is also 0, the queue
		// is now empty.
		lastEvent = evtType[posRead];
		lastKey = evtKeys[posRead];
		posRead++;
		if (posRead == BUFFER_SIZE)
		{
			posRead = 0;
		}
		hasMoreKeys = posRead != posWrite;
		return lastKey;
	}

	public void removeAllEvents ()
	{
		// Moves the read pointer onto the write pointer, which empties the queue without clearing
		// the arrays.
		posRead = posWrite;
		hasMoreKeys = false;
	}

	private void addKey (byte type, int key)
	{
		// On a full ring the oldest event is overwritten, so reading moves on to the next one.
		if (hasMoreKeys && posRead == posWrite)
		{
			posRead = (posRead + 1) % BUFFER_SIZE;
		}
		evtKeys[posWrite] = key;
		evtType[posWrite] = type;
		posWrite++;
		if (posWrite == BUFFER_SIZE)
		{
			posWrite = 0;
		}
		hasMoreKeys = true;
	}

	/**
	 * Synchronized so concurrent keyEvent calls do not interleave their ring writes; an unknown
	 * type adds nothing.
	 */
	public synchronized void keyEvent(int type, int keyCode) {
		switch(type) {
		case KEY_RELEASED:
		case KEY_PRESSED:
			int number = getNumericKeyForKeycode(keyCode);
			if (number != -1) {
				// Example: KEYCODE_STAR gives index 10 and queues the character '*'.
				char ch = NUMBERS_CHARS.charAt(number);
				addKey((byte) type, ch);
			} else {
				// A key code with no mapping is still queued, with the value 0xFFFF, the same as
				// NO_KEY.
				char action = getActionByKeyCode(keyCode);
				addKey((byte)type, action);
			}
			break;
		case POINTER_PRESSED:
		case POINTER_RELEASED:
		case POINTER_DRAGGED:
			addKey((byte)type, keyCode);
			break;
		}
	}

	private int getNumericKeyForKeycode(int keyCode) {
		int number = -1;
		switch(keyCode) {
		case KeyEvent.KEYCODE_0:
			number = 0;
			break;
		case KeyEvent.KEYCODE_1:
			number = 1;
			break;
		case KeyEvent.KEYCODE_2:
			number = 2;
			break;
		case KeyEvent.KEYCODE_3:
			number = 3;
			break;
		case KeyEvent.KEYCODE_4:
			number = 4;
			break;
		case KeyEvent.KEYCODE_5:
			number = 5;
			break;
		case KeyEvent.KEYCODE_6:
			number = 6;
			break;
		case KeyEvent.KEYCODE_7:
			number = 7;
			break;
		case KeyEvent.KEYCODE_8:
			number = 8;
			break;
		case KeyEvent.KEYCODE_9:
			number = 9;
			break;
		case KeyEvent.KEYCODE_STAR:
			number = 10;
			break;
		case KeyEvent.KEYCODE_POUND:
			number = 11;
			break;
		}	
		return number;
	}


	private char getActionByKeyCode(int keyCode) {
		int key = NO_KEY;
		switch(keyCode) {
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			key = KEY_RIGHT;
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			key = KEY_UP;
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			key = KEY_DOWN;
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			key = KEY_LEFT;
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			key = KEY_FIRE;
			break;
		case KeyEvent.KEYCODE_SOFT_LEFT:
			key = KEY_SOFT_LEFT;
			break;
		case KeyEvent.KEYCODE_SOFT_RIGHT:
			key = KEY_SOFT_RIGHT;
			break;
		case KeyEvent.KEYCODE_BACK:
			key= KEY_BACK;
			break;
		}

		return (char)key;
	}
}
