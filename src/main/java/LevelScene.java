/*
 * Runs one grid-puzzle round as a three-state machine: state 40 loads a level over many frames, 41
 * plays it, and 42 plays a lesson level that has a scripted demo. The host calls update to enter a
 * pending state, step to run per-frame logic, render to draw, and the key handlers for input. Any
 * nextState below 40 is passed out of step once, as a result code. Keys set direction bits in
 * keyFlags, and startMove turns those bits into a hero direction. moveHero and resolveCollision
 * then slide the hero one tile per frame until something stops, turns or moves it. Several paint
 * methods also advance timers, popups and the quiz, so render has to run every frame alongside
 * step.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelScene {

	GameCanvas canvas;
	/**
	 * This counter has three uses. During loading it is the phase index compared with phaseLength.
	 * In lesson play it is a countdown before the hero is sent back or the next scripted input is
	 * fed. When a level is cleared it is set to phaseLength, so the next loading pass jumps
	 * straight to its final branch.
	 */
	public static int stageTimer;
	private int result;
	protected int nextState;
	protected int curState;
	/**
	 * These are direction request bits as startMove reads them: 1 is up, 4 is down, 2 is right and
	 * 8 is left. Keys OR bits in, startMove clears the bit it uses, and a key release clears every
	 * bit. Lesson demos overwrite the whole byte with a scripted value.
	 */
	public static byte keyFlags;
	public static LevelData level;
	public static int maxLevel;
	public static int hintLevel;
	private int frames;
	private int cellSize;
	private int offsetX;
	private int offsetY;
	private int cursorRow;
	private int heroIndex;
	private int pad;
	private int colCount;
	private int rowCount;
	private int hintIndex;
	private int helpIndex;
	private int[] levelOrder;
	/**
	 * Holds actor indices bucketed by layer and then depth. Each bucket is sized to actorCount, so
	 * any split of the actors fits, and slotCounts records how many entries of each bucket are
	 * filled. Walking layer, then depth, then slot gives the order used for drawing, triggers and
	 * collisions.
	 */
	public static int[][][] gridSlots;
	public static int[][] slotCounts;
	public static int[] timeLimits = new int[6];
	public boolean levelDone;
	public boolean paused;
	public int[] pathX;
	public String label;
	public int savedX;
	public int savedY;
	public int rowLimit;
	public int tileSize;
	public int originX;
	public int originY;
	public int[][] checkpoints;
	public boolean moved;
	public Image imgMap;
	public Image imgTime;
	public Image imgCurse;
	public Image imgTimeCoin;
	public Image imgDizzy;
	public Image[] imgHeroFrames;
	public Image[] imgQuiz;
	public Image[] imgBubbles;
	public Image imgEffects;
	public Image imgBackdrop;
	public Image imgHud;
	public Image imgGlow;
	public Image imgSpace;
	public int[][] animTable;
	public int[] tapCounts;
	public byte drawMode;
	public int phaseLength;
	/**
	 * While this is above zero, each direction key sets the opposite bit and the dizzy overlay is
	 * drawn. Touching a kind-11 actor sets it to 5, and it drops by one at each stop that changed
	 * the hero's position.
	 */
	public byte curseMoves;
	public boolean demoRunning;
	public int dialogStep;
	public TextPager dialogBox;
	public int pendingCount;
	public int[] hintQueue;
	public boolean blinkOn;
	/**
	 * Elapsed round time in units. The limit is half the width of imgTime, and the bar is drawn at
	 * imgTime's width minus two pixels per unit.
	 */
	public int timeUsed;
	public int timeLimit;
	public int timerTicks;
	/**
	 * 0 means no popup, 1 the curse animation and 2 the time-pickup animation. popupFrame indexes
	 * the matching sequence in GameTables.popupFrames.
	 */
	public int popupType;
	public int popupFrame;
	public int dizzyFrame;
	/**
	 * irisOpen (9) is the size that key handling, the banner and the dialog treat as fully open.
	 * irisTarget is passed to growIris, and once the iris reaches it a start actor still in state
	 * 1 is moved to state 2.
	 */
	public static int irisTarget;
	public static int irisOpen;
	public int[] pieceX;
	public int[] pieceFrame;
	public boolean[] pieceDone;
	public boolean quizOpen;
	public int pieceIndex;
	/**
	 * -1 means no quiz piece is waiting for an answer. Otherwise it holds the frame number of the
	 * piece that last reached the centre, and a key must match that number.
	 */
	public int pendingAnswer;
	public int flashFrames;
	public int waitTimer;
	public int messageIndex;
	public int answerIndex;
	public int answerTimer;
	public boolean answerCorrect;
	public int pieceCount;
	/**
	 * 0 means normal play, 1 means the game-over banner is showing, and 2 means that banner has
	 * finished and the iris is closing toward a state change.
	 */
	public byte heroState;
	public int spawnCounter;
	/**
	 * Frames left of the glow drawn at the start actor. returnToStart sets it to 51, and the
	 * hero's first step clears it.
	 */
	public int glowTimer;

	{
		// The piece arrays hold 10 entries, which matches the largest pieceCount the quiz setup
		// chooses.
		pathX = new int[100];
		checkpoints = new int[8][2];
		imgHeroFrames = new Image[3];
		imgQuiz = new Image[3];
		imgBubbles = new Image[4];
		animTable = new int[3][20];
		tapCounts = new int[3];
		hintQueue = new int[8];
		pieceX = new int[10];
		pieceFrame = new int[10];
		pieceDone = new boolean[10];
	}

	/**
	 * curState starts at -1 so that the first update sees a change and runs advanceLevel, the
	 * entry action of state 40, before loading begins.
	 */
	public LevelScene(GameCanvas gc)
	{
		canvas = gc;
		keyFlags = 0;
		dialogBox = new TextPager();
		curState = -1;
		nextState = 40;
	}

	/**
	 * Drops the level images and grid tables and resets the shared LevelData. The next loading
	 * pass rebuilds all of them because each is loaded when null.
	 */
	public void unload()
	{
		gridSlots = null;
		slotCounts = null;
		levelOrder = null;
		imgBackdrop = null;
		imgMap = null;
		imgTime = null;
		imgCurse = null;
		imgTimeCoin = null;
		imgDizzy = null;
		imgHeroFrames = null;
		imgQuiz = null;
		imgBubbles = null;
		imgEffects = null;
		imgHud = null;
		imgGlow = null;
		imgSpace = null;
		if (level != null)
		{
			level.reset();
			level = null;
		}
		stageTimer = 1;
	}

	public void update()
	{
		// Runs an entry action once per change, and only for internal states (40 or above). Codes
		// below 40 are left for step to pass out. frameCounter restarts on every entry.
		if (nextState != curState && nextState >= 40)
		{
			GameCanvas.frameCounter = 0;
			switch (nextState)
			{
			case 40: 
				advanceLevel();
				break;
			case 41: 
				reset();
				break;
			case 42: 
				restart();
			}
			curState = nextState;
		}
	}

	public int step()
	{
		// -1 means no transition was requested this frame.
		result = -1;
		switch (curState)
		{
		case 40: 
			initLoading();
			break;
		case 41: 
			updatePlay();
			break;
		case 42: 
			updateTutorial();
			break;
		}
		// A code below 40 set during this frame is returned once, and nextState is put back to
		// curState, so the scene stays where it is unless the caller acts. Example: key 10 sets
		// -13, the next step returns -13, and nextState becomes 41 again.
		if (nextState < 40)
		{
			result = nextState;
			nextState = curState;
		}
		return result;
	}

	public void render(Graphics g)
	{
		switch (curState)
		{
		case 40: 
			paintLoadingBar(g);
			break;
		case 41: 
			paintPlay(g);
			break;
		case 42: 
			paintTutorial(g);
		}
	}

	public void handleKey(int keyCode)
	{
		switch (curState)
		{
		case 40: 
			ignoreKey(keyCode);
			break;
		case 41: 
			// Keys 10, 3 and 5 pass as soon as the iris is fully open. Other keys, or these three
			// before the iris opens, need the hero to be visible, no popup running, the banner
			// finished and a message index below 3. That last check shuts input during the
			// game-over banner, which is message 3.
			if ((!levelDone) && (canvas.irisSize == irisOpen) && ((keyCode == 10) || (keyCode == 3) || (keyCode == 5)))
			{
				applyKeyAction(keyCode);
			}
			else if ((!levelDone) && (level.actors[level.heroIndex].visible) && (popupFrame == 0) && (canvas.bannerTicks == 11) && (messageIndex < 3))
			{
				applyKeyAction(keyCode);
			}
			break;
		case 42: 
			if (canvas.bannerTicks == 11) {
				tutorialKey(keyCode);
			}
			break;
		}
	}

	public void handleKeyReleased(int keyCode)
	{
		switch (curState)
		{
		case 40: 
			ignoreKeyRelease(keyCode);
			break;
		case 41: 
			clearKeyFlags(keyCode);
			break;
		case 42: 
			tutorialKeyReleased(keyCode);
		}
	}

	/**
	 * Entry action for state 41: it closes the iris to 0 so that it opens again from nothing, and
	 * clears the stage timer.
	 */
	public void reset()
	{
		stageTimer = 0;
		irisTarget = 6;
		canvas.irisSize = 0;
	}

	public void updatePlay()
	{
		// growIris runs only while no game over is in progress. It is told whether the level is
		// still unfinished.
		if (heroState == 0) {
			canvas.growIris(!levelDone, irisTarget);
		}
		// On a cleared level, or after a finished game-over banner, the iris shrinks by 3 a frame,
		// and the next state is picked only once it is at 0 or below. From irisOpen 9 this takes
		// three shrinking frames (6, 3, 0) before the fourth frame picks.
		if ((levelDone) || (heroState == 2))
		{
			if (canvas.irisSize > 0)
			{
				canvas.irisSize -= 3;
			}
			else if (levelDone)
			{
				// In mode 2 (lastSelected 2), the last stage returns -20. Otherwise the scene
				// reloads through state 40, whose entry action advances the stage. Mode 1 first
				// saves and marks that a save exists.
				if ((MenuScreen.lastSelected == 2) && (canvas.stage == canvas.stageLevels.length - 1))
				{
					nextState = -20;
				}
				else
				{
					if (MenuScreen.lastSelected == 1)
					{
						canvas.saveGame();
						canvas.saveGame();
						if (!canvas.hasSave) {
							canvas.hasSave = true;
						}
					}
					nextState = 40;
				}
			}
			else if (MenuScreen.lastSelected == 0) {
				// A level that was not cleared means game over: mode 0 returns -17 and mode 2
				// returns -4. Other modes set no code here.
				nextState = -17;
			} else if (MenuScreen.lastSelected == 2) {
				nextState = -4;
			}
		}
		// The order matters. The hero's animation and any pending key bit are handled before
		// moveHero and the collision pass in updateInteractions, so a direction taken this frame
		// also moves the hero this frame.
		updateSprites();
		updateInteractions();
		// bannerTicks reaching 11 marks the banner as finished. After the game-over banner this
		// moves heroState to 2, which closes the iris above on the next frame.
		if ((canvas.bannerTicks == 11) && (heroState == 1)) {
			heroState = 2;
		}
		// Message 2 is the wrong-answer banner. When it ends, the hero resumes sliding in its old
		// direction, because subKind was never changed.
		if ((canvas.bannerTicks == 11) && (messageIndex == 2))
		{
			level.actors[level.heroIndex].moving = true;
			messageIndex = 0;
		}
	}

	/**
	 * Draws the play screen and also advances per-frame state: the glow and dizzy counters, the
	 * demo pause, popups, the quiz, the banner tick and the start actor's state. Layers go back
	 * buffer (backdrop and static tiles), then sprites, HUD, overlays, banner and soft keys, with
	 * the iris drawn last on top.
	 */
	public void paintPlay(Graphics g)
	{
		g.drawImage(canvas.backBuffer, 0, 0, 0);
		if (glowTimer > 0)
		{
			// The 4-frame glow is centred on the start actor, and its frame is glowTimer mod 4 as
			// the timer counts down from 51.
			drawFrameImage(g, imgGlow, level.actors[level.startIndex].offsetX - tileSize - (tileSize >> 1) - 3, level.actors[level.startIndex].offsetY - tileSize - (tileSize >> 1) - 3, 4, glowTimer % 4);
			glowTimer--;
		}
		drawSprites(g);
		paintHud(g);
		// The dizzy overlay over the hero cycles through frames 0, 1 and 2 while a curse lasts.
		if (curseMoves > 0)
		{
			if (dizzyFrame < 2)
			{
				dizzyFrame += 1;
			}
			else
			{
				dizzyFrame = 0;
			}
			drawFrameImage(g, imgDizzy, level.actors[level.heroIndex].offsetX - tileSize - 5, level.actors[level.heroIndex].offsetY - tileSize - 4, 3, dizzyFrame);
		}
		// During a demo, waitTimer reaches 0 when the quiz countdown ends. This stops the hero,
		// clears its input and sets stageTimer to 1, so the next lesson update counts down to 0
		// and, if the hero has left its spawn, sends it back. waitTimer is then rearmed to 5.
		if ((demoRunning) && (waitTimer == 0) && (canvas.bannerTicks == 11))
		{
			level.actors[level.heroIndex].moving = false;
			keyFlags = 0;
			stageTimer = 1;
			waitTimer = 5;
		}
		if (popupType > 0) {
			drawPopup(g, GameTables.popupFrames[(popupType - 1)]);
		}
		drawQuiz(g, quizOpen);
		// The dialog shows on stage 0 outside lessons until every page has been passed, or
		// throughout a running lesson demo. Both cases wait for the banner to finish and the iris
		// to open.
		if (((canvas.stage == 0) && (MenuScreen.lastSelected != 3) && (canvas.bannerTicks == 11) && (dialogStep < dialogBox.getPageCount()) && (canvas.irisSize == irisOpen)) || ((MenuScreen.lastSelected == 3) && (canvas.bannerTicks == 11) && (demoRunning) && (canvas.irisSize == irisOpen))) {
			drawDialog(g, 0, 56, KeyMapper.SCREEN_WIDTH, 62);
		}
		// The banner draws for 11 painted frames (bannerTicks 0 to 10) once the iris is open, so
		// its timing depends on rendering. It shows roundMessages[messageIndex] when bannerMessage
		// is set, and otherwise a round label with the stage number counted from 1.
		if ((canvas.bannerTicks < 11) && (canvas.irisSize == irisOpen))
		{
			g.setClip(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
			g.setColor(GameTables.paletteColor);
			g.fillRect(0, 54, KeyMapper.SCREEN_WIDTH, 12);
			if (canvas.bannerMessage)
			{
				canvas.bitmapFont.drawText(g, GameStrings.roundMessages[messageIndex], 64, 54, 17);
			}
			else if (MenuScreen.lastSelected != 3)
			{
				canvas.bitmapFont.drawText(g, GameStrings.roundMessages[4] + "  " + (canvas.stage + 1) + "", 64, 54, 17);
			}
			else
			{
				canvas.bitmapFont.drawText(g, GameStrings.roundMessages[5] + "  " + (canvas.stage + 1) + "", 64, 54, 17);
			}
			canvas.bannerTicks += 1;
		}
		// Only the exact irisTarget size moves the start actor from state 1 to state 2.
		if ((canvas.irisSize == irisTarget) && (level.actors[level.startIndex].state == 1)) {
			setState(level.startIndex, (byte)2);
		}
		MathUtil.drawSoftKey(g, canvas.softKeyImage, GameStrings.softKeyLabels[0],1);
		if (MenuScreen.lastSelected == 3) {
			MathUtil.drawSoftKey(g, canvas.softKeyImage, GameStrings.softKeyLabels[1], 2);
		}
		// The iris mask is centred on the hero. It is drawn while the iris opens before the
		// banner, while it closes on a clear or game over, and in mode 1 whenever it is below full
		// size.
		if (((canvas.bannerTicks < 11) && (canvas.irisSize < irisOpen)) || (levelDone) || (heroState == 2) || ((MenuScreen.lastSelected == 1) && (canvas.irisSize < irisOpen))) {
			canvas.drawIris(g, level.actors[level.heroIndex].offsetX, level.actors[level.heroIndex].offsetY, canvas.irisSize);
		}
	}

	/**
	 * Mode 0 shows the total score and mode 2 the moves left, both at (66, 3). The stage number is
	 * shown in every mode except 1, and the timer bar only in modes 0 and 2.
	 */
	public void paintHud(Graphics g)
	{
		if (MenuScreen.lastSelected == 0)
		{
			canvas.drawNumber(g, canvas.wordImage, 66, 3, canvas.totalScore, 8);
		}
		else if (MenuScreen.lastSelected == 2)
		{
			canvas.drawNumber(g, canvas.wordImage, 66, 3, canvas.movesLeft, 8);
		}
		if (MenuScreen.lastSelected != 1)
		{
			// wordImage is a strip of 12 equal cells. Cells 0 and 1 are drawn together at x 18,
			// and digit d uses cell d + 2. For stage index 14 the shown number is 15, so cell 3
			// goes at x 36 and cell 7 at x 41.
			g.setClip(18, 3, canvas.wordImage.getWidth() / 12 << 1, canvas.wordImage.getHeight());
			g.drawImage(canvas.wordImage, 18, 3, 0);
			g.setClip(36, 3, canvas.wordImage.getWidth() / 12, canvas.wordImage.getHeight());
			g.drawImage(canvas.wordImage, 36 - ((canvas.stage + 1) / 10 + 2) * (canvas.wordImage.getWidth() / 12), 3, 0);
			g.setClip(41, 3, canvas.wordImage.getWidth() / 12, canvas.wordImage.getHeight());
			g.drawImage(canvas.wordImage, 41 - ((canvas.stage + 1) % 10 + 2) * (canvas.wordImage.getWidth() / 12), 3, 0);
		}
		// drawTimerBar advances the round clock, so in modes 0 and 2 time passes only while the
		// HUD is painted.
		if ((MenuScreen.lastSelected == 0) || (MenuScreen.lastSelected == 2)) {
			drawTimerBar(g,timeLimit);
		}
	}

	/**
	 * Maps a key to dialog paging, a movement bit, a quiz answer or a menu action. Keys 8, 2, 4
	 * and 6 set the down, up, left and right bits, reversed while curseMoves is above 0. While the
	 * quiz is open they answer 2, 1, 3 and 4 instead. Key 10 leaves, key 5 restarts a lesson demo
	 * or closes the intro dialog, and key 3 skips or advances lessons.
	 */
	public void applyKeyAction(int key)
	{
		switch (key)
		{
		case 8: 
			// On stage 0 outside lessons, key 8 turns dialog pages up to the last page. Movement
			// and answers start only when dialogStep equals the page count, which marks the dialog
			// as closed, and only key 5 reaches that value.
			if ((canvas.stage == 0) && (MenuScreen.lastSelected != 3) && (canvas.bannerTicks == 11) && (dialogStep < dialogBox.getPageCount() - 1))
			{
				dialogStep += 1;
			}
			else if (dialogStep == dialogBox.getPageCount()) {
				if (!quizOpen)
				{
					if (curseMoves == 0) {
						keyFlags = ((byte)(keyFlags | 4));
					} else {
						keyFlags = ((byte)(keyFlags | 0x1));
					}
					// This break leaves the switch, so flashFrames is left alone when no quiz is
					// open.
					break;
				}
				else if (pendingAnswer > -1)
				{
					// An answer counts only when a piece is pending. A match with pendingAnswer
					// shows answer label 1, and anything else marks the quiz as failed. Either way
					// the answered piece is hidden and pendingAnswer returns to -1, so a second
					// press cannot answer the same piece.
					answerTimer = 3;
					if (pendingAnswer == 2)
					{
						answerIndex = 1;
					}
					else
					{
						answerCorrect = false;
						answerIndex = 0;
					}
					pendingAnswer = -1;
					pieceDone[(pieceIndex - 1)] = true;
				}
				// Flashes the key graphic for one paint, even when no piece was pending.
				flashFrames = 1;
			}
			break;
		case 2: 
			// Key 2 mirrors key 8: it turns the dialog back one page while the dialog is open,
			// sets the up bit (down while cursed), and answers 1 in the quiz.
			if ((canvas.stage == 0) && (MenuScreen.lastSelected != 3) && (canvas.bannerTicks == 11) && (dialogStep > 0) && (dialogStep != dialogBox.getPageCount())) {
				dialogStep -= 1;
			} else if (dialogStep == dialogBox.getPageCount()) {
				if (!quizOpen)
				{
					if (curseMoves == 0) {
						keyFlags = ((byte)(keyFlags | 0x1));
					} else {
						keyFlags = ((byte)(keyFlags | 0x4));
					}
					break;
				}
				else if (pendingAnswer > -1)
				{
					answerTimer = 3;
					if (pendingAnswer == 1)
					{
						answerIndex = 1;
					}
					else
					{
						answerCorrect = false;
						answerIndex = 0;
					}
					pendingAnswer = -1;
					pieceDone[(pieceIndex - 1)] = true;
				}
				flashFrames = 1;
			}
			break;
		// Leaves to the caller with code -13 after clearing firstRun and the menu cursor.
		case 10: 
			canvas.firstRun = false;
			canvas.menuCursor = 0;
			nextState = -13;
			break;
		case 5: 
			// In lessons, key 5 replays the demo from the start. Popups, the glow and the quiz are
			// cancelled, sound stops, actors with kind code 10 or 11 are shown again in state 1,
			// and the hero is returned to its spawn.
			if (MenuScreen.lastSelected == 3)
			{
				popupType = 0;
				popupFrame = 0;
				dialogStep = 0;
				stageTimer = 0;
				demoRunning = true;
				quizOpen = false;
				glowTimer = 0;
				canvas.soundPlayer.stop();
				for (int i = 0; i < level.actorCount; i++)
				{
					if ((level.actors[i].kindCode == 10) || (level.actors[i].kindCode == 11))
					{
						setState(i, (byte)1);
						level.actors[i].visible = true;
					}
				}
				returnToStart();
			}
			else if ((canvas.stage == 0) && (MenuScreen.lastSelected != 3) && (canvas.bannerTicks == 11) && (dialogStep < dialogBox.getPageCount()))
			{
				// Setting dialogStep to the page count closes the intro dialog in one press.
				dialogStep = dialogBox.getPageCount();
			}
			break;
		case 3: 
			// Works only once the iris is open and firstRun is clear. Stages below 7 end the level
			// with stageTimer 0, so loading runs in full. Stage 7 moves on to the text-only stage
			// 8, and stage 8 returns -4.
			if ((!canvas.firstRun) && (canvas.irisSize == irisOpen) && (MenuScreen.lastSelected == 3))
			{
				if (canvas.stage < 7)
				{
					levelDone = true;
					stageTimer = 0;
					keyFlags = 0;
					level.actors[level.heroIndex].moving = false;
				}
				else if (canvas.stage == 7)
				{
					dialogStep = 0;
					canvas.stage += 1;
					dialogBox.setText(GameStrings.lessonTexts[canvas.stage]);
				}
				else if (canvas.stage == 8)
				{
					nextState = -4;
					MenuScreen.selected = 0;
				}
			}
			break;
		case 4: 
			// Keys 4 and 6 need no dialog check except on stage 0 outside lessons, where the
			// banner must be done and the intro dialog closed first.
			if (((canvas.stage == 0) && (MenuScreen.lastSelected != 3) && (canvas.bannerTicks == 11) && (dialogStep == dialogBox.getPageCount())) || (MenuScreen.lastSelected == 3) || (canvas.stage > 0)) {
				if (!quizOpen)
				{
					if (curseMoves == 0) {
						keyFlags = ((byte)(keyFlags | 8));
					} else {
						keyFlags = ((byte)(keyFlags | 0x2));
					}
					break;
				}
				else if (pendingAnswer > -1)
				{
					answerTimer = 3;
					if (pendingAnswer == 3)
					{
						answerIndex = 1;
					}
					else
					{
						answerCorrect = false;
						answerIndex = 0;
					}
					pendingAnswer = -1;
					pieceDone[(pieceIndex - 1)] = true;
				}
				flashFrames = 1;
			}
			break;
		case 6: 
			if (((canvas.stage == 0) && (MenuScreen.lastSelected != 3) && (canvas.bannerTicks == 11) && (dialogStep == dialogBox.getPageCount())) || (MenuScreen.lastSelected == 3) || (canvas.stage > 0)) {
				if (!quizOpen)
				{
					if (curseMoves == 0) {
						keyFlags = ((byte)(keyFlags | 0x2));
					} else {
						keyFlags = ((byte)(keyFlags | 8));
					}
					break;
				}
				else if (pendingAnswer > -1)
				{
					answerTimer = 3;
					if (pendingAnswer == 4)
					{
						answerIndex = 1;
					}
					else
					{
						answerCorrect = false;
						answerIndex = 0;
					}
					pendingAnswer = -1;
					pieceDone[(pieceIndex - 1)] = true;
				}
				flashFrames = 1;
			}
			break;
		}
	}

	/**
	 * Releasing any of the four direction keys clears every bit, so releasing one key while
	 * holding another drops both requests.
	 */
	public void clearKeyFlags(int key)
	{
		switch (key)
		{
		case 8: 
			keyFlags = 0;
			break;
		case 2: 
			keyFlags = 0;
			break;
		case 4: 
			keyFlags = 0;
			break;
		case 6: 
			keyFlags = 0;
		}
	}

	/**
	 * Entry action for state 40: stops music, fixes the loading sequence at 19 phases and picks
	 * the stage to load. A fresh session keeps its stage. A running session advances: modes 0 and
	 * 2 step up while below stageLevels.length, mode 1 wraps to 0 after its last puzzle level, and
	 * lessons step up while below 10.
	 */
	private void advanceLevel()
	{
		if ((canvas.musicOn) && (canvas.musicPlaying != 0))
		{
			canvas.soundPlayer.stop();
			canvas.musicPlaying = 0;
		}
		phaseLength = 19;
		// stageTimer is reset only for a fresh session. After a cleared level it still holds
		// phaseLength, so initLoading goes straight to its end branch.
		if (!canvas.levelActive)
		{
			stageTimer = 0;
			// Stage 0 leaves levelActive for the dialog phase, so its intro text is set up exactly
			// once.
			if (canvas.stage != 0) {
				canvas.levelActive = true;
			}
		}
		else if ((MenuScreen.lastSelected == 0) || (MenuScreen.lastSelected == 2))
		{
			if (canvas.stage < canvas.stageLevels.length) {
				canvas.stage += 1;
			}
		}
		else if (MenuScreen.lastSelected == 1)
		{
			if (canvas.stage < GameTables.puzzleLevels.length - 1) {
				canvas.stage += 1;
			} else {
				canvas.stage = 0;
			}
		}
		else if (canvas.stage < 10) {
			canvas.stage += 1;
		}
	}

	// Loads the level over several frames, one step per call.
	private void initLoading()
	{
		// With phaseLength 19, phases 0 to 9 only idle so the bar can fill. After that each call
		// does one task: 10 the backdrop, 11 a random stage order, 12 shared images, 13 the round
		// reset and level file, 14 and 15 the grid tables, 16 the dialog text, 17 actor layout and
		// static drawing, and 18 the effect images. Phase 19 picks what follows.
		if (stageTimer <= phaseLength - 10)
		{
			if (imgBackdrop != null) {
				imgBackdrop = null;
			}
			stageTimer += 1;
		}
		else if (stageTimer == phaseLength - 9)
		{
			// Modes other than 0 and 2 take a random backdrop of randomInt(3) + 1. Modes 0 and 2
			// cycle through 1, 2, 3 and 4 and then wrap back to 1.
			if ((MenuScreen.lastSelected != 0) && (MenuScreen.lastSelected != 2))
			{
				canvas.backdropIndex = MathUtil.randomInt(3);
				canvas.backdropIndex += 1;
			}
			else if (canvas.backdropIndex < 4)
			{
				canvas.backdropIndex += 1;
			}
			else {
				canvas.backdropIndex = 1;
			}
			imgBackdrop = canvas.resourceLoader.loadImage("map" + canvas.backdropIndex);
			stageTimer += 1;
		}
		else if (stageTimer == phaseLength - 8)
		{
			// Runs only at the start of a mode 0 or 2 run. For each group it draws groupStages[i]
			// different indices into levelGroups[i], and a duplicate is redrawn with the
			// comparison restarting from the previous pick. The picks are then laid out group
			// after group into stageLevels, and in mode 2 their move budgets go into stageMoves.
			if (((MenuScreen.lastSelected == 0) || (MenuScreen.lastSelected == 2)) && (canvas.stage == 0))
			{
				int c = 0;
				// The rows hold 4, 7, 5 and 4 slots. The copy loop below reads every slot, so each
				// one must be filled by the draw loop, which gives 20 stages in order.
				int[][] picks = { {-1, -1, -1, -1 }, { -1, -1, -1, -1, -1, -1, -1 },{ -1, -1, -1, -1, -1 }, { -1, -1, -1, -1 } };
				for (int i = 0; i < GameTables.levelGroups.length; i++)
				{
					for (int j = 0; j < GameTables.groupStages[i]; j++)
					{
						picks[i][j] = MathUtil.randomInt(GameTables.levelGroups[i].length);
						for (int k = j - 1; k > -1; k--) {
							while (picks[i][j] == picks[i][k])
							{
								picks[i][j] = MathUtil.randomInt(GameTables.levelGroups[i].length);
								k = j - 1;
							}
						}
					}
				}
				for (int i = 0; i < picks.length; i++) {
					for (int j = 0; j < picks[i].length; j++)
					{
						canvas.stageLevels[c] = GameTables.levelGroups[i][picks[i][j]];
						if (MenuScreen.lastSelected == 2) {
							canvas.stageMoves[c] = GameTables.groupMoves[i][picks[i][j]];
						}
						c++;
					}
				}
			}
			stageTimer += 1;
		}
		else if (stageTimer == phaseLength - 7)
		{
			// Shared images load once and persist across levels until unload clears imgMap.
			if (imgMap == null)
			{
				imgMap = canvas.resourceLoader.loadImage("ditu");
				imgTime = canvas.resourceLoader.loadImage("time");
				imgCurse = canvas.resourceLoader.loadImage("zuzhou");
				imgTimeCoin = canvas.resourceLoader.loadImage("time2");
				imgDizzy = canvas.resourceLoader.loadImage("woyun");
				imgQuiz[0] = canvas.resourceLoader.loadImage("xiaobeijing");
				imgQuiz[1] = canvas.resourceLoader.loadImage("anjian");
				imgQuiz[2] = canvas.resourceLoader.loadImage("tubiao");
			}
			stageTimer += 1;
		}
		else if (stageTimer == phaseLength - 6)
		{
			// Mode 1 starts with bannerTicks at 11, so no round banner appears and input opens at
			// once.
			if (MenuScreen.lastSelected != 1) {
				canvas.bannerTicks = 0;
			} else {
				canvas.bannerTicks = 11;
			}
			canvas.bannerMessage = false;
			demoRunning = false;
			curseMoves = 0;
			for (int i = 0; i < 3; i++) {
				tapCounts[i] = 0;
			}
			drawMode = 0;
			levelDone = false;
			keyFlags = 0;
			canvas.soundPlayer.pendingLoops = 0;
			timeUsed = 0;
			timerTicks = 0;
			// Together with the tick rule in drawTimerBar, timeLimit sets how many painted frames
			// each time unit lasts.
			timeLimit = 2400;
			messageIndex = 0;
			heroState = 0;
			quizOpen = false;
			waitTimer = 5;
			irisOpen = 9;
			spawnCounter = 0;
			blinkOn = true;
			loadLevel();
			stageTimer += 1;
		}
		else if (stageTimer == phaseLength - 5)
		{
			// Each depth gets one bucket long enough for every actor, so rebuildGrid cannot
			// overrun a bucket.
			gridSlots = new int[level.layerCount][][];
			for (int i = 0; i < level.layerCount; i++) {
				gridSlots[i] = new int[level.depthCounts[i]][level.actorCount];
			}
			stageTimer += 1;
		}
		else if (stageTimer == phaseLength - 4)
		{
			slotCounts = new int[level.layerCount][];
			for (int i = 0; i < level.layerCount; i++) {
				slotCounts[i] = new int[level.depthCounts[i]];
			}
			stageTimer += 1;
		}
		else if (stageTimer == phaseLength - 3)
		{
			// Stage 0 outside lessons shows the mode's intro once per session. Later levels set
			// dialogStep to the page count, so the dialog counts as closed. Lessons load the stage
			// text plus the shared ending text.
			if ((canvas.stage == 0) && (MenuScreen.lastSelected != 3) && (!canvas.levelActive))
			{
				dialogStep = 0;
				dialogBox.setText(GameStrings.modeIntros[MenuScreen.lastSelected]);
				canvas.levelActive = true;
			}
			else if (MenuScreen.lastSelected != 3)
			{
				dialogStep = dialogBox.getPageCount();
			}
			if (MenuScreen.lastSelected == 3) {
				dialogBox.setText(GameStrings.lessonTexts[canvas.stage] + GameStrings.lessonEndText);
				if (!canvas.levelActive) {
					canvas.levelActive = true;
				}
			}
			dialogBox.setSize(126, 42);
			stageTimer += 1;
		}
		else if (stageTimer == phaseLength - 2)
		{
			// The order matters. The backdrop goes to the back buffer first, then the grid is
			// rebuilt, file positions become pixels, and the layout may be mirrored. Static tiles
			// are then drawn over the backdrop, and only after that are teleporter targets copied
			// from the final spawn positions.
			drawBackground(canvas.backGraphics);
			resetCounts();
			for (int i = 0; i < level.layerCount; i++) {
				for (int j = 0; j < level.depthCounts[i]; j++) {
					for (int slot = 0; slot < slotCounts[i][j]; slot++)
					{
						// File coordinates hold 16 units per cell, so x 48 gives column 3 and
						// pixel 11 + 3 * 7 + 4 = 36. drawTile removes the +4 again. The spawn
						// copies let returnToStart restore the layout.
						level.actors[gridSlots[i][j][slot]].offsetX = originX + ((level.actors[gridSlots[i][j][slot]].offsetX >> 4) * tileSize) + 4;
						level.actors[gridSlots[i][j][slot]].spawnX = level.actors[gridSlots[i][j][slot]].offsetX;
						level.actors[gridSlots[i][j][slot]].offsetY = originY + ((level.actors[gridSlots[i][j][slot]].offsetY >> 4) * tileSize) + 4;
						level.actors[gridSlots[i][j][slot]].spawnY = level.actors[gridSlots[i][j][slot]].offsetY;
					}
				}
			}
			// Outside lessons the layout is flipped at random: 1 mirrors across x, 2 across y, 3
			// and 4 both, and 0 leaves it as loaded.
			if (MenuScreen.lastSelected < 3)
			{
				int ff = MathUtil.randomInt(4);
				if (ff == 1) {
					mirrorX();
				} else if (ff == 2) {
					mirrorY();
				} else if (ff == 3)
				{
					mirrorX();
					mirrorY();
				}
				else if (ff == 4)
				{
					mirrorY();
					mirrorX();
				}
			}
			for (int i = 0; i < level.layerCount; i++) {
				for (int j = 0; j < level.depthCounts[i]; j++) {
					for (int slot = 0; slot < slotCounts[i][j]; slot++) {
						// Non-animated actors are painted once into the back buffer here. Animated
						// ones are drawn every frame by drawSprites.
						if (!level.actors[gridSlots[i][j][slot]].animated) {
							drawTile(canvas.backGraphics, level.actors[gridSlots[i][j][slot]].offsetX, level.actors[gridSlots[i][j][slot]].offsetY, level.actors[gridSlots[i][j][slot]].kindCode);
						}
					}
				}
			}
			// Kind-8 actors are paired by linkId. Each one takes, as its jump target, the spawn
			// position of the first other kind-8 actor with the same id.
			for (int i = 0; i < level.actorCount; i++) {
				if (level.actors[i].kind == 8) {
					for (int j = 0; j < level.actorCount; j++) {
						if ((i != j) && (level.actors[j].kind == 8) && (level.actors[i].linkId == level.actors[j].linkId))
						{
							level.actors[i].targetX = level.actors[j].spawnX;
							level.actors[i].targetY = level.actors[j].spawnY;
							break;
						}
					}
				}
			}
			stageTimer += 1;
		}
		else if (stageTimer == phaseLength - 1)
		{
			if (imgEffects == null)
			{
				imgEffects = canvas.resourceLoader.loadImage("texiao");
				imgGlow = canvas.resourceLoader.loadImage("guanghuan");
				imgSpace = canvas.resourceLoader.loadImage("space");
			}
			stageTimer += 1;
		}
		// At phase 19 a freshly reset round continues to state 41, or to state 42 for lessons.
		if (stageTimer >= phaseLength)
		{
			if (!levelDone)
			{
				if (MenuScreen.lastSelected == 3) {
					nextState = 42;
				} else {
					nextState = 41;
				}
			} else if (MenuScreen.lastSelected == 0)
			{
				int count = 0;
				int timeSlice;
				if (canvas.stage < 4) {
					timeSlice = 3;
				} else if (canvas.stage < 11) {
					timeSlice = 5;
				} else if (canvas.stage < 16) {
					timeSlice = 7;
				} else {
					timeSlice = 9;
				}
				// A cleared mode 0 level reaches this point at once. The bonus is a stage score
				// plus (half bar width - timeUsed) * (1000 / half width). The stage score is 1000
				// for stages 0 to 5, 2000 for 6 to 10, 3000 for 11 to 15, 4000 for 16 to 20, and 0
				// after that. With a 100-pixel bar and 20 units used at stage 3, the bonus is 1000
				// + 30 * 20 = 1600, and GameCanvas is then sent -19.
				int stageScore = 0;
				if (canvas.stage <= 5) {
					stageScore = 1000;
				} else if (canvas.stage <= 10) {
					stageScore = 2000;
				} else if (canvas.stage <= 15) {
					stageScore = 3000;
				} else if (canvas.stage <= 20) {
					stageScore = 4000;
				}
				canvas.bonusValue = 0;
				canvas.bonusValue += (stageScore + ((imgTime.getWidth() >> 1) - timeUsed) * (1000 / (imgTime.getWidth() >> 1)));
				GameCanvas.nextState = -19;
			}
			else {
				// In any other mode, a cleared level restarts loading from phase 0.
				stageTimer = 0;
			}
		}
	}

	/**
	 * imgMap is 5 columns by 3 rows. The column is frame - 1 and the row is value, and the
	 * top-left corner is the actor position minus 4 (tileSize - 3).
	 */
	public void drawTileFrame(Graphics g, int x, int y, int frame,int value)
	{
		g.setClip(x - (tileSize - 3), y - (tileSize - 3), imgMap.getWidth() / 5, imgMap.getHeight() / 3);
		g.drawImage(imgMap, x - (tileSize - 3) - (frame - 1) * imgMap.getWidth() / 5, y - (tileSize - 3) - ((value) * (imgMap.getHeight() / 3)), 0);
	}
	/**
	 * Same as drawTileFrame but always row 0, so kindCode 1 to 5 picks the column.
	 */
	public void drawTile(Graphics g, int x, int y, int frame)
	{
		g.setClip(x - (tileSize - 3), y - (tileSize - 3), imgMap.getWidth() / 5, imgMap.getHeight() / 3);
		g.drawImage(imgMap, x - (tileSize - 3) - (frame - 1) * imgMap.getWidth() / 5, y - (tileSize - 3), 0);
	}

	public void drawBackground(Graphics g){
		drawFrameImage(g, imgBackdrop, 0, 0, 1, 0);
	}
	/**
	 * The bar grows by 4 pixels per loading phase, up to 76 pixels at phase 19 inside the 79-pixel
	 * box. Each column's grey is 64 + 4 * |32 - (i mod 64)|: column 0 is 192 and column 32 is 64,
	 * so the bar darkens toward column 32 and brightens again after it. In mode 0 the screen stays
	 * black after a clear.
	 */
	private void paintLoadingBar(Graphics g)
	{
		g.setClip(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
		g.setColor(0);
		g.fillRect(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
		if (((MenuScreen.lastSelected == 0) && (!canvas.stageCleared)) || (MenuScreen.lastSelected != 0))
		{
			g.setColor(GameTables.whiteColor);
			g.drawRect(24, 55, 79, 12);
			for (int i = 0; i < stageTimer << 2; i++)
			{
				int p = 64 + (Math.abs(32 - (i & 0x3F)) << 2);
				g.setColor(p, p, p);
				g.fillRect(26 + i, 57, 1, 9);
			}
		}
	}

	private void ignoreKey(int keyCode) {}

	private void ignoreKeyRelease(int keyCode) {}

	/**
	 * Entry action for state 42: the lesson starts with its demo running and the dialog on page 0,
	 * and the iris is then reset as for state 41.
	 */
	public void restart()
	{
		dialogStep = 0;
		demoRunning = true;
		reset();
	}

	/**
	 * Stages 8 and above are text only and run no logic. Otherwise play runs normally while
	 * stageTimer counts down. When it reaches 0 with the hero off its spawn, the demo step is
	 * rewound and the hero is sent back, and a running demo then waits 10 frames. While stageTimer
	 * is 0, the next scripted input is fed.
	 */
	public void updateTutorial() {
		if (canvas.stage < 8)
		{
			updatePlay();
			if (stageTimer > 0)
			{
				stageTimer -= 1;
				if ((stageTimer == 0) && ((level.actors[level.heroIndex].offsetX != level.actors[level.heroIndex].spawnX) || (level.actors[level.heroIndex].offsetY != level.actors[level.heroIndex].spawnY)))
				{
					level.actors[level.heroIndex].demoStep = 0;
					returnToStart();
					if (demoRunning) {
						stageTimer = 10;
					}
				}
			}
			else {
				loadNextInput();
			}
		}
	}
	/**
	 * Stage 8 draws only the dialog. Both soft keys are drawn in every lesson.
	 */
	public void paintTutorial(Graphics g)
	{
		if (canvas.stage >= 8)
		{
			g.setClip(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
			drawDialog(g, 0, 56, KeyMapper.SCREEN_WIDTH, 62);
		}
		else
		{
			paintPlay(g);
		}
		MathUtil.drawSoftKey(g, canvas.softKeyImage, GameStrings.softKeyLabels[0], 1);
		MathUtil.drawSoftKey(g, canvas.softKeyImage, GameStrings.softKeyLabels[1], 2);
	}

	/**
	 * While the demo runs, or on text-only stages, keys page the dialog, leave (10), skip (3) or
	 * take control (5). On the player's turn, keys go to applyKeyAction under the same gates as
	 * handleKey, minus the message check.
	 */
	public void tutorialKey(int keyCode) {
		if ((demoRunning) || (canvas.stage > 7)) {
			switch (keyCode)
			{
			case 8: 
				if (dialogStep < dialogBox.getPageCount() - 1) {
					dialogStep += 1;
				}
				break;
			case 2: 
				if (dialogStep > 0) {
					dialogStep -= 1;
				}
				break;
			case 10: 
				canvas.firstRun = false;
				canvas.menuCursor = 0;
				nextState = -13;
				break;
			case 3: 
				if ((!canvas.firstRun) && (canvas.irisSize == irisOpen))
				{
					if (canvas.stage < 7)
					{
						levelDone = true;
						stageTimer = 0;
						keyFlags = 0;
						level.actors[level.heroIndex].moving = false;
					}
					else if (canvas.stage == 7)
					{
						// Unlike key 3 in applyKeyAction, this also ends the demo before showing
						// stage 8.
						demoRunning = false;
						dialogStep = 0;
						canvas.stage += 1;
						dialogBox.setText(GameStrings.lessonTexts[canvas.stage]);
					}
					else if (canvas.stage == 8)
					{
						nextState = -4;
						MenuScreen.selected = 0;
					}
				}
				break;
			case 5: 
				// Hands control to the player. The demo stops, the hero resets with demoStep 0,
				// the curse, quiz, glow and popups are cancelled, and the dialog closes. Actors
				// with kind code 10 or 11 are restored before the hero returns to its spawn.
				if (canvas.stage <= 7)
				{
					demoRunning = false;
					popupType = 0;
					popupFrame = 0;
					keyFlags = 0;
					stageTimer = 0;
					level.actors[level.heroIndex].demoStep = 0;
					curseMoves = 0;
					setState(level.heroIndex, (byte)1);
					quizOpen = false;
					glowTimer = 0;
					dialogStep = dialogBox.getPageCount();
					canvas.soundPlayer.stop();
					for (int i = 0; i < level.actorCount; i++)
					{
						if ((level.actors[i].kindCode == 10) || (level.actors[i].kindCode == 11))
						{
							setState(i, (byte)1);
							level.actors[i].visible = true;
						}
					}
					returnToStart();
				}
				break;
			}
		}
		else if ((keyCode == 10) || (keyCode == 3) || (keyCode == 5)) {
			applyKeyAction(keyCode);
		}
		else if ((!levelDone) && (level.actors[level.heroIndex].visible) && (popupFrame == 0) && (canvas.bannerTicks == 11)) {
			applyKeyAction(keyCode);
		}
	}
	public void tutorialKeyReleased(int keyCode)
	{
		// While the demo runs, key releases are ignored, so the player cannot clear scripted key
		// bits.
		if (demoRunning)
		{
			switch (keyCode)
			{
			}

		}
		else
		{
			clearKeyFlags(keyCode);
		}
	}

	/**
	 * Feeds one scripted step per idle moment. The whole keyFlags byte is replaced only when the
	 * hero is visible and not moving, the banner is done, no popup runs and steps remain. demoStep
	 * then advances, so the next stop pulls the following step.
	 */
	public void loadNextInput() {
		if ((demoRunning) && (level.actors[level.heroIndex].visible) && (canvas.bannerTicks == 11) && (popupFrame == 0) && (!level.actors[level.heroIndex].moving) && (level.actors[level.heroIndex].demoStep < GameTables.lessonDemos[canvas.stage].length))
		{
			keyFlags = GameTables.lessonDemos[canvas.stage][level.actors[level.heroIndex].demoStep];
			level.actors[level.heroIndex].demoStep += 1;
		}
	}

	/**
	 * Draws an up arrow when an earlier page exists and a down arrow while later pages remain.
	 */
	public void drawDialog(Graphics g, int x, int y, int width, int height) {
		canvas.drawPanel(g, canvas.talkImage, x, y, width, height);
		g.setClip(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
		dialogBox.drawCenteredPage(g, x + 7 - 7, y + 12, GameTables.whiteColor, dialogStep);
		if (dialogStep > 0) {
			canvas.drawPageArrow(g, 64, y + 2 - 4, 1);
		}
		if ((dialogBox != null) && (dialogStep < dialogBox.getPageCount() - 1)) {
			canvas.drawPageArrow(g, 64, y + height - 19 + 5, 0);
		}
	}

	/**
	 * Reuses one LevelData and sets its hero, goal, altar and start indices to -1 before loading.
	 * The file depends on the mode: the shuffled stage list for modes 0 and 2, puzzleLevels for
	 * mode 1, and a lesson file numbered from 1 for mode 3. Mode 2 also takes that stage's move
	 * budget. rowLimit 15 with tileSize 7 gives the 105-pixel play square that moveHero checks.
	 */
	public void loadLevel() {
		if (level == null) {
			level = new LevelData();
		} else {
			level.heroIndex = -1;
			level.goalIndex = -1;
			level.altarIndex = -1;
			level.startIndex = -1;
		}
		if ((MenuScreen.lastSelected == 0) || (MenuScreen.lastSelected == 2)) {
			level.load("/sce/LV" + canvas.stageLevels[canvas.stage]);
			if (MenuScreen.lastSelected == 2) {
				canvas.movesLeft = canvas.stageMoves[canvas.stage];
			}
		} else if (MenuScreen.lastSelected == 1) {
			level.load("/sce/LV" + GameTables.puzzleLevels[canvas.stage]);
		} else if (MenuScreen.lastSelected == 3) {
			level.load("/teachlevel/LV" + (canvas.stage + 1));
		}
		levelOrder = new int[level.layerCount];
		for (int i = 0; i < level.layerCount; i++) {
			levelOrder[i] = i;
		}
		rowLimit = 15;
		tileSize = 7;
		originX = 11;
		originY = 19;
	}
	/**
	 * Updates every animated non-hero actor whose state is above 0. A non-animated kind-6 actor in
	 * state 0 makes the hero visible and becomes animated, so this fires only on the first such
	 * frame.
	 */
	public void checkTrigger(int index)
	{
		if ((level.actors[index].state > 0) && (index != level.heroIndex)&& (level.actors[index].animated)) {
			level.actors[index].update();
		}
		if ((level.actors[index].state == 0) && (level.actors[index].kind == 6) && (!level.actors[index].animated))
		{
			level.actors[level.heroIndex].visible = true;
			level.actors[index].animated = true;
		}
	}

	public void resetCounts()
	{
		rebuildGrid();
	}

	/**
	 * Empties every bucket, then appends actor indices in index order to bucket
	 * [layerIndex][depth]. Each actor's layer and depth must lie within layerCount and
	 * depthCounts.
	 */
	public void rebuildGrid()
	{
		for (int i = 0; i < level.layerCount; i++) {
			for (int j = 0; j < level.depthCounts[i]; j++) {
				slotCounts[i][j] = 0;
			}
		}
		for (int i = 0; i < level.actorCount; i++)
		{
			gridSlots[level.actors[i].layerIndex][level.actors[i].depth][slotCounts[level.actors[i].layerIndex][level.actors[i].depth]] = i;
			slotCounts[level.actors[i].layerIndex][level.actors[i].depth] += 1;
		}
	}

	/**
	 * Sets the state and the matching action. State 0 also hides the actor, and nothing in this
	 * method shows it again.
	 */
	public static void setState(int index, byte newState)
	{
		level.actors[index].state = newState;
		if (newState == 0)
		{
			level.actors[index].setAction(newState);
			level.actors[index].visible = false;
		}
		else {
			level.actors[index].setAction(newState);
		}
	}

	public void updateSprites()
	{
		if (level.actors[level.heroIndex].state > 0) {
			level.actors[level.heroIndex].update();
		}
		if (!levelDone) {
			startMove();
		}
	}

	/**
	 * Checks up and down before left and right. When both opposite bits are set, (keyFlags & 5) is
	 * 5 and that axis does nothing. An idle hero records savedX and savedY, which later decide
	 * whether a stop counts as a move, and gets subKind 1 up, 2 down, 3 right or 4 left. The bit
	 * is cleared even while the hero moves, so presses made mid-slide are dropped.
	 */
	public void startMove()
	{
		if ((keyFlags & 0x5) == 1)
		{
			if (!level.actors[level.heroIndex].moving)
			{
				savedX = level.actors[level.heroIndex].offsetX;
				savedY = level.actors[level.heroIndex].offsetY;
				level.actors[level.heroIndex].subKind = 1;
				level.actors[level.heroIndex].moving = true;
			}
			keyFlags = ((byte)(keyFlags & 0xFFFFFFFE));
		}
		else if ((keyFlags & 0x5) == 4)
		{
			if (!level.actors[level.heroIndex].moving)
			{
				savedX = level.actors[level.heroIndex].offsetX;
				savedY = level.actors[level.heroIndex].offsetY;
				level.actors[level.heroIndex].subKind = 2;
				level.actors[level.heroIndex].moving = true;
			}
			keyFlags = ((byte)(keyFlags & 0xFFFFFFFB));
		}
		else if ((keyFlags & 0xA) == 2)
		{
			if (!level.actors[level.heroIndex].moving)
			{
				savedX = level.actors[level.heroIndex].offsetX;
				savedY = level.actors[level.heroIndex].offsetY;
				level.actors[level.heroIndex].subKind = 3;
				level.actors[level.heroIndex].moving = true;
			}
			keyFlags = ((byte)(keyFlags & 0xFFFFFFFD));
		}
		else if ((keyFlags & 0xA) == 8)
		{
			if (!level.actors[level.heroIndex].moving)
			{
				savedX = level.actors[level.heroIndex].offsetX;
				savedY = level.actors[level.heroIndex].offsetY;
				level.actors[level.heroIndex].subKind = 4;
				level.actors[level.heroIndex].moving = true;
			}
			keyFlags = ((byte)(keyFlags & 0xFFFFFFF7));
		}
	}

	/**
	 * Each frame the hero slides one tileSize in its direction while no popup plays and the level
	 * is open. Leaving the square from x 11 to 116 and y 19 to 124 ends the move. Touching the
	 * goal clears the level, mode 2 loses, and other modes reset the hero to spawn with a 5-unit
	 * time penalty outside lessons, capped at the limit.
	 */
	public void moveHero(int dir, boolean moving)
	{
		if ((moving) && (popupFrame == 0) && (!levelDone))
		{
			if (glowTimer > 0) {
				glowTimer = 0;
			}
			if (dir == 1) {
				level.actors[level.heroIndex].offsetY -= tileSize;
			} else if (dir == 2) {
				level.actors[level.heroIndex].offsetY += tileSize;
			} else if (dir == 3) {
				level.actors[level.heroIndex].offsetX += tileSize;
			} else if (dir == 4) {
				level.actors[level.heroIndex].offsetX -= tileSize;
			}
			setState(level.heroIndex, (byte)2);
		}
		if ((level.actors[level.heroIndex].offsetY > rowLimit * tileSize + originY) || (level.actors[level.heroIndex].offsetY < originY) || (level.actors[level.heroIndex].offsetX > rowLimit * tileSize + originX) || (level.actors[level.heroIndex].offsetX < originX))
		{
			// Only a goalIndex above 0 is checked. Otherwise leaving the square is treated as a
			// miss.
			if (level.goalIndex > 0)
			{
				if (MathUtil.intersects(level.actors[level.heroIndex].getBounds(0), level.actors[level.goalIndex].getBounds(0)) > 0)
				{
					level.actors[level.heroIndex].moving = false;
					curseMoves = 0;
					levelDone = true;
					// Setting stageTimer to phaseLength lets the next loading pass skip its
					// phases.
					stageTimer = phaseLength;
					if (MenuScreen.lastSelected == 0) {
						canvas.stageCleared = true;
					}
				}
				else if (MenuScreen.lastSelected == 2) {
					gameOver();
				} else {
					returnToStart();
					if (MenuScreen.lastSelected != 3)
					{
						timeUsed += 5;
						if (timeUsed > imgTime.getWidth() >> 1) {
							timeUsed = (imgTime.getWidth() >> 1);
						}
					}
				}
			}
			else if (MenuScreen.lastSelected == 2) {
				gameOver();
			} else {
				returnToStart();
				if (MenuScreen.lastSelected != 3)
				{
					timeUsed += 5;
					if (timeUsed > imgTime.getWidth() >> 1) {
						timeUsed = (imgTime.getWidth() >> 1);
					}
				}
			}
		}
		// A mode 2 run also ends once the move budget is spent. This is checked every frame while
		// no game over is under way.
		if ((canvas.movesLeft <= 0) && (MenuScreen.lastSelected == 2) && (heroState == 0)) {
			gameOver();
		}
	}

	/**
	 * Shows message 3, hides and stops the hero, parks it at (64, 64) and sets heroState to 1.
	 * updatePlay then waits for the banner to end before closing the iris.
	 */
	public void gameOver()
	{
		showMessage(3);
		setState(level.heroIndex, (byte)0);
		level.actors[level.heroIndex].moving = false;
		level.actors[level.heroIndex].offsetX = 64;
		level.actors[level.heroIndex].offsetY = 64;
		heroState = 1;
		MenuScreen.selected = 0;
		curseMoves = 0;
		glowTimer = 0;
	}

	/**
	 * Puts the hero back at its spawn, hidden, and restarts the start actor in state 2 with a
	 * 51-frame glow. Kind code 9 returns to its own kind in state 2, kind code 13 and kind 11
	 * return to visible state 1, and kind 12 steps back one state toward its startState. In
	 * lessons, kind codes 10 and 17 reappear. Every actor's active flag is cleared.
	 */
	public void returnToStart() {
		level.actors[level.heroIndex].offsetX = level.actors[level.heroIndex].spawnX;
		level.actors[level.heroIndex].offsetY = level.actors[level.heroIndex].spawnY;
		level.actors[level.heroIndex].visible = false;
		setState(level.startIndex, (byte)2);
		level.actors[level.heroIndex].moving = false;
		curseMoves = 0;
		glowTimer = 51;
		if (MenuScreen.lastSelected != 3) {
			showMessage(0);
		}
		for (int i = 0; i < level.actorCount; i++)
		{
			if (level.actors[i].kindCode == 9)
			{
				level.actors[i].kind = level.actors[i].kindCode;
				setState(i, (byte)2);
			}
			else if ((level.actors[i].kindCode == 13) || (level.actors[i].kind == 11))
			{
				setState(i, (byte)1);
				level.actors[i].visible = true;
			}
			else if (level.actors[i].kind == 12)
			{
				// A kind-12 actor hit on its matching side went up one state, and this undoes one
				// such step.
				if (level.actors[i].state != level.actors[i].startState) {
					setState(i, (byte)(level.actors[i].state - 1));
				}
			}
			else if (((level.actors[i].kindCode == 10) || (level.actors[i].kindCode == 17)) && (MenuScreen.lastSelected == 3))
			{
				setState(i, (byte)1);
				level.actors[i].visible = true;
			}
			level.actors[i].active = false;
		}
	}

	/**
	 * Restarting bannerTicks at 0 shows the banner for 11 painted frames and blocks most keys
	 * meanwhile.
	 */
	public void showMessage(int index)
	{
		canvas.bannerTicks = 0;
		canvas.bannerMessage = true;
		messageIndex = index;
	}

	/**
	 * moveHero runs first so that collision tests see the new position. Then each actor, in bucket
	 * order, gets its trigger and collision check. A hero in state 2 goes back to state 1 here
	 * unless a curse is active.
	 */
	public void updateInteractions() {
		moved = false;
		moveHero(level.actors[level.heroIndex].subKind, level.actors[level.heroIndex].moving);
		for (int i = 0; i < level.layerCount; i++) {
			for (int j = 0; j < level.depthCounts[i]; j++) {
				for (int slot = 0; slot < slotCounts[i][j]; slot++) {
					checkTrigger(gridSlots[i][j][slot]);
					checkCollision(gridSlots[i][j][slot]);
				}
			}
		}
		if ((curseMoves == 0) && (level.actors[level.heroIndex].state == 2)) {
			setState(level.heroIndex, (byte)1);
		}
	}

	// Mirrors all actors horizontally around x = 64.
	public void mirrorX()
	{
		// Spawn positions are reflected too. A cell's x maps to 128 - x, so column 3 at x 36 moves
		// to 92 (column 11), and column c becomes 14 - c. Kind codes 2 and 3, and 4 and 5, swap
		// and are copied to subKind, so deflectors turn the mirrored way. Kind-12 actors in state
		// 4 or 6 swap both state and startState.
		for (int i = 0; i < level.layerCount; i++) {
			for (int j = 0; j < level.depthCounts[i]; j++) {
				for (int slot = 0; slot < slotCounts[i][j]; slot++)
				{
					int n = Math.abs(64 - level.actors[gridSlots[i][j][slot]].offsetX);
					if (level.actors[gridSlots[i][j][slot]].offsetX < 64) {
						level.actors[gridSlots[i][j][slot]].offsetX = (64 + n);
					} else if (level.actors[gridSlots[i][j][slot]].offsetX > 64) {
						level.actors[gridSlots[i][j][slot]].offsetX = (64 - n);
					}
					level.actors[gridSlots[i][j][slot]].spawnX = level.actors[gridSlots[i][j][slot]].offsetX;
					if ((level.actors[gridSlots[i][j][slot]].kindCode > 1) && (level.actors[gridSlots[i][j][slot]].kindCode < 6))
					{
						if (level.actors[gridSlots[i][j][slot]].kindCode == 2) {
							level.actors[gridSlots[i][j][slot]].kindCode = 3;
						} else if (level.actors[gridSlots[i][j][slot]].kindCode == 3) {
							level.actors[gridSlots[i][j][slot]].kindCode = 2;
						} else if (level.actors[gridSlots[i][j][slot]].kindCode == 4) {
							level.actors[gridSlots[i][j][slot]].kindCode = 5;
						} else if (level.actors[gridSlots[i][j][slot]].kindCode == 5) {
							level.actors[gridSlots[i][j][slot]].kindCode = 4;
						}
						level.actors[gridSlots[i][j][slot]].subKind = level.actors[gridSlots[i][j][slot]].kindCode;
					}
					if (level.actors[gridSlots[i][j][slot]].kind == 12)
					{
						if (level.actors[gridSlots[i][j][slot]].state == 4)
						{
							level.actors[gridSlots[i][j][slot]].startState = 6;
							setState(gridSlots[i][j][slot], (byte)6);
						}
						else if (level.actors[gridSlots[i][j][slot]].state == 6)
						{
							level.actors[gridSlots[i][j][slot]].startState = 4;
							setState(gridSlots[i][j][slot], (byte)4);
						}
					}
				}
			}
		}
	}

	// Mirrors all actors vertically around y = originY + 53.
	public void mirrorY()
	{
		// originY + 53 is 72, so row 3 at y 44 becomes 100 (row 11), and row r becomes 14 - r.
		// Kind codes 2 and 4, and 3 and 5, swap, and kind-12 states 8 and 10 swap.
		for (int i = 0; i < level.layerCount; i++) {
			for (int j = 0; j < level.depthCounts[i]; j++) {
				for (int slot = 0; slot < slotCounts[i][j]; slot++)
				{
					int n = Math.abs(originY + 53 - level.actors[gridSlots[i][j][slot]].offsetY);
					if (level.actors[gridSlots[i][j][slot]].offsetY < originY + 53) {
						level.actors[gridSlots[i][j][slot]].offsetY = (originY + 53 + n);
					} else if (level.actors[gridSlots[i][j][slot]].offsetY > originY + 53) {
						level.actors[gridSlots[i][j][slot]].offsetY = (originY + 53 - n);
					}
					level.actors[gridSlots[i][j][slot]].spawnY = level.actors[gridSlots[i][j][slot]].offsetY;
					if ((level.actors[gridSlots[i][j][slot]].kindCode > 1) && (level.actors[gridSlots[i][j][slot]].kindCode < 6))
					{
						if (level.actors[gridSlots[i][j][slot]].kindCode == 2) {
							level.actors[gridSlots[i][j][slot]].kindCode = 4;
						} else if (level.actors[gridSlots[i][j][slot]].kindCode == 4) {
							level.actors[gridSlots[i][j][slot]].kindCode = 2;
						} else if (level.actors[gridSlots[i][j][slot]].kindCode == 5) {
							level.actors[gridSlots[i][j][slot]].kindCode = 3;
						} else if (level.actors[gridSlots[i][j][slot]].kindCode == 3) {
							level.actors[gridSlots[i][j][slot]].kindCode = 5;
						}
						level.actors[gridSlots[i][j][slot]].subKind = level.actors[gridSlots[i][j][slot]].kindCode;
					}
					if (level.actors[gridSlots[i][j][slot]].kind == 12)
					{
						if (level.actors[gridSlots[i][j][slot]].state == 8)
						{
							level.actors[gridSlots[i][j][slot]].startState = 10;
							setState(gridSlots[i][j][slot], (byte)10);
						}
						else if (level.actors[gridSlots[i][j][slot]].state == 10)
						{
							level.actors[gridSlots[i][j][slot]].startState = 8;
							setState(gridSlots[i][j][slot], (byte)8);
						}
					}
				}
			}
		}
	}

	/**
	 * The clock runs only while time remains, the hero is visible, the banner and dialog are
	 * finished, and the level is not a lesson. timerTicks counts up to dist / half width + 1 and
	 * then adds one unit. With a 100-pixel bar that bound is 2400 / 50 + 1 = 49, so each unit
	 * takes 50 painted frames.
	 */
	public void drawTimerBar(Graphics g, int dist)
	{
		if ((timeUsed < imgTime.getWidth() >> 1) && (level.actors[level.heroIndex].visible) && (canvas.bannerTicks == 11) && (dialogStep == dialogBox.getPageCount()) && (MenuScreen.lastSelected != 3))
		{
			if (timerTicks < dist / (imgTime.getWidth() >> 1) + 1) {
				timerTicks += 1;
			} else {
				timerTicks = 0;
				timeUsed += 1;
			}
		}
		// Reaching the limit in mode 0 or 2 ends the game. The heroState check stops it from
		// firing again.
		if ((timeUsed == imgTime.getWidth() >> 1) && ((MenuScreen.lastSelected == 2) || (MenuScreen.lastSelected == 0)) && (heroState == 0)) {
			gameOver();
		}
		// In the last 20 units the bar toggles its visibility on every paint.
		if (timeUsed > (imgTime.getWidth() >> 1) - 20)
		{
			if (blinkOn) {
				blinkOn = false;
			} else {
				blinkOn = true;
			}
		}
		if (blinkOn)
		{
			g.setClip(11, 13, imgTime.getWidth() - timeUsed * 2, imgTime.getHeight());
			g.drawImage(imgTime, 11, 13, 0);
		}
	}

	/**
	 * Shows one frame of a horizontal strip by clipping to one frame's width and shifting the
	 * image left. For a 60-pixel strip of 3 frames, frame 2 clips 20 pixels at x and draws the
	 * image at x - 40.
	 */
	public void drawFrameImage(Graphics g, Image img, int x, int y, int frameCount, int frameIndex) {
		g.setClip(x, y, img.getWidth() / frameCount, img.getHeight());
		g.drawImage(img, x - frameIndex * (img.getWidth() / frameCount), y, 0);
	}

	/**
	 * Advances one frame per paint through the sequence, then resumes the hero's slide and ends
	 * the popup. In lessons only the time popup resumes it. Both strips are centred; the curse
	 * strip has 5 frames and the time strip 4.
	 */
	public void drawPopup(Graphics g, int[] sequence) {
		if (popupType > 0) {
			if (popupFrame < sequence.length - 1) {
				popupFrame += 1;
			} else {
				if (((!level.actors[level.heroIndex].moving) && (MenuScreen.lastSelected != 3)) || ((!level.actors[level.heroIndex].moving) && (MenuScreen.lastSelected == 3) && (popupType == 2))) {
					level.actors[level.heroIndex].moving = true;
				}
				popupType = 0;
				popupFrame = 0;
			}
		}
		if (popupType == 1) {
			drawFrameImage(g, imgCurse, KeyMapper.SCREEN_WIDTH - imgCurse.getWidth() / 5 >> 1, KeyMapper.SCREEN_HEIGHT - imgCurse.getHeight() >> 1, 5, sequence[popupFrame]);
		} else if (popupType == 2) {
			drawFrameImage(g, imgTimeCoin, KeyMapper.SCREEN_WIDTH - imgTimeCoin.getWidth() / 4 >> 1, KeyMapper.SCREEN_HEIGHT - imgTimeCoin.getHeight() >> 1, 4, sequence[popupFrame]);
		}
	}

	/**
	 * Each paint slides the pieces toward the centre by a quarter frame width, even-indexed ones
	 * from the right and odd-indexed ones from the left. When the next piece lands exactly on the
	 * centre x, an unanswered previous piece counts as failed and the new piece's frame becomes
	 * pendingAnswer. After the last piece, waitTimer counts 5 paints before the result is shown.
	 */
	public void drawQuiz(Graphics g, boolean open) {
		if (open)
		{
			g.setClip(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
			g.drawImage(imgQuiz[0], KeyMapper.SCREEN_WIDTH - imgQuiz[0].getWidth() >> 1, KeyMapper.SCREEN_HEIGHT - imgQuiz[0].getHeight() >> 1, 0);
			for (int i = 0; i < pieceCount; i++) {
				if (i % 2 == 0) {
					if (pieceX[i] > KeyMapper.SCREEN_WIDTH - imgQuiz[2].getWidth() / 5 >> 1) {
						pieceX[i] -= (imgQuiz[2].getWidth() / 5 >> 2);
					}
				} else if (pieceX[i] < KeyMapper.SCREEN_WIDTH - imgQuiz[2].getWidth() / 5 >> 1) {
					pieceX[i] += (imgQuiz[2].getWidth() / 5 >> 2);
				}
				if (!pieceDone[i]) {
					g.setClip(pieceX[i], KeyMapper.SCREEN_HEIGHT - imgQuiz[2].getHeight() >> 1, imgQuiz[2].getWidth() / 5, imgQuiz[2].getHeight());
					g.drawImage(imgQuiz[2], pieceX[i] - pieceFrame[i] * (imgQuiz[2].getWidth() / 5), KeyMapper.SCREEN_HEIGHT - imgQuiz[2].getHeight() >> 1, 0);
				}
			}
			// The player's quiz: a failure shows banner 2 and adds 5 units, capped at the limit.
			// Success shows banner 1, resets the clock and, in lessons, sends the hero back to the
			// start.
			if (!demoRunning) {
				if (pieceIndex < pieceCount) {
					if (pieceX[pieceIndex] == KeyMapper.SCREEN_WIDTH - imgQuiz[2].getWidth() / 5 >> 1) {
						if ((pieceIndex > 0) && (!pieceDone[(pieceIndex - 1)])) {
							pieceDone[(pieceIndex - 1)] = true;
							answerCorrect = false;
						}
						pendingAnswer = pieceFrame[pieceIndex];
						pieceIndex += 1;
					}
				} else {
					waitTimer -= 1;
					if (waitTimer == 0) {
						if (!pieceDone[(pieceIndex - 1)]) {
							answerCorrect = false;
						}
						if (!answerCorrect)
						{
							quizOpen = false;
							showMessage(2);
							timeUsed += 5;
							if (timeUsed > imgTime.getWidth() >> 1) {
								timeUsed = (imgTime.getWidth() >> 1);
							}
						}
						else
						{
							quizOpen = false;
							showMessage(1);
							timeUsed = 0;
							blinkOn = true;
							setState(level.heroIndex, (byte)1);
							if (MenuScreen.lastSelected == 3) {
								returnToStart();
							}
						}
					}
				}
			}
			else if (pieceIndex < pieceCount) {
				// In a demo, every piece is answered correctly as it arrives, and success resets
				// the clock.
				if (pieceX[pieceIndex] == KeyMapper.SCREEN_WIDTH - imgQuiz[2].getWidth() / 5 >> 1) {
					pieceDone[pieceIndex] = true;
					pieceIndex += 1;
					flashFrames = 1;
					answerTimer = 3;
					answerIndex = 1;
				}
			} else {
				waitTimer -= 1;
				if (waitTimer == 0) {
					quizOpen = false;
					showMessage(1);
					timeUsed = 0;
				}
			}
			// The answer label shows for 3 paints on a band across the screen.
			if (answerTimer > 0) {
				g.setClip(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
				g.setColor(GameTables.paletteColor);
				g.fillRect(0, 34, KeyMapper.SCREEN_WIDTH, 12);
				canvas.bitmapFont.drawText(g, GameStrings.answerLabels[answerIndex], 64, 34, 17);
				answerTimer -= 1;
			}
			// The key image has two frames, and flashFrames at 1 shows the second frame for one
			// paint.
			g.setClip(KeyMapper.SCREEN_WIDTH - (imgQuiz[1].getWidth() >> 1) >> 1, KeyMapper.SCREEN_HEIGHT - imgQuiz[1].getHeight() >> 1, imgQuiz[1].getWidth() >> 1, imgQuiz[1].getHeight());
			g.drawImage(imgQuiz[1], (KeyMapper.SCREEN_WIDTH - (imgQuiz[1].getWidth() >> 1) >> 1) - flashFrames * (imgQuiz[1].getWidth() >> 1), KeyMapper.SCREEN_HEIGHT - imgQuiz[1].getHeight() >> 1, 0);
			if (flashFrames > 0) {
				flashFrames -= 1;
			}
		}
	}
	/**
	 * Visible animated actors draw themselves. Visible static actors are already on the back
	 * buffer and only get a hit-effect overlay when flagged.
	 */
	public void drawSprites(Graphics g)
	{
		g.setClip(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
		for (int i = 0; i < level.layerCount; i++) {
			for (int j = 0; j < level.depthCounts[i]; j++) {
				for (int slot = 0; slot < slotCounts[i][j]; slot++)
				{
					if (level.actors[gridSlots[i][j][slot]].visible)
					{
						if (level.actors[gridSlots[i][j][slot]].animated) {
							level.actors[gridSlots[i][j][slot]].draw(g, level.actors[gridSlots[i][j][slot]].offsetX, level.actors[gridSlots[i][j][slot]].offsetY);
						} else {
							drawHitEffect(g, level.actors[gridSlots[i][j][slot]].offsetX, level.actors[gridSlots[i][j][slot]].offsetY, gridSlots[i][j][slot]);
						}
					}
				}
			}
		}
	}

	/**
	 * Plays two frames from imgEffects (the column is kind code 1 to 5, the row is hitFrame), and
	 * the third call clears the flag. Other kind codes only run the counter.
	 */
	public void drawHitEffect(Graphics g, int x, int y, int index) {
		g.setClip(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
		if (level.actors[index].hitEffect) {
			if (level.actors[index].hitFrame < 2)
			{
				if ((level.actors[index].kindCode > 0) && (level.actors[index].kindCode < 6)) {
					g.setClip(x - tileSize - 5, y - tileSize - 5, imgEffects.getWidth() / 5, imgEffects.getHeight() / 3);
					g.drawImage(imgEffects, x - tileSize - 5 - (level.actors[index].kindCode - 1) * (imgEffects.getWidth() / 5), y - tileSize - 5 - level.actors[index].hitFrame * (imgEffects.getHeight() / 3), 0);
				}
				level.actors[index].hitFrame += 1;
			}
			else
			{
				level.actors[index].hitFrame = 0;
				level.actors[index].hitEffect = false;
			}
		}
	}

	/**
	 * Tests only while the hero is moving, in a state above 0 and the level is open, and only
	 * against other actors in a state above 0, so actors in state 0 no longer react.
	 */
	public void checkCollision(int index)
	{
		if ((!levelDone) && (level.actors[level.heroIndex].moving) && (level.actors[level.heroIndex].state > 0))
		{
			if ((index != level.heroIndex) && (level.actors[index].state > 0)) {
				resolveCollision(level.heroIndex, index);
			}
		}
	}

	/**
	 * Dispatches on the other actor's kind when the bounds overlap. Kinds 1, 12 and 13 block, 2
	 * deflects, and 7 ends the level (or a lesson step). Kind 8 teleports, 9 turns solid after the
	 * first pass, 11 curses, 10 opens a quiz and 17 refunds time.
	 */
	public void resolveCollision(int a, int b)
	{
		if ((level.actors[b].kind == 1) || (level.actors[b].kind == 12) || (level.actors[b].kind == 13))
		{
			if (MathUtil.intersects(level.actors[a].getBounds(0), level.actors[b].getBounds(0)) > 0)
			{
				// The hero stops one tile short on the side it came from. Moving up it lands at
				// blocker y + 7, and it takes state 8, 10, 6 or 4 for up, down, right or left.
				if (level.actors[a].subKind == 1)
				{
					level.actors[a].offsetY = (level.actors[b].offsetY + tileSize);
					setState(a, (byte)8);
				}
				else if (level.actors[a].subKind == 2)
				{
					level.actors[a].offsetY = (level.actors[b].offsetY - tileSize);
					setState(a, (byte)10);
				}
				else if (level.actors[a].subKind == 3)
				{
					level.actors[a].offsetX = (level.actors[b].offsetX - tileSize);
					setState(a, (byte)6);
				}
				else if (level.actors[a].subKind == 4)
				{
					level.actors[a].offsetX = (level.actors[b].offsetX + tileSize);
					setState(a, (byte)4);
				}
				level.actors[a].moving = false;
				// A stop counts as a move only if the hero left savedX and savedY. Bumping a
				// blocker from the next cell costs no move and shows no hit.
				if ((savedX != level.actors[a].offsetX) || (savedY != level.actors[a].offsetY))
				{
					if (curseMoves > 0) {
						curseMoves -= 1;
					}
					if (canvas.movesLeft > 0) {
						canvas.movesLeft -= 1;
					}
					canvas.soundPlayer.pendingLoops += 1;
					level.actors[b].hitEffect = true;
				}
				// A kind-12 actor hit on the side that matches its state (for example state 8
				// while the hero moves down) goes up one state. It also sets the first animated
				// kind-13 actor with the same linkId to state 2.
				if ((level.actors[b].kind == 12) && (((level.actors[b].state == 8) && (level.actors[a].subKind == 2)) || ((level.actors[b].state == 10) && (level.actors[a].subKind == 1)) || ((level.actors[b].state == 6) && (level.actors[a].subKind == 4)) || ((level.actors[b].state == 4) && (level.actors[a].subKind == 3))))
				{
					setState(b, (byte)(level.actors[b].state + 1));
					for (int k = 0; k < level.actorCount; k++) {
						if ((level.actors[k].animated) && (level.actors[k].kind == 13) && (level.actors[b].linkId == level.actors[k].linkId))
						{
							setState(k, (byte)2);
							break;
						}
					}
				}
			}
		}
		else if (level.actors[b].kind == 2)
		{
			// bounceOff picks the turn from the deflector's subKind. The hit effect and sound need
			// the hero to have left its saved cell.
			if (MathUtil.intersects(level.actors[a].getBounds(0), level.actors[b].getBounds(0)) > 0)
			{
				moved = true;
				byte prev = level.actors[a].subKind;
				if (level.actors[b].subKind == 2) {
					bounceOff(a, b, 2, (byte)3, 4, (byte)1, 1, 3);
				} else if (level.actors[b].subKind == 3) {
					bounceOff(a, b, 2, (byte)4, 3, (byte)1, 1, 4);
				} else if (level.actors[b].subKind == 4) {
					bounceOff(a, b, 1, (byte)3, 4, (byte)2, 2, 3);
				} else if (level.actors[b].subKind == 5) {
					bounceOff(a, b, 1, (byte)4, 3, (byte)2, 2, 4);
				}
				if ((savedX != level.actors[a].offsetX) || (savedY != level.actors[a].offsetY))
				{
					level.actors[b].hitEffect = true;
					canvas.soundPlayer.pendingLoops += 1;
				}
			}
		}
		else if (level.actors[b].kind == 7)
		{
			if (MathUtil.intersects(level.actors[a].getBounds(0), level.actors[b].getBounds(0)) > 0) {
				// In lessons this ends the demo step: the hero stops, demoStep advances, and
				// stageTimer 5 lets updateTutorial send the hero back after 5 updates.
				if (MenuScreen.lastSelected == 3)
				{
					level.actors[a].moving = false;
					keyFlags = 0;
					level.actors[a].demoStep += 1;
					stageTimer = 5;
				}
				else
				{
					curseMoves = 0;
					levelDone = true;
					stageTimer = phaseLength;
					level.actors[a].moving = false;
					if (MenuScreen.lastSelected == 0) {
						canvas.stageCleared = true;
					}
				}
			}
		}
		else if (level.actors[b].kind == 8)
		{
			if (MathUtil.intersects(level.actors[a].getBounds(0), level.actors[b].getBounds(0)) > 0)
			{
				// The hero lands one tile past the partner, in its own direction, and keeps
				// moving.
				if (level.actors[a].subKind == 1)
				{
					level.actors[a].offsetX = level.actors[b].targetX;
					level.actors[a].offsetY = (level.actors[b].targetY - tileSize);
				}
				else if (level.actors[a].subKind == 2)
				{
					level.actors[a].offsetX = level.actors[b].targetX;
					level.actors[a].offsetY = (level.actors[b].targetY + tileSize);
				}
				else if (level.actors[a].subKind == 3)
				{
					level.actors[a].offsetX = (level.actors[b].targetX + tileSize);
					level.actors[a].offsetY = level.actors[b].targetY;
				}
				else if (level.actors[a].subKind == 4)
				{
					level.actors[a].offsetX = (level.actors[b].targetX - tileSize);
					level.actors[a].offsetY = level.actors[b].targetY;
				}
				// Landing on the goal through a teleporter clears the level.
				if (MathUtil.intersects(level.actors[level.heroIndex].getBounds(0), level.actors[level.goalIndex].getBounds(0)) > 0)
				{
					curseMoves = 0;
					levelDone = true;
					stageTimer = phaseLength;
					level.actors[a].moving = false;
					if (MenuScreen.lastSelected == 0) {
						canvas.stageCleared = true;
					}
				}
			}
		}
		else if ((level.actors[b].kind == 9) && (level.actors[b].state == 2))
		{
			// The first pass moves the actor to state 3 and kind 1, so it blocks from then on
			// until returnToStart restores it.
			if (MathUtil.intersects(level.actors[a].getBounds(0), level.actors[b].getBounds(0)) > 0)
			{
				setState(b, (byte)3);
				level.actors[b].kind = 1;
			}
		}
		else if ((level.actors[b].kind == 11) && (level.actors[b].state == 1))
		{
			// Gives 5 reversed moves and the curse popup. Outside lessons the hero stops until the
			// popup ends.
			if (MathUtil.intersects(level.actors[a].getBounds(0), level.actors[b].getBounds(0)) > 0)
			{
				setState(b, (byte)2);
				setState(a, (byte)2);
				curseMoves = 5;
				popupType = 1;
				if (MenuScreen.lastSelected != 3) {
					level.actors[a].moving = false;
				}
			}
		}
		else if ((level.actors[b].kind == 10) && (level.actors[b].state == 1))
		{
			// Quiz setup. pieceCount is 4, 6, 8 or 10: by five-stage steps in modes 0 and 2, by
			// MenuScreen.selected in mode 1, and always 4 in lessons. More pieces get tighter
			// spacing.
			if (MathUtil.intersects(level.actors[a].getBounds(0), level.actors[b].getBounds(0)) > 0)
			{
				setState(b, (byte)2);
				level.actors[a].moving = false;
				quizOpen = true;
				pieceIndex = 0;
				pendingAnswer = -1;
				flashFrames = 0;
				waitTimer = 5;
				answerTimer = 0;
				answerCorrect = true;
				int spacing = 2;
				if ((MenuScreen.lastSelected == 0) || (MenuScreen.lastSelected == 2))
				{
					if (canvas.stage < 5)
					{
						pieceCount = 4;
						spacing = 5;
					}
					else if (canvas.stage < 10)
					{
						pieceCount = 6;
						spacing = 4;
					}
					else if (canvas.stage < 15)
					{
						pieceCount = 8;
						spacing = 3;
					}
					else if (canvas.stage < 20)
					{
						pieceCount = 10;
						spacing = 2;
					}
				}
				else if (MenuScreen.lastSelected == 1)
				{
					if (MenuScreen.selected == 0)
					{
						pieceCount = 4;
						spacing = 5;
					}
					else if (MenuScreen.selected == 1)
					{
						pieceCount = 6;
						spacing = 4;
					}
					else if (MenuScreen.selected == 2)
					{
						pieceCount = 8;
						spacing = 3;
					}
					else if (MenuScreen.selected == 3)
					{
						pieceCount = 10;
						spacing = 2;
					}
				}
				else if (MenuScreen.lastSelected == 3)
				{
					pieceCount = 4;
					spacing = 5;
				}
				// Pieces start (space + 1) image widths beyond the centre plus i * spacing
				// half-frames, so later pieces arrive later. Each piece's frame is randomInt(3) +
				// 1.
				int space = 64 / imgQuiz[2].getWidth();
				for (int i = 0; i < pieceCount; i++) {
					pieceDone[i] = false;
					pieceFrame[i] = MathUtil.randomInt(3);
					pieceFrame[i] += 1;
					if (i % 2 == 0) {
						pieceX[i] = (KeyMapper.SCREEN_WIDTH - imgQuiz[2].getWidth() / 5 >> 1) + (space + 1) * imgQuiz[2].getWidth() + 0 * imgQuiz[2].getWidth() / 5 + i * spacing * (imgQuiz[2].getWidth() / 5 >> 1);
					} else {
						pieceX[i] = (KeyMapper.SCREEN_WIDTH - imgQuiz[2].getWidth() / 5 >> 1) - (space + 1) * imgQuiz[2].getWidth() - 0 * (imgQuiz[2].getWidth() / 5 >> 1) - i * spacing * (imgQuiz[2].getWidth() / 5 >> 1);
					}
				}
			}
		}
		else if ((level.actors[b].kind == 17) && (MathUtil.intersects(level.actors[a].getBounds(0), level.actors[b].getBounds(0)) > 0))
		{
			// Refunds 5 units, not going below 0. State 0 hides the pickup, and checkCollision
			// then ignores it.
			popupType = 2;
			setState(b, (byte)0);
			timeUsed -= 5;
			if (timeUsed < 0) {
				timeUsed = 0;
			}
			level.actors[a].moving = false;
			blinkOn = true;
		}
	}

	/**
	 * Direction bA turns into valueA and bB into valueB, and either turn marks the deflector
	 * active. Direction bC or bD hits its back and stops the hero like a blocker. For subKind 2
	 * the arguments are (2, 3, 4, 1, 1, 3): moving down turns right, moving left turns up, and
	 * moving up or right stops.
	 */
	public void bounceOff(int a, int b, int bA, byte valueA, int bB, byte valueB, int bC, int bD)
	{
		if (level.actors[a].subKind == bA)
		{
			level.actors[b].active = true;
			level.actors[a].subKind = valueA;
		}
		else if (level.actors[a].subKind == bB)
		{
			level.actors[b].active = true;
			level.actors[a].subKind = valueB;
		}
		else if ((level.actors[a].subKind == bC) || (level.actors[a].subKind == bD))
		{
			if (level.actors[a].subKind == 1)
			{
				level.actors[a].offsetY = (level.actors[b].offsetY + tileSize);
				setState(a, (byte)8);
			}
			else if (level.actors[a].subKind == 2)
			{
				level.actors[a].offsetY = (level.actors[b].offsetY - tileSize);
				setState(a, (byte)10);
			}
			else if (level.actors[a].subKind == 3)
			{
				level.actors[a].offsetX = (level.actors[b].offsetX - tileSize);
				setState(a, (byte)6);
			}
			else if (level.actors[a].subKind == 4)
			{
				level.actors[a].offsetX = (level.actors[b].offsetX + tileSize);
				setState(a, (byte)4);
			}
			// Counts the stop as a move, as a blocker does. The caller adds the sound and hit
			// effect.
			if ((savedX != level.actors[a].offsetX) || (savedY != level.actors[a].offsetY))
			{
				if (curseMoves > 0) {
					curseMoves -= 1;
				}
				if (canvas.movesLeft > 0) {
					canvas.movesLeft -= 1;
				}
			}
			level.actors[a].moving = false;
		}
	}
}
