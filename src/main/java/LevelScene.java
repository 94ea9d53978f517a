import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelScene {

	GameCanvas canvas;
	public static int stageTimer;
	private int result;
	protected int nextState;
	protected int curState;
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
	public Image imgCity;
	public Image imgTimeSmall;
	public Image imgHome;
	public Image[] imgHeroFrames;
	public Image[] imgHints;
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
	public byte stepMode;
	public boolean roundOver;
	public int dialogStep;
	public TextPager dialogBox;
	public int pendingCount;
	public int[] hintQueue;
	public boolean blinkOn;
	public int timerBarX;
	public int timeLeft;
	public int hintCounter;
	public int bannerType;
	public int bannerFrame;
	public int animFrame;
	public static int slideMark;
	public static int tileSizeCopy;
	public int[] pieceX;
	public int[] pieceFrame;
	public boolean[] pieceDone;
	public boolean dialogOpen;
	public int pieceIndex;
	public int pendingAnswer;
	public int flashFrames;
	public int waitTimer;
	public int dialogMode;
	public int answerIndex;
	public int hintTimer;
	public boolean answerCorrect;
	public int pieceCount;
	public byte heroState;
	public int spawnCounter;
	public int shakeTimer;

	{
		pathX = new int[100];
		checkpoints = new int[8][2];
		imgHeroFrames = new Image[3];
		imgHints = new Image[3];
		imgBubbles = new Image[4];
		animTable = new int[3][20];
		tapCounts = new int[3];
		hintQueue = new int[8];
		pieceX = new int[10];
		pieceFrame = new int[10];
		pieceDone = new boolean[10];
	}

	public LevelScene(GameCanvas gc)
	{
		canvas = gc;
		keyFlags = 0;
		dialogBox = new TextPager();
		curState = -1;
		nextState = 40;
	}

	public void unload()
	{
		gridSlots = (int[][][])null;
		slotCounts = (int[][])null;
		levelOrder = null;
		imgBackdrop = null;
		imgMap = null;
		imgTime = null;
		imgCity = null;
		imgTimeSmall = null;
		imgHome = null;
		imgHeroFrames = null;
		imgHints = null;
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
			tickTimer();
			break;
		}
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
			paintLevelOrHud(g);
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
			if ((!levelDone) && (canvas.slideX == tileSizeCopy) && ((keyCode == 10) || (keyCode == 3) || (keyCode == 5)))
			{
				applyKeyAction(keyCode);
			}
			else if ((!levelDone) && (level.actors[level.heroIndex].visible) && (bannerFrame == 0) && (canvas.unusedA == 11) && (dialogMode < 3))
			{
				applyKeyAction(keyCode);
			}
			break;
		case 42: 
			if (canvas.unusedA == 11) {
				handleKeyAltState(keyCode);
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
			handleKeyAction(keyCode);
		}
	}

	public void reset()
	{
		stageTimer = 0;
		slideMark = 6;
		canvas.slideX = 0;
	}

	public void updatePlay()
	{
		if (heroState == 0) {
			canvas.addSlide(!levelDone, slideMark);
		}
		if ((levelDone) || (heroState == 2))
		{
			if (canvas.slideX > 0)
			{
				canvas.slideX -= 3;
			}
			else if (levelDone)
			{
				if ((MenuScreen.lastSelected == 2) && (canvas.stage == canvas.itemIds.length - 1))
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
				nextState = -17;
			} else if (MenuScreen.lastSelected == 2) {
				nextState = -4;
			}
		}
		updateSprites();
		updateInteractions();
		if ((canvas.unusedA == 11) && (heroState == 1)) {
			heroState = 2;
		}
		if ((canvas.unusedA == 11) && (dialogMode == 2))
		{
			level.actors[level.heroIndex].moving = true;
			dialogMode = 0;
		}
	}

	public void paintPlay(Graphics g)
	{
		g.drawImage(canvas.backBuffer, 0, 0, 0);
		if (shakeTimer > 0)
		{
			drawFrameImage(g, imgGlow, level.actors[level.startIndex].offsetX - tileSize - (tileSize >> 1) - 3, level.actors[level.startIndex].offsetY - tileSize - (tileSize >> 1) - 3, 4, shakeTimer % 4);
			shakeTimer--;
		}
		drawSprites(g);
		paintHud(g);
		if (stepMode > 0)
		{
			if (animFrame < 2)
			{
				animFrame += 1;
			}
			else
			{
				animFrame = 0;
			}
			drawFrameImage(g, imgHome, level.actors[level.heroIndex].offsetX - tileSize - 5, level.actors[level.heroIndex].offsetY - tileSize - 4, 3, animFrame);
		}
		if ((roundOver) && (waitTimer == 0) && (canvas.unusedA == 11))
		{
			level.actors[level.heroIndex].moving = false;
			keyFlags = 0;
			stageTimer = 1;
			waitTimer = 5;
		}
		if (bannerType > 0) {
			drawHintAnim(g, GameTables.pairTable[(bannerType - 1)]);
		}
		drawTransition(g, dialogOpen);
		if (((canvas.stage == 0) && (MenuScreen.lastSelected != 3) && (canvas.unusedA == 11) && (dialogStep < dialogBox.getPageCount()) && (canvas.slideX == tileSizeCopy)) || ((MenuScreen.lastSelected == 3) && (canvas.unusedA == 11) && (roundOver) && (canvas.slideX == tileSizeCopy))) {
			drawDialog(g, 0, 56, 128, 62);
		}
		if ((canvas.unusedA < 11) && (canvas.slideX == tileSizeCopy))
		{
			g.setClip(0, 0, 128, 128);
			g.setColor(1971015);
			g.fillRect(0, 54, 128, 12);
			if (canvas.restartFlag)
			{
				canvas.spriteDrawer.drawText(g, GameStrings.roundMessages[dialogMode], 64, 54, 17);
			}
			else if (MenuScreen.lastSelected != 3)
			{
				canvas.spriteDrawer.drawText(g, GameStrings.roundMessages[4] + "  " + (canvas.stage + 1) + "", 64, 54, 17);
			}
			else
			{
				canvas.spriteDrawer.drawText(g, GameStrings.roundMessages[5] + "  " + (canvas.stage + 1) + "", 64, 54, 17);
			}
			canvas.unusedA += 1;
		}
		if ((canvas.slideX == slideMark) && (level.actors[level.startIndex].state == 1)) {
			setState(level.startIndex, (byte)2);
		}
		MathUtil.drawPortraitAt(g, canvas.uiFrame, GameStrings.softKeyLabels[0],1);
		if (MenuScreen.lastSelected == 3) {
			MathUtil.drawPortraitAt(g, canvas.uiFrame, GameStrings.softKeyLabels[1], 2);
		}
		if (((canvas.unusedA < 11) && (canvas.slideX < tileSizeCopy)) || (levelDone) || (heroState == 2) || ((MenuScreen.lastSelected == 1) && (canvas.slideX < tileSizeCopy))) {
			canvas.drawVignette(g, level.actors[level.heroIndex].offsetX, level.actors[level.heroIndex].offsetY, canvas.slideX);
		}
	}

	public void paintHud(Graphics g)
	{
		if (MenuScreen.lastSelected == 0)
		{
			canvas.drawNumber(g, canvas.wordImage, 66, 3, canvas.totalScore, 8);
		}
		else if (MenuScreen.lastSelected == 2)
		{
			canvas.drawNumber(g, canvas.wordImage, 66, 3, canvas.menuSel, 8);
		}
		if (MenuScreen.lastSelected != 1)
		{
			g.setClip(18, 3, canvas.wordImage.getWidth() / 12 << 1, canvas.wordImage.getHeight());
			g.drawImage(canvas.wordImage, 18, 3, 0);
			g.setClip(36, 3, canvas.wordImage.getWidth() / 12, canvas.wordImage.getHeight());
			g.drawImage(canvas.wordImage, 36 - ((canvas.stage + 1) / 10 + 2) * (canvas.wordImage.getWidth() / 12), 3, 0);
			g.setClip(41, 3, canvas.wordImage.getWidth() / 12, canvas.wordImage.getHeight());
			g.drawImage(canvas.wordImage, 41 - ((canvas.stage + 1) % 10 + 2) * (canvas.wordImage.getWidth() / 12), 3, 0);
		}
		if ((MenuScreen.lastSelected == 0) || (MenuScreen.lastSelected == 2)) {
			drawTimerBar(g,timeLeft);
		}
	}

	public void applyKeyAction(int key)
	{
		switch (key)
		{
		case 8: 
			if ((canvas.stage == 0) && (MenuScreen.lastSelected != 3) && (canvas.unusedA == 11) && (dialogStep < dialogBox.getPageCount() - 1))
			{
				dialogStep += 1;
			}
			else if (dialogStep == dialogBox.getPageCount()) {
				if (!dialogOpen)
				{
					if (stepMode == 0) {
						keyFlags = ((byte)(keyFlags | 4));
					} else {
						keyFlags = ((byte)(keyFlags | 0x1));
					}
					break;
				}
				else if (pendingAnswer > -1)
				{
					hintTimer = 3;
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
				flashFrames = 1;
			}
			break;
		case 2: 
			if ((canvas.stage == 0) && (MenuScreen.lastSelected != 3) && (canvas.unusedA == 11) && (dialogStep > 0) && (dialogStep != dialogBox.getPageCount())) {
				dialogStep -= 1;
			} else if (dialogStep == dialogBox.getPageCount()) {
				if (!dialogOpen)
				{
					if (stepMode == 0) {
						keyFlags = ((byte)(keyFlags | 0x1));
					} else {
						keyFlags = ((byte)(keyFlags | 0x4));
					}
					break;
				}
				else if (pendingAnswer > -1)
				{
					hintTimer = 3;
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
		case 10: 
			canvas.firstRun = false;
			canvas.menuCursor = 0;
			nextState = -13;
			break;
		case 5: 
			if (MenuScreen.lastSelected == 3)
			{
				bannerType = 0;
				bannerFrame = 0;
				dialogStep = 0;
				stageTimer = 0;
				roundOver = true;
				dialogOpen = false;
				shakeTimer = 0;
				canvas.soundPlayer.stop2();
				for (int i = 0; i < level.actorCount; i++)
				{
					if ((level.actors[i].kindCode == 10) || (level.actors[i].kindCode == 11))
					{
						setState(i, (byte)1);
						level.actors[i].visible = true;
					}
				}
				failRound();
			}
			else if ((canvas.stage == 0) && (MenuScreen.lastSelected != 3) && (canvas.unusedA == 11) && (dialogStep < dialogBox.getPageCount()))
			{
				dialogStep = dialogBox.getPageCount();
			}
			break;
		case 3: 
			if ((!canvas.firstRun) && (canvas.slideX == tileSizeCopy) && (MenuScreen.lastSelected == 3))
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
			if (((canvas.stage == 0) && (MenuScreen.lastSelected != 3) && (canvas.unusedA == 11) && (dialogStep == dialogBox.getPageCount())) || (MenuScreen.lastSelected == 3) || (canvas.stage > 0)) {
				if (!dialogOpen)
				{
					if (stepMode == 0) {
						keyFlags = ((byte)(keyFlags | 8));
					} else {
						keyFlags = ((byte)(keyFlags | 0x2));
					}
					break;
				}
				else if (pendingAnswer > -1)
				{
					hintTimer = 3;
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
			if (((canvas.stage == 0) && (MenuScreen.lastSelected != 3) && (canvas.unusedA == 11) && (dialogStep == dialogBox.getPageCount())) || (MenuScreen.lastSelected == 3) || (canvas.stage > 0)) {
				if (!dialogOpen)
				{
					if (stepMode == 0) {
						keyFlags = ((byte)(keyFlags | 0x2));
					} else {
						keyFlags = ((byte)(keyFlags | 8));
					}
					break;
				}
				else if (pendingAnswer > -1)
				{
					hintTimer = 3;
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

	private void advanceLevel()
	{
		if ((canvas.musicOn) && (canvas.saveDirty != 0))
		{
			canvas.soundPlayer.stop2();
			canvas.saveDirty = 0;
		}
		phaseLength = 19;
		if (!canvas.levelActive)
		{
			stageTimer = 0;
			if (canvas.stage != 0) {
				canvas.levelActive = true;
			}
		}
		else if ((MenuScreen.lastSelected == 0) || (MenuScreen.lastSelected == 2))
		{
			if (canvas.stage < canvas.itemIds.length) {
				canvas.stage += 1;
			}
		}
		else if (MenuScreen.lastSelected == 1)
		{
			if (canvas.stage < GameTables.flatGroupTable.length - 1) {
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
		if (stageTimer <= phaseLength - 10)
		{
			if (imgBackdrop != null) {
				imgBackdrop = null;
			}
			stageTimer += 1;
		}
		else if (stageTimer == phaseLength - 9)
		{
			if ((MenuScreen.lastSelected != 0) && (MenuScreen.lastSelected != 2))
			{
				canvas.zeroInt = MathUtil.randomInt(3);
				canvas.zeroInt += 1;
			}
			else if (canvas.zeroInt < 4)
			{
				canvas.zeroInt += 1;
			}
			else {
				canvas.zeroInt = 1;
			}
			imgBackdrop = canvas.resourceLoader.loadImage("map" + canvas.zeroInt);
			stageTimer += 1;
		}
		else if (stageTimer == phaseLength - 8)
		{
			if (((MenuScreen.lastSelected == 0) || (MenuScreen.lastSelected == 2)) && (canvas.stage == 0))
			{
				int c = 0;
				int[][] stageEnemies = { {-1, -1, -1, -1 }, { -1, -1, -1, -1, -1, -1, -1 },{ -1, -1, -1, -1, -1 }, { -1, -1, -1, -1 } };
				for (int i = 0; i < GameTables.groupTable.length; i++)
				{
					for (int j = 0; j < GameTables.countArray[i]; j++)
					{
						stageEnemies[i][j] = MathUtil.randomInt(GameTables.groupTable[i].length);
						for (int k = j - 1; k > -1; k--) {
							while (stageEnemies[i][j] == stageEnemies[i][k])
							{
								stageEnemies[i][j] = MathUtil.randomInt(GameTables.groupTable[i].length);
								k = j - 1;
							}
						}
					}
				}
				for (int i = 0; i < stageEnemies.length; i++) {
					for (int j = 0; j < stageEnemies[i].length; j++)
					{
						canvas.itemIds[c] = GameTables.groupTable[i][stageEnemies[i][j]];
						if (MenuScreen.lastSelected == 2) {
							canvas.itemCounts[c] = GameTables.layoutTable[i][stageEnemies[i][j]];
						}
						c++;
					}
				}
			}
			stageTimer += 1;
		}
		else if (stageTimer == phaseLength - 7)
		{
			if (imgMap == null)
			{
				imgMap = canvas.resourceLoader.loadImage("ditu");
				imgTime = canvas.resourceLoader.loadImage("time");
				imgCity = canvas.resourceLoader.loadImage("zuzhou");
				imgTimeSmall = canvas.resourceLoader.loadImage("time2");
				imgHome = canvas.resourceLoader.loadImage("woyun");
				imgHints[0] = canvas.resourceLoader.loadImage("xiaobeijing");
				imgHints[1] = canvas.resourceLoader.loadImage("anjian");
				imgHints[2] = canvas.resourceLoader.loadImage("tubiao");
			}
			stageTimer += 1;
		}
		else if (stageTimer == phaseLength - 6)
		{
			if (MenuScreen.lastSelected != 1) {
				canvas.unusedA = 0;
			} else {
				canvas.unusedA = 11;
			}
			canvas.restartFlag = false;
			roundOver = false;
			stepMode = 0;
			for (int i = 0; i < 3; i++) {
				tapCounts[i] = 0;
			}
			drawMode = 0;
			levelDone = false;
			keyFlags = 0;
			canvas.soundPlayer.pendingLoops = 0;
			timerBarX = 0;
			hintCounter = 0;
			timeLeft = 2400;
			dialogMode = 0;
			heroState = 0;
			dialogOpen = false;
			waitTimer = 5;
			tileSizeCopy = 9;
			spawnCounter = 0;
			blinkOn = true;
			loadLevel();
			stageTimer += 1;
		}
		else if (stageTimer == phaseLength - 5)
		{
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
			drawBackground(canvas.backGraphics);
			resetCounts();
			for (int i = 0; i < level.layerCount; i++) {
				for (int j = 0; j < level.depthCounts[i]; j++) {
					for (int attrIndex = 0; attrIndex < slotCounts[i][j]; attrIndex++)
					{
						level.actors[gridSlots[i][j][attrIndex]].offsetX = originX + ((level.actors[gridSlots[i][j][attrIndex]].offsetX >> 4) * tileSize) + 4;
						level.actors[gridSlots[i][j][attrIndex]].spawnX = level.actors[gridSlots[i][j][attrIndex]].offsetX;
						level.actors[gridSlots[i][j][attrIndex]].offsetY = originY + ((level.actors[gridSlots[i][j][attrIndex]].offsetY >> 4) * tileSize) + 4;
						level.actors[gridSlots[i][j][attrIndex]].spawnY = level.actors[gridSlots[i][j][attrIndex]].offsetY;
					}
				}
			}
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
					for (int attrIndex = 0; attrIndex < slotCounts[i][j]; attrIndex++) {
						if (!level.actors[gridSlots[i][j][attrIndex]].animated) {
							drawSprite(canvas.backGraphics, level.actors[gridSlots[i][j][attrIndex]].offsetX, level.actors[gridSlots[i][j][attrIndex]].offsetY, level.actors[gridSlots[i][j][attrIndex]].kindCode);
						}
					}
				}
			}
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
				canvas.bonusValue += (stageScore + ((imgTime.getWidth() >> 1) - timerBarX) * (1000 / (imgTime.getWidth() >> 1)));
				GameCanvas.nextState = -19;
			}
			else {
				stageTimer = 0;
			}
		}
	}

	public void drawSpriteFrame(Graphics g, int x, int y, int frame,int value)
	{
		g.setClip(x - (tileSize - 3), y - (tileSize - 3), imgMap.getWidth() / 5, imgMap.getHeight() / 3);
		g.drawImage(imgMap, x - (tileSize - 3) - (frame - 1) * imgMap.getWidth() / 5, y - (tileSize - 3) - ((value) * (imgMap.getHeight() / 3)), 0);
	}
	public void drawSprite(Graphics g, int x, int y, int frame)
	{
		g.setClip(x - (tileSize - 3), y - (tileSize - 3), imgMap.getWidth() / 5, imgMap.getHeight() / 3);
		g.drawImage(imgMap, x - (tileSize - 3) - (frame - 1) * imgMap.getWidth() / 5, y - (tileSize - 3), 0);
	}

	public void drawBackground(Graphics g){
		drawFrameImage(g, imgBackdrop, 0, 0, 1, 0);
	}
	private void paintLoadingBar(Graphics g)
	{
		g.setClip(0, 0, 128, 128);
		g.setColor(0);
		g.fillRect(0, 0, 128, 128);
		if (((MenuScreen.lastSelected == 0) && (!canvas.dirtyFlag)) || (MenuScreen.lastSelected != 0))
		{
			g.setColor(16777215);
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

	public void restart()
	{
		dialogStep = 0;
		roundOver = true;
		reset();
	}

	public void tickTimer() {
		if (canvas.stage < 8)
		{
			updatePlay();
			if (stageTimer > 0)
			{
				stageTimer -= 1;
				if ((stageTimer == 0) && ((level.actors[level.heroIndex].offsetX != level.actors[level.heroIndex].spawnX) || (level.actors[level.heroIndex].offsetY != level.actors[level.heroIndex].spawnY)))
				{
					level.actors[level.heroIndex].demoStep = 0;
					failRound();
					if (roundOver) {
						stageTimer = 10;
					}
				}
			}
			else {
				loadNextInput();
			}
		}
	}
	public void paintLevelOrHud(Graphics g)
	{
		if (canvas.stage >= 8)
		{
			g.setClip(0, 0, 128, 128);
			drawDialog(g, 0, 56, 128, 62);
		}
		else
		{
			paintPlay(g);
		}
		MathUtil.drawPortraitAt(g, canvas.uiFrame, GameStrings.softKeyLabels[0], 1);
		MathUtil.drawPortraitAt(g, canvas.uiFrame, GameStrings.softKeyLabels[1], 2);
	}

	public void handleKeyAltState(int keyCode) {
		if ((roundOver) || (canvas.stage > 7)) {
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
				if ((!canvas.firstRun) && (canvas.slideX == tileSizeCopy))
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
						roundOver = false;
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
				if (canvas.stage <= 7)
				{
					roundOver = false;
					bannerType = 0;
					bannerFrame = 0;
					keyFlags = 0;
					stageTimer = 0;
					level.actors[level.heroIndex].demoStep = 0;
					stepMode = 0;
					setState(level.heroIndex, (byte)1);
					dialogOpen = false;
					shakeTimer = 0;
					dialogStep = dialogBox.getPageCount();
					canvas.soundPlayer.stop2();
					for (int i = 0; i < level.actorCount; i++)
					{
						if ((level.actors[i].kindCode == 10) || (level.actors[i].kindCode == 11))
						{
							setState(i, (byte)1);
							level.actors[i].visible = true;
						}
					}
					failRound();
				}
				break;
			}
		}
		else if ((keyCode == 10) || (keyCode == 3) || (keyCode == 5)) {
			applyKeyAction(keyCode);
		}
		else if ((!levelDone) && (level.actors[level.heroIndex].visible) && (bannerFrame == 0) && (canvas.unusedA == 11)) {
			applyKeyAction(keyCode);
		}
	}
	public void handleKeyAction(int keyCode)
	{
		if (roundOver)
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

	public void loadNextInput() {
		if ((roundOver) && (level.actors[level.heroIndex].visible) && (canvas.unusedA == 11) && (bannerFrame == 0) && (!level.actors[level.heroIndex].moving) && (level.actors[level.heroIndex].demoStep < GameTables.tableRows[canvas.stage].length))
		{
			keyFlags = GameTables.tableRows[canvas.stage][level.actors[level.heroIndex].demoStep];
			level.actors[level.heroIndex].demoStep += 1;
		}
	}

	public void drawDialog(Graphics g, int x, int y, int width, int height) {
		canvas.drawVignetteTiled(g, canvas.talkImage, x, y, width, height);
		g.setClip(0, 0, 128, 128);
		dialogBox.drawCenteredPage(g, x + 7 - 7, y + 12, 16777215, dialogStep);
		if (dialogStep > 0) {
			canvas.drawSlider(g, 64, y + 2 - 4, 1);
		}
		if ((dialogBox != null) && (dialogStep < dialogBox.getPageCount() - 1)) {
			canvas.drawSlider(g, 64, y + height - 19 + 5, 0);
		}
	}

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
			level.load("/sce/LV" + canvas.itemIds[canvas.stage]);
			if (MenuScreen.lastSelected == 2) {
				canvas.menuSel = canvas.itemCounts[canvas.stage];
			}
		} else if (MenuScreen.lastSelected == 1) {
			level.load("/sce/LV" + GameTables.flatGroupTable[canvas.stage]);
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
			recordDirection();
		}
	}

	public void recordDirection()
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

	public void moveHero(int dir, boolean moving)
	{
		if ((moving) && (bannerFrame == 0) && (!levelDone))
		{
			if (shakeTimer > 0) {
				shakeTimer = 0;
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
			if (level.goalIndex > 0)
			{
				if (MathUtil.intersects(level.actors[level.heroIndex].getBounds(0), level.actors[level.goalIndex].getBounds(0)) > 0)
				{
					level.actors[level.heroIndex].moving = false;
					stepMode = 0;
					levelDone = true;
					stageTimer = phaseLength;
					if (MenuScreen.lastSelected == 0) {
						canvas.dirtyFlag = true;
					}
				}
				else if (MenuScreen.lastSelected == 2) {
					respawn();
				} else {
					failRound();
					if (MenuScreen.lastSelected != 3)
					{
						timerBarX += 5;
						if (timerBarX > imgTime.getWidth() >> 1) {
							timerBarX = (imgTime.getWidth() >> 1);
						}
					}
				}
			}
			else if (MenuScreen.lastSelected == 2) {
				respawn();
			} else {
				failRound();
				if (MenuScreen.lastSelected != 3)
				{
					timerBarX += 5;
					if (timerBarX > imgTime.getWidth() >> 1) {
						timerBarX = (imgTime.getWidth() >> 1);
					}
				}
			}
		}
		if ((canvas.menuSel <= 0) && (MenuScreen.lastSelected == 2) && (heroState == 0)) {
			respawn();
		}
	}

	public void respawn()
	{
		setPhase(3);
		setState(level.heroIndex, (byte)0);
		level.actors[level.heroIndex].moving = false;
		level.actors[level.heroIndex].offsetX = 64;
		level.actors[level.heroIndex].offsetY = 64;
		heroState = 1;
		MenuScreen.selected = 0;
		stepMode = 0;
		shakeTimer = 0;
	}

	public void failRound() {
		level.actors[level.heroIndex].offsetX = level.actors[level.heroIndex].spawnX;
		level.actors[level.heroIndex].offsetY = level.actors[level.heroIndex].spawnY;
		level.actors[level.heroIndex].visible = false;
		setState(level.startIndex, (byte)2);
		level.actors[level.heroIndex].moving = false;
		stepMode = 0;
		shakeTimer = 51;
		if (MenuScreen.lastSelected != 3) {
			setPhase(0);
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

	public void setPhase(int phase)
	{
		canvas.unusedA = 0;
		canvas.restartFlag = true;
		dialogMode = phase;
	}

	public void updateInteractions() {
		moved = false;
		moveHero(level.actors[level.heroIndex].subKind, level.actors[level.heroIndex].moving);
		for (int i = 0; i < level.layerCount; i++) {
			for (int j = 0; j < level.depthCounts[i]; j++) {
				for (int attrIndex = 0; attrIndex < slotCounts[i][j]; attrIndex++) {
					checkTrigger(gridSlots[i][j][attrIndex]);
					checkCollision(gridSlots[i][j][attrIndex]);
				}
			}
		}
		if ((stepMode == 0) && (level.actors[level.heroIndex].state == 2)) {
			setState(level.heroIndex, (byte)1);
		}
	}

	// Mirrors all actors horizontally around x = 64.
	public void mirrorX()
	{
		for (int i = 0; i < level.layerCount; i++) {
			for (int j = 0; j < level.depthCounts[i]; j++) {
				for (int attrIndex = 0; attrIndex < slotCounts[i][j]; attrIndex++)
				{
					int n = Math.abs(64 - level.actors[gridSlots[i][j][attrIndex]].offsetX);
					if (level.actors[gridSlots[i][j][attrIndex]].offsetX < 64) {
						level.actors[gridSlots[i][j][attrIndex]].offsetX = (64 + n);
					} else if (level.actors[gridSlots[i][j][attrIndex]].offsetX > 64) {
						level.actors[gridSlots[i][j][attrIndex]].offsetX = (64 - n);
					}
					level.actors[gridSlots[i][j][attrIndex]].spawnX = level.actors[gridSlots[i][j][attrIndex]].offsetX;
					if ((level.actors[gridSlots[i][j][attrIndex]].kindCode > 1) && (level.actors[gridSlots[i][j][attrIndex]].kindCode < 6))
					{
						if (level.actors[gridSlots[i][j][attrIndex]].kindCode == 2) {
							level.actors[gridSlots[i][j][attrIndex]].kindCode = 3;
						} else if (level.actors[gridSlots[i][j][attrIndex]].kindCode == 3) {
							level.actors[gridSlots[i][j][attrIndex]].kindCode = 2;
						} else if (level.actors[gridSlots[i][j][attrIndex]].kindCode == 4) {
							level.actors[gridSlots[i][j][attrIndex]].kindCode = 5;
						} else if (level.actors[gridSlots[i][j][attrIndex]].kindCode == 5) {
							level.actors[gridSlots[i][j][attrIndex]].kindCode = 4;
						}
						level.actors[gridSlots[i][j][attrIndex]].subKind = level.actors[gridSlots[i][j][attrIndex]].kindCode;
					}
					if (level.actors[gridSlots[i][j][attrIndex]].kind == 12)
					{
						if (level.actors[gridSlots[i][j][attrIndex]].state == 4)
						{
							level.actors[gridSlots[i][j][attrIndex]].startState = 6;
							setState(gridSlots[i][j][attrIndex], (byte)6);
						}
						else if (level.actors[gridSlots[i][j][attrIndex]].state == 6)
						{
							level.actors[gridSlots[i][j][attrIndex]].startState = 4;
							setState(gridSlots[i][j][attrIndex], (byte)4);
						}
					}
				}
			}
		}
	}

	// Mirrors all actors vertically around y = originY + 53.
	public void mirrorY()
	{
		for (int i = 0; i < level.layerCount; i++) {
			for (int j = 0; j < level.depthCounts[i]; j++) {
				for (int attrIndex = 0; attrIndex < slotCounts[i][j]; attrIndex++)
				{
					int n = Math.abs(originY + 53 - level.actors[gridSlots[i][j][attrIndex]].offsetY);
					if (level.actors[gridSlots[i][j][attrIndex]].offsetY < originY + 53) {
						level.actors[gridSlots[i][j][attrIndex]].offsetY = (originY + 53 + n);
					} else if (level.actors[gridSlots[i][j][attrIndex]].offsetY > originY + 53) {
						level.actors[gridSlots[i][j][attrIndex]].offsetY = (originY + 53 - n);
					}
					level.actors[gridSlots[i][j][attrIndex]].spawnY = level.actors[gridSlots[i][j][attrIndex]].offsetY;
					if ((level.actors[gridSlots[i][j][attrIndex]].kindCode > 1) && (level.actors[gridSlots[i][j][attrIndex]].kindCode < 6))
					{
						if (level.actors[gridSlots[i][j][attrIndex]].kindCode == 2) {
							level.actors[gridSlots[i][j][attrIndex]].kindCode = 4;
						} else if (level.actors[gridSlots[i][j][attrIndex]].kindCode == 4) {
							level.actors[gridSlots[i][j][attrIndex]].kindCode = 2;
						} else if (level.actors[gridSlots[i][j][attrIndex]].kindCode == 5) {
							level.actors[gridSlots[i][j][attrIndex]].kindCode = 3;
						} else if (level.actors[gridSlots[i][j][attrIndex]].kindCode == 3) {
							level.actors[gridSlots[i][j][attrIndex]].kindCode = 5;
						}
						level.actors[gridSlots[i][j][attrIndex]].subKind = level.actors[gridSlots[i][j][attrIndex]].kindCode;
					}
					if (level.actors[gridSlots[i][j][attrIndex]].kind == 12)
					{
						if (level.actors[gridSlots[i][j][attrIndex]].state == 8)
						{
							level.actors[gridSlots[i][j][attrIndex]].startState = 10;
							setState(gridSlots[i][j][attrIndex], (byte)10);
						}
						else if (level.actors[gridSlots[i][j][attrIndex]].state == 10)
						{
							level.actors[gridSlots[i][j][attrIndex]].startState = 8;
							setState(gridSlots[i][j][attrIndex], (byte)8);
						}
					}
				}
			}
		}
	}

	public void drawTimerBar(Graphics g, int dist)
	{
		if ((timerBarX < imgTime.getWidth() >> 1) && (level.actors[level.heroIndex].visible) && (canvas.unusedA == 11) && (dialogStep == dialogBox.getPageCount()) && (MenuScreen.lastSelected != 3))
		{
			if (hintCounter < dist / (imgTime.getWidth() >> 1) + 1) {
				hintCounter += 1;
			} else {
				hintCounter = 0;
				timerBarX += 1;
			}
		}
		if ((timerBarX == imgTime.getWidth() >> 1) && ((MenuScreen.lastSelected == 2) || (MenuScreen.lastSelected == 0)) && (heroState == 0)) {
			respawn();
		}
		if (timerBarX > (imgTime.getWidth() >> 1) - 20)
		{
			if (blinkOn) {
				blinkOn = false;
			} else {
				blinkOn = true;
			}
		}
		if (blinkOn)
		{
			g.setClip(11, 13, imgTime.getWidth() - timerBarX * 2, imgTime.getHeight());
			g.drawImage(imgTime, 11, 13, 0);
		}
	}

	public void drawFrameImage(Graphics g, Image img, int x, int y, int frameCount, int frameIndex) {
		g.setClip(x, y, img.getWidth() / frameCount, img.getHeight());
		g.drawImage(img, x - frameIndex * (img.getWidth() / frameCount), y, 0);
	}

	public void drawHintAnim(Graphics g, int[] animFrames) {
		if (bannerType > 0) {
			if (bannerFrame < animFrames.length - 1) {
				bannerFrame += 1;
			} else {
				if (((!level.actors[level.heroIndex].moving) && (MenuScreen.lastSelected != 3)) || ((!level.actors[level.heroIndex].moving) && (MenuScreen.lastSelected == 3) && (bannerType == 2))) {
					level.actors[level.heroIndex].moving = true;
				}
				bannerType = 0;
				bannerFrame = 0;
			}
		}
		if (bannerType == 1) {
			drawFrameImage(g, imgCity, 128 - imgCity.getWidth() / 5 >> 1, 128 - imgCity.getHeight() >> 1, 5, animFrames[bannerFrame]);
		} else if (bannerType == 2) {
			drawFrameImage(g, imgTimeSmall, 128 - imgTimeSmall.getWidth() / 4 >> 1, 128 - imgTimeSmall.getHeight() >> 1, 4, animFrames[bannerFrame]);
		}
	}

	public void drawTransition(Graphics g, boolean on) {
		if (on)
		{
			g.setClip(0, 0, 128, 128);
			g.drawImage(imgHints[0], 128 - imgHints[0].getWidth() >> 1, 128 - imgHints[0].getHeight() >> 1, 0);
			for (int i = 0; i < pieceCount; i++) {
				if (i % 2 == 0) {
					if (pieceX[i] > 128 - imgHints[2].getWidth() / 5 >> 1) {
						pieceX[i] -= (imgHints[2].getWidth() / 5 >> 2);
					}
				} else if (pieceX[i] < 128 - imgHints[2].getWidth() / 5 >> 1) {
					pieceX[i] += (imgHints[2].getWidth() / 5 >> 2);
				}
				if (!pieceDone[i]) {
					g.setClip(pieceX[i], 128 - imgHints[2].getHeight() >> 1, imgHints[2].getWidth() / 5, imgHints[2].getHeight());
					g.drawImage(imgHints[2], pieceX[i] - pieceFrame[i] * (imgHints[2].getWidth() / 5), 128 - imgHints[2].getHeight() >> 1, 0);
				}
			}
			if (!roundOver) {
				if (pieceIndex < pieceCount) {
					if (pieceX[pieceIndex] == 128 - imgHints[2].getWidth() / 5 >> 1) {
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
							dialogOpen = false;
							setPhase(2);
							timerBarX += 5;
							if (timerBarX > imgTime.getWidth() >> 1) {
								timerBarX = (imgTime.getWidth() >> 1);
							}
						}
						else
						{
							dialogOpen = false;
							setPhase(1);
							timerBarX = 0;
							blinkOn = true;
							setState(level.heroIndex, (byte)1);
							if (MenuScreen.lastSelected == 3) {
								failRound();
							}
						}
					}
				}
			}
			else if (pieceIndex < pieceCount) {
				if (pieceX[pieceIndex] == 128 - imgHints[2].getWidth() / 5 >> 1) {
					pieceDone[pieceIndex] = true;
					pieceIndex += 1;
					flashFrames = 1;
					hintTimer = 3;
					answerIndex = 1;
				}
			} else {
				waitTimer -= 1;
				if (waitTimer == 0) {
					dialogOpen = false;
					setPhase(1);
					timerBarX = 0;
				}
			}
			if (hintTimer > 0) {
				g.setClip(0, 0, 128, 128);
				g.setColor(1971015);
				g.fillRect(0, 34, 128, 12);
				canvas.spriteDrawer.drawText(g, GameStrings.answerLabels[answerIndex], 64, 34, 17);
				hintTimer -= 1;
			}
			g.setClip(128 - (imgHints[1].getWidth() >> 1) >> 1, 128 - imgHints[1].getHeight() >> 1, imgHints[1].getWidth() >> 1, imgHints[1].getHeight());
			g.drawImage(imgHints[1], (128 - (imgHints[1].getWidth() >> 1) >> 1) - flashFrames * (imgHints[1].getWidth() >> 1), 128 - imgHints[1].getHeight() >> 1, 0);
			if (flashFrames > 0) {
				flashFrames -= 1;
			}
		}
	}
	public void drawSprites(Graphics g)
	{
		g.setClip(0, 0, 128, 128);
		for (int i = 0; i < level.layerCount; i++) {
			for (int j = 0; j < level.depthCounts[i]; j++) {
				for (int attrIndex = 0; attrIndex < slotCounts[i][j]; attrIndex++)
				{
					if (level.actors[gridSlots[i][j][attrIndex]].visible)
					{
						if (level.actors[gridSlots[i][j][attrIndex]].animated) {
							level.actors[gridSlots[i][j][attrIndex]].draw(g, level.actors[gridSlots[i][j][attrIndex]].offsetX, level.actors[gridSlots[i][j][attrIndex]].offsetY);
						} else {
							drawHitEffect(g, level.actors[gridSlots[i][j][attrIndex]].offsetX, level.actors[gridSlots[i][j][attrIndex]].offsetY, gridSlots[i][j][attrIndex]);
						}
					}
				}
			}
		}
	}

	public void drawHitEffect(Graphics g, int x, int y, int index) {
		g.setClip(0, 0, 128, 128);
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

	public void checkCollision(int index)
	{
		if ((!levelDone) && (level.actors[level.heroIndex].moving) && (level.actors[level.heroIndex].state > 0))
		{
			int i = index;
			if ((i != level.heroIndex) && (level.actors[i].state > 0)) {
				resolveCollision(level.heroIndex, i);
			}
		}
	}

	public void resolveCollision(int a, int b)
	{
		if ((level.actors[b].kind == 1) || (level.actors[b].kind == 12) || (level.actors[b].kind == 13))
		{
			if (MathUtil.intersects(level.actors[a].getBounds(0), level.actors[b].getBounds(0)) > 0)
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
				level.actors[a].moving = false;
				if ((savedX != level.actors[a].offsetX) || (savedY != level.actors[a].offsetY))
				{
					if (stepMode > 0) {
						stepMode -= 1;
					}
					if (canvas.menuSel > 0) {
						canvas.menuSel -= 1;
					}
					canvas.soundPlayer.pendingLoops += 1;
					level.actors[b].hitEffect = true;
				}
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
				if (MenuScreen.lastSelected == 3)
				{
					level.actors[a].moving = false;
					keyFlags = 0;
					level.actors[a].demoStep += 1;
					stageTimer = 5;
				}
				else
				{
					stepMode = 0;
					levelDone = true;
					stageTimer = phaseLength;
					level.actors[a].moving = false;
					if (MenuScreen.lastSelected == 0) {
						canvas.dirtyFlag = true;
					}
				}
			}
		}
		else if (level.actors[b].kind == 8)
		{
			if (MathUtil.intersects(level.actors[a].getBounds(0), level.actors[b].getBounds(0)) > 0)
			{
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
				if (MathUtil.intersects(level.actors[level.heroIndex].getBounds(0), level.actors[level.goalIndex].getBounds(0)) > 0)
				{
					stepMode = 0;
					levelDone = true;
					stageTimer = phaseLength;
					level.actors[a].moving = false;
					if (MenuScreen.lastSelected == 0) {
						canvas.dirtyFlag = true;
					}
				}
			}
		}
		else if ((level.actors[b].kind == 9) && (level.actors[b].state == 2))
		{
			if (MathUtil.intersects(level.actors[a].getBounds(0), level.actors[b].getBounds(0)) > 0)
			{
				setState(b, (byte)3);
				level.actors[b].kind = 1;
			}
		}
		else if ((level.actors[b].kind == 11) && (level.actors[b].state == 1))
		{
			if (MathUtil.intersects(level.actors[a].getBounds(0), level.actors[b].getBounds(0)) > 0)
			{
				setState(b, (byte)2);
				setState(a, (byte)2);
				stepMode = 5;
				bannerType = 1;
				if (MenuScreen.lastSelected != 3) {
					level.actors[a].moving = false;
				}
			}
		}
		else if ((level.actors[b].kind == 10) && (level.actors[b].state == 1))
		{
			if (MathUtil.intersects(level.actors[a].getBounds(0), level.actors[b].getBounds(0)) > 0)
			{
				setState(b, (byte)2);
				level.actors[a].moving = false;
				dialogOpen = true;
				pieceIndex = 0;
				pendingAnswer = -1;
				flashFrames = 0;
				waitTimer = 5;
				hintTimer = 0;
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
				int space = 64 / imgHints[2].getWidth();
				for (int i = 0; i < pieceCount; i++) {
					pieceDone[i] = false;
					pieceFrame[i] = MathUtil.randomInt(3);
					pieceFrame[i] += 1;
					if (i % 2 == 0) {
						pieceX[i] = (128 - imgHints[2].getWidth() / 5 >> 1) + (space + 1) * imgHints[2].getWidth() + 0 * imgHints[2].getWidth() / 5 + i * spacing * (imgHints[2].getWidth() / 5 >> 1);
					} else {
						pieceX[i] = (128 - imgHints[2].getWidth() / 5 >> 1) - (space + 1) * imgHints[2].getWidth() - 0 * (imgHints[2].getWidth() / 5 >> 1) - i * spacing * (imgHints[2].getWidth() / 5 >> 1);
					}
				}
			}
		}
		else if ((level.actors[b].kind == 17) && (MathUtil.intersects(level.actors[a].getBounds(0), level.actors[b].getBounds(0)) > 0))
		{
			bannerType = 2;
			setState(b, (byte)0);
			timerBarX -= 5;
			if (timerBarX < 0) {
				timerBarX = 0;
			}
			level.actors[a].moving = false;
			blinkOn = true;
		}
	}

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
			if ((savedX != level.actors[a].offsetX) || (savedY != level.actors[a].offsetY))
			{
				if (stepMode > 0) {
					stepMode -= 1;
				}
				if (canvas.menuSel > 0) {
					canvas.menuSel -= 1;
				}
			}
			level.actors[a].moving = false;
		}
	}
}
