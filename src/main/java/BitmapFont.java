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

	public void loadStrip(Image paramImage, int paramInt1, int paramInt2)
	{
		BitmapFont.charWidth = (byte) paramInt1;
		BitmapFont.charHeight = (byte) paramInt2;
		this.glyphs = new Image[paramImage.getWidth() / paramInt1];
		for (int i = 0; i < paramImage.getWidth() / paramInt1; i++)
			this.glyphs[i] = Image.createImage(paramImage, i * paramInt1, 0, paramInt1, paramInt2, 0);
	}

	public void loadWords(int paramInt1, int paramInt2)
	{
		BitmapFont.charWidth = (byte) paramInt1;
		BitmapFont.charHeight = (byte) paramInt2;
		this.glyphs = new Image[61];
		for (int i = 0; i < 61; i++) {
			this.glyphs[i] = GameCanvas.resourceLoader.load("/word/" + i);
		}
	}

	public void release()
	{
		this.glyphs = null;
	}

	public void setLayout(int paramInt1, int paramInt2, int paramInt3, char[] paramArrayOfChar)
	{
		this.letterOffset = (byte) paramInt1;
		this.digitOffset = (byte) paramInt2;
		this.symbolOffset = (byte) paramInt3;
		this.symbols = paramArrayOfChar;
	}

	public void drawText(Graphics paramGraphics, String paramString, int paramInt1, int paramInt2, int paramInt3)
	{
		int j = paramInt1;
		int i = paramInt2;
		if ((paramInt3 & 0x1) > 0) {
			j = paramInt1 - paramString.length() * charWidth / 2;
		} else if ((paramInt3 & 0x8) > 0) {
			j = paramInt1 - paramString.length() * charWidth;
		}
		if ((paramInt3 & 0x2) > 0) {
			i = paramInt2 - charHeight / 2;
		} else if ((paramInt3 & 0x20) > 0) {
			i = paramInt2 - charHeight;
		}

		for (int k = 0; k < paramString.length(); k++) {
			if ((((paramString.charAt(k) >= 'a') && (paramString.charAt(k) <= 'z')) || ((paramString.charAt(k) >= 'A') && (paramString.charAt(k) <= 'Z'))) && (this.letterOffset > -1)) {
				if (paramString.charAt(k) >= 'a')
					paramGraphics.drawImage(this.glyphs[(this.letterOffset + (paramString.charAt(k) - 'a'))], j + charWidth * k, i, 0);
				else
					paramGraphics.drawImage(this.glyphs[(this.letterOffset + (paramString.charAt(k) - 'A'))], j + charWidth * k, i, 0);
			} else if (((paramString.charAt(k) < '0') || (paramString.charAt(k) > '9')) || (this.digitOffset <= -1)) {
				boolean bool = false;
				for (int m = 0; m < this.symbols.length; m++)
					if (this.symbols[m] == paramString.charAt(k)) {
						paramGraphics.drawImage(this.glyphs[(this.symbolOffset + m)], j + charWidth * k, i, 0);
						bool = true;
						break;
					}
				// characters without a glyph fall back to the system font
				if (!bool) {
					paramGraphics.setColor(0, 255, 0);
					paramGraphics.drawString("" + paramString.charAt(k), j + charWidth * k + charWidth / 2, i, 17);
				}
			} else {
				paramGraphics.drawImage(this.glyphs[(this.digitOffset + (paramString.charAt(k) - '0'))], j + charWidth * k, i, 0);
			}
		}
	}
}
