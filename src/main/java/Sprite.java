/**
 * Positions a drawable cell on an isometric board and keeps a packed sortKey for draw order.
 * setCell reads the type's width, blocked flag and draw order from GameEngine.spriteTable, which
 * holds ten entries per type. setPosition projects tile coordinates and layer to pixel offsets.
 * Both recompute sortKey, and sortSprites orders arrays by it.
 */
public class Sprite {
	public int kind;

	public boolean blocked = false;

	public int type;

	public int variant;

	public short tileX;

	public short tileY;

	public short layer;

	public short width;

	public short offsetX;

	public short offsetY;

	public short stride;

	public short reserved2;

	public short reserved3;

	public boolean visible;

	public int reserved1 = 0;

	public int sortKey = 0;

	public static final int pixelX(int tx, int ty, int lyr) {
		// Layer does not shift x: tile 3,1 lands at (3 - 1) * 24 = 48.
		return (tx - ty) * 24;
	}

	public static final int pixelY(int tx, int ty, int lyr) {
		// Each layer lifts the sprite 12 pixels: tile 3,1 at layer 2 gives (3 + 1 - 2) * 12 = 24.
		return (tx + ty - lyr) * 12;
	}

	private Sprite() {
	}

	/**
	 * Takes type and variant from the tile's element entries 3 and 2, and registers itself as
	 * the tile's anchor sprite.
	 */
	public Sprite(int kind, int tx, int ty, int lyr, Tile tile) {
		this(tile.element[3], tile.element[2], tx, ty, lyr);
		this.kind = kind;
		tile.anchorSprite = this;
	}

	public Sprite(int type, int variant, int tx, int ty, int lyr) {
		setCell(type, variant);
		setPosition(tx, ty, lyr);
	}

	public final void setCell(int type, int variant) {
		this.type = type;
		this.variant = variant;
		// Types of zero or below get width 0 without a table lookup, and type -1 is never blocked.
		width = (short) (type > 0 ? GameEngine.spriteTable[type * 10 + 7] : 0);
		blocked = type != -1 && GameEngine.spriteTable[type * 10 + 9] == -1;
		updateSortKey();
	}

	public final void setPosition(int tx, int ty, int lyr) {
		tileX = (short) tx;
		tileY = (short) ty;
		layer = (short) lyr;
		offsetX = (short) pixelX(tx, ty, lyr);
		offsetY = (short) pixelY(tx, ty, lyr);
		stride = (short) (lyr * 24);
		updateSortKey();
	}

	public final void updateSortKey() {
		int depth = 0;
		if (this instanceof WorldSprite) {
			WorldSprite owner = (WorldSprite) this;
			Tile tile = GameEngine.tiles[owner.boardIndex / GameEngine.boardWidth][owner.boardIndex
					% GameEngine.boardWidth];
			tileX = (short) (owner.pixelXPos / 24);
			tileY = (short) (owner.pixelYPos / 12);
			int subX = owner.pixelXPos % 24;
			int subY = owner.pixelYPos % 12;
			// subY * 24 / 12 is exactly twice subY. For pixel 50,30 this gives tile 2,2, sub 2 and
			// 6, offset 14, and depth 4 * 24 + 14 = 110.
			int offset = subX + subY * 24 / 12;
			// In state 31 the sprite keeps its own layer instead of the tile's height.
			if (tile.state != 31)
				layer = (short) tile.height;
			depth = (tileX + tileY) * 24 + offset;
		} else
			depth = (tileX + tileY) * 24;
		// depth in the high bits, then the layer, then the type's draw order
		sortKey = (depth << 16) + (layer << 8)
				+ (type > 0 ? GameEngine.spriteTable[type * 10 + 8] : 0);
	}

	/**
	 * Bubble sort by ascending sortKey that keeps equal keys in their order. It trims the last
	 * place after each pass and stops after a pass without swaps; an empty array ends on the first
	 * pass.
	 */
	public static final void sortSprites(Sprite[] sprites) {
		int limit = sprites.length;
		for (;;) {
			boolean sorted = true;
			for (int idx = 1; idx < limit; idx++)
				if (sprites[idx].sortKey < sprites[idx - 1].sortKey) {
					Sprite tmp = sprites[idx];
					sprites[idx] = sprites[idx - 1];
					sprites[idx - 1] = tmp;
					sorted = false;
				}
			limit--;
			if (sorted)
				break;
		}
	}
}
