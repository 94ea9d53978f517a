/*
 * Runs a three-level menu drawn as panels that slide horizontally. Level 0 has six items, level 1
 * has four, and level 2 has one or two depending on whether a save exists. scrollOffset acts as a
 * horizontal camera that settles at menuState * 128, and scroll() moves it there 32 px per call.
 * Keys act only when the offset is a multiple of 128. Choices either set GameCanvas.nextState or
 * reset fields on the shared game. selected, menuState and lastSelected are static, so they
 * persist across MenuScreen instances.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuScreen {
	static GameCanvas game;
	public static int selected;
	public static int lastSelected;
	public static int menuState;
	public int scrollOffset;
	public int rowCount;
	public int maxIndex;
	public int baseY;

	public MenuScreen(GameCanvas canvas) {
		game = canvas;
		canvas.logoImage = null;
		selected = 0;
	}

	public void onLeave() {
	}

	/**
	 * When a game is loaded, this unloads the level scene and returns the menu to the top level
	 * before maxIndex is sized.
	 */
	public void enter() {
		if (GameCanvas.gameReady) {
			if (GameCanvas.levelScene != null) {
				GameCanvas.levelScene.unload();
				GameCanvas.levelScene = null;
			}
			GameCanvas.gameReady = false;
			game.readyFlag = false;
			game.menuCursor = 0;
			selected = 0;
			this.scrollOffset = 0;
			game.levelActive = false;
			menuState = 0;
		}
		if (menuState == 0)
			this.maxIndex = 5;
		else {
			this.maxIndex = 3;
		}
		// Level 2 reached through item 1 of level 1 offers only entry 0 unless a save exists.
		if ((lastSelected == 1) && (menuState == 2))
			if (game.hasSave)
				this.maxIndex = 1;
			else
				this.maxIndex = 0;
		this.baseY = (game.getOffset() - 5);
	}

	public int scroll()
	{
		if ((game.musicOn) && (game.musicPlaying != 1)) {
			GameCanvas.soundPlayer.play(100);
			game.musicPlaying = 1;
		}
		// The offset moves toward menuState * 128 and is clamped there: entering level 1 from 0
		// takes four calls (32, 64, 96, 128).
		if (((menuState == 0) && (this.scrollOffset > 0)) || ((menuState == 1) && (this.scrollOffset > 128))) {
			this.scrollOffset -= 32;
			if ((menuState == 0) && (this.scrollOffset < 0))
				this.scrollOffset = 0;
			else if ((menuState == 1) && (this.scrollOffset < 128))
				this.scrollOffset = 128;
		}
		else if (((menuState == 1) && (this.scrollOffset < 128)) || ((menuState == 2) && (this.scrollOffset < 256))) {
			this.scrollOffset += 32;
			if ((menuState == 1) && (this.scrollOffset > 128))
				this.scrollOffset = 128;
			else if ((menuState == 2) && (this.scrollOffset > 256))
				this.scrollOffset = 256;
		}
		return -1;
	}

	public void paint(Graphics g)
	{
		g.setClip(0, 0, 128, 128);
		g.setColor(0);
		g.fillRect(0, 0, 128, 128);
		game.drawBackground(g);
		// Panels sit 128 px apart with centres at 64, 192 and 320, shifted left by scrollOffset.
		// Each panel is drawn while any part of it can be visible, and row i sits at baseY + 48 +
		// 17 * i.
		if (this.scrollOffset < 128) {
			for (int i = 0; i < 6; i++)
				GameCanvas.bitmapFont.drawText(g, GameStrings.menuLabels[i], 64 - this.scrollOffset, this.baseY + 21 + i * 17 + 27, 17);
			// The highlight box is drawn only once the slide has settled, matching the key gating.
			if (this.scrollOffset % 128 == 0) {
				g.setColor(313249);
				g.drawRect(-1, this.baseY + 21 + selected * 17 + 27, 129, 11);
			}
		}
		if ((menuState == 1) || ((menuState == 0) && (this.scrollOffset > 0)) || ((menuState == 2) && (this.scrollOffset < 256))) {
			for (int i = 0; i < 4; i++)
				GameCanvas.bitmapFont.drawText(g, GameStrings.menuLabels[(6 + i)], 192 - this.scrollOffset, this.baseY + 21 + i * 17 + 27, 17);
			if (this.scrollOffset % 128 == 0) {
				g.setColor(313249);
				g.drawRect(-1, this.baseY + 21 + selected * 17 + 27, 129, 11);
			}
		}
		if ((menuState == 2) || ((menuState == 1) && (this.scrollOffset > 128))) {
			// Entry 1 is skipped unless a save exists, which keeps it in step with the maxIndex
			// chosen in enter().
			for (int i = 0; i < this.maxIndex + 1; i++)
				if (((i == 1) && (game.hasSave)) || (i == 0))
					GameCanvas.bitmapFont.drawText(g, GameStrings.menuLabels[(11 + i)], 320 - this.scrollOffset, this.baseY + 21 + i * 17 + 27, 17);
			if (this.scrollOffset % 128 == 0) {
				g.setColor(313249);
				g.drawRect(-1, this.baseY + 21 + selected * 17 + 27, 129, 11);
			}
		}
		// The second soft key label is shown only above level 0, the only place where key 3 can go
		// back.
		MathUtil.drawSoftKey(g, game.softKeyImage, GameStrings.softKeyLabels[0], 1);
		if (menuState > 0)
			MathUtil.drawSoftKey(g, game.softKeyImage, GameStrings.softKeyLabels[1], 2);
	}

	public void handleKey(int keyCode) {
		switch (keyCode) {
		case 2:
			// Moving up from the first row wraps to maxIndex; moving down from maxIndex wraps to
			// 0.
			if (this.scrollOffset % 128 == 0)
				if (selected > 0)
					--selected;
				else
					selected = this.maxIndex;
			break;
		case 3:
			// Key 3 steps back one level, and returning to level 1 restores the item that opened
			// level 2.
			if ((this.scrollOffset % 128 == 0) && (menuState > 0)) {
				--menuState;
				if (menuState == 0) {
					this.maxIndex = 5;
					selected = 0;
				} else if (menuState == 1) {
					this.maxIndex = 3;
					selected = lastSelected;
				}
			}
			break;
		case 8:
			if (this.scrollOffset % 128 == 0)
				if (selected < this.maxIndex)
					++selected;
				else
					selected = 0;
			break;
		case 10:
			if (this.scrollOffset % 128 == 0)
				if (menuState == 0) {
					switch (selected) {
					case 0:
						++menuState;
						this.maxIndex = 3;
						break;
					case 1:
						GameCanvas.nextState = -11;
						break;
					case 2:
						GameCanvas.nextState = -10;
						break;
					case 3:
						GameCanvas.nextState = -8;
						break;
					case 4:
						GameCanvas.nextState = -18;
						break;
					case 5:
						// With no game ready this goes to state -7; otherwise it records the
						// current state in previousState before going to -6.
						if (!GameCanvas.gameReady) {
							GameCanvas.nextState = -7;
						} else {
							game.previousState = GameCanvas.currentState;
							GameCanvas.nextState = -6;
						}

					}

				}
				else if (menuState == 1) {
					switch (selected) {
					// Items 0 and 2 reset score, moves, backdrop and stageCleared, while item 3
					// keeps them. All three start stage 0 through state -5.
					case 0:
						game.totalScore = 0;
						game.movesLeft = 0;
						game.backdropIndex = 0;
						lastSelected = selected;
						game.stageCleared = false;
						game.stage = 0;
						game.readyFlag = true;
						game.levelActive = false;
						GameCanvas.nextState = -5;
						break;
					case 3:
						game.stage = 0;
						game.readyFlag = true;
						game.levelActive = false;
						lastSelected = selected;
						GameCanvas.nextState = -5;
						break;
					case 2:
						game.stage = 0;
						game.totalScore = 0;
						game.movesLeft = 0;
						game.backdropIndex = 0;
						game.readyFlag = true;
						game.levelActive = false;
						lastSelected = selected;
						game.stageCleared = false;
						GameCanvas.nextState = -5;
						break;
					case 1:
						// Item 1 opens level 2 instead of changing state, and lastSelected lets
						// enter() and key 3 restore the menu.
						lastSelected = selected;
						selected = 0;
						++menuState;
						if (game.hasSave)
							this.maxIndex = 1;
						else
							this.maxIndex = 0;
					}

				}
				else if ((menuState == 2) && (selected == 0)) {
					// Level 2 entry 0 starts stage 0; entry 1 calls loadSave instead.
					game.stage = 0;
					game.readyFlag = true;
					game.levelActive = false;
					GameCanvas.nextState = -5;
				} else if ((menuState == 2) && (selected == 1))
					game.loadSave();
			break;
		}
	}

	public void onKeyReleased(int keyCode)
	{
	}
}
