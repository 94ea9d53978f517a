public final class LevelData {
    private int stateCount;
    private short[] stateList;
    public int[] actorOrder;
    public int tileShiftY;
    public SceneLoader tileMap;
    public int tileShift, mapWidth, mapHeight, actorCount;
    public Sprite[] actors;
    public int sortThreshold;
    public int sortMode;
    public int chestIndex;
    public int exitIndex;
    public int altarIndex;
    public int attributeCount;
    public int enemyIndex;
    public Map randomSource;

    public LevelData() {
        this.exitIndex = -1;
        this.enemyIndex = -1;
        this.altarIndex = -1;
        this.chestIndex = -1;
        if (this.tileMap == null) {
            this.tileMap = new SceneLoader(this);
        }
        if (this.randomSource == null) {
            this.randomSource = new Map();
        }
    }

    private void addState(short n) {
        int i = 0;
        if (this.stateCount != 0) {
            while (n != this.stateList[i]) {
                ++i;
                if (i == this.stateCount) {
                    break;
                }
            }
            if (i == this.stateCount) {
                if (this.stateCount == this.stateList.length) {
                    final short[] stateList = this.stateList;
                    this.stateList = new short[this.stateCount + 1];
                    for (int j = 0; j < this.stateCount; ++j) {
                        this.stateList[j] = stateList[j];
                    }
                    final Object o = null;
                }
                this.stateList[this.stateCount] = n;
                ++this.stateCount;
            }
        } else {
            this.stateList[this.stateCount] = n;
            ++this.stateCount;
        }
    }

    public void reset() {
        this.actors = null;
        this.actorOrder = null;
        if (this.tileMap != null) {
            this.tileMap.releaseAll();
        }
        if (this.randomSource != null) {
            this.randomSource.release();
        }
    }

    public void load(String fileName) {
        this.tileMap.load(fileName);
        this.stateCount = 0;
        this.stateList = new short[this.tileMap.spriteCount];
        this.build();
    }

    // Shortens a move of n2 pixels in direction n (0 up, 1 right, 2 down, 3 left)
    // so that the box does not enter a blocking tile.
    public int clampDistance(final int[] array, final int n, int n2) {
        if (array == null) {
            return n2;
        }
        int n3 = n2;
        int n4;
        int n5;
        int n6;
        int n7;
        switch (n) {
            case 0: {
                n4 = array[0];
                n5 = array[0] + array[2];
                n6 = array[1] - n2;
                n7 = array[1];
                break;
            }
            case 1: {
                n4 = array[0] + array[2];
                n5 = array[0] + array[2] + n2;
                n6 = array[1];
                n7 = array[1] + array[3];
                break;
            }
            case 2: {
                n4 = array[0];
                n5 = array[0] + array[2];
                n6 = array[1] + array[3];
                n7 = array[1] + array[3] + n2;
                break;
            }
            case 3: {
                n4 = array[0] - n2;
                n5 = array[0];
                n6 = array[1];
                n7 = array[1] + array[3];
                break;
            }
            default: {
                return n2;
            }
        }
        for (int n8 = n4 >> this.tileShift; n8 <= n5 - 1 >> this.tileShift; ++n8) {
            for (int n9 = n6 >> this.tileShiftY; n9 <= n7 - 1 >> this.tileShiftY; ++n9) {
                if (this.tileMap.getCell(n8, n9) == 1 || this.tileMap.getCell(n8, n9) == 2) {
                    switch (n) {
                        case 0:
                            n3 = Math.min(n3, n2 - ((n9 + 1 << this.tileShiftY) - n6));
                            break;
                        case 1:
                            n3 = Math.min(n3, n2 - (n5 - (n8 << this.tileShift)));
                            break;
                        case 2:
                            n3 = Math.min(n3, n2 - (n7 - (n9 << this.tileShiftY)));
                            break;
                        case 3:
                            n3 = Math.min(n3, n2 - ((n8 + 1 << this.tileShift) - n4));
                            break;
                    }
                }
            }
        }
        return n3;
    }

    private void build() {
        this.actorCount = 0;
        this.actors = new Sprite[this.tileMap.spriteCount];
        this.actorOrder = new int[this.attributeCount];
        for (int i = 0; i < this.attributeCount; ++i) {
            this.actorOrder[i] = 0;
        }
        for (int j = 0; j < this.tileMap.spriteCount; ++j) {
            this.actors[this.actorCount] = new Sprite(this.tileMap.resClasses[j]);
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
            this.addState(this.tileMap.resClasses[j]);
            for (int k = 0; k < this.tileMap.spriteFrames[j]; ++k) {
                this.applyAttribute(j, k);
            }
            if (this.actors[this.actorCount].animFrame0 >= this.actorOrder[this.actors[this.actorCount].animCounter]) {
                this.actorOrder[this.actors[this.actorCount].animCounter] = this.actors[this.actorCount].animFrame0 + 1;
            }
            ++this.actorCount;
        }
        this.tileMap.releaseTables();
        this.randomSource.load(this.stateCount, this.stateList);
        for (int l = 0; l < this.actorCount; ++l) {
            this.actors[l].setMap(this.randomSource);
        }
        this.sortActors();
    }

    private void sortActors() {
        if (this.sortMode >= this.sortThreshold) {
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
        for (int n = 0; n < this.actorCount; ++n) {
            if (this.actors[n].kind == 0) {
                this.exitIndex = n;
                this.actors[n].visible = false;
                this.actors[n].flipped = true;
            } else if (this.actors[n].kind == 8 || this.actors[n].kind == 9 || this.actors[n].kind == 6 || this.actors[n].kind == 7 || (this.actors[n].kind > 9 && this.actors[n].kind < 18)) {
                this.actors[n].flipped = true;
                if (this.actors[n].kind == 6) {
                    this.chestIndex = n;
                }
                if (this.actors[n].kind == 7) {
                    this.enemyIndex = n;
                }
                if (this.actors[n].kind == 10) {
                    this.altarIndex = n;
                }
            }
            if (this.actors[n].kind == 2 || this.actors[n].kind == 1) {
                this.actors[n].zOrder = n + 20;
                this.actors[n].layer = this.actors[n].zOrder;
            }
        }
    }

    private void applyAttribute(final int n, final int n2) {
        switch (this.tileMap.actionArgs[n][n2]) {
            case -17003: {
                this.actors[this.actorCount].groupId = this.tileMap.actionBytes[n][n2];
                break;
            }
            case -13141: {
                this.actors[this.actorCount].animFrame0 = this.tileMap.actionBytes[n][n2];
                break;
            }
            case -5141: {
                this.actors[this.actorCount].direction = this.tileMap.actionBytes[n][n2];
                break;
            }
        }
    }
}
