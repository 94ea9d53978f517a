/*
 * Translates device key codes into the game's own codes. Codes -1 to -4 and keypad 2, 8, 4 and 6
 * become 2, 8, 4 and 6, and -7 becomes 3. Codes -5 and keypad 5 become 10, except in game states
 * -5, -16 and -12, where they give 5. Code -6 also gives 10.
 */
import javax.microedition.lcdui.Canvas;

public final class KeyMapper
{
	public static final int SCREEN_WIDTH = 128;
	public static final int SCREEN_HEIGHT = 128;
	public static final int STATE_OFF = 0;
	public static final int STATE_ON = 1;

	public static int mapKeyCode(int keyCode)
	{
		switch (keyCode) {
		case -1:
		case Canvas.KEY_NUM2:
			return 2;
		case -2:
		case Canvas.KEY_NUM8:
			return 8;
		case -3:
		case Canvas.KEY_NUM4:
			return 4;
		case -4:
		case Canvas.KEY_NUM6:
			return 6;
		case -7:
			return 3;
		case -5:
		case Canvas.KEY_NUM5:
			if ((GameCanvas.currentState == -5) || (GameCanvas.currentState == -16) || (GameCanvas.currentState == -12)) {
				return 5;
			}
			return 10;
		case -6:
			return 10;
		case Canvas.KEY_STAR:
			return Canvas.KEY_STAR;
		case Canvas.KEY_POUND:
			return Canvas.KEY_POUND;
		}
		return keyCode;
	}

	/**
	 * Soft key 1 gives 0 and soft key 2 gives 1; any other value gives 100.
	 */
	public static int softKeySide(int softKey) {
		if (softKey == 1) {
			return 0;
		}
		if (softKey == 2) {
			return 1;
		}

		return 100;
	}
}
