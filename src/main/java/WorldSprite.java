/**
 * A sprite placed by board index and pixel position, whose sort depth updateSortKey derives from
 * pixelXPos and pixelYPos. Sprite's constructor runs updateSortKey before these fields are set, so
 * it reads boardIndex 0 and tiles[0][0].
 */
public final class WorldSprite extends Sprite {
	public byte pieceKind;

	public byte sideBias;

	public boolean moved;

	public short boardIndex;

	public short rowIndex;

	public short anchorX;

	public short pixelXPos;

	public short pixelYPos;

	public byte moving;

	public byte level;

	public byte lastAction;

	public byte hintCount;

	public byte spareByte;

	public byte tempFlag;

	public byte phaseIndex;

	public byte ticksLeft;

	public short totalScore;

	public byte rotation;

	public byte ammo;

	public byte[] slotTypes;

	public Sprite leftSprite;

	public Sprite rightSprite;

	public WorldSprite() {
		super(42, 0, 0, 0, 0);
		moved = false;
		hintCount = 0;
		rotation = 0;
		ammo = 0;
		slotTypes = new byte[4];
		leftSprite = null;
		rightSprite = null;
		lastAction = -1;
	}
}
