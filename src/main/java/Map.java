/*
 * Loads the sprite animations of a level's types and answers frame, box and drawing queries on
 * them. load reads one text file per type, splits it into whitespace tokens and fills five
 * parallel arrays indexed by type index. indexOf turns a type id into that index and
 * getActionIndex turns an action number into an action index, and these two indexes select the
 * frame data the other getters and drawFrame read. Each frame is a run of ten shorts in one flat
 * array per action. release drops all the arrays, so load must run again before any other call.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The animations of the sprite types of one level, read from /map/<name>.txt:
// the image name and the action count, then for each action its name, frame delay
// and frame count, and for each frame ten numbers: the image region (x, y, width, height),
// where it is drawn relative to the sprite (x, y) and its collision box (x, y, width, height).
public final class Map {
    private short[] types;
    private Image[] images;
    private String[][] actionNames;
    private short[][] frameDelays;
    private short[][][] frames;

    /**
     * Takes the first count entries of types, so types must hold at least count of them; each
     * entry's file name comes from GameTables.mapNames[types[i]].
     */
    public void load(int count, short[] types) {
        this.types = new short[count];
        this.images = new Image[count];
        this.actionNames = new String[count][];
        this.frameDelays = new short[count][];
        this.frames = new short[count][][];
        for (int i = 0; i < count; ++i) {
            this.types[i] = types[i];
            String[] tokens = this.readTokens("/map/" + GameTables.mapNames[types[i]] + ".txt");
            this.images[i] = GameCanvas.resourceLoader.loadImage(tokens[0]);
            int actions = Integer.parseInt(tokens[1]);
            this.actionNames[i] = new String[actions];
            this.frameDelays[i] = new short[actions];
            this.frames[i] = new short[actions][];
            // Token 0 is the image name and token 1 is the action count, so action data starts at
            // token 2 and t walks on through it.
            int t = 2;
            for (int j = 0; j < actions; ++j) {
                this.actionNames[i][j] = tokens[t++];
                this.frameDelays[i][j] = Short.parseShort(tokens[t++]);
                // Each frame takes ten shorts, so a frame count of 3 gives an array of 30.
                this.frames[i][j] = new short[Integer.parseInt(tokens[t++]) * 10];
                for (int k = 0; k < this.frames[i][j].length; ++k) {
                    this.frames[i][j][k] = Short.parseShort(tokens[t++]);
                }
            }
        }
    }

    /**
     * Reads the resource byte by byte as chars, then splits it at every char up to space, which
     * covers whitespace and control chars; if reading fails, a message is printed and every token
     * stays null.
     */
    private String[] readTokens(String name) {
        StringBuffer text = new StringBuffer();
        try {
            InputStream in = this.getClass().getResourceAsStream(name);
            int c;
            while ((c = in.read()) != -1) {
                text.append((char) c);
            }
            in.close();
        } catch (Exception e) {
            System.out.println(name + " not exist!");
        }
        String data = text.toString();
        int count = 0;
        // A token needs one char and the next needs a separator first, so length / 2 + 1 slots are
        // enough: "a b c" has 5 chars, 3 slots and 3 tokens; unused slots stay null.
        String[] tokens = new String[data.length() / 2 + 1];
        int start = -1;
        // i runs one past the end so a token that reaches the end of the text is still closed, at
        // i == length.
        for (int i = 0; i <= data.length(); ++i) {
            if (i == data.length() || data.charAt(i) <= ' ') {
                if (start >= 0) {
                    tokens[count++] = data.substring(start, i);
                    start = -1;
                }
            } else if (start < 0) {
                start = i;
            }
        }
        return tokens;
    }

    /**
     * After this, every method but load reads a null array.
     */
    public void release() {
        this.types = null;
        this.images = null;
        this.actionNames = null;
        this.frameDelays = null;
        this.frames = null;
    }

    /**
     * Linear search over the loaded types; returns -1 when the type was not loaded.
     */
    public int indexOf(short type) {
        for (int i = 0; i < this.types.length; ++i) {
            if (this.types[i] == type) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Matches by name against GameTables.actionNames[action]; returns -1 when the type has no such
     * action.
     */
    public int getActionIndex(int typeIndex, int action) {
        for (int i = 0; i < this.actionNames[typeIndex].length; ++i) {
            if (this.actionNames[typeIndex][i].equals(GameTables.actionNames[action])) {
                return i;
            }
        }
        return -1;
    }

    public short getFrameDelay(int typeIndex, int actionIndex) {
        return this.frameDelays[typeIndex][actionIndex];
    }

    public int getFrameCount(int typeIndex, int actionIndex) {
        return this.frames[typeIndex][actionIndex].length / 10;
    }

    /**
     * The box argument does not affect the result: fields 6 to 9 of the frame hold its box x, y,
     * width and height.
     */
    public int getBoxX(int typeIndex, int actionIndex, int frame, int box) {
        return this.frames[typeIndex][actionIndex][frame * 10 + 6];
    }

    public int getBoxY(int typeIndex, int actionIndex, int frame, int box) {
        return this.frames[typeIndex][actionIndex][frame * 10 + 7];
    }

    public int getBoxWidth(int typeIndex, int actionIndex, int frame, int box) {
        return this.frames[typeIndex][actionIndex][frame * 10 + 8];
    }

    public int getBoxHeight(int typeIndex, int actionIndex, int frame, int box) {
        return this.frames[typeIndex][actionIndex][frame * 10 + 9];
    }

    /**
     * Clips to the region's width and height at the sprite position plus the draw offset (fields
     * 4, 5), then draws the whole image shifted back by the region origin (fields 0, 1), so only
     * the region shows: a region at 20,0 with offset -5,-10 and sprite at 50,60 clips at 45,50 and
     * draws the image at 25,50.
     */
    public void drawFrame(Graphics g, int x, int y, int typeIndex, int actionIndex, int frame) {
        short[] f = this.frames[typeIndex][actionIndex];
        int k = frame * 10;
        g.setClip(x + f[k + 4], y + f[k + 5], f[k + 2], f[k + 3]);
        g.drawImage(this.images[typeIndex], x + f[k + 4] - f[k], y + f[k + 5] - f[k + 1], 0);
    }
}
