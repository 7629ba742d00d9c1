/*
 * Chooses moves and placements for computer players by scoring tiles with PathFinder, whose
 * results are read from its static fields right after each measure call. grid mirrors every
 * player's slot tiles by player index and slot: plan fills it, then evaluateMove temporarily
 * applies a move to grid and to the tiles' content and locked flags. It then scores or recurses
 * and undoes the change before returning. Search depth comes from how often the average frontier
 * size can be multiplied before passing the character's limits. All of this state is static, so
 * searches share it and cannot overlap.
 */
import java.util.Vector;

public final class MoveSearch {

	/**
	 * Player index by slot; sized for four players with four slots each.
	 */
	private static final Tile[][] grid = new Tile[4][4];

	/**
	 * Counts static evaluations made during one plan call; reset at its start.
	 */
	private static int moveCount;

	private static GameState state;

	private static CardPile[] players;

	private static final int[][] baseScores = new int[4][4];

	private static final int[][] baseCounts = new int[4][4];

	/**
	 * sumA to sumD and weights hold, per player and slot, the PathFinder outputs from the latest
	 * static evaluation; evaluatePlayer reads them.
	 */
	private static final int[][] sumA = new int[4][4];

	private static final int[][] sumB = new int[4][4];

	private static final int[][] weights = new int[4][4];

	private static final int[][] sumC = new int[4][4];

	private static final int[][] sumD = new int[4][4];

	/**
	 * rowTotals and rowExtras hold each player's measureAllCompact cost and visited count from the
	 * latest static evaluation.
	 */
	private static final int[] rowTotals = new int[4];

	private static final int[] rowExtras = new int[4];

	/**
	 * Throws on an empty vector because of the first elementAt call. Returns the candidate with
	 * the highest cost from measureRegion(hex, 1); ties keep the earlier candidate.
	 */
	public static Tile pickBest(Vector candidates) {
		candidates.elementAt(0);
		Tile bestHex = null;
		int count = -1;
		for (int i = 0; i < candidates.size(); i++) {
			Tile hex;
			PathFinder.measureRegion(hex = (Tile) candidates.elementAt(i), 1);
			int score = PathFinder.cost;
			if (count < score) {
				count = score;
				bestHex = hex;
			}
		}
		return bestHex;
	}

	/**
	 * Tries each target as the given slot of pile: the tile is marked held and locked, the pile's
	 * tiles are measured, twice its free count is added and the opponents' measures are
	 * subtracted. Each target is then reset to no content and unlocked; grid keeps the last target
	 * in that slot. targets must be non-empty.
	 */
	public static Tile pickBestAt(CardPile pile, GameState gs, Vector targets, int slot) {
		for (int i = 0; i < gs.getPlayerCount(); i++) {
			for (int j = 0; j < gs.getPlayer(i).getSize(); j++) {
				grid[i][j] = gs.getPlayer(i).getSlot(j);
			}
		}

		Tile bestHex = (Tile) targets.elementAt(0);
		int bestScore = Integer.MIN_VALUE;

		for (int i = 0; i < targets.size(); i++) {
			int score = 0;
			Tile hex;
			grid[pile.getState()][slot] = hex = (Tile) targets.elementAt(i);
			hex.setContent(pile);
			hex.locked = true;

			PathFinder.measureAll(grid[pile.getState()]);
			score = score + (PathFinder.cost + PathFinder.visited) + (PathFinder.frontierSize + PathFinder.firstRingCost);
			score += hex.countFree() << 1;

			int opponentScore = 0;
			for (int j = 0; j < gs.getPlayerCount(); j++) {
				if (j != pile.getState()) {
					PathFinder.measureAll(grid[j]);
					opponentScore += PathFinder.cost + PathFinder.visited;
					opponentScore += PathFinder.firstRingCost + PathFinder.frontierSize;
				}
			}

			hex.setContent(null);
			hex.locked = false;
			if (score - opponentScore > bestScore) {
				bestScore = score - opponentScore;
				bestHex = hex;
			}
		}

		return bestHex;
	}

	public static WidgetPair plan(GameState gs, SelectionPolicy pile) {
		moveCount = 0;
		state = gs;
		players = gs.getPlayers();
		int total = 0;

		// Fills grid from the live piles and sums every occupied slot's frontier size.
		for (int i = 0; i < players.length; i++) {
			CardPile pile2 = players[i];
			for (int j = 0; j < pile2.getSize(); j++) {
				if ((grid[i][j] = pile2.getSlot(j)) != null) {
					PathFinder.measureRegion(pile2.getSlot(j), 1);
					total += PathFinder.frontierSize;
				}
			}
		}

		int avg = total / gs.getPlayerCount();
		int upperThresh = SelectionPolicy.LEVEL_LIMITS[pile.character];
		int upperBound = upperThresh * 3 / gs.getPlayerCount();
		int lowerBound = upperThresh / (2 + gs.getPlayerCount());
		int maxCost = SelectionPolicy.LEVEL_COSTS[pile.character];
		int compoundedAvg = -1;
		int pow = 1;

		// pow becomes avg to the power i + 1 while compoundedAvg tracks i. With avg 5, a limit of
		// 300 and three players the bounds are 300 and 60: 5 and 25 fall short, 125 lies between
		// and stops at 2. With avg 20, 400 reaches the upper bound, so the count drops back to 0.
		for (int i = 0; i < maxCost; i++) {
			pow *= avg;
			compoundedAvg++;
			if (pow >= upperBound) {
				compoundedAvg--;
				break;
			}
			if (pow > lowerBound && pow < upperBound) {
				break;
			}
		}

		// If the loop never breaks the count ends at maxCost - 1; a maxCost of 0 leaves -1, raised
		// here to 0.
		compoundedAvg = Math.max(compoundedAvg, 0);
		int depth = Math.min(compoundedAvg, maxCost);
		int bestCost = Integer.MAX_VALUE;
		Tile bestFrom = null;
		Tile bestTo = null;
		int bestSlot = -1;

		// Lower cost is better and isolated slots are skipped; if no move is found the result
		// holds null tiles and slot -1.
		for (int s = 0; s < pile.getSize(); s++) {
			Tile hex;
			if ((hex = pile.getSlot(s)) != null && !pile.isIsolated(s)) {
				Vector reachable = state.collectReachable(pile, hex, null);
				for (int j = 0; j < reachable.size(); j++) {
					Tile dest = (Tile) reachable.elementAt(j);
					int cost = evaluateMove(pile, dest, s, depth);
					if (cost < bestCost) {
						bestCost = cost;
						bestTo = dest;
						bestFrom = hex;
						bestSlot = s;
					}
				}
			}
		}

		return new WidgetPair(bestFrom, bestTo, (byte) bestSlot);
	}

	/**
	 * At depth 0 returns the negated margin of pile's evaluation over the average opponent's;
	 * deeper, it returns the sum, over the other players in turn order, of each one's best reply
	 * value.
	 */
	private static int evaluateMove(CardPile pile, Tile dest, int slot, int depth) {
		CardPile saved = dest.getContent();
		int freedSlot = -1;
		int i;
		int j;

		// A captured piece is taken out of its owner's grid row, remembering the slot so the undo
		// can restore it.
		if (saved != null) {
			i = saved.getState();
			for (j = 0; j < grid[i].length; j++) {
				if (grid[i][j] == dest) {
					grid[i][j] = null;
					freedSlot = j;
					break;
				}
			}
		}

		Tile original = grid[pile.getState()][slot];
		// The vacated tile is locked and emptied while the move is applied, so deeper searches
		// treat it as blocked.
		original.locked = true;
		original.setContent(null);
		dest.setContent(pile);
		grid[pile.getState()][slot] = dest;

		if (depth == 0) {
			moveCount++;

			// Measure every player's tiles for the static evaluation
			for (i = 0; i < players.length; i++) {
				// Empty or isolated slots get zero measures; evaluatePlayer skips them too.
				CardPile owner = players[i];
				for (j = 0; j < owner.getSize(); j++) {
					Tile t;
					if ((t = grid[i][j]) != null && !owner.isIsolated(j)) {
						PathFinder.measureRegion(t, SelectionPolicy.LEVEL_BONUS[pile.character]);
						sumA[i][j] = PathFinder.cost;
						sumB[i][j] = PathFinder.visited;
						sumC[i][j] = PathFinder.firstRingCost;
						sumD[i][j] = PathFinder.frontierSize;
						weights[i][j] = PathFinder.countBoundary(state.getPlayer(i), t, 1);
					} else {
						baseScores[i][j] = 0;
						baseCounts[i][j] = 0;
						sumA[i][j] = 0;
						sumB[i][j] = 0;
						sumC[i][j] = 0;
						weights[i][j] = 0;
					}
				}

				PathFinder.measureAllCompact(grid[i]);
				rowTotals[i] = PathFinder.cost;
				rowExtras[i] = PathFinder.visited;
			}

			int playerScore = 0;
			int opponentScore = 0;

			for (i = 0; i < players.length; i++) {
				if (i == pile.getState()) {
					playerScore = evaluatePlayer(pile);
				} else {
					opponentScore += evaluatePlayer(players[i]);
				}
			}

			// Needs at least two players. Example: own 40 and opponents 30 and 20 give 40 - 50 / 2
			// = 15, returned as -15.
			int eval = -(playerScore - opponentScore / (players.length - 1));

			// The undo restores grid and tile content to their state before the call.
			original.locked = false;
			original.setContent(pile);
			dest.setContent(saved);
			grid[pile.getState()][slot] = original;

			if (saved != null) {
				grid[saved.getState()][freedSlot] = dest;
			}

			return eval;
		} else {
			int score = 0;

			// Visits the other players in turn order after pile: with four players and pile 1,
			// that is 2, 3 and then 0.
			for (i = pile.getState() + 1; i < pile.getState() + players.length; i++) {
				int bestSub = Integer.MIN_VALUE;
				int opp = i % players.length;
				CardPile opponent = players[opp];

				for (j = 0; j < opponent.getSize(); j++) {
					Tile t;
					if ((t = grid[opp][j]) != null) {
						for (int dir = 0; dir < 6; dir++) {
							// Each ray stops at a locked tile or the edge; an occupied tile stops
							// it unless it can be pushed.
							for (Tile nb = t.getNeighbor(dir); nb != null && !nb.locked; nb = nb.getNeighbor(dir)) {
								if (nb.hasContent()) {
									// An occupied tile only counts when it belongs to another player and can be pushed off the edge
									boolean pushable = false;
									if (nb != null) {
										Tile src = t;
										Tile dst = nb;
										int sourceOwner = src.getContent().getState();

										// Looks for the blocking tile in other players' grid rows;
										// canPush then needs strict mode, the blocker adjacent to
										// src and nothing beyond it.
										search:
										for (int p = 0; p < state.getPlayerCount(); p++) {
											if (p != sourceOwner) {
												CardPile otherPile = state.getPlayer(p);
												for (int k = 0; k < otherPile.getSize(); k++) {
													if (dst == grid[p][k]) {
														pushable = state.canPush(src, dst);
														break search;
													}
												}
											}
										}
									}
									if (!pushable) break;
								}
								// Each reply is scored from the opponent's side one level
								// shallower and negated; the opponent keeps its best.
								bestSub = Math.max(bestSub, -evaluateMove(opponent, nb, j, depth - 1));
							}
						}
					}
				}

				// A player with no reply adds nothing.
				if (bestSub != Integer.MIN_VALUE) {
					score += bestSub;
				}
			}

			original.locked = false;
			original.setContent(pile);
			dest.setContent(saved);
			grid[pile.getState()][slot] = original;

			if (saved != null) {
				grid[saved.getState()][freedSlot] = dest;
			}

			return score;
		}
	}

	/**
	 * Starts from the player's whole-row measures, then adds each active slot's measures plus its
	 * weight times the character's LEVEL_TYPES. Example: a = 10 and b = 6 on a kind 2 tile with
	 * zero weight give 16 - 2 = 14; kind 4 discards the slot's score entirely.
	 */
	private static int evaluatePlayer(CardPile pile) {
		int pState = pile.getState();
		int total = rowTotals[pState] + rowExtras[pState];

		for (int i = 0; i < pile.getSize(); i++) {
			Tile hex;
			if ((hex = grid[pState][i]) != null && !pile.isIsolated(i)) {
				int a = sumA[pState][i] + sumB[pState][i];
				int b = sumC[pState][i] + sumD[pState][i];
				int score = a + b;
				score += weights[pState][i] * SelectionPolicy.LEVEL_TYPES[pile.character];

				switch (hex.kind) {
					case 1:
						score += 3;
						break;
					case 2:
						score -= (a + b) / 8;
						break;
					case 3:
						score -= (a + b) / 8;
						break;
					case 4:
						score = 0;
						break;
					case 5:
						score -= 2 * hex.fish;
						break;
				}

				total += score;
			}
		}

		return total;
	}

	/**
	 * With at most one group returns 0. Each group's weight starts at -1000 and adds its tiles'
	 * fish, subtracting them on kind 5. Groups holding no occupied tile are preferred; if no group
	 * or every group is occupied, all groups compete.
	 */
	public static int evaluateGroups(Vector groupsVec) {
		int result = 0;
		int groupCount = groupsVec.size();

		if (groupCount > 1) {
			int totalOccupied = 0;
			int[] occupied = new int[groupCount];
			int[] weights = new int[groupCount];

			for (int i = 0; i < weights.length; i++) {
				weights[i] = -1000;
			}

			for (int i = 0; i < groupCount; i++) {
				Vector group = (Vector) groupsVec.elementAt(i);
				for (int j = 0; j < group.size(); j++) {
					Tile hex = (Tile) group.elementAt(j);
					weights[i] += hex.kind == 5 ? -hex.fish : hex.fish;
					if (hex.hasContent()) {
						occupied[i]++;
						totalOccupied++;
					}
				}
			}

			// Bit i of picks marks group i as eligible.
			int picks = 0;

			if (totalOccupied == 0) {
				for (int i = 0; i < groupCount; i++) {
					picks |= 1 << i;
				}
				result = pickIndex(picks, weights, groupsVec);
			} else if (totalOccupied > 0) {
				for (int i = 0; i < groupCount; i++) {
					if (occupied[i] == 0) {
						picks |= 1 << i;
					}
				}
				if (picks == 0) {
					for (int i = 0; i < groupCount; i++) {
						picks |= 1 << i;
					}
				}
				result = pickIndex(picks, weights, groupsVec);
			}
		}

		return result;
	}

	/**
	 * Highest weight among eligible groups wins, a tie going to the larger group and then the
	 * earlier index; weights -995 and -993 give 1. A weight below the starting -1000 never wins,
	 * so if every eligible group weighs less the result is 0.
	 */
	private static int pickIndex(int picks, int[] weights, Vector groupsVec) {
		int bestIdx = 0;
		int bestScore = -1000;
		int bestSize = 0;

		for (int i = 0; i < weights.length; i++) {
			if ((picks & 1 << i) > 0) {
				if (bestScore < weights[i]) {
					bestScore = weights[i];
					bestSize = ((Vector) groupsVec.elementAt(i)).size();
					bestIdx = i;
				} else if (bestScore == weights[i]) {
					Vector group = (Vector) groupsVec.elementAt(i);
					if (bestSize < group.size()) {
						bestSize = group.size();
						bestIdx = i;
					}
				}
			}
		}

		return bestIdx;
	}
}
