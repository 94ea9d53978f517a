import javax.microedition.lcdui.Graphics;

public class Sprite {
    private int unusedIndex;
    Map map;
    public byte layerIndex;
    public boolean active;
    public int zOrder;
    public boolean blocked;
    public int targetX;
    public boolean flipped;
    public byte kind;
    public byte lastDirection;
    public int offsetX;
    public int moveDelay;
    public short speed;
    public int startPosition;
    public int moveCount;
    public int offsetY;
    public byte hitPoints;
    public byte subKind;
    public short ticksPerFrame;
    public short initialState, tickCounter, frame;
    protected int tileIndex, mapIndex;
    public int pathStep;
    public int targetY;
    public byte linkId, startState, state;
    public int scratchA;
    public boolean visible;
    protected int[] bounds;
    public int scratchB;
    public byte kindCode;
    public byte depth;
    public int spawnX;
    public int framesPerCycle;
    public int scratchC;
    public int layer;
    public boolean dirty;
    public int spawnY;

    public Sprite(short n) {
        this.initialState = n;
        this.tickCounter = 0;
        this.frame = 0;
        this.visible = true;
        this.depth = 0;
        this.layerIndex = 0;
        this.startState = 0;
        this.lastDirection = -1;
        this.bounds = new int[4];
        this.blocked = false;
        this.active = false;
        this.linkId = -1;
        this.moveDelay = 0;
        this.moveCount = 0;
        this.flipped = false;
        this.zOrder = 0;
        this.layer = 0;
        this.scratchA = 0;
        this.scratchB = 0;
        this.scratchC = 0;
        this.dirty = false;
    }

    public void release() {
        this.map = null;
        this.bounds = null;
    }

    public void setMap(Map map) {
        this.map = map;
        if (this.initialState == -1) {
            return;
        }
        this.mapIndex = map.indexOf(this.initialState);
        this.refreshLayout();
    }

    public void setFrameTiles(int n) {
        this.startPosition = n;
        this.tickCounter = 0;
        this.frame = 0;
        this.tileIndex = this.map.getActionIndex(this.mapIndex, this.startPosition);
        this.ticksPerFrame = this.map.getFrameDelay(this.mapIndex, this.tileIndex);
        this.framesPerCycle = this.map.getFrameCount(this.mapIndex, this.tileIndex);
    }

    public int[] getBounds(int n) {
        this.bounds[0] = this.offsetX + this.map.getBoxX(this.mapIndex, this.tileIndex, this.frame, n);
        this.bounds[1] = this.offsetY + this.map.getBoxY(this.mapIndex, this.tileIndex, this.frame, n);
        this.bounds[2] = this.map.getBoxWidth(this.mapIndex, this.tileIndex, this.frame, n);
        this.bounds[3] = this.map.getBoxHeight(this.mapIndex, this.tileIndex, this.frame, n);
        if (this.bounds[2] == 0 || this.bounds[3] == 0) {
            this.bounds[0] += this.bounds[2] >> 1;
            this.bounds[1] += this.bounds[3] >> 1;
        }
        return this.bounds;
    }

    public int getTileX() {
        return this.map.getBoxWidth(this.mapIndex, this.tileIndex, this.frame, 0);
    }

    public int getTileY() {
        return this.map.getBoxHeight(this.mapIndex, this.tileIndex, this.frame, 0);
    }

    public void draw(Graphics graphics, int n, int numberBuffer) {
        if (this.state < 0) {
            return;
        }
        this.map.drawFrame(graphics, n, numberBuffer, this.mapIndex, this.tileIndex, this.frame);
    }

    public void setState(short n) {
        this.initialState = n;
        if (this.map != null) {
            this.mapIndex = this.map.indexOf(this.initialState);
            this.tileIndex = this.map.getActionIndex(this.mapIndex, this.startPosition);
            this.ticksPerFrame = this.map.getFrameDelay(this.mapIndex, this.tileIndex);
            this.framesPerCycle = this.map.getFrameCount(this.mapIndex, this.tileIndex);
        }
    }

    public void refreshLayout() {
        this.offsetX = this.spawnX;
        this.offsetY = this.spawnY;
        this.state = this.startState;
        this.pathStep = this.normalizeValue(this.startState);
        this.setFrameTiles(this.pathStep);
    }

    private int normalizeValue(int n) {
        if (n == 0) {
            return 0;
        }
        if (n == 1) {
            return 1;
        }
        return n;
    }

    public void update() {
        if (this.state < 0) {
            return;
        }
        ++this.tickCounter;
        this.frame = (byte)(this.tickCounter / this.ticksPerFrame);
        if (this.frame >= this.framesPerCycle) {
            this.tickCounter = 0;
            this.frame = 0;
            if (this.state == 3) {
                if (this.kind == 1) {
                    this.setFrameTiles(1);
                }
            } else if ((this.kind == 11 || this.kind == 13 || this.kind == 10) && this.state == 2) {
                this.setFrameTiles(0);
                this.state = 0;
            } else if (this.kind == 6 && this.state == 2) {
                this.setFrameTiles(0);
                this.state = 0;
                this.flipped = false;
                if (128 - this.offsetX > this.offsetX) {
                    LevelScene.slideMark = (128 - this.offsetX) / 3 + 6;
                } else {
                    LevelScene.slideMark = this.offsetX / 3 + 6;
                }
                LevelScene.slideMark -= LevelScene.slideMark % 3;
                LevelScene.tileSizeCopy = LevelScene.slideMark;
            } else if (this.kind == 0 && (this.state == 4 || this.state == 6 || this.state == 8 || this.state == 10)) {
                this.setFrameTiles(1);
                this.state = 1;
            }
        }
    }
}
