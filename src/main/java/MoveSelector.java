/*
 * Runs a two-step choice of one move for a pile: step 0 picks one of its selectable penguins and
 * step 1 picks a target cell, after which the move goes to the engine and the selector pops
 * itself. start gathers the selectable tiles and places the cursor, and each onEnter call reads
 * just-pressed keys and acts on the current state. enterState always calls leaveState first, so
 * leaving step 0 stores the cursor as the pile's last slot and leaving step 1 clears the board's
 * marks and origin. With MenuScreen.isOptionC() targets are stepped through by direction and
 * position, otherwise the free board cursor is checked against collectReachable.
 */
import java.util.Vector;

public final class MoveSelector extends Screen {

	/** The rules referee instance. */
	private final GameState rules;
	
	/** The drawing board instance. */
	private final Board2 boardView;

	/**
	 * Step in progress: 0 picks a penguin, 1 picks its target cell; the constructor sets 0.
	 */
	private int state = -1;
	
	/** Tutorial: refresh the penguins first, and leave once a penguin is picked. */
	private boolean pickOnly;
	
	/** Current selector cursor - a slot index. */
	private byte cursor = 0;

	/** The pile in focus. */
	private CardPile pile;
	
	/** List of tiles, sorted by distance from cursor. */
	private final Vector candidates = new Vector();

	/** List of reachable cells for the focused tile. */
	private Vector pathList;

	/**
	 * Direction index 0..5 last settled on by selectNext, kept so the next search starts beside
	 * it.
	 */
	private int rotation = 0;
	
	/**
	 * Index into options of the target under the cursor.
	 */
	private int position = 0;
	
	/**
	 * Cells along the current direction from walkDirection; used only when isOptionC is on.
	 */
	private Vector options;

	/**
	 * Tiles of occupied, selectable slots, rebuilt by start and shown as board marks in step 0.
	 */
	private final Vector selectable = new Vector();

	/** Constructs a new select screen attached to a pile.
	 * @param pile the player picking a penguin
	 * @param board Board instance
	 * @param rules the GameState instance
	 * @param pickOnly see the field
	 */
	public MoveSelector(final CardPile pile, final Board2 board, final GameState rules, final boolean pickOnly) {
		this.pile = pile;
		this.boardView = board;
		this.rules = rules;
		this.pickOnly = pickOnly;
		
		this.state = 0;
	}
	
	/**
	 * The cursor ends on the highest selectable slot unless the pile's last chosen slot is still
	 * occupied and selectable. In pickOnly mode the pile is refreshed first so its selectable
	 * flags are current.
	 */
	public final void start() {
		if (this.pickOnly) {
			this.pile.refresh(this.rules);
		}
		this.boardView.setInteractive(true);
		this.selectable.removeAllElements();

		// Collect all selectable tiles.
		for (byte i = 0; i < this.pile.getSize(); i++) {
			if (this.pile.getSlot(i) != null && this.pile.isSelectable(i)) {
				this.selectable.addElement(this.pile.getSlot(i));
				this.cursor = i;
			}
		}
		
		/* Position cursor at the last chosen penguin. */
		final byte c;
		if (this.pile.getSlot(c = this.pile.getLastSlot()) != null) {
			if (this.pile.isSelectable(c)) {
				this.cursor = c;
			}
		}
		// Normally step 0; leaveState runs first and records the starting cursor as the last slot.
		this.enterState(this.state);
	}
	
	public final void onEnter(GameEngine engine) {
		
		switch (this.state) {
			
			case 0:

				if (TextInputHandler.isKeyJustPressed(10)) {
					
					/* Open the pause menu. */
					this.leaveState();
					engine.insertScreen(new PauseMenuScene(this, engine));
					/* This scene replaces itself. */
					engine.popScreen();
					return;
				} else
				if (TextInputHandler.isKeyJustPressed(4)
						|| TextInputHandler.isKeyJustPressed(9)) {
					
					/* Accepted - choose the penguin. */
					if (this.pickOnly) {
						// State is set directly without enterState, so no target marks are drawn
						// before the screen pops.
						this.state = 1;
						engine.popScreen();
					} else {
						this.enterState(1);
					}
				} else
				/* Cycle to the next tile by distance from the focused one. */
				if (TextInputHandler.isKeyJustPressed(23)) {
					
					byte selected;
					final Tile cardInFocus = this.pile.getSlot(this.cursor);
					this.candidates.removeAllElements();
					// Visits every slot once starting at the cursor and wrapping, e.g. size 4 and
					// cursor 2 gives 2, 3, 0, 1. Each selectable tile is inserted before the first
					// candidate that is farther away, so the list is sorted by distance and ties
					// keep visiting order.
					for (int i = this.cursor; i < this.pile.getSize() + this.cursor; i++) {
						selected = (byte) (i % this.pile.getSize());
						if (this.pile.getSlot(selected) != null && this.pile.isSelectable(selected)) {							
							final Tile slot = this.pile.getSlot(selected);
							boolean added = false;
							for (int j = 0; j < this.candidates.size(); j++) {
								if (cardInFocus.distanceTo(slot) < cardInFocus.distanceTo((Tile)this.candidates.elementAt(j))) {
									this.candidates.insertElementAt(slot, j);
									added = true;
									break;
								}
							}
							if (!added) {
								this.candidates.addElement(slot);
							}
						}
					}

					// Takes the candidate after the focused one, wrapping: with 3 candidates and
					// the focus at index 2 this picks index 0. A focus missing from the list gives
					// indexOf -1, so the nearest candidate is chosen.
					selected = this.pile.indexOfCard((Tile)this.candidates.elementAt(
							(this.candidates.indexOf(this.pile.getSlot(this.cursor)) + 1)
							% this.candidates.size()));
					
					if (selected != this.cursor) {
						this.cursor = selected;
						final Tile c = this.pile.getSlot(this.cursor);
						this.boardView.setCursor(this.pile.getState(), c.column, c.row);
						this.boardView.scrollToCursor();
					}
					
				} else {					
					final byte newCursor;
					if ((newCursor = (byte) this.boardView.moveCursor(this.pile, this.cursor)) != this.cursor) {
						this.cursor = newCursor;
						final Tile c = this.pile.getSlot(this.cursor);
						this.boardView.setCursor(this.pile.getState(), c.column, c.row);
						this.boardView.scrollToCursor();
					}
				}
				return;
				
			case 1:

				// Back to penguin choice; enterState runs leaveState for step 1, clearing marks
				// and origin.
				if (TextInputHandler.isKeyJustPressed(10)) {
					this.enterState(0);
					return;
				}
				
				/* Accepted - choose target cell. */
				if (TextInputHandler.isKeyJustPressed(4)
						|| TextInputHandler.isKeyJustPressed(9)) {
					
					final Tile action;
					final Tile selection = this.pile.getSlot(this.cursor);
					if (MenuScreen.isOptionC()) {
						action = (Tile) this.options.elementAt(this.position);
					} else {
						action = this.boardView.getCursorTile();
						// The target stays unsent and the state unchanged while the cursor is off
						// the reachable cells; the cursor on the penguin itself gets its own
						// message.
						if (!this.pathList.contains(action)) {
							final String message;
							if (action == selection) {
								message = LocaleStrings.get(60);
							} else {
								message = LocaleStrings.get(54);
							}
							PenguinsCanvas.showMessage(null, message);
							return;
						}
					}
					if (action != null) {						
						this.boardView.setInteractive(false);
						this.leaveState();
						engine.sendMove(this.pile, selection, action.column, action.row, this.pile.indexOfCard(selection));
						engine.popScreen();
					}
				} else
				if (MenuScreen.isOptionC()) {
					// Keys 0 and 1 turn to the next direction that has cells; keys 2 and 3 step
					// along it, clamped to its ends.
					if (TextInputHandler.isKeyJustPressed(0)) {
						this.selectNext(true, null);
					} else
					if (TextInputHandler.isKeyJustPressed(1)) {
						this.selectNext(false, null);
					} else
					if (TextInputHandler.isKeyJustPressed(2)) {
						this.selectOption(Math.min(this.position + 1, this.options.size() - 1));
					} else
					if (TextInputHandler.isKeyJustPressed(3)) {
						this.selectOption(Math.max(0, this.position - 1));
					}
				} else {
					/* Move the board cursor and update the accept command. */
					this.boardView.handleInput();
					// The origin is reset to the focused penguin after each input, and the accept
					// command follows whether the cursor cell is reachable.
					this.boardView.setOrigin(this.pile.getSlot(this.cursor));
					final Tile destination = this.boardView.getCursorTile();
					if (destination != null && this.pathList.contains(destination)) {
						PenguinsCanvas.setLeftCommand(0);
					} else {
						PenguinsCanvas.setLeftCommand(4);
					}
				}
				return;
				
			default:
				break;
		}
	}
	
	/**
	 * Tries at most six directions, stepping 5 (one back modulo 6) or 1 (one forward) from
	 * rotation. With option given, only a direction containing it is accepted and position becomes
	 * its index; otherwise position is clamped to the new list, e.g. position 4 with 3 cells gives
	 * 2. If none matches, six steps bring rotation back to its start and options stay unchanged.
	 */
	private void selectNext(final boolean down, final Tile option) {

		// Step through the six directions until one has options
		final Tile cardInFocus = this.pile.getSlot(this.cursor);
		final int step = (down) ? 5: 1;
		int next = (this.rotation + step) % 6;
		Vector visited = null;
		int checks = 0;
		boolean found = false;
		while (checks++ < 6 && !found) {
			final int nextClamped = next % 6;
			if (!(visited = this.rules.walkDirection(this.pile, cardInFocus, nextClamped)).isEmpty()) {
				if (option == null || visited.contains(option)) {
					this.options = visited;
					if (option == null) {
						this.position = Math.min(visited.size() - 1, this.position);
					} else {
						this.position = visited.indexOf(option);
					}
					found = true;
				}
			}
			this.rotation = nextClamped;
			next = nextClamped + step;
		}
		cardInFocus.heading = (byte) this.rotation;
		this.selectOption(this.position);
	}
	
	private void selectOption(final int position) {
		this.position = position;
		final Tile target = (Tile) this.options.elementAt(this.position);
		this.boardView.setCursor(this.pile.getState(), target.column, target.row);
		this.boardView.scrollToCursor();
	}
	
	public final void onTick(GameEngine engine) {
		 
	}
	
	public final void paint() {
		
	}
	
	private void leaveState() {
		switch (this.state) {
			case 0:
				this.pile.setLastSlot(this.cursor);
				break;
			case 1:
				this.boardView.clearMarks();
				this.boardView.clearOrigin();
				break;
			default:
				break;
		}
	}
	
	private void enterState(final int newState) {
		this.leaveState();
		switch (newState) {
			case 0:
				PenguinsCanvas.setCommands(0, 1);
				
				final Tile focus = this.pile.getSlot(this.cursor);
				this.boardView.setMarks(this.selectable);
				
				/* Move the cursor to the focused tile. */
				this.boardView.setCursor(this.pile.getState(), focus.column, focus.row);
				this.boardView.scrollToCursor();
				break;
				
			case 1:
				// Cleared so that going back to step 0 and accepting again enters step 1 instead
				// of popping.
				this.pickOnly = false;

				/* Default target: first cell of the focused slot. */
				final byte cardInFocus = this.pile.indexOfCard(this.pile.getSlot(this.cursor));

				final Tile potential;
				// Cells are kept by refresh only for isolated, selectable slots, so the planned
				// path's first cell is the default; otherwise there is none.
				if (this.pile.isSelectable(cardInFocus) && this.pile.isIsolated(cardInFocus)) {
					potential = this.pile.getCells(cardInFocus)[0];
				} else {
					potential = null;
				}
				
				/* Search for valid move targets. */
				if (MenuScreen.isOptionC()) {
					this.selectNext(true, potential);
				} else {
					final Tile c = this.pile.getSlot(this.cursor);
					this.pathList = this.rules.collectReachable(this.pile, c, null);
					final Tile dest;
					if (potential == null) {
						// Without a planned cell the first reachable cell is the default target.
						dest = (Tile) this.pathList.elementAt(0);
					} else {
						dest = potential;
					}
					this.boardView.setCursor(this.pile.getState(), dest.column, dest.row);
					this.boardView.setOffset(0, 0);
					this.boardView.setOrigin(c);
					
					if (this.pathList.contains(dest)) {
						PenguinsCanvas.setLeftCommand(0);
					} else {
						PenguinsCanvas.setLeftCommand(4);
					}
				}
				PenguinsCanvas.setRightCommand(2);

				/* Mark the reachable cells of the focused card. */
				final Tile c = this.pile.getSlot(this.cursor);
				// Marks come from a fresh reachable list in both input modes.
				final Vector options = this.rules.collectReachable(this.pile, c, null);
				
				this.boardView.setMarks(options);
				break;
		}
		// Set last, so the leaveState call above acted on the old state.
		this.state = newState;
	}
	
}
