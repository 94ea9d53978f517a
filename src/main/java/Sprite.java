/*
 * Holds one actor's position, state and animation playback, with animation data read from a shared
 * Map attached by setMap. setMap resolves the type to an index and calls reset, which moves the
 * actor to its spawn point and starts the action equal to its start state; setAction and setType
 * reload the frame delay and frame count from the map. update advances the frame clock once per
 * call and, at the end of each cycle, applies transitions that depend on kind and state, some of
 * which write LevelScene's iris values. A negative state freezes update and makes draw skip the
 * sprite.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite {
    private int unusedIndex;
    Map map;
    public byte layerIndex;
    public boolean active;
    public int zOrder;
    public boolean moving;
    public int targetX;
    public boolean animated;
    public byte kind;
    public byte lastDirection;
    public int offsetX;
    public int moveDelay;
    public short speed;
    public int action;
    public int hitFrame;
    public int offsetY;
    public byte hitPoints;
    public byte subKind;
    public short ticksPerFrame;
    public short type, tickCounter, frame;
    protected int actionIndex, typeIndex;
    public int startAction;
    public int targetY;
    public byte linkId, startState, state;
    public int scratchA;
    public boolean visible;
    /**
     * A reused buffer returned by getBounds; each call overwrites it.
     */
    protected int[] bounds;
    public int demoStep;
    public byte kindCode;
    public byte depth;
    public int spawnX;
    public int framesPerCycle;
    public int scratchC;
    public int layer;
    public boolean hitEffect;
    public int spawnY;

    /**
     * setMap must run before draw, getBounds or update, because they read map data and the frame
     * delay that setAction caches.
     */
    public Sprite(short type) {
        this.type = type;
        this.tickCounter = 0;
        this.frame = 0;
        this.visible = true;
        this.depth = 0;
        this.layerIndex = 0;
        this.startState = 0;
        this.lastDirection = -1;
        this.bounds = new int[4];
        this.moving = false;
        this.active = false;
        this.linkId = -1;
        this.moveDelay = 0;
        this.hitFrame = 0;
        this.animated = false;
        this.zOrder = 0;
        this.layer = 0;
        this.scratchA = 0;
        this.demoStep = 0;
        this.scratchC = 0;
        this.hitEffect = false;
    }

    public void release() {
        this.map = null;
        this.bounds = null;
    }

    /**
     * A type of -1 stores the map but skips the index lookup and reset.
     */
    public void setMap(Map map) {
        this.map = map;
        if (this.type == -1) {
            return;
        }
        this.typeIndex = map.indexOf(this.type);
        this.reset();
    }

    /**
     * Restarts the clock at frame 0 and caches the frame delay and frame count that update relies
     * on.
     */
    public void setAction(int action) {
        this.action = action;
        this.tickCounter = 0;
        this.frame = 0;
        this.actionIndex = this.map.getActionIndex(this.typeIndex, this.action);
        this.ticksPerFrame = this.map.getFrameDelay(this.typeIndex, this.actionIndex);
        this.framesPerCycle = this.map.getFrameCount(this.typeIndex, this.actionIndex);
    }

    /**
     * The box is offset by the sprite position. When width or height is 0, the point moves to the
     * middle of the other dimension: width 0 and height 10 at y 5 becomes y 10.
     */
    public int[] getBounds(int box) {
        this.bounds[0] = this.offsetX + this.map.getBoxX(this.typeIndex, this.actionIndex, this.frame, box);
        this.bounds[1] = this.offsetY + this.map.getBoxY(this.typeIndex, this.actionIndex, this.frame, box);
        this.bounds[2] = this.map.getBoxWidth(this.typeIndex, this.actionIndex, this.frame, box);
        this.bounds[3] = this.map.getBoxHeight(this.typeIndex, this.actionIndex, this.frame, box);
        if (this.bounds[2] == 0 || this.bounds[3] == 0) {
            this.bounds[0] += this.bounds[2] >> 1;
            this.bounds[1] += this.bounds[3] >> 1;
        }
        return this.bounds;
    }

    public int getBoxWidth() {
        return this.map.getBoxWidth(this.typeIndex, this.actionIndex, this.frame, 0);
    }

    public int getBoxHeight() {
        return this.map.getBoxHeight(this.typeIndex, this.actionIndex, this.frame, 0);
    }

    public void draw(Graphics graphics, int x, int y) {
        if (this.state < 0) {
            return;
        }
        this.map.drawFrame(graphics, x, y, this.typeIndex, this.actionIndex, this.frame);
    }

    /**
     * Keeps the current action, tick counter and frame and only re-resolves their data for the new
     * type; without a map, it just stores the type.
     */
    public void setType(short type) {
        this.type = type;
        if (this.map != null) {
            this.typeIndex = this.map.indexOf(this.type);
            this.actionIndex = this.map.getActionIndex(this.typeIndex, this.action);
            this.ticksPerFrame = this.map.getFrameDelay(this.typeIndex, this.actionIndex);
            this.framesPerCycle = this.map.getFrameCount(this.typeIndex, this.actionIndex);
        }
    }

    /**
     * The start action equals the start state, because normalizeValue returns its argument for
     * every input.
     */
    public void reset() {
        this.offsetX = this.spawnX;
        this.offsetY = this.spawnY;
        this.state = this.startState;
        this.startAction = this.normalizeValue(this.startState);
        this.setAction(this.startAction);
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
        // The frame is elapsed ticks divided by the frame delay, so a delay of 0 from the map
        // would throw.
        this.frame = (byte)(this.tickCounter / this.ticksPerFrame);
        // At the end of a cycle, the clock wraps to frame 0, then the transition for this kind and
        // state, if any, is applied.
        if (this.frame >= this.framesPerCycle) {
            this.tickCounter = 0;
            this.frame = 0;
            // In state 3, kind 1 restarts action 1 every cycle without leaving state 3.
            if (this.state == 3) {
                if (this.kind == 1) {
                    this.setAction(1);
                }
            } else if ((this.kind == 11 || this.kind == 13 || this.kind == 10) && this.state == 2) {
                this.setAction(0);
                this.state = 0;
            } else if (this.kind == 6 && this.state == 2) {
                this.setAction(0);
                this.state = 0;
                this.animated = false;
                // The iris target is a third of the larger distance to a horizontal screen edge
                // plus 6, rounded down to a multiple of 3. On a screen 128 wide, offsetX 20 gives
                // 108/3 + 6 = 42, and offsetX 100 gives 33 + 6 = 39.
                if (KeyMapper.SCREEN_WIDTH - this.offsetX > this.offsetX) {
                    LevelScene.irisTarget = (KeyMapper.SCREEN_WIDTH - this.offsetX) / 3 + 6;
                } else {
                    LevelScene.irisTarget = this.offsetX / 3 + 6;
                }
                LevelScene.irisTarget -= LevelScene.irisTarget % 3;
                LevelScene.irisOpen = LevelScene.irisTarget;
            } else if (this.kind == 0 && (this.state == 4 || this.state == 6 || this.state == 8 || this.state == 10)) {
                this.setAction(1);
                this.state = 1;
            }
        }
    }
}
