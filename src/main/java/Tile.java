/**
 * Models one board cell as a stack of five sprites (ground base and top, track, overlay base and
 * top) plus three slots of packed piece codes. placePiece decodes a GameEngine.cellData entry into
 * a sprite pair, re-places every piece in a higher slot and recomputes state, and clearLayer
 * undoes a slot the same way. Both can reach into neighbouring tiles to add or remove paired
 * pieces. checkPlace decides whether a piece fits by comparing edge masks and heights with
 * neighbours through findConflict. In canvas state 17 it first rebuilds the stack on a shared
 * scratch tile.
 */
public final class Tile {
	public byte state;

	public short cellIndex;

	public short flags;

	public short[] slotValues;

	public Sprite[] sprites;

	public byte moveCount;

	public byte turnCount;

	public byte height;

	public byte hitCount;

	public byte noneValue;

	public byte phase;

	public byte mode;

	// one packed code per layer: group << 16 | piece << 8 | variant
	public int[] pieceCodes;

	public short[] element;

	public Sprite anchorSprite;

	public WorldSprite ownerSprite;

	public byte lastPiece;

	public byte selected;

	public byte hintLevel;

	public byte[] history;

	// used to try out placements without touching the board
	private static Tile scratch = create(0, 0);

	public Tile() {
		slotValues = new short[12];
		noneValue = 99;
		phase = 0;
		mode = 0;
		pieceCodes = null;
		anchorSprite = null;
		ownerSprite = null;
		lastPiece = -1;
		selected = -1;
		hintLevel = 0;
		history = null;
		for (int idx = 0; idx < slotValues.length; idx++)
			slotValues[idx] = -1;
		// Slot 11 mirrors state; updateState and clearLayer keep it in step.
		slotValues[11] = 100;
	}

	/**
	 * cellIndex is row-major, y * boardWidth + x, which neighbor decodes. Ground group 0 piece 0
	 * is placed so mode and height get set. All five sprites then start blocked, overriding what
	 * setCell derived.
	 */
	public static final Tile create(int x, int y) {
		Tile tile = new Tile();
		tile.turnCount = 0;
		tile.mode = 1;
		tile.state = 100;
		tile.hintLevel = 5;
		tile.cellIndex = (short) (y * GameEngine.boardWidth + x);
		tile.pieceCodes = new int[] { -1, -1, -1 };
		tile.sprites = new Sprite[] { new Sprite(0, 0, x, y, 0),
				new Sprite(-1, 0, x, y, 0), new Sprite(-1, 0, x, y, 0),
				new Sprite(-1, 0, x, y, 0), new Sprite(-1, 0, x, y, 0) };
		tile.placePiece(0, 0, 0);
		for (int idx = 0; idx < tile.sprites.length; idx++)
			tile.sprites[idx].blocked = true;
		return tile;
	}

	/**
	 * Direction 0 is row + 1, 1 is col - 1, 2 is row - 1 and 3 is col + 1, so (dir + 2) & 3 is the
	 * opposite side. Any other dir returns this tile's own board entry. With boardWidth 10 and
	 * cellIndex 23, dir 3 gives tiles[2][4]; a position off the board gives null.
	 */
	public final Tile neighbor(int dir) {
		int col = cellIndex % GameEngine.boardWidth;
		int row = cellIndex / GameEngine.boardWidth;
		switch (dir) {
		case 0:
			row++;
			break;
		case 1:
			col--;
			break;
		case 2:
			row--;
			break;
		case 3:
			col++;
			break;
		default:
			break;
		}
		if (col >= 0 && row >= 0 && col < GameEngine.boardWidth
				&& row < GameEngine.boardHeight)
			return GameEngine.tiles[row][col];
		return null;
	}

	/**
	 * Layer offset for pieces resting on the ground. Groups 2, 4, 5 and 6 sit on the top of ground
	 * sprite 1, one lower on sloped modes 2 to 5; groups 0, 1 and 3 get 0.
	 */
	public final int getBonus(int group) {
		int bonus = 0;
		if (group > 1 && group != 3) {
			bonus = sprites[1].layer + sprites[1].width;
			switch (mode) {
			case 2:
			case 3:
			case 4:
			case 5:
				bonus--;
			default:
				break;
			}
		}
		return bonus;
	}

	/**
	 * State 100 means no track contributes, so only the overlay top sprite's edges count.
	 */
	public final int computeMask() {
		int mask = 0;
		if (state != 100)
			mask = edgeMask(sprites[2].type);
		return mask | edgeMask(sprites[4].type);
	}

	/**
	 * Bit n marks side n as open, read from flagTable[type - 1]. A type-48 overlay of variant v
	 * closes side (v + 2) & 3, so variant 0 clears bit value 4 and variant 2 clears 1.
	 */
	public final int edgeMask(int type) {
		int mask = 0;
		if (type > 0 && type < GameEngine.flagTable.length)
			mask = GameEngine.flagTable[type - 1];
		if (sprites[3].type == 48)
			switch (sprites[3].variant) {
			case 0:
				mask &= -5;
				break;
			case 1:
				mask &= -9;
				break;
			case 2:
				mask &= -2;
				break;
			case 3:
				mask &= -3;
				break;
			default:
				break;
			}
		return mask;
	}

	/**
	 * When the overlay has edges, open sides (or every side when tileState is 100) sit at 2 and
	 * closed ones at height. Otherwise modes 2 to 5 lower side mode - 2 by one, so height 1 in
	 * mode 3 gives 0 on side 1 and 1 elsewhere.
	 */
	public final int sideHeight(int side, int tileState) {
		int mask;
		if ((mask = edgeMask(sprites[4].type)) != 0) {
			if ((mask & 1 << side) != 0 || tileState == 100)
				return 2;
			return height;
		}
		int level = height;
		switch (mode) {
		case 2:
			if (side == 0)
				level--;
			break;
		case 3:
			if (side == 1)
				level--;
			break;
		case 4:
			if (side == 2)
				level--;
			break;
		case 5:
			if (side == 3)
				level--;
			break;
		default:
			break;
		}
		return level;
	}

	public final int neighborMask(int dir) {
		Tile next;
		if ((next = neighbor(dir)) == null)
			return 0;
		return next.computeMask();
	}

	public final int edgeHeight(int side) {
		return sideHeight(side, state);
	}

	/**
	 * Height of the neighbour's edge that faces this one, so side 1 reads the side-3 edge of the
	 * tile at col - 1. With no neighbour the result is 0.
	 */
	public final int facingHeight(int side) {
		Tile next;
		if ((next = neighbor(side)) == null)
			return 0;
		return next.edgeHeight(side + 2 & 0x3);
	}

	/**
	 * Returns -1 when the sides fit, else an error code. A side open both here and on the
	 * neighbour needs equal heights, else 10. A side open toward a neighbour with no edges fails
	 * only in canvas state 20, with 11. An opening on one side only ends the scan, with 9 when
	 * heights match. Open sides also check state pairing: 23 and 25 accept neighbours in -1, 0,
	 * 100 or the same state, and 24 and 26 accept -1, 1, 100 or the same. Other states reject
	 * neighbours in 23 to 26, with 13.
	 */
	public final int findConflict(int mask, int fixedMask) {
		int combined = mask | fixedMask;
		for (int side = 0; side < 4; side++) {
			int adjacent = neighborMask(side);
			boolean facing = (adjacent & 1 << (side + 2 & 0x3)) != 0;
			boolean open = (combined & 1 << side) != 0;
			// Sides in fixedMask, or any side when mask is empty, are taken at height 2; other
			// sides use sideHeight as if the tile had state 0.
			int level = (fixedMask & 1 << side) != 0 || mask == 0 ? 2 : sideHeight(side, 0);
			if (open && facing) {
				if (level != facingHeight(side))
					return 10;
			} else if (open && adjacent == 0) {
				if (GameCanvas.state == 20)
					return 11;
			} else if (open || facing) {
				if (combined == 0)
					return -1;
				if (level == facingHeight(side))
					return 9;
				if (GameCanvas.state == 20)
					return 11;
				return -1;
			}
			Tile next = neighbor(side);
			if (open && next != null)
				switch (state) {
				case -1:
				case 0:
				case 1:
				case 100:
					break;
				case 23:
				case 25:
					switch (next.state) {
					case -1:
					case 0:
					case 100:
						continue;
					case 23:
					case 25:
						if (next.state != state)
							return 13;
						continue;
					default:
						return 13;
					}
				case 24:
				case 26:
					switch (next.state) {
					case -1:
					case 1:
					case 100:
						continue;
					case 24:
					case 26:
						if (next.state != state)
							return 13;
						continue;
					default:
						return 13;
					}
				default:
					switch (next.state) {
					case 23:
					case 24:
					case 25:
					case 26:
						return 13;
					default:
						continue;
					}
				}
		}
		return -1;
	}

	public final boolean canPlace(int group, int piece, int variant) {
		return checkPlace(group, piece, variant, true);
	}

	/**
	 * The nested checks on scratch pass cascade false, so they do not rebuild scratch themselves.
	 */
	public final boolean checkPlace(int group, int piece, int variant, boolean cascade) {
		boolean fits = true;
		// cell packs the variant in bits 0-2, the kind in 3-5, the layer in 6-7 and the sprite
		// type in 8-15. An optional upper sprite starts at bit 16, with its variant there, its
		// layer at 22-23 and its type at 24-31.
		int cell = GameEngine.cellData[group][piece][variant];
		int codeSlot = 0;
		int error = -1;
		switch (group) {
		case 0:
		case 1:
			codeSlot = 0;
			break;
		case 2:
			codeSlot = 1;
			break;
		case 3:
		case 4:
			codeSlot = 2;
			break;
		case 5:
		case 6:
			codeSlot = 2;
			break;
		default:
			break;
		}
		switch (group) {
		case 0:
		case 1:
			fits = true;
			break;
		case 2:
			// Slope pieces must match the tile's mode. Their edges come from the cell's type, and
			// one side is closed by a type-48 upper part in the cell or, failing that, by the
			// tile's own overlay.
			fits = mode == (cell >> 3 & 0x7);
			if (!fits)
				break;
			int mask = edgeMask(cell >> 8 & 0xFF);
			if ((cell >> 24 & 0xFF) == 48) {
				switch (cell >> 16 & 0x7) {
				case 0:
					mask &= -5;
					break;
				case 1:
					mask &= -9;
					break;
				case 2:
					mask &= -2;
					break;
				case 3:
					mask &= -3;
					break;
				default:
					break;
				}
			} else if (sprites[3].type == 48)
				switch (sprites[3].variant) {
				case 0:
					mask &= -5;
					break;
				case 1:
					mask &= -9;
					break;
				case 2:
					mask &= -2;
					break;
				case 3:
					mask &= -3;
					break;
				default:
					break;
				}
			if ((error = findConflict(mask, edgeMask(sprites[4].type))) == -1)
				break;
			fits = false;
			break;
		case 3:
			if (piece == 0) {
				// No track below (-1, or 44 once a track was taken away), or a straight across.
				fits = ((sprites[2].type == -1 || sprites[2].type == 44)
						|| (sprites[2].type == 1 && (cell & 0x7) == 1 && height == 0) || (sprites[2].type == 2
						&& (cell & 0x7) == 0 && height == 0));
				// The existing track's edges are checked with the new piece's upper-sprite edges
				// treated as fixed.
				if (fits && (error = findConflict(edgeMask(sprites[2].type),
						edgeMask(cell >> 24 & 0xFF))) != -1)
					fits = false;
				break;
			}
			// Other group-3 pieces need a tile with no track or with flat ground.
			fits = (state == 100 || height == 0);
			break;
		case 4:
			// Track type 1 needs bit 3 of the cell clear, and type 2 needs it set.
			fits = (mode == 1 && (sprites[2].type - 1) == (cell >> 3 & 0x1));
			break;
		case 5:
			fits = (mode == 1 && state == 100);
			if (fits) {
				Tile next;
				// Types 58 and 60 need the col + 1 neighbour in state 0, and types 59 and 61 need
				// the row + 1 neighbour in state 1. In each case the neighbour's height must equal
				// this tile's bonus, or the check fails with 12.
				switch (cell >> 8 & 0xFF) {
				case 58:
				case 60:
					if ((next = neighbor(3)) != null && next.state == 0
							&& getBonus(group) == next.height)
						break;
					fits = false;
					error = 12;
					break;
				case 59:
				case 61:
					if ((next = neighbor(0)) != null && next.state == 1
							&& getBonus(group) == next.height)
						break;
					fits = false;
					error = 12;
					break;
				default:
					break;
				}
			}
			break;
		case 6:
			fits = (mode == 1 && state == 100);
			break;
		default:
			break;
		}
		if (GameCanvas.state == 17) {
			if (fits && cascade) {
				// The three clears leave scratch empty. Clearing group 0 replays any codes still
				// in slots 1 and 2 from an earlier check, and the next two calls then remove them.
				scratch.cellIndex = cellIndex;
				scratch.clearLayer(0);
				scratch.clearLayer(2);
				scratch.clearLayer(4);
				int slot;
				// Lower slots are copied from this tile and the candidate goes in its own slot.
				// Each higher slot must still fit on top, and when one does not,
				// GameEngine.errorCode becomes the error.
				for (slot = 0; slot < codeSlot; slot++) {
					int code;
					if ((code = pieceCodes[slot]) == -1)
						continue;
					scratch.placePiece(code >> 16 & 0xFF, code >> 8 & 0xFF, code & 0xFF);
				}
				scratch.placePiece(group, piece, variant);
				for (slot = codeSlot + 1; slot < 3; slot++) {
					int code;
					if (fits && (code = pieceCodes[slot]) != -1) {
						if (!(fits = scratch.checkPlace(code >> 16 & 0xFF, code >> 8 & 0xFF, code & 0xFF, false))) {
							error = GameEngine.errorCode;
							break;
						}
						scratch.placePiece(code >> 16 & 0xFF, code >> 8 & 0xFF, code & 0xFF);
					}
				}
			}
			if (fits) {
				// The finished stack is checked against the real neighbours, since scratch carries
				// this tile's cellIndex.
				scratch.updateState();
				if ((error = scratch
						.findConflict(
								scratch.edgeMask(scratch.sprites[2].type),
								scratch.edgeMask(scratch.sprites[4].type))) != -1)
					fits = false;
			}
		} else if (codeSlot == 0 && fits) {
			// Outside state 17 only ground pieces get a neighbour check, made after recomputing
			// this tile's state.
			updateState();
			if ((error = findConflict(edgeMask(sprites[2].type),
					edgeMask(sprites[4].type))) != -1)
				fits = false;
		}
		if (fits) {
			GameEngine.errorCode = -1;
			GameEngine.errorDetail = null;
		} else {
			if (error == -1)
				error = 7;
			// showError runs only when the code differs from the one already recorded.
			if (GameEngine.errorCode != error)
				GameEngine.showError(error);
		}
		return fits;
	}

	/**
	 * Writes the piece into its slot, replacing what was there. It then re-places higher slots,
	 * because their layer depends on the ground's height and mode.
	 */
	public final void placePiece(int group, int piece, int variant) {
		int cell = GameEngine.cellData[group][piece][variant];
		int code = group << 16 | piece << 8 | variant;
		int kind = cell >> 3 & 0x7;
		// bonus is read before clearLayer, which resets sprite 1 for ground groups. For example, a
		// cell layer of 1 on ground whose top is at 2 in mode 1 puts the base at layer 3.
		int bonus = getBonus(group);
		int codeSlot = 0;
		int spriteSlot = 0;
		clearLayer(group);
		if (code == -1)
			return;
		switch (group) {
		case 0:
		case 1:
			codeSlot = 0;
			spriteSlot = 0;
			break;
		case 2:
			codeSlot = 1;
			spriteSlot = 2;
			break;
		case 3:
		case 4:
			codeSlot = 2;
			spriteSlot = 3;
			break;
		case 5:
		case 6:
			codeSlot = 2;
			spriteSlot = 3;
			break;
		default:
			break;
		}
		// These side effects touch only live tiles. Type 42 removes the overlay from every tile
		// holding a piece with the same group and piece, scanning each row from its last column
		// and stopping at a null tile. Types 58 to 61 place group 4 piece 0, with the same
		// variant, on the col + 1 or row + 1 neighbour.
		if (this != scratch)
			switch (cell >> 8 & 0xFF) {
			case 42:
				int row = GameEngine.boardHeight;
				while (--row >= 0) {
					int col = GameEngine.boardWidth;
					Tile other;
					while (--col >= 0 && (other = GameEngine.tiles[row][col]) != null) {
						int slot = other.pieceCodes.length;
						while (--slot >= 0)
							if ((other.pieceCodes[slot] >> 16 & 0xFF) == (code >> 16 & 0xFF)
									&& (other.pieceCodes[slot] >> 8 & 0xFF) == (code >> 8 & 0xFF))
								other.clearLayer(4);
					}
				}
				break;
			case 58:
			case 60:
				Tile nextInRow;
				if ((nextInRow = neighbor(3)) != null) {
					nextInRow.clearLayer(group);
					nextInRow.placePiece(4, 0, variant);
				}
				break;
			case 59:
			case 61:
				Tile nextInColumn;
				if ((nextInColumn = neighbor(0)) != null) {
					nextInColumn.clearLayer(group);
					nextInColumn.placePiece(4, 0, variant);
				}
				break;
			default:
				break;
			}
		pieceCodes[codeSlot] = code;
		Sprite base = sprites[spriteSlot];
		Sprite top = sprites[spriteSlot + 1];
		base.kind = kind;
		base.setCell(cell >> 8 & 0xFF, cell & 0x7);
		base.setPosition(base.tileX, base.tileY, (cell >> 6 & 0x3) + bonus);
		int upper;
		// The top sprite is rewritten for every group except a group-2 cell with no upper part.
		// When there is no upper part, the top becomes empty and sits at base.layer + base.width.
		if ((upper = cell >> 16) != 0 || group != 2) {
			int topVariant = top.kind = (upper & 0x7);
			// Type 93 stores its variant in lastPiece and uses three times that value as the
			// sprite variant; the case falls through to default with no further effect.
			switch (upper >> 8 & 0xFF) {
			case 93:
				lastPiece = (byte) topVariant;
				topVariant *= 3;
			default:
				break;
			}
			top.setCell((upper == 0 ? -1 : upper >> 8 & 0xFF), topVariant);
			top.setPosition(top.tileX, top.tileY, (upper == 0 ? base.layer + base.width
					: upper >> 6 & 0x3) + bonus);
			// A type-93 top gets a fixed pixel shift that depends on whether the base is type 58
			// or 59, and gets back 12 pixels for each upper layer.
			switch (upper >> 8 & 0xFF) {
			case 93:
				switch (base.type) {
				case 58:
					top.offsetX -= 10;
					top.offsetY += -34 + (upper >> 6 & 0x3) * 12;
					break;
				case 59:
					top.offsetX -= 11;
					top.offsetY += -24 + (upper >> 6 & 0x3) * 12;
					break;
				default:
					break;
				}
			default:
				break;
			}
		}
		switch (group) {
		case 0:
		case 1:
			// Ground sets the tile's mode from the cell's kind bits and its height from the top of
			// sprite 1, so top layer 1 with width 1 gives height 2.
			mode = (byte) kind;
			height = (byte) (top.layer + top.width);
		default:
			break;
		}
		// re-apply the layers stacked above this one
		int later;
		// Each re-place recurses only into still higher slots, so the chain ends after slot 2.
		for (later = codeSlot + 1; later < 3; later++) {
			int laterCode;
			if ((laterCode = pieceCodes[later]) != -1)
				placePiece(laterCode >> 16 & 0xFF, laterCode >> 8 & 0xFF, laterCode & 0xFF);
		}
		updateState();
		// Clearing GameEngine.sorted marks the draw order as stale now that positions have
		// changed.
		GameEngine.sorted = false;
	}

	/**
	 * Empties the slot for a group and restores defaults. Ground goes back to type 0 with mode 1
	 * and height 0. Track and overlay bases become type 44, moved 12 pixels right and 24 up, and
	 * the overlay top is emptied. Higher slots are then re-placed on the new base.
	 */
	public final void clearLayer(int group) {
		int codeSlot = 0;
		switch (group) {
		case 0:
		case 1:
			pieceCodes[0] = -1;
			sprites[0].setCell(0, 0);
			sprites[1].setCell(-1, 0);
			sprites[1].layer = sprites[0].layer;
			mode = 1;
			height = 0;
			codeSlot = 0;
			break;
		case 2:
			slotValues[11] = (state = 100);
			pieceCodes[1] = -1;
			sprites[2].setCell(44, 0);
			sprites[2].offsetX += 12;
			sprites[2].offsetY -= 24;
			codeSlot = 1;
			break;
		case 3:
		case 4:
		case 5:
		case 6:
			int previousType = sprites[3].type;
			pieceCodes[2] = -1;
			sprites[3].setCell(44, 0);
			sprites[4].setCell(-1, 0);
			sprites[3].offsetX += 12;
			sprites[3].offsetY -= 24;
			codeSlot = 2;
			// Paired pieces are unpaired across neighbours. Removing 53 clears a 58 or 60 on the
			// col - 1 tile, removing 54 clears a 59 or 61 on the row - 1 tile, and removing 58 to
			// 61 clears the partner the other way. sprites[3] is already type 44 at this point, so
			// the partner's own clear finds nothing to pair and the recursion stops.
			if (this != scratch)
				switch (previousType) {
				case 53:
					Tile prevInRow;
					if ((prevInRow = neighbor(1)) != null
							&& (prevInRow.sprites[3].type == 58 || prevInRow.sprites[3].type == 60))
						prevInRow.clearLayer(5);
					break;
				case 54:
					Tile prevInColumn;
					if ((prevInColumn = neighbor(2)) != null
							&& (prevInColumn.sprites[3].type == 59 || prevInColumn.sprites[3].type == 61))
						prevInColumn.clearLayer(5);
					break;
				case 58:
				case 60:
					Tile nextInRow;
					if ((nextInRow = neighbor(3)) != null && nextInRow.sprites[3].type == 53)
						nextInRow.clearLayer(4);
					break;
				case 59:
				case 61:
					Tile nextInColumn;
					if ((nextInColumn = neighbor(0)) != null && nextInColumn.sprites[3].type == 54)
						nextInColumn.clearLayer(4);
					break;
				default:
					break;
				}
			break;
		default:
			break;
		}
		int later;
		for (later = codeSlot + 1; later < 3; later++) {
			int laterCode;
			if ((laterCode = pieceCodes[later]) != -1)
				placePiece(laterCode >> 16 & 0xFF, laterCode >> 8 & 0xFF, laterCode & 0xFF);
		}
		updateState();
		GameEngine.sorted = false;
	}

	/**
	 * Slot 11 copies state at every exit. Track types 1 and 2 crossed between sprites 2 and 4 give
	 * 31, and an overlay of type 1 or 2 gives 0 or 1. A track of type 1 to 31 gives type - 1, so
	 * type 5 gives 4. Anything else gives 100.
	 */
	public final byte updateState() {
		if (sprites[2].type == 1 && sprites[4].type == 2
				|| sprites[2].type == 2 && sprites[4].type == 1) {
			slotValues[11] = (state = 31);
		} else if (sprites[4].type == 2 || sprites[4].type == 1) {
			slotValues[11] = (state = (byte) (sprites[4].type - 1));
		} else if (sprites[2].type > 0 && sprites[2].type < 32) {
			slotValues[11] = (state = (byte) (sprites[2].type - 1));
		} else {
			slotValues[11] = (state = 100);
		}
		return state;
	}
}
