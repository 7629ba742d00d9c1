import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/*
 * A player: the floes its penguins stand on, its fish and floes.
 */
public abstract class CardPile {

	/** Planned path of each isolated penguin, computed by refresh. */
	protected final Tile[][] cells;

	/** Whether each penguin can move. */
	protected final boolean[] selectable;
	
	/** Pile display name. */
	private String name;

	/** Seat index in the game. */
	private int state;

	/** Pile type id. */
	private final int typeId;

	/** Character index 0..8: portrait, name, computer strength. */
	protected int character;
	
	/** List of slots in this group. */
	protected final Tile[] slots;

	/** Maximum number of slots in this group. */
	protected final byte size;

	/** Whether each penguin is alone on its own island. */
	private boolean[] isolated;
	
	/** Scores, accumulated by holding cards in this group. */
	private int score = 0;

	/** Counter of placed cards in this group. */
	private int placedCount = 0;
	
	/** Number of moves into this group since the last refresh. */
	protected int moveCount = 0;
	
	/** The human's last chosen penguin (MoveSelector); not saved. */
	private byte lastSlot;

	
	public abstract void askPlacement(final GameEngine engine, final Vector options, final byte slot);
	
	public abstract void askMove(final GameEngine engine, final Vector options);

	public abstract void askCatch(final GameEngine engine, final Vector[] rings, final byte slot);
	
	public abstract void askLanding(final GameEngine engine, final Vector options, final byte slot);		
	
	/**
	 * Initializes slot group.
	 * @param id the pile type
	 * @param name pile name
	 * @param size number of slots = 0..127
	 * @param character the character index 0..8
	 */
	protected CardPile(final int id, final String name, final int size, final int character) {
		this.typeId = id;
		this.name = name;

		this.selectable = new boolean[size];
		this.cells = new Tile[size][];

		this.slots = new Tile[size];
		this.isolated = new boolean[size];
		// Stored as a byte, so size must stay within 0..127; the arrays above are sized from the
		// int before the cast.
		this.size = (byte) size;
		this.character = character;
	}
	
	public final void setState(final int stateId) {
		this.state = stateId;
	}
	
	public final int getState() {
		return this.state;
	}
	
	/** @return the pile name */
	public final String getName() {
		return this.name;
	}
	
	/** @return the pile type id */
	public final int getTypeId() {
		return this.typeId;
	}

	/** @return current score. */
	public final int getScore() {
		return this.score;
	}

	/** @return number of placed cards in the pile. */
	public final int getPlacedCount() {
		return this.placedCount;
	}
	
	/** @return the character index */
	public final int getCharacter() {
		return this.character;
	}
	
	/** @return the last chosen penguin */
	public final byte getLastSlot() {
		return this.lastSlot;
	}
	
	/** Sets the last chosen penguin. */
	public final void setLastSlot(byte slot) {
		this.lastSlot = slot;
	}

	/** @return slots number. */
	public final int getSize() {
		return this.size;
	}
	
	/** Returns slots count. 
	 * @param any true to return total number of slots in a pile, false to return only occupied selectable slots. */
	public final int countSlots(final boolean any) {
		if (any) {
			return this.size;
		}
		int result = 0;
		for (byte i = 0; i < this.size; i++) {
			// Counts only penguins that are both present and able to move, as set by the last
			// refresh.
			if (this.slots[i] != null && this.selectable[i]) {
				result++;
			}
		}
		return result;
	}

	/** @return a card in concrete slot from a pile */
	public final Tile getSlot(final int slot) {
		return this.slots[slot];
	}

	/** Gets the target cells for a slot, or null if the slot
	 * was not both isolated and selectable on the last refresh.
	 */
	public final Tile[] getCells(final byte slot) {
		return this.cells[slot];
	}

	/** @return true if the slot is selectable */
	public final boolean isSelectable(final byte slot) {
		return this.selectable[slot];
	}
	
	/** @return true if the penguin is alone on its island */
	public final boolean isIsolated(final int slot) {
		return this.isolated[slot];
	}
	
	/** @return index of a card in the slots, or -1 if not found. */
	public final byte indexOfCard(final Tile tile) {
		// Matches by identity, not equals, and returns the first slot holding the tile; -1 fits
		// the byte return.
		for (byte i = 0; i < this.slots.length; i++) {
			if (this.slots[i] != null) {
				if (this.slots[i] == tile) {
					return i;
				}
			}
		}
		return -1;
	}
	
	/** Removes a tile from the pile. */
	public final void removeCard(final Tile tile) {
		// Clears only the first slot holding this exact tile; placedCount and score are left as
		// they are.
		for (int i = 0; i < this.slots.length; i++) {
			if (this.slots[i] == tile) {
				this.slots[i] = null;
				break;
			}
		}
	}
	
	/** Attempts to add a card to certain slot of a group in a board state.
	 * @param to target cell to move the slot card
	 * @param slot the slot to add a card to 
	 */
	public final void moveCard(final Tile fromTile, final Tile to, final int slot) {
		// The source tile is emptied first. A null target or one of kind -1 empties the slot
		// instead, and is not counted as a move.
		fromTile.setContent(null);
		if (to != null && to.kind != -1) {
			this.moveCount++;
			this.placeCard(to, slot);
		} else {
			this.placeCard(null, slot);
		}
	}

	/** Places a card to a slot, so it is present in the slot list of the pile.
	 * It doesn't validate the move or whether the slot is empty or full.
	 * @param card a card to place - can be null for clearing a slot
	 * @param slot a slot to put a card at
	 */
	public final void placeCard(final Tile card, final int slot) {
		this.slots[slot] = card;
		if (card != null) {
			// Counts every non-null placement, so moves also raise this count, not only first
			// placements.
			this.placedCount++;
			card.setContent(this);
		}
	}

	/** Updates group's score from a card, then clears the card's value. */
	public final void updateScore(final Tile card) {
		// Kind 5 takes fish away, floored at zero: score 4 with 6 fish gives 0, not -2. Kinds 3
		// and 0 add; other kinds leave the score alone.
		if (card.kind == 5) {
			this.score = Math.max(0, this.score - card.fish);
		} else
		if (card.kind == 3 || card.kind == 0){
			this.score = this.score + card.fish;
		}
		// The fish are cleared for every kind, so the same card can never be scored twice.
		card.fish = 0;
	}

	// Save/Load
	
	/** Saves this pile to a stream.
	 * @param os the output stream
	 * @throws IOException if fails to save pile data
	 */
	public final void save(final DataOutputStream os) throws IOException {
		// Field order here must match the read order in load; byte writes keep only the low 8 bits
		// of character and state.
		os.writeInt(this.typeId);
		
		os.writeUTF(this.name);
		os.writeByte(this.size);
		os.writeByte(this.character);
		os.writeByte(this.state);
		
		// One flag per slot, followed by column and row only when the slot is occupied.
		for (int i = 0; i < this.size; i++) {
			final Tile card;
			if ((card = this.slots[i]) != null) {
				os.writeBoolean(true);
				os.writeByte(card.column);
				os.writeByte(card.row);
			} else {
				os.writeBoolean(false);	
			}
		}
		os.writeInt(this.placedCount);
		os.writeInt(this.score);
	}

	/** Loads the pile from a stream. */
	public static CardPile load(final Board board,
			final DataInputStream is) throws IOException {
			
		final int type = is.readInt();
		final String n = is.readUTF();
		final byte s = is.readByte();
		final byte l = is.readByte();
		final byte c = is.readByte();
		
		final CardPile result;
		// Type ids are the typeId values written by save.
		switch (type) {
			case 0:
				result = new MenuGroup(n, s, l);
				break;
			case 1:
				result = new SelectionPolicy(n, s, l);
				break;
			default:
				result = null;
		}
		result.state = c;
		
		for (int i = 0; i < s; i++) {
			if (is.readBoolean()) {
				final byte column = is.readByte();
				final byte row = is.readByte();
				
				final Tile tile = board.tileAt(column, row);
				tile.setContent(result);
				result.placeCard(tile, i);
			}
		}
		// Read after the slots so the stored count replaces the increments placeCard made while
		// restoring them.
		result.placedCount = is.readInt();
		result.score = is.readInt();
		
		return result;		
	}
	
	/** Recomputes isolation and selectability,
	 * and determines target cells for all slots.
	 * @param rules the state to operate in
	 */
	public final void refresh(final GameState rules) {
					
		// The move counter restarts at every refresh.
		this.moveCount = 0;
		for (byte i = 0; i < this.size; i++) {

			final Tile card;
			if ((card = this.slots[i]) != null) {
				this.isolated[i] = PathFinder.isIsolated(rules, card, this);
				this.selectable[i] = rules.hasAdjacentOption(this, card);

				// Attach target cells only to slots that are isolated and selectable
				if (!this.isolated[i] || !this.selectable[i]) {
					this.cells[i] = null;
				} else {
					// Only free tiles of the group chosen by evaluateGroups are offered to
					// findBest as targets.
					final Vector groups = PathFinder.findGroups(card);
					final int g = MoveSearch.evaluateGroups(groups); 			
					final Vector cellsFree = new Vector();
					final Vector group = (Vector) groups.elementAt(g);
					for (int j = 0; j < group.size(); j++) {
						final Tile slave;
						if (!(slave = (Tile) group.elementAt(j)).hasContent()) {
							cellsFree.addElement(slave);
						}
					}
					this.cells[i] = PathFinder.findBest(rules, card, this, cellsFree);
				}
			} else {
				// Empty slots are reset so getCells returns null and the slot is never selectable.
				this.isolated[i] = false;
				this.selectable[i] = false;
				this.cells[i] = null;
			}
		}
	}

}
