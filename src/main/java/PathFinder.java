/*
 * Runs flood searches over Tile objects with six neighbour directions, where a move slides in a
 * straight line across empty tiles until an edge, a tile with content or, in most searches, a
 * locked tile stops it. Every search marks tiles through their locked flag and clears it before
 * returning, so tiles must start unlocked. The queues and counters are shared statics, so only one
 * search may run at a time. The measure methods total fish values into the public fields,
 * findGroups splits the empty area around a tile into groups, and findBest runs a budgeted
 * depth-first search for the highest-scoring route.
 */
import java.util.Vector;

public final class PathFinder {

  private static final Tile[] bestPath = new Tile[60];
  private static int pathDepth = 0;
  private static int pathCost = 0;
  private static final Tile[] pathStack = new Tile[60];
  private static int bestLength = 0;
  private static int bestCost = 0;
  private static int budget = 0;

  private static final Tile[] tempBuffer = new Tile[8];
  private static int candidateCount = 0;

  private static final WidgetNode[] groupQueue = new WidgetNode[60];
  private static int queueHead = 0;
  private static int queueTail = 0;

  private static final Tile[] nodeQueue = new Tile[60];

  public static int cost = 0;
  public static int visited = 0;
  public static int firstRingCost = 0;
  public static int frontierSize = 0;

  /**
   * measureRegion resets the four shared fields on each call, so they are summed locally over
   * every non-null tile and written back at the end.
   */
  public static void measureAll(Tile[] tiles) {
    int totalCost = 0;
    int totalVisited = 0;
    int frontier1st = 0;
    int frontier2nd = 0;

    for (int i = 0; i < tiles.length; ++i) {
      if (tiles[i] != null) {
        measureRegion(tiles[i], -1);
        totalCost += cost;
        totalVisited += visited;
        frontier2nd += frontierSize;
        frontier1st += firstRingCost;
      }
    }

    cost = totalCost;
    visited = totalVisited;
    firstRingCost = frontier1st;
    frontierSize = frontier2nd;
  }

  public static void measureRegion(Tile startTile, int maxDepth) {
    cost = 0;
    visited = 0;
    firstRingCost = 0;
    frontierSize = 0;

    startTile.locked = true;
    nodeQueue[0] = startTile;
    queueHead = 0;
    queueTail = 1;
    int depth = 0;

    while (queueHead != queueTail) {
      Tile current = nodeQueue[queueHead++];
      // Kind 5 tiles subtract their fish. The start tile's own fish is counted too.
      cost += current.kind != 5 ? current.fish : -current.fish;

      // depth counts dequeued tiles, so this runs at the second pop only. Example: the start
      // reaches 4 tiles, giving tail 5 and head 2, and 5 - 2 + 1 = 4 tiles reached in one slide
      // from the start.
      if (depth == 1) {
        frontierSize = queueTail - queueHead + 1;
      }

      // depth caps how many tiles are expanded, not rings. With maxDepth 1 only the start expands,
      // and -1 means no cap.
      if (maxDepth == -1 || depth < maxDepth) {
        for (int dir = 0; dir < 6; ++dir) {
          Tile neighbor = current.getNeighbor(dir);
          // Each empty tile passed along the slide is a stop. Locking on enqueue keeps a tile from
          // being queued twice.
          while (neighbor != null && !neighbor.locked && !neighbor.hasContent()) {
            if (depth == 0) {
              firstRingCost += neighbor.fish;
            }
            neighbor.locked = true;
            nodeQueue[queueTail++] = neighbor;
            neighbor = neighbor.getNeighbor(dir);
          }
        }
      }
      ++depth;
    }

    // The loop ends with queueHead equal to queueTail, so this counts the reached tiles other than
    // the start.
    visited += queueHead - 1;
    for (int i = 0; i < queueTail; ++i) {
      nodeQueue[i].locked = false;
    }
  }

  /**
   * Only the start tile is expanded, because depth passes 0 after the first pop. Each of its six
   * slides ends at the first tile with content, and that tile counts unless its content is
   * exclude.
   */
  public static int countBoundary(CardPile exclude, Tile startTile, int unused) {
    int depth = 0;
    int boundaryCount = 0;

    startTile.locked = true;
    nodeQueue[0] = startTile;
    queueHead = 0;
    queueTail = 1;

    while (queueHead != queueTail) {
      Tile current = nodeQueue[queueHead++];

      if (depth < 1) {
        for (int dir = 0; dir < 6; ++dir) {
          Tile neighbor = current.getNeighbor(dir);
          while (neighbor != null) {
            if (neighbor.hasContent()) {
              boundaryCount += neighbor.getContent() != exclude ? 1 : 0;
              break;
            }
            if (neighbor.locked) break;
            neighbor.locked = true;
            nodeQueue[queueTail++] = neighbor;
            neighbor = neighbor.getNeighbor(dir);
          }
        }
      }
      ++depth;
    }

    for (int i = 0; i < queueTail; ++i) {
      nodeQueue[i].locked = false;
    }
    return boundaryCount;
  }

  /**
   * Runs one combined flood from every non-null tile through a single shared queue, so a tile
   * reached from an earlier start is not enqueued again.
   */
  public static void measureAllCompact(Tile[] tiles) {
    visited = 0;
    cost = 0;
    queueHead = 0;
    queueTail = 0;

    for (int i = 0; i < tiles.length; ++i) {
      if (tiles[i] != null) {
        Tile start = tiles[i];
        // The previous flood has drained the queue, so queueHead equals queueTail here and this
        // write appends.
        nodeQueue[queueHead] = start;
        ++queueTail;
        start.locked = true;

        while (queueHead != queueTail) {
          Tile current = nodeQueue[queueHead++];
          cost += current.kind != 5 ? current.fish : -current.fish;

          for (int dir = 0; dir < 6; ++dir) {
            Tile neighbor = current.getNeighbor(dir);
            while (neighbor != null && !neighbor.locked && !neighbor.hasContent()) {
              neighbor.locked = true;
              nodeQueue[queueTail++] = neighbor;
              neighbor = neighbor.getNeighbor(dir);
            }
          }
        }
      }
    }

    for (int i = 0; i < queueTail; ++i) {
      nodeQueue[i].locked = false;
    }
    visited = queueTail - 1;
  }

  /**
   * In strict mode, any direction in which pile can push from removedTile makes the answer false
   * at once. Otherwise the method floods slides from removedTile and fails as soon as a slide
   * meets content belonging to another pile.
   */
  public static boolean isIsolated(GameState state, Tile removedTile, CardPile pile) {
    if (state.isStrict()) {
      for (int dir = 0; dir < 6; ++dir) {
        if (state.canPushAt(pile, removedTile, dir)) {
          return false;
        }
      }
    }

    nodeQueue[0] = removedTile;
    queueHead = 0;
    queueTail = 1;
    // index records how many slides away from removedTile a tile lies. Cleanup resets it to -1.
    removedTile.index = 0;

    boolean valid = true;
    traversal:
    while (queueHead != queueTail) {
      Tile current = nodeQueue[queueHead++];
      for (int dir = 0; dir < 6; ++dir) {
        Tile neighbor = current.getNeighbor(dir);
        while (neighbor != null && !neighbor.locked) {
          if (!neighbor.hasContent()) {
            neighbor.index = current.index + 1;
            neighbor.locked = true;
            nodeQueue[queueTail++] = neighbor;
            neighbor = neighbor.getNeighbor(dir);
          } else {
            // Another pile's content is tolerated only when current is removedTile itself (index
            // 0) and removedTile.isNeighbor(neighbor) holds. The same content reached from a tile
            // with index 1 ends the search.
            if (neighbor.getContent() != pile && (current.index > 0 || !removedTile.isNeighbor(neighbor))) {
              valid = false;
              break traversal;
            }
            break;
          }
        }
      }
    }

    // Also runs after the labelled break, so every queued tile is restored.
    for (int i = 0; i < queueTail; ++i) {
      nodeQueue[i].index = -1;
      nodeQueue[i].locked = false;
    }
    return valid;
  }

  /**
   * Returns a Vector of Vectors. For each empty neighbour not already covered, it builds a
   * WidgetNode tree of slide moves and collects that tree into one group.
   */
  public static Vector findGroups(Tile centerTile) {
    Vector groups = new Vector();

    for (int dir = 0; dir < 6; ++dir) {
      Tile neighbor = centerTile.getNeighbor(dir);
      if (neighbor != null && !neighbor.hasContent()) {
        boolean alreadyFound = false;
        // A neighbour already inside an earlier group is skipped, so connected neighbours yield a
        // single group.
        for (int i = 0; i < groups.size(); ++i) {
          Vector existing = (Vector) groups.elementAt(i);
          if (existing.contains(neighbor)) {
            alreadyFound = true;
            break;
          }
        }

        if (!alreadyFound) {
          // Locked so it never becomes a candidate while the tree is built.
          centerTile.locked = true;
          Tile startTile = neighbor;

          startTile.locked = true;
          WidgetNode startNode = new WidgetNode(startTile, 0);
          groupQueue[0] = startNode;
          queueHead = 0;
          queueTail = 1;

          while (queueHead != queueTail) {
            WidgetNode currentNode = groupQueue[queueHead++];

            for (int side = 0; side < 6; ++side) {
              candidateCount = 0;
              Tile searchNeighbor = currentNode.tile.getNeighbor(side);
              // Unlike the other searches, this slide steps over locked tiles without stopping and
              // records only unlocked ones. The first tile with content is recorded and then ends
              // the slide. tempBuffer has eight entries.
              while (searchNeighbor != null) {
                if (!searchNeighbor.locked) {
                  tempBuffer[candidateCount++] = searchNeighbor;
                }
                if (searchNeighbor.hasContent()) break;
                searchNeighbor = searchNeighbor.getNeighbor(side);
              }

              if (candidateCount > 0) {
                WidgetNode[] newChildren = new WidgetNode[candidateCount];
                for (int j = 0; j < newChildren.length; ++j) {
                  Tile child = tempBuffer[j];
                  child.locked = true;
                  WidgetNode childNode = new WidgetNode(child, currentNode.depth + 1);
                  newChildren[j] = childNode;
                  // Tiles with content stay as leaf children, and only empty ones are queued for
                  // expansion.
                  if (!child.hasContent()) {
                    groupQueue[queueTail++] = childNode;
                  }
                }
                currentNode.children[side] = newChildren;
              }
            }
          }

          startNode.unlock();
          Vector group = startNode.collect(-1, true);
          group.removeElement(centerTile);
          groups.addElement(group);
          centerTile.locked = false;
        }
      }
    }

    return groups;
  }

  /**
   * Depth-first over candidate next tiles, with pathStack and pathCost holding the current route.
   * A route is complete when no targets remain. Returning true stops the whole search, either on a
   * full-length best route or when the budget runs out.
   */
  private static boolean search(GameState state, CardPile pile, Tile current, Vector targets, Vector remaining) {
    if (targets == null || targets.isEmpty()) {
      // Higher cost wins, and equal cost prefers the longer route. Example: a best of cost 5 and
      // length 3 is replaced by cost 5 and length 4, but not by cost 4 and length 6.
      if (bestCost < pathCost || (bestCost == pathCost && bestLength < pathDepth)) {
        bestCost = pathCost;
        bestLength = pathDepth;
        for (int i = 0; i < pathDepth; ++i) {
          bestPath[i] = pathStack[i];
        }
        if (bestLength == remaining.size()) {
          return true;
        }
      }
      return false;
    }

    // Each expansion spends one unit, and running out aborts with the current route still on the
    // stack.
    if (--budget <= 0) {
      return true;
    }

    for (int i = 0; i < targets.size(); ++i) {
      Tile nextTile = (Tile) targets.elementAt(i);
      Vector nextTargets;
      // Kinds -1 and 4 end a route. Kind 2 asks for landings. Kind 3 continues one step past
      // nextTile in the travel direction. Other kinds collect the reachable tiles within
      // remaining.
      switch (nextTile.kind) {
        case -1:
        case 4:
          nextTargets = new Vector();
          break;
        case 2:
          nextTargets = state.findLandings(state.getBoard(), current, nextTile, pile);
          break;
        case 3: {
          byte direction = state.findDirection(current.column, current.row, nextTile.column, nextTile.row);
          Tile neighbor = nextTile.getNeighbor(direction);
          if (neighbor != null && !neighbor.locked) {
            if (neighbor.hasContent()) {
              nextTargets = state.collectReachable(pile, nextTile, null);
            } else {
              nextTargets = new Vector();
              nextTargets.addElement(neighbor);
            }
          } else {
            nextTargets = new Vector();
          }
          break;
        }
        default:
          nextTargets = state.collectReachable(pile, nextTile, remaining);
          break;
      }

      // Push and lock so deeper steps cannot revisit this tile. The lines after the recursive call
      // undo this in reverse.
      pathStack[pathDepth++] = nextTile;
      pathCost += (nextTile.kind == 5) ? -nextTile.fish : nextTile.fish;
      nextTile.locked = true;

      if (search(state, pile, nextTile, nextTargets, remaining)) {
        return true;
      }

      pathStack[--pathDepth] = null;
      pathCost -= (nextTile.kind == 5) ? -nextTile.fish : nextTile.fish;
      nextTile.locked = false;
    }

    return false;
  }

  public static Tile[] findBest(GameState state, Tile startTile, CardPile pile, Vector targets) {
    bestLength = 0;
    pathDepth = 0;
    pathCost = 0;
    // The minimum value lets the first complete route always be accepted.
    bestCost = Integer.MIN_VALUE;
    // Example: 4 targets give 1200 expansions.
    budget = targets.size() * 300;

    // Locked so the search never returns to its start.
    startTile.locked = true;
    Vector reachable = state.collectReachable(pile, startTile, targets);
    search(state, pile, startTile, reachable, targets);
    while (pathDepth > 0) {
      pathStack[--pathDepth].locked = false; // a route search stopped on, landings off the targets too
    }
    startTile.locked = false;

    for (int i = 0; i < targets.size(); ++i) {
      ((Tile) targets.elementAt(i)).locked = false;
    }

    // Copied because bestPath is shared and reused by the next call. The result is empty if no
    // route completed.
    Tile[] result = new Tile[bestLength];
    for (int i = 0; i < bestLength; ++i) {
      result[i] = bestPath[i];
    }
    return result;
  }
}
