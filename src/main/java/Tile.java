/**
 * A board cell: its chip, item or shard, where it stands on the grid and the motion that brings
 * it there (a drop, a swap, a death).
 */
final class Tile {
    // board origin and cell size in pixels
    static int gridX, gridY, cellWidth, cellHeight;
    /**
     * A 20 ms frame moves 6 px.
     */
    static final int speed = 3; // tenths of a pixel per millisecond
    /**
     * A death lasts 4 × 60 = 240 ms.
     */
    static final int dieFrames = 4, dieFrameTime = 60;

    byte type, bonus, shardId;
    int column, row;
    int drawX, drawY;
    short delay;
    int dieTime;
    byte dieFrame;
    // changed: the board copies type into its grid at the new cell
    boolean dropping, swapping, changed, dying, dead, shielded;

    static void setGrid(int x, int y, int width, int height) {
        gridX = x;
        gridY = y;
        cellWidth = width;
        cellHeight = height;
    }

    void init(byte type, int column, int row, byte bonus) {
        this.type = type;
        this.column = column;
        this.row = row;
        this.bonus = bonus;
        // a bonus chip: the first hit only breaks the shield
        shielded = bonus > 0;
        shardId = 0;
        delay = 0;
        dieTime = 0;
        dieFrame = 0;
        dropping = false;
        swapping = false;
        changed = false;
        dying = false;
        dead = false;
        // Columns and rows count from 1, so column 1 stands at gridX. A new tile is drawn at its
        // cell at once.
        drawX = gridX + (column - 1) * cellWidth;
        drawY = gridY + (row - 1) * cellHeight;
    }

    // falls rows cells down, after delay ms
    void fall(int rows) {
        // drawY is left where it is, so update slides the tile down to its new row.
        row += rows;
        dropping = true;
        changed = true;
    }

    void swapTo(int column, int row) {
        this.column = column;
        this.row = row;
        swapping = true;
    }

    private static int approach(int from, int to, int step) {
        if (from < to) {
            return from + step < to ? from + step : to;
        }
        return from - step > to ? from - step : to;
    }

    // true while the tile waits, moves or dies
    boolean update(long frameTime) {
        // Nothing moves or dies until the delay is used up.
        if (delay > 0) {
            delay -= frameTime;
            return true;
        }
        if (dying) {
            dieTime += frameTime;
            // At 130 ms this is frame 2. At 240 ms it reaches 4, which is clamped to 3, and the
            // tile becomes dead.
            dieFrame = (byte) (dieTime / dieFrameTime);
            if (dieFrame >= dieFrames) {
                dieFrame = dieFrames - 1;
                dying = false;
                dead = true;
            }
            return true;
        }
        if (dead) {
            // A dead tile keeps reporting busy.
            return true;
        }
        // At least 1 px per frame, so very short frames still move: 2 ms gives 0, raised to 1.
        int step = Math.max(1, (int) frameTime * speed / 10);
        int targetX = gridX + (column - 1) * cellWidth;
        int targetY = gridY + (row - 1) * cellHeight;
        // approach stops at the target, so a tile never overshoots.
        drawX = approach(drawX, targetX, step);
        drawY = approach(drawY, targetY, step);
        if (drawX == targetX && drawY == targetY) {
            dropping = false;
            return false;
        }
        return true;
    }
}
