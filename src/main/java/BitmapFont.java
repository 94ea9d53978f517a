/*
 * Draws strings from a set of glyph images. The glyphs are loaded either by cutting one horizontal
 * strip into equal cells or by loading 61 numbered resources through the game's resource loader.
 * Letters, with case folded, map to letterOffset plus their alphabet position, digits map to
 * digitOffset plus their value, and other characters map to symbolOffset plus their position in
 * symbols. Anything unmatched is drawn with the system font. The cell size is static, so loading
 * any font changes the advance width used everywhere, including TextPager's wrapping.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont
{
	Image[] glyphs;

	public byte letterOffset = 0;
	public byte digitOffset = 26;
	public byte symbolOffset = 36;

	public char[] symbols;

	public static byte charWidth = 7;
	public static byte charHeight = 10;

	public void loadStrip(Image strip, int width, int height)
	{
		// The cell size is stored statically, so it also changes the layout of every other
		// BitmapFont and of TextPager.
		BitmapFont.charWidth = (byte) width;
		BitmapFont.charHeight = (byte) height;
		// The glyph count is the strip width divided by the cell width, and a leftover narrower
		// than a cell is dropped: a 130 px strip with width 7 gives 18 glyphs.
		this.glyphs = new Image[strip.getWidth() / width];
		for (int i = 0; i < strip.getWidth() / width; i++)
			this.glyphs[i] = Image.createImage(strip, i * width, 0, width, height, 0);
	}

	public void loadWords(int width, int height)
	{
		BitmapFont.charWidth = (byte) width;
		BitmapFont.charHeight = (byte) height;
		this.glyphs = new Image[61];
		for (int i = 0; i < 61; i++) {
			this.glyphs[i] = GameCanvas.resourceLoader.load("/word/" + i);
		}
	}

	public void release()
	{
		this.glyphs = null;
	}

	/**
	 * A negative letterOffset or digitOffset disables that range, so letters or digits are then
	 * searched for in symbols like any other character.
	 */
	public void setLayout(int letterOffset, int digitOffset, int symbolOffset, char[] symbols)
	{
		this.letterOffset = (byte) letterOffset;
		this.digitOffset = (byte) digitOffset;
		this.symbolOffset = (byte) symbolOffset;
		this.symbols = symbols;
	}

	public void drawText(Graphics g, String text, int x, int y, int anchor)
	{
		int left = x;
		int top = y;
		if ((anchor & Graphics.HCENTER) > 0) {
			// Alignment assumes fixed-width cells: with 5 characters of width 7, HCENTER shifts
			// left by 35 / 2 = 17 with integer division.
			left = x - text.length() * charWidth / 2;
		} else if ((anchor & Graphics.RIGHT) > 0) {
			left = x - text.length() * charWidth;
		}
		if ((anchor & Graphics.VCENTER) > 0) {
			top = y - charHeight / 2;
		} else if ((anchor & Graphics.BOTTOM) > 0) {
			top = y - charHeight;
		}

		for (int k = 0; k < text.length(); k++) {
			// Upper and lower case index the same 26 glyphs.
			if ((((text.charAt(k) >= 'a') && (text.charAt(k) <= 'z')) || ((text.charAt(k) >= 'A') && (text.charAt(k) <= 'Z'))) && (this.letterOffset > -1)) {
				if (text.charAt(k) >= 'a')
					g.drawImage(this.glyphs[(this.letterOffset + (text.charAt(k) - 'a'))], left + charWidth * k, top, 0);
				else
					g.drawImage(this.glyphs[(this.letterOffset + (text.charAt(k) - 'A'))], left + charWidth * k, top, 0);
			} else if (((text.charAt(k) < '0') || (text.charAt(k) > '9')) || (this.digitOffset <= -1)) {
				boolean found = false;
				for (int m = 0; m < this.symbols.length; m++)
					if (this.symbols[m] == text.charAt(k)) {
						g.drawImage(this.glyphs[(this.symbolOffset + m)], left + charWidth * k, top, 0);
						found = true;
						break;
					}
				// characters without a glyph fall back to the system font
				if (!found) {
					g.setColor(0, 255, 0);
					// The fallback character is drawn in green at the centre of its cell with
					// anchor 17 (HCENTER | TOP).
					g.drawString("" + text.charAt(k), left + charWidth * k + charWidth / 2, top, 17);
				}
			} else {
				g.drawImage(this.glyphs[(this.digitOffset + (text.charAt(k) - '0'))], left + charWidth * k, top, 0);
			}
		}
	}
}
