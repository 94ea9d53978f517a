/*
 * Word-wraps a string into lines of fixed-width BitmapFont cells, groups the lines into pages, and
 * draws them horizontally centred through GameCanvas.bitmapFont. setText stores each line as an
 * inclusive start/end pair in lineBounds, with line n at 2n and 2n+1. pageStarts holds the first
 * line index of each page, so page p covers lines pageStarts[p] up to pageStarts[p+1]. In the
 * text, "/n" forces a line break and "/p" a page break. setSize and setFont rerun layout, which
 * reflows any current text.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextPager
{
	private String text;
	public int textLength;
	private int width;
	private int height;
	private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	private int linesPerPage;
	private int maxLineWidth;
	private int pageCount;
	private int[] pageStarts;
	private int[] lineBounds;
	private int lineWidth;
	private int wordLength;
	private int wordWidth;
	private int charPos;
	private int pageLines;
	private int totalLines;
	private int boundCount;
	private int pageIndex;

	public TextPager()
	{
		// 24 by 22 is the smallest size layout accepts.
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
		// A 2 px margin is kept on each side: width 128 gives a 124 px line.
		this.maxLineWidth = (this.width - 4);

		int i = this.height - 2;
		// The line pitch is charHeight + 2: height 100 with charHeight 10 gives 98 / 12 = 8 lines
		// per page.
		this.linesPerPage = (i / (BitmapFont.charHeight + 2));
		if (this.text != null)
			setText(this.text);
	}

	private void closeLine(int markers)
	{
		this.pageLines += 1;
		this.lineWidth = 0;
		// The end is inclusive. With one marker, charPos is on the 'n', so the end is the
		// character before the '/', and the next line starts just after the marker.
		this.boundCount += 1; this.lineBounds[this.boundCount] = (this.charPos - (markers << 1));
		this.boundCount += 1; this.lineBounds[this.boundCount] = (this.charPos + 1);
		// A full page records the first line index of the next page.
		if (this.pageLines == this.linesPerPage) {
			this.pageCount += 1;
			this.totalLines += this.pageLines;
			this.pageIndex += 1;
			this.pageStarts[this.pageIndex] = this.totalLines;
			this.pageLines = 0;
		}
	}

	public void setText(String text)
	{
		this.text = text;

		this.textLength = this.text.length();
		if (this.textLength == 0)
			return;
		// Sizes are upper bounds taken from the text length.
		this.pageStarts = new int[this.textLength + 1];
		this.lineBounds = new int[this.textLength << 1];
		this.charPos = 0;
		this.wordLength = 0;
		this.wordWidth = 0;
		this.lineWidth = 0;
		this.pageLines = 0;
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
							// A marker that ends the text adds no empty line: charPos is stepped
							// back and the scan stops.
							if (this.charPos != this.textLength - 1)
								closeLine(1);
							else {
								this.charPos -= 1; break;
							}
						} else if (str.equals("p")) {
							if (this.charPos != this.textLength - 1) {
								this.pageLines += 1;
								this.lineWidth = 0;
								// This is the same as closeLine(1), but it always ends the page,
								// however few lines it holds.
								this.boundCount += 1; this.lineBounds[this.boundCount] = (this.charPos - 2);
								this.boundCount += 1; this.lineBounds[this.boundCount] = (this.charPos + 1);
								this.pageCount += 1;
								this.totalLines += this.pageLines;
								this.pageIndex += 1;
								this.pageStarts[this.pageIndex] = this.totalLines;
								this.pageLines = 0;
							} else {
								this.charPos -= 1; break;
							}
						} else {
							// A '/' followed by any other character counts as one plain cell;
							// after this step back and the increment below, the scan resumes at
							// the following character.
							this.charPos -= 1;
							this.lineWidth += BitmapFont.charWidth;
							// A space that exactly fills the line stays at its end. One that
							// overflows steps charPos back, so the line ends before it and the
							// space is scanned again as the first cell of the next line.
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

			// A word runs until the next space or '/'.
			while ((this.charPos + this.wordLength < this.textLength) && (!this.text.substring(this.charPos + this.wordLength, this.charPos + this.wordLength + 1).equals(" ")) && 
					(!this.text.substring(this.charPos + this.wordLength, this.charPos + this.wordLength + 1).equals("/")))
				this.wordLength += 1;
			this.wordWidth = (BitmapFont.charWidth * this.wordLength);
			// A word wider than a whole line is split character by character, closing the line
			// whenever the next cell would overflow.
			if (this.wordWidth > this.maxLineWidth) {
				for (int i = 0; i < this.wordLength; i++) {
					str = this.text.substring(this.charPos, this.charPos + 1);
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
				// The line ends just before the word, the new line starts at the word, and its
				// width becomes the word's width.
				this.charPos -= 1;
				closeLine(0);
				this.charPos += this.wordLength + 1;
				this.lineWidth = this.wordWidth;
			} else {
				this.charPos += this.wordLength;
				this.lineWidth += this.wordWidth;
			}
		}

		// A partly filled last page is closed here. totalLines adds the page's closed lines plus
		// one for the open line, and the end bound is the last scanned index.
		if ((this.pageLines != 0) || (this.lineWidth != 0)) {
			this.pageCount += 1;
			this.totalLines += this.pageLines + 1;
			this.boundCount += 1;
			this.lineBounds[this.boundCount] = (this.charPos - 1);
			this.pageIndex += 1;
			this.pageStarts[this.pageIndex] = this.totalLines;
		}
	}

	public void setFont(Font font) {
		this.font = font;
		layout();
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
		layout();
	}

	public int getPageCount() {
		// Empty or unset text still reports one page.
		return Math.max(1, this.pageCount);
	}

	public void drawCenteredPage(Graphics g, int x, int y, int color, int page) {
		g.setColor(color);
		g.setFont(this.font);

		// The block of lines is centred vertically in height: 3 lines at pitch 12 in height 100
		// start (100 - 36) / 2 = 32 px down. Since + binds tighter than <<, the bound index is (i
		// + pageStarts[page]) * 2.
		for (int i = 0; i < this.pageStarts[(page + 1)] - this.pageStarts[page]; i++) {
			String str = this.text.substring(this.lineBounds[(i + this.pageStarts[page] << 1)], this.lineBounds[((i + this.pageStarts[page] << 1) + 1)] + 1);
			GameCanvas.bitmapFont.drawText(g, str, x + (this.width >> 1), y + (this.height - (this.pageStarts[(page + 1)] - this.pageStarts[page]) * (BitmapFont.charHeight + 2) >> 1) + i * (BitmapFont.charHeight + 2), 17);
		}
	}

	public void drawLines(Graphics g, int x, int y, int color) {
		g.setColor(color);
		g.setFont(this.font);
		for (int i = 0; i < this.totalLines; i++) {
			// Lines at or above y = 20, or at or below the screen height, are skipped rather than
			// clipped.
			if ((y + i * (BitmapFont.charHeight + 2) <= 20) || 
					(y + i * (BitmapFont.charHeight + 2) >= KeyMapper.SCREEN_HEIGHT))
				continue;
			String str = this.text.substring(this.lineBounds[(i << 1)], this.lineBounds[((i << 1) + 1)] + 1);
			GameCanvas.bitmapFont.drawText(g, str, x + (this.width >> 1), y + i * (BitmapFont.charHeight + 2), 17);
		}
	}

	public void drawPage(Graphics g, int x, int y, int color, int page) {
		g.setColor(color);
		g.setFont(this.font);
		for (int i = 0; i < this.pageStarts[(page + 1)] - this.pageStarts[page]; i++) {
			if ((y + i * (BitmapFont.charHeight + 2) <= 20) || 
					(y + i * (BitmapFont.charHeight + 2) >= KeyMapper.SCREEN_HEIGHT))
				continue;
			String str = this.text.substring(this.lineBounds[(i + this.pageStarts[page] << 1)], this.lineBounds[((i + this.pageStarts[page] << 1) + 1)] + 1);
			GameCanvas.bitmapFont.drawText(g, str, x + (this.width >> 1), y + i * (BitmapFont.charHeight + 2), 17);
		}

		// The clip is reset to the full 128 by 128 screen.
		g.setClip(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
	}

	public int getTextHeight()
	{
		// This is the height of every wrapped line at the current line pitch.
		return this.totalLines * (BitmapFont.charHeight + 2);
	}
}
