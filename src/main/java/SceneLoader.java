/*
 * Loads a ".sce" resource into a byte buffer and parses it once into a tile grid and per-sprite
 * action tables, writing map size and tile shifts into the shared LevelData. load counts the
 * resource's bytes, reopens it, fills a buffer of that size and then calls parseAll. parseAll
 * moves one cursor, pos, through header, layout, an optional grid and an optional sprite block,
 * chosen by header flag bits. Multi-byte values are little-endian. After parsing, getCell and
 * setCell work on the grid, and releaseTables and releaseAll drop the tables.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class SceneLoader {

	
	//初始化
    public SceneLoader(LevelData level) 
    {
        this.level = level;
    }

    // 加载
    public void load(String objectName) 
    {
		try	{
			stream = getClass().getResourceAsStream(objectName + ".sce");
			if (stream == null) {
				System.out.println(objectName + ".sce not exist!");
				return;
			}
			// Counting pass: the stream is read byte by byte to learn the size, so it is spent and
			// must be reopened before the buffer can be filled.
			dataSize = 0;
			while (stream.read() != -1) dataSize++;
			stream.close();
			stream = getClass().getResourceAsStream(objectName + ".sce");
			data = new byte[dataSize];
			// readFully blocks until dataSize bytes arrive; a shorter stream throws EOFException,
			// an IOException, which the catch below handles.
			new DataInputStream(stream).readFully(data, 0, dataSize);
			stream.close();
		}
		catch (IOException ex) {
            System.out.println(objectName + ".sce not exist!");
            return;
		}
        // The cursor is reset before parsing, and the buffer is dropped afterwards, so every read
        // helper works only inside load.
        pos = 0;
        parseAll();
		data = null;
    }

    public void releaseAll() 
    {
        mapIds = null;
        tileIds = null;
        cells = null;
        passable = null;
        visible		 = null;
        layerTiles  = null;
        layerAttrs  = null;
        resClasses = null;
        spriteX = null;
        spriteY = null;
        actionCounts = null;
        actionKinds = null;

        actionArgs = null;
        actionBytes = null;
        actionShorts = null;
        this.actionInts = null;
        actionStrings = null;
    }

    private byte readByte() 
    {
		lastByte = data[pos++];
		return lastByte;
    }

    // 小端序读取
    private short readShort() 
	{
		// Adding 256 and masking with 255 turns each signed byte into 0..255; bytes 0x34 then 0x12
		// give 0x1234.
		lastShort = (short) ((((((data[pos ++] + 256) & 255)) | (((data[pos ++] + 256) & 255) << 8))));
		
		return lastShort;
    }

    private int readInt()
	{
		// The same unsigned step over four bytes; a top byte of 0x80 or more gives a negative int.
		lastInt = ((((((data[pos ++] + 256) & 255)) | (((data[pos ++] + 256) & 255) << 8)) | (((data[pos ++] + 256) & 255) << 16)) | (((data[pos ++] + 256) & 255) << 24));

		return lastInt;
    }
	
    /**
     * Reads a fixed field of l bytes. On the first zero byte the cursor skips the rest of the
     * field: with l=5 and a zero at i=2, pos moves 3 and then 2 more, 5 in all. The string holds
     * only the bytes before the zero and is decoded with the platform's default charset.
     */
    private String readString(int l) 
	{
 		byte[] tmp = new byte[l];
		int i;
		for (i=0;i<l;i++)
		{
			tmp[i] = readByte();	
			if (tmp[i] == 0) 
			{
				pos += (l - 1 - i);
				break;
			}
		}
		
		lastString = new String(tmp, 0, i);
		return lastString;
    }

    /**
     * The order is fixed because all readers share pos; grid data (bit 32) always comes before
     * sprite data (bit 16).
     */
    private void parseAll() {
        readHeader();
        readLayout();
        if ((flags & 15) != 0) skipBlock();
        if ((flags & 32) == 32) readGrid();
        if ((flags & 16) == 16) readSprites();
    }

    private void readHeader() 
	{  
		
        level.mapCols = readInt();
        level.mapRows = readInt();
        level.tileWidth = readByte();
        level.tileHeight = readByte();
		
		if (level.tileWidth == 16)
			level.tileShift = 4;
		else if (level.tileWidth == 32)
			level.tileShift = 5;
		
		if (level.tileHeight == 16)
			level.tileShiftY = 4;
		else if (level.tileHeight == 32)
			level.tileShiftY = 5;
		
		
		// Header sizes are in pixels and are turned into tile counts: 320 pixels with 16-pixel
		// tiles uses shift 4, giving 20 columns. For any other tile size the shift keeps its
		// earlier value in level.
		level.mapCols = level.mapCols >> level.tileShift;
		level.mapRows = level.mapRows >> level.tileShiftY;
        flags = readShort();
        // A single layer is assumed, so each per-layer array has one entry.
        level.layerCount = 1;
        layerRows = new int[level.layerCount];
        layerCols = new int[level.layerCount];
        layerStarts = new int[level.layerCount];
        layerEnds = new int[level.layerCount];
    }
		
    private void readLayout() {
        width = readInt();
        extraFlags = readShort();
    }

    private void skipBlock() {
    }

    private void readGrid()
	{
        // The file stores the grid row by row, but cells is indexed [column][row], so rows form
        // the outer loop.
        cells = new byte[level.mapCols][level.mapRows];
		
        for (int r = 0; r < level.mapRows; r++) 
            for (int c = 0; c < level.mapCols; c++) 
                cells[c][r] = readByte();
    }

    /**
     * Each sprite record holds a short class, int x, int y, 36 skipped bytes and an int action
     * count, then its actions. With a count of zero the tables are left as they were.
     */
    private void readSprites() {
        spriteCount = readInt();
		if (spriteCount == 0)
			return;
	
        resClasses = new short[spriteCount];
        spriteX = new int[spriteCount];
        spriteY = new int[spriteCount];
        actionCounts = new int[spriteCount];
        actionKinds = new short[spriteCount][];
        actionArgs = new short[spriteCount][];
        actionBytes = new byte[spriteCount][];
        actionShorts = new short[spriteCount][];
        actionInts = new int[spriteCount][];
        actionStrings = new String[spriteCount][];

        for (int i = 0; i < spriteCount; i++) {
            resClasses[i] = readShort();
            spriteX[i] = readInt();
            spriteY[i] = readInt();
            pos += 36;
            actionCounts[i] = readInt();
            actionKinds[i] = new short[actionCounts[i]];
            actionArgs[i] = new short[actionCounts[i]];
            actionBytes[i] = new byte[actionCounts[i]];
            actionShorts[i] = new short[actionCounts[i]];
            actionInts[i] = new int[actionCounts[i]];
            actionStrings[i] = new String[actionCounts[i]];
            for (int j = 0; j < actionCounts[i]; j++) {
                actionKinds[i][j] = readShort();
                actionArgs[i][j] = readShort();
                // Only the array that matches the kind gets the payload; the other arrays keep 0
                // or null for that action.
                switch (actionKinds[i][j]) {
                case 0:
                    actionBytes[i][j] = readByte();
                    break;
                case 1:
                    actionShorts[i][j] = readShort();
                    break;
                case 2:
                    actionInts[i][j] = readInt();
                    break;
                default:
                    // 3以上为字符串, 长度为类型值减3
                    actionStrings[i][j] = readString(actionKinds[i][j] - 3);
                    break;
                }
            }
        }
    }

    // 释放
    public void releaseTables() {
        resClasses = null;
        spriteX = null;
        spriteY = null;
        actionCounts = null;
        actionKinds = null;
        actionArgs = null;
        actionBytes = null;
        actionShorts = null;
        actionInts = null;
        actionStrings = null;
    }

    public short[][][] layerTiles;
    public short[][][] layerAttrs;
    public Image[] images;   // 图像列表
    public int[] mapIds;
    public int[] tileIds;
    public byte[][] cells; // 存地图图块信息 [列][行]
    public boolean[] passable;// 是否可以通过
    public boolean[] visible; //是否可见
	public int width;
	public int height;
	public short extraFlags;
    public short[] resClasses;// 精灵索引的资源类型
    public int[] spriteX;    // 精灵的坐标
    public int[] spriteY;
    public int tileCols;
    public int spriteCount;	
    public short spriteFlags;
    public short[][] actionKinds; // [精灵索引][动作索引] 动作
    public short[][] actionArgs;
    public byte[][]  actionBytes;
    public short[][] actionShorts;
    public int[][] actionInts;
    public int[] actionCounts;

    public String[][] actionStrings;
    public String[] names;// 精灵名
    // 临时数据
    private LevelData level;
    private InputStream stream;
    private int dataSize;
    private byte[] data;
    /**
     * Read cursor into data; each helper advances it by the bytes it consumes.
     */
    private int pos;
    private short flags;
    private byte     lastByte;
    private short    lastShort;
    private int      lastInt;
    private String   lastString;
    private int[] layerRows;
    private int[] layerCols;
    private int tileBits;
    private int tileCount;
    private int[] layerStarts;
    private int[] layerEnds;
    private int loopCount;
    private int lastSection;

    // 设置指定位置信息
    public void setCell(int col, int row, int value)
	{
        // Bounds are not checked; the value is cut to a byte, so 300 is stored as 44.
        cells[col][row] = (byte) value;
		
    }
    // 得到指定位置的信息
    public byte getCell(int col, int row)
	{
		// Returns 0 when no grid is loaded and 1 outside the bounds; the bounds come from level,
		// so they match cells only while level's sizes are unchanged since readGrid.
		if (cells == null)
			return 0;
			
        if (col >= level.mapCols || row >= level.mapRows || col < 0 || row < 0) 
            return 1; // 越界时返回1
        return cells[col][row];
    }
}
