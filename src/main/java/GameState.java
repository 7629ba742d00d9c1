/*
 * Holds one match's board, its players' piles and turn counters, and answers the move questions a
 * turn needs. The constructor numbers each pile by its array index. It also picks the first pile
 * whose type id is 0 as the root player, whose entered tiles' fish feed rootScore. recordPlacement
 * handles placing pieces and performMove handles moving them; both add to the per-player, per-kind
 * counts before updating the pile and board. The reach and landing queries read tiles' content and
 * locked flags without changing them. writeTo and readFrom serialize the whole state in one fixed
 * field order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class GameState {

	private final Board board;

	/**
	 * Indexed by the state number each pile receives in the constructor; readFrom relies on that
	 * to put loaded piles back in place.
	 */
	private final CardPile[] players;

	private final int mode;

	/**
	 * Index into players of the pile whose turn it is; advance cycles it and setCurrent jumps to a
	 * given pile.
	 */
	private int currentIndex = 0;

	/**
	 * Turns taken in the current round; reset to 0 when it reaches the player count, at which
	 * point round is incremented.
	 */
	private int step = 0;

	private int round = 0;

	public int rootIndex = 0;

	/**
	 * Per player index and tile kind, how many tiles of that kind the player has entered; sized
	 * for up to four players and kinds 0 to 6, 6 being the kind performMove can assign.
	 */
	private final int[][] counts = new int[4][7];

	/**
	 * Sum of fish on tiles the root player has entered, through recordPlacement or performMove.
	 */
	public int rootScore = 0;

	/**
	 * The bonus fields are only read and written here by serialization.
	 */
	public int bonusA = 0;

	/**
	 * Ascending lower bounds used by levelFor; the position in the array is the level.
	 */
	public static final int[] thresholds = new int[] {0, 100, 500, 1000, 5000};

	public static final SeededRandom lookup = new SeededRandom();

	public static final int[] penguins = new int[] {0, 0, 4, 3, 2};

	private final boolean strict;

	public int bonusB = 0;

	public int bonusC = 0;

	public int bonusD = 0;

	public int bonusE = 0;

	private boolean resumed = false;

	public GameState(int mode, CardPile[] players, Board board, boolean strict) {
		this.mode = mode;
		this.board = board;
		this.strict = strict;
		this.players = players;
		// Each pile learns its own index, which counts, the rootIndex comparisons and readFrom
		// use.
		for (int i = 0; i < this.players.length; i++) {
			this.players[i].setState(i);
		}
		// If no pile has type id 0, rootIndex stays 0.
		for (int i = 0; i < this.players.length; i++) {
			if (this.players[i].getTypeId() == 0) {
				this.rootIndex = i;
				break;
			}
		}
		// In mode 2 every tile's fish starts at 0; this also runs when readFrom rebuilds a saved
		// game, after its board has been loaded.
		if (mode == 2) {
			for (int x = 0; x < board.getWidth(); x++) {
				for (int y = 0; y < board.getHeight(); y++) {
					Tile hex;
					if ((hex = board.tileAt(x, y)) != null) {
						hex.fish = 0;
					}
				}
			}
		}
	}

	public final void markResumed(boolean v) {
		this.resumed = true;
	}

	public final boolean isResumed() {
		return this.resumed;
	}

	public final int computeCount(int player, int faceType) {
		return this.counts[player][faceType];
	}

	/**
	 * Counts set bits among the low nine bits of GameEngine.flagMask; e.g. a mask of 0b1000000101
	 * gives 2, bit 9 being ignored.
	 */
	public static int countSetBits() {
		int bits = 0;
		for (int i = 0; i < 9; i++) {
			bits += ((1 << i) & GameEngine.flagMask) > 0 ? 1 : 0;
		}
		return bits;
	}

	/**
	 * True only when the low eight bits of GameEngine.flagMask are all set, since the masked value
	 * cannot exceed 0xFF.
	 */
	public static boolean isFullMask() {
		if ((GameEngine.flagMask & 0xFF) >= 0xFF) {
			return true;
		}
		return false;
	}

	/**
	 * Index of the largest of GameEngine.unitCounts[0..8]; on ties the lowest index wins because
	 * the comparison is strict.
	 */
	public static int indexOfMax() {
		int bestIdx = 0;
		for (int i = 1; i < 9; i++) {
			if (GameEngine.unitCounts[i] > GameEngine.unitCounts[bestIdx]) {
				bestIdx = i;
			}
		}
		return bestIdx;
	}

	/**
	 * Scans from the top level down, returning the highest level whose threshold the value
	 * reaches: 750 gives 2, 5000 gives 4, and any negative value falls through to 0.
	 */
	public static int levelFor(int value) {
		for (int level = thresholds.length - 1; level >= 0; level--) {
			if (value >= thresholds[level]) {
				return level;
			}
		}
		return 0;
	}

	public final CardPile[] getPlayers() {
		return this.players;
	}

	public final int getMode() {
		return this.mode;
	}

	public final boolean isStrict() {
		return this.strict;
	}

	/**
	 * True while the round counter is below the current pile's size; hasLegalMove treats that
	 * period as always having a move.
	 */
	public final boolean isRoundIncomplete() {
		return round < getCurrent().getSize();
	}

	public final int getStep() {
		return this.step;
	}

	public final int getRound() {
		return this.round;
	}

	/**
	 * With three players, the third advance resets step to 0 and increments round, while
	 * currentIndex wraps from 2 to 0.
	 */
	public final void advance() {
		this.step++;

		if (this.step == this.players.length) {
			this.step = 0;
			this.round++;
		}

		this.currentIndex = (this.currentIndex + 1) % this.players.length;
	}

	public final Board getBoard() {
		return this.board;
	}

	/**
	 * Matches by reference; a pile not in the array leaves the current index unchanged.
	 */
	public final void setCurrent(CardPile pile) {
		for (int idx = 0; idx < this.players.length; idx++) {
			if (this.players[idx] == pile) {
				this.currentIndex = idx;
				return;
			}
		}
	}

	public final CardPile getCurrent() {
		// Guards against an out-of-range index, which readFrom could restore from a stream; the
		// caller then gets null.
		if (this.currentIndex >= 0 && this.currentIndex < players.length) {
			return this.players[this.currentIndex];
		}
		return null;
	}

	public final CardPile getPlayer(int idx) {
		return this.players[idx];
	}

	public final CardPile getRoot() {
		return this.players[this.rootIndex];
	}

	public final int getPlayerCount() {
		return this.players.length;
	}

	/**
	 * Expects a tile at (x, y). Tiles with a negative kind are placed on without being counted or
	 * scored, and only the root player's placements add fish to rootScore.
	 */
	public final void recordPlacement(CardPile pile, int x, int y, int slot) {
		Tile hex;
		if ((hex = board.tileAt(x, y)).kind >= 0) {
			this.counts[pile.getState()][hex.kind]++;
			if (pile.getState() == rootIndex) rootScore += hex.fish;
		}
		pile.placeCard(hex, slot);
	}

	/**
	 * Once isRoundIncomplete is false, a pile can move only if one of its slot tiles has a
	 * neighbour that is empty or pushable.
	 */
	public final boolean hasLegalMove(CardPile pile) {
		if (!isRoundIncomplete()) {
			for (int i = 0; i < pile.getSize(); i++) {
				if (hasAdjacentOption(pile, pile.getSlot(i))) return true;
			}
			return false;
		}
		return true;
	}

	public final boolean hasAdjacentOption(CardPile pile, Tile hex) {
		if (hex != null) {
			for (int dir = 0; dir < 6; dir++) {
				Tile nb;
				if (hex != null && (nb = hex.getNeighbor(dir)) != null && (!nb.hasContent() || canPushAt(pile, hex, dir))) return true;
			}
		}
		return false;
	}

	/**
	 * Strict mode only: true when dst is a direct neighbour of src in some direction and dst has
	 * no neighbour further in that direction, i.e. it sits on the board edge; non-strict games
	 * always get false.
	 */
	public final boolean canPush(Tile src, Tile dst) {
		if (dst != null && this.strict) {
			for (int dir = 0; dir < 6; dir++) {
				if (src.neighbors[dir] == dst) {
					if (dst.neighbors[dir] == null) return true;
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Strict mode only: the neighbour of hex in dir must be held by another pile or be locked, and
	 * nothing may lie beyond it in that direction. The check is always about the tile adjacent to
	 * hex, not a tile further along.
	 */
	public final boolean canPushAt(CardPile pile, Tile hex, int dir) {
		if (hex != null && this.strict) {
			Tile nb;
			if ((nb = hex.getNeighbor(dir)) != null && ((nb.hasContent() && nb.getContent() != pile) || nb.locked)) {
				if (nb.getNeighbor(dir) == null) return true;
				return false;
			}
		}
		return false;
	}

	/**
	 * Union of the tiles reachable from every occupied slot, skipping tiles already in the result
	 * as judged by Vector.contains.
	 */
	public final Vector collectTargets(CardPile pile) {
		Vector result = new Vector();
		for (int i = 0; i < pile.getSize(); i++) {
			Tile hex;
			if ((hex = pile.getSlot(i)) != null) {
				Vector cells = collectReachable(pile, hex, null);
				for (int j = 0; j < cells.size(); j++) {
					if (result.contains(cells.elementAt(j))) continue;
					result.addElement(cells.elementAt(j));
				}
			}
		}
		return result;
	}

	/**
	 * Slides outward in each direction over empty, unlocked tiles; mask only filters which of them
	 * are added and never stops the slide.
	 */
	public final Vector collectReachable(CardPile pile, Tile start, Vector mask) {
		Vector result = new Vector();
		for (int dir = 0; dir < 6; dir++) {
			Tile cur;
			for (cur = start.getNeighbor(dir); cur != null && !cur.hasContent() && !cur.locked; cur = cur.getNeighbor(dir)) {
				if (mask == null || mask.contains(cur)) result.addElement(cur);
			}
			// The blocking tile joins only if canPushAt passes, and canPushAt looks at start's own
			// neighbour, so an occupied blocker counts only when directly adjacent to start. mask
			// is not applied to it.
			if (cur != null && !cur.locked && cur.hasContent() && canPushAt(pile, start, dir)) {
				result.addElement(cur);
			}
		}
		return result;
	}

	/**
	 * One-direction slide like collectReachable, except that locked tiles do not stop it and no
	 * mask is applied.
	 */
	public final Vector walkDirection(CardPile pile, Tile hex, int dir) {
		Vector cells = new Vector();
		Tile cur;
		for (cur = hex.getNeighbor(dir); cur != null && !cur.hasContent(); cur = cur.getNeighbor(dir)) {
			cells.addElement(cur);
		}
		if (cur != null && cur.hasContent() && canPushAt(pile, hex, dir)) {
			cells.addElement(cur);
		}
		return cells;
	}

	/**
	 * Finds how many straight steps separate src from target, then returns the tiles that same
	 * distance from target in each direction.
	 */
	public final Vector findLandings(Board bd, Tile src, Tile target, CardPile pile) {
		int len = -1;

		// Tries each direction for up to seven steps; len keeps the step count of the first
		// direction that meets target and stays -1 if none does.
		outer:
		for (int dir = 0; dir < 6; dir++) {
			int steps = 1;
			int cx = src.column;
			int cy = src.row;

			while (true) {
				// The row step depends on the column before moving, so both values are computed
				// from cx before cx is updated.
				int nx = Board.neighborColumn(cx, dir);
				int ny = Board.neighborRow(cx, cy, dir);
				cx = nx;
				cy = ny;

				Tile cur;
				if ((cur = this.board.tileAt(cx, cy)) == target) {
					len = steps;
					break outer;
				}

				steps++;
				if (steps >= 8 || cur == target) break;
			}
		}

		// Collect destinations at the same distance from the target
		Vector result = new Vector();
		// A free landing needs a kind other than -1; an occupied one is allowed only one step
		// away, held by another pile and pushable from target.
		if (len > 0) {
			for (int dir = 0; dir < 6; dir++) {
				int cx = target.column;
				int cy = target.row;

				for (int i = 0; i < len; i++) {
					int nx = Board.neighborColumn(cx, dir);
					int ny = Board.neighborRow(cx, cy, dir);
					cx = nx;
					cy = ny;
				}

				Tile dest;
				if ((dest = bd.tileAt(cx, cy)) != null && !dest.locked) {
					if (!dest.hasContent() && dest.kind != -1) {
						result.addElement(dest);
					} else if (dest.hasContent() && dest.getContent() != pile && len == 1 && canPushAt(pile, target, dir)) {
						result.addElement(dest);
					}
				}
			}
		}

		// Fallback when no destination was found: the source and sunk floes
		if (result.isEmpty()) {
			if (!src.locked) result.addElement(src);

			// When len is -1 the inner walk does nothing, so each direction tests the target tile
			// itself.
			for (int dir = 0; dir < 6; dir++) {
				int cx = target.column;
				int cy = target.row;

				for (int i = 0; i < len; i++) {
					int nx = Board.neighborColumn(cx, dir);
					int ny = Board.neighborRow(cx, cy, dir);
					cx = nx;
					cy = ny;
				}

				Tile dest;
				if ((dest = bd.tileAt(cx, cy)) != null && !dest.locked && dest.kind == -1) {
					result.addElement(dest);
				}
			}
		}

		return result;
	}

	/**
	 * Empty tiles of kind 0; outside mode 2 only those with exactly one fish qualify, while in
	 * mode 2, where the constructor zeroed all fish, every empty kind-0 tile does.
	 */
	public final Vector listOpenEnds() {
		Vector result = new Vector();
		for (int x = 0; x < this.board.getWidth(); x++) {
			for (int y = 0; y < this.board.getHeight(); y++) {
				Tile hex;
				if ((hex = this.board.tileAt(x, y)) != null && hex.kind == 0 && !hex.hasContent()) {
					if (this.mode == 2 || hex.fish == 1) result.addElement(hex);
				}
			}
		}
		return result;
	}

	/**
	 * explore is called with depths 1 and 2 fixed: result[0] gets qualifying tiles first reached
	 * at distance 1, and result[1] those first reached at distance 2.
	 */
	public final Vector[] buildBranches(Tile root, int fromDist, int toDist) {
		Vector[] result = new Vector[2];
		for (int i = 0; i < 2; i++) {
			result[i] = new Vector();
		}
		Vector visited;
		(visited = new Vector()).addElement(root);
		explore(root.column, root.row, 1, 1, 2, visited, result, 0);
		return result;
	}

	/**
	 * Marks every unvisited neighbour before recursing, so a tile is reported once, in the ring
	 * where it was first reached. Qualifying tiles hold 1 to 3 fish and are of kind 0, 3 or 5. The
	 * second loop recurses even where no tile exists, each call starting one direction back via
	 * (dir + 5) % 6.
	 */
	private void explore(int cx, int cy, int depth, int fromDist, int toDist, Vector visited, Vector[] result, int startDir) {
		for (int i = startDir; i < startDir + 6; i++) {
			int dir = i % 6;
			int nx = Board.neighborColumn(cx, dir);
			int ny = Board.neighborRow(cx, cy, dir);
			Tile nb;
			if ((nb = this.board.tileAt(nx, ny)) != null && !visited.contains(nb)) {
				visited.addElement(nb);
				if (depth >= fromDist && nb.fish >= 1 && nb.fish <= 3 && (nb.kind == 5 || nb.kind == 3 || nb.kind == 0)) {
					result[depth - 1].addElement(nb);
				}
			}
		}

		for (int i = startDir; i < startDir + 6; i++) {
			int dir = i % 6;
			int nx = Board.neighborColumn(cx, dir);
			int ny = Board.neighborRow(cx, cy, dir);
			if (depth < toDist) {
				explore(nx, ny, depth + 1, fromDist, toDist, visited, result, (dir + 5) % 6);
			}
		}
	}

	public final void performMove(CardPile pile, int fx, int fy, int tx, int ty, int slot) {
		Tile from = this.board.tileAt(fx, fy);
		Tile to;
		if ((to = this.board.tileAt(tx, ty)) != null) {
			// Capturing: an occupied destination is first taken out of its owner's pile.
			if (to.hasContent()) {
				to.getContent().removeCard(to);
				to.setContent(null);
			}

			if (to.kind >= 0) {
				this.counts[pile.getState()][to.kind]++;
				if (pile.getState() == rootIndex) rootScore += to.fish;
			}

			// Records the straight-line direction from source to destination, or -1 if they share
			// no line.
			to.heading = findDirection(from.column, from.row, to.column, to.row);

			// Kind 4 tiles are cleared as soon as they are entered; a kind 1 tile with no
			// qualifying tile in its two surrounding rings becomes kind 6.
			if (to.kind == 4) {
				this.board.clearTile(tx, ty);
			} else if (to.kind == 1) {
				Vector[] branches = buildBranches(to, 1, 2);
				int count = 0;
				for (int i = 0; i < branches.length; i++) {
					count += branches[i].size();
				}
				if (count == 0) to.kind = 6;
			}
		}

		pile.moveCard(from, to, slot);
		this.board.clearTile(fx, fy);
	}

	/**
	 * Walks straight from the source in each of the six directions while inside the board's width
	 * and height, returning the first direction that reaches the destination.
	 */
	public final byte findDirection(int sx, int sy, int dx, int dy) {
		for (byte dir = 0; dir < 6; dir++) {
			int cx = Board.neighborColumn(sx, dir);
			int cy = Board.neighborRow(sx, sy, dir);
			while (cy >= 0 && cy < this.board.getHeight() && cx >= 0 && cx < this.board.getWidth()) {
				if (cx == dx && cy == dy) return dir;

				// prevX keeps the pre-step column, which neighborRow needs for the row step.
				int prevX = cx;
				cx = Board.neighborColumn(cx, dir);
				cy = Board.neighborRow(prevX, cy, dir);
			}
		}
		return -1;
	}

	/**
	 * Field order here must match readFrom exactly; the player count is written as one byte.
	 */
	public final void writeTo(DataOutputStream out) throws IOException {
		Board.save(this.board, out);
		out.writeByte(this.players.length);
		for (int i = 0; i < this.players.length; i++) {
			this.players[i].save(out);
		}
		out.writeInt(this.mode);
		out.writeBoolean(this.strict);
		out.writeInt(this.step);
		out.writeInt(this.round);
		out.writeInt(this.currentIndex);
		out.writeBoolean(this.resumed);

		for (int r = 0; r < this.counts.length; r++) {
			for (int c = 0; c < this.counts[r].length; c++) {
				out.writeInt(this.counts[r][c]);
			}
		}

		out.writeInt(this.rootScore);
		out.writeInt(this.bonusA);
		out.writeInt(this.bonusB);
		out.writeInt(this.bonusC);
		out.writeInt(this.bonusD);
		out.writeInt(this.bonusE);
	}

	public static GameState readFrom(DataInputStream in, int version) throws IOException {
		Board board = Board.load(in);
		// readByte is signed, so the saved count must stay below 128.
		int playerCount = in.readByte();
		CardPile[] players = new CardPile[playerCount];
		for (int i = 0; i < playerCount; i++) {
			CardPile pile = CardPile.load(board, in);
			// Piles go back to the index they were saved with, not their order in the stream.
			players[pile.getState()] = pile;
		}

		int mode = in.readInt();
		boolean strict = in.readBoolean();
		// The constructor renumbers the piles, recomputes rootIndex and, in mode 2, zeroes fish
		// again; the turn fields are overwritten only afterwards.
		GameState game = new GameState(mode, players, board, strict);
		game.step = in.readInt();
		game.round = in.readInt();
		game.currentIndex = in.readInt();
		game.resumed = in.readBoolean();

		for (int r = 0; r < game.counts.length; r++) {
			for (int c = 0; c < game.counts[r].length; c++) {
				game.counts[r][c] = in.readInt();
			}
		}

		game.rootScore = in.readInt();
		game.bonusA = in.readInt();
		game.bonusB = in.readInt();
		game.bonusC = in.readInt();
		game.bonusD = in.readInt();
		game.bonusE = in.readInt();
		return game;
	}
}
