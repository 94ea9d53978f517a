/**
 * Loads a level through its SceneLoader, turns each sprite record into a Sprite, and prepares the
 * shared animation Map. load must run first: it reads the scene, then build creates the actors,
 * remaps kind codes, gathers the distinct type codes for Map.load, and binds every actor to the
 * map, which also places it at its spawn point. sortActors then orders the actors and records the
 * hero, start, goal and altar indices. clampDistance answers collision queries against the tile
 * grid, and reset drops the per-level arrays and releases the contents of the loader and map.
 */
public final class LevelData {
    private int typeCount;
    /**
     * Distinct raw type codes gathered by build, in first-seen order; only the first typeCount
     * entries are valid.
     */
    private short[] typeList;
    /**
     * Per layer, one more than the highest depth seen on an actor in that layer, or 0 if none;
     * filled by build.
     */
    public int[] depthCounts;
    public int tileShiftY;
    public SceneLoader tileMap;
    public int tileShift, tileWidth, tileHeight, actorCount;
    public Sprite[] actors;
    public int mapRows;
    public int mapCols;
    /**
     * Actor indices set by sortActors after sorting; -1 means no actor of that kind was found.
     */
    public int startIndex;
    public int heroIndex;
    public int altarIndex;
    public int layerCount;
    public int goalIndex;
    public Map animations;

    public LevelData() {
        this.heroIndex = -1;
        this.goalIndex = -1;
        this.altarIndex = -1;
        this.startIndex = -1;
        // In a fresh object these fields are always null, so the loader and animation map are
        // created once here and reused by every later load.
        if (this.tileMap == null) {
            this.tileMap = new SceneLoader(this);
        }
        if (this.animations == null) {
            this.animations = new Map();
        }
    }

    /**
     * A linear search keeps each code once; a new code is appended, and the array grows by one
     * slot when it is full.
     */
    private void addType(short type) {
        int i = 0;
        if (this.typeCount != 0) {
            while (type != this.typeList[i]) {
                ++i;
                if (i == this.typeCount) {
                    break;
                }
            }
            if (i == this.typeCount) {
                if (this.typeCount == this.typeList.length) {
                    final short[] typeList = this.typeList;
                    this.typeList = new short[this.typeCount + 1];
                    for (int j = 0; j < this.typeCount; ++j) {
                        this.typeList[j] = typeList[j];
                    }
                }
                this.typeList[this.typeCount] = type;
                ++this.typeCount;
            }
        } else {
            // The first code goes straight into slot 0, which needs typeList to have at least one
            // slot; build only calls this while iterating over a positive sprite count.
            this.typeList[this.typeCount] = type;
            ++this.typeCount;
        }
    }

    /**
     * The tileMap and animations objects themselves are kept, with only their contents released,
     * because load reuses both; the index fields are left unchanged.
     */
    public void reset() {
        this.actors = null;
        this.depthCounts = null;
        if (this.tileMap != null) {
            this.tileMap.releaseAll();
        }
        if (this.animations != null) {
            this.animations.release();
        }
    }

    /**
     * The type list is sized to the sprite count that tileMap.load has just read, an upper bound
     * on distinct types, so this order of calls matters.
     */
    public void load(String fileName) {
        this.tileMap.load(fileName);
        this.typeCount = 0;
        this.typeList = new short[this.tileMap.spriteCount];
        this.build();
    }

    // Shortens a move of distance pixels in direction dir (0 up, 1 right, 2 down, 3 left)
    // so that the box does not enter a blocking tile.
    public int clampDistance(final int[] box, final int dir, int distance) {
        // box is [x, y, width, height]; a null box or an unknown direction leaves the distance
        // unchanged.
        if (box == null) {
            return distance;
        }
        int result = distance;
        int left;
        int right;
        int top;
        int bottom;
        // Builds the strip the box would sweep: a band distance pixels deep just beyond the
        // leading edge, spanning the box along the other axis.
        switch (dir) {
            case 0: {
                left = box[0];
                right = box[0] + box[2];
                top = box[1] - distance;
                bottom = box[1];
                break;
            }
            case 1: {
                left = box[0] + box[2];
                right = box[0] + box[2] + distance;
                top = box[1];
                bottom = box[1] + box[3];
                break;
            }
            case 2: {
                left = box[0];
                right = box[0] + box[2];
                top = box[1] + box[3];
                bottom = box[1] + box[3] + distance;
                break;
            }
            case 3: {
                left = box[0] - distance;
                right = box[0];
                top = box[1];
                bottom = box[1] + box[3];
                break;
            }
            default: {
                return distance;
            }
        }
        // Right and bottom are exclusive, hence the -1 before shifting into tile units; every tile
        // the strip touches is checked, and cell values 1 and 2 block.
        for (int col = left >> this.tileShift; col <= right - 1 >> this.tileShift; ++col) {
            for (int row = top >> this.tileShiftY; row <= bottom - 1 >> this.tileShiftY; ++row) {
                if (this.tileMap.getCell(col, row) == 1 || this.tileMap.getCell(col, row) == 2) {
                    // Each blocking tile cuts the move so it ends at that tile's near edge, and
                    // the smallest cut wins. For dir 1 with 8-pixel tiles (tileShift 3), a box at
                    // x 10 with width 4 and distance 5 gives a strip 14..19 over columns 1 and 2;
                    // if column 2 blocks, the result is 5 - (19 - 16) = 2.
                    switch (dir) {
                        case 0:
                            result = Math.min(result, distance - ((row + 1 << this.tileShiftY) - top));
                            break;
                        case 1:
                            result = Math.min(result, distance - (right - (col << this.tileShift)));
                            break;
                        case 2:
                            result = Math.min(result, distance - (bottom - (row << this.tileShiftY)));
                            break;
                        case 3:
                            result = Math.min(result, distance - ((col + 1 << this.tileShift) - left));
                            break;
                    }
                }
            }
        }
        // Can be negative when the leading edge already lies inside a blocking tile: in that
        // example, a blocking column 1 gives 5 - (19 - 8) = -6.
        return result;
    }

    /**
     * Reads the loader's per-sprite tables, which releaseTables frees once every actor is built,
     * so it only works right after tileMap.load.
     */
    private void build() {
        this.actorCount = 0;
        this.actors = new Sprite[this.tileMap.spriteCount];
        this.depthCounts = new int[this.layerCount];
        for (int i = 0; i < this.layerCount; ++i) {
            this.depthCounts[i] = 0;
        }
        for (int j = 0; j < this.tileMap.spriteCount; ++j) {
            this.actors[this.actorCount] = new Sprite(this.tileMap.resClasses[j]);
            // kind starts as the raw class code, also kept in kindCode; codes 2 to 5 collapse to
            // kind 2 with the raw code kept in subKind, and 18 to 20 collapse to kind 8.
            this.actors[this.actorCount].kind = (byte)this.tileMap.resClasses[j];
            this.actors[this.actorCount].kindCode = this.actors[this.actorCount].kind;
            this.actors[this.actorCount].spawnX = this.tileMap.spriteX[j];
            this.actors[this.actorCount].spawnY = this.tileMap.spriteY[j];
            if (this.actors[this.actorCount].kind > 1 && this.actors[this.actorCount].kind < 6) {
                this.actors[this.actorCount].subKind = this.actors[this.actorCount].kind;
                this.actors[this.actorCount].kind = 2;
            }
            if (this.actors[this.actorCount].kind > 17 && this.actors[this.actorCount].kind < 21) {
                this.actors[this.actorCount].kind = 8;
            }
            // The raw class code, not the collapsed kind, is registered, so each of codes 2 to 5
            // keeps its own animation type.
            this.addType(this.tileMap.resClasses[j]);
            for (int k = 0; k < this.tileMap.actionCounts[j]; ++k) {
                this.applyAttribute(j, k);
            }
            // Attributes are applied first so depth is final before the per-layer maximum is
            // updated.
            if (this.actors[this.actorCount].depth >= this.depthCounts[this.actors[this.actorCount].layerIndex]) {
                this.depthCounts[this.actors[this.actorCount].layerIndex] = this.actors[this.actorCount].depth + 1;
            }
            ++this.actorCount;
        }
        this.tileMap.releaseTables();
        // Animations load only after every type code is gathered; setMap then calls Sprite.reset,
        // which copies the spawn point into offsetX and offsetY, so sorting must come after this.
        this.animations.load(this.typeCount, this.typeList);
        for (int l = 0; l < this.actorCount; ++l) {
            this.actors[l].setMap(this.animations);
        }
        this.sortActors();
    }

    /**
     * Exchange sort, ascending along the map's longer axis (x when columns are at least as many as
     * rows, otherwise y); it is not stable, so actors at equal positions may change order.
     */
    private void sortActors() {
        if (this.mapCols >= this.mapRows) {
            for (int i = 0; i < this.actorCount - 1; ++i) {
                for (int j = i + 1; j < this.actorCount; ++j) {
                    if (this.actors[i].offsetX > this.actors[j].offsetX) {
                        final Sprite sprite = this.actors[i];
                        this.actors[i] = this.actors[j];
                        this.actors[j] = sprite;
                    }
                }
            }
        } else {
            for (int k = 0; k < this.actorCount - 1; ++k) {
                for (int l = k + 1; l < this.actorCount; ++l) {
                    if (this.actors[k].offsetY > this.actors[l].offsetY) {
                        final Sprite sprite2 = this.actors[k];
                        this.actors[k] = this.actors[l];
                        this.actors[l] = sprite2;
                    }
                }
            }
        }
        // Indices are taken after sorting so they match final positions; if several actors share a
        // kind, the last one wins.
        for (int n = 0; n < this.actorCount; ++n) {
            if (this.actors[n].kind == 0) {
                this.heroIndex = n;
                this.actors[n].visible = false;
                this.actors[n].animated = true;
            } else if (this.actors[n].kind == 8 || this.actors[n].kind == 9 || this.actors[n].kind == 6 || this.actors[n].kind == 7 || (this.actors[n].kind > 9 && this.actors[n].kind < 18)) {
                this.actors[n].animated = true;
                if (this.actors[n].kind == 6) {
                    this.startIndex = n;
                }
                if (this.actors[n].kind == 7) {
                    this.goalIndex = n;
                }
                if (this.actors[n].kind == 10) {
                    this.altarIndex = n;
                }
            }
            // Kinds 1 and 2 get a draw order of 20 plus their sorted index, copied into layer.
            if (this.actors[n].kind == 2 || this.actors[n].kind == 1) {
                this.actors[n].zOrder = n + 20;
                this.actors[n].layer = this.actors[n].zOrder;
            }
        }
    }

    /**
     * Writes one attribute byte into the actor being built at actorCount, so it must run before
     * actorCount is incremented; unknown attribute codes are ignored.
     */
    private void applyAttribute(final int sprite, final int attribute) {
        switch (this.tileMap.actionArgs[sprite][attribute]) {
            case GameTables.startStateAttribute: {
                this.actors[this.actorCount].startState = this.tileMap.actionBytes[sprite][attribute];
                break;
            }
            case GameTables.depthAttribute: {
                this.actors[this.actorCount].depth = this.tileMap.actionBytes[sprite][attribute];
                break;
            }
            case GameTables.linkAttribute: {
                this.actors[this.actorCount].linkId = this.tileMap.actionBytes[sprite][attribute];
                break;
            }
        }
    }
}
