import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextPager
{
	private String text;
	public int textLength;
	private int width;
	private int height;
	private Font font = Font.getFont(64, 0, 0);
	private int linesPerPage;
	private int maxLineWidth;
	private int pageCount;
	private int[] pageStarts;
	private int[] lineBounds;
	private int lineWidth;
	private int wordLength;
	private int wordWidth;
	private int charPos;
	private int lineChars;
	private int totalLines;
	private int boundCount;
	private int pageIndex;

	public TextPager()
	{
		setSize(24, 22);
	}

	public void reset() {
		this.text = null;
		this.pageStarts = null;
		this.lineBounds = null;
	}

	private void layout() {
		if ((this.width < 24) || (this.height < 22)) {
			System.out.println("TextBox create failed: size too small.");
			return;
		}
		this.maxLineWidth = (this.width - 4);

		int i = this.height - 2;
		BitmapFont localRes = GameCanvas.bitmapFont;
		this.linesPerPage = (i / (BitmapFont.charHeight + 2));
		if (this.text != null)
			setText(this.text);
	}

	private void closeLine(int paramInt)
	{
		this.lineChars += 1;
		this.lineWidth = 0;
		this.boundCount += 1; this.lineBounds[this.boundCount] = (this.charPos - (paramInt << 1));
		this.boundCount += 1; this.lineBounds[this.boundCount] = (this.charPos + 1);
		if (this.lineChars == this.linesPerPage) {
			this.pageCount += 1;
			this.totalLines += this.lineChars;
			this.pageIndex += 1;
			this.pageStarts[this.pageIndex] = this.totalLines;
			this.lineChars = 0;
		}
	}

	public void setText(String paramString)
	{
		this.text = paramString;

		this.textLength = this.text.length();
		if (this.textLength == 0)
			return;
		this.pageStarts = new int[this.textLength + 1];
		this.lineBounds = new int[this.textLength << 1];
		this.charPos = 0;
		this.wordLength = 0;
		this.wordWidth = 0;
		this.lineWidth = 0;
		this.lineChars = 0;
		this.totalLines = 0;
		this.pageIndex = 0;
		this.boundCount = 0;
		this.pageStarts[this.pageIndex] = 0;
		this.lineBounds[this.boundCount] = 0;
		this.pageCount = 0;

		while (this.charPos < this.textLength) {
			String str = this.text.substring(this.charPos, this.charPos + 1);
			if ((str.equals(" ")) || (str.equals("/"))) {
				// "/n" ends the line, "/p" ends the page
				if (str.equals("/")) {
					this.charPos += 1;
					if (this.charPos < this.textLength) {
						str = this.text.substring(this.charPos, this.charPos + 1);
						if (str.equals("n")) {
							if (this.charPos != this.textLength - 1)
								closeLine(1);
							else {
								this.charPos -= 1; break;
							}
						} else if (str.equals("p")) {
							if (this.charPos != this.textLength - 1) {
								this.lineChars += 1;
								this.lineWidth = 0;
								this.boundCount += 1; this.lineBounds[this.boundCount] = (this.charPos - 2);
								this.boundCount += 1; this.lineBounds[this.boundCount] = (this.charPos + 1);
								this.pageCount += 1;
								this.totalLines += this.lineChars;
								this.pageIndex += 1;
								this.pageStarts[this.pageIndex] = this.totalLines;
								this.lineChars = 0;
							} else {
								this.charPos -= 1; break;
							}
						} else {
							this.charPos -= 1;
							this.lineWidth += BitmapFont.charWidth;
							if (this.lineWidth >= this.maxLineWidth) {
								if (this.lineWidth > this.maxLineWidth)
									this.charPos -= 1;
								closeLine(0);
							}
						}
						this.charPos += 1; }
					continue;
				}
				else {
					this.lineWidth += BitmapFont.charWidth;
					if (this.lineWidth >= this.maxLineWidth) {
						if (this.lineWidth > this.maxLineWidth)
							this.charPos -= 1;
						closeLine(0);
					}
					this.charPos += 1;
					continue;
				}
			}

			this.wordLength = 1;

			while ((this.charPos + this.wordLength < this.textLength) && (!this.text.substring(this.charPos + this.wordLength, this.charPos + this.wordLength + 1).equals(" ")) && 
					(!this.text.substring(this.charPos + this.wordLength, this.charPos + this.wordLength + 1).equals("/")))
				this.wordLength += 1;
			BitmapFont localRes = GameCanvas.bitmapFont;
			this.wordWidth = (BitmapFont.charWidth * this.wordLength);
			if (this.wordWidth > this.maxLineWidth) {
				for (int i = 0; i < this.wordLength; i++) {
					str = this.text.substring(this.charPos, this.charPos + 1);
					BitmapFont localRes2 = GameCanvas.bitmapFont;
					this.wordWidth = BitmapFont.charWidth;
					if (this.lineWidth + this.wordWidth > this.maxLineWidth)
						closeLine(0);
					else {
						this.lineWidth += this.wordWidth;
					}
					this.charPos += 1;
				}
			}
			else if (this.lineWidth + this.wordWidth > this.maxLineWidth) {
				this.charPos -= 1;
				closeLine(0);
				this.charPos += this.wordLength + 1;
				this.lineWidth = this.wordWidth;
			} else {
				this.charPos += this.wordLength;
				this.lineWidth += this.wordWidth;
			}
		}

		if ((this.lineChars != 0) || (this.lineWidth != 0)) {
			this.pageCount += 1;
			this.totalLines += this.lineChars + 1;
			this.boundCount += 1;
			this.lineBounds[this.boundCount] = (this.charPos - 1);
			this.pageIndex += 1;
			this.pageStarts[this.pageIndex] = this.totalLines;
		}
	}

	public void setFont(Font paramFont) {
		this.font = paramFont;
		layout();
	}

	public void setSize(int paramInt1, int paramInt2) {
		this.width = paramInt1;
		this.height = paramInt2;
		layout();
	}

	public int getPageCount() {
		return Math.max(1, this.pageCount);
	}

	public void drawCenteredPage(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
		paramGraphics.setColor(paramInt3);
		paramGraphics.setFont(this.font);

		BitmapFont localRes = GameCanvas.bitmapFont;
		for (int i = 0; i < this.pageStarts[(paramInt4 + 1)] - this.pageStarts[paramInt4]; i++) {
			localRes = GameCanvas.bitmapFont;
			String str = this.text.substring(this.lineBounds[(i + this.pageStarts[paramInt4] << 1)], this.lineBounds[((i + this.pageStarts[paramInt4] << 1) + 1)] + 1);
			localRes.drawText(paramGraphics, str, paramInt1 + (this.width >> 1), paramInt2 + (this.height - (this.pageStarts[(paramInt4 + 1)] - this.pageStarts[paramInt4]) * (BitmapFont.charHeight + 2) >> 1) + i * (BitmapFont.charHeight + 2), 17);
		}
	}

	public void drawLines(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3) {
		paramGraphics.setColor(paramInt3);
		paramGraphics.setFont(this.font);
		for (int i = 0; i < this.totalLines; i++) {
			BitmapFont localRes = GameCanvas.bitmapFont;
			if ((paramInt2 + i * (BitmapFont.charHeight + 2) <= 20) || 
					(paramInt2 + i * (BitmapFont.charHeight + 2) >= 128))
				continue;
			localRes = GameCanvas.bitmapFont;
			String str = this.text.substring(this.lineBounds[(i << 1)], this.lineBounds[((i << 1) + 1)] + 1);
			localRes.drawText(paramGraphics, str, paramInt1 + (this.width >> 1), paramInt2 + i * (BitmapFont.charHeight + 2), 17);
		}
	}

	public void drawPage(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
		paramGraphics.setColor(paramInt3);
		paramGraphics.setFont(this.font);
		BitmapFont localRes = GameCanvas.bitmapFont;
		for (int i = 0; i < this.pageStarts[(paramInt4 + 1)] - this.pageStarts[paramInt4]; i++) {
			localRes = GameCanvas.bitmapFont;
			if ((paramInt2 + i * (BitmapFont.charHeight + 2) <= 20) || 
					(paramInt2 + i * (BitmapFont.charHeight + 2) >= 128))
				continue;
			localRes = GameCanvas.bitmapFont;
			String str = this.text.substring(this.lineBounds[(i + this.pageStarts[paramInt4] << 1)], this.lineBounds[((i + this.pageStarts[paramInt4] << 1) + 1)] + 1);
			localRes.drawText(paramGraphics, str, paramInt1 + (this.width >> 1), paramInt2 + i * (BitmapFont.charHeight + 2), 17);
		}

		paramGraphics.setClip(0, 0, 128, 128);
	}

	public int getTextHeight()
	{
		BitmapFont localRes = GameCanvas.bitmapFont;
		return this.totalLines * (BitmapFont.charHeight + 2);
	}
}
