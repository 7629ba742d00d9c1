/**
 * Holds one board cell: its column and row, a kind and fish count, an optional CardPile, flags,
 * and up to six neighbour links, with helpers that count free neighbours and test adjacency.
 */
public final class Tile {
  public final byte column;
  public final byte row;
  public byte kind;
  public boolean enabled = true;

  public byte fish;

  private CardPile content;

  // Neighbour tiles, up to six
  public final Tile[] neighbors = new Tile[6];

  public byte heading = 2;

  public boolean blocked = false;

  public boolean locked = false;

  public int index = -1;

  public Tile(byte column, byte row) {
    this.column = column;
    this.row = row;
    this.fish = 0;
  }

  /**
   * Kinds -1, 1, 2, 4 and 6 clear fish and fall through to store the kind. Any other kind keeps
   * its fish count.
   */
  public final void setKind(byte kind) {
    switch(kind) {
    case -1:
    case 1:
    case 2:
    case 4:
    case 6:
      this.fish = 0;
    default:
      this.kind = kind;
    }
  }

  public final void setContent(CardPile content) {
    this.content = content;
  }

  public final CardPile getContent() {
    return this.content;
  }

  public final boolean hasContent() {
    return this.content != null;
  }

  public final Tile getNeighbor(int index) {
    return this.neighbors[index];
  }

  /**
   * Counts neighbour slots that exist, hold no content and are not locked. For example, four
   * linked neighbours with one occupied give 3.
   */
  public final int countFree() {
    int count = 0;

    for(int i = 0; i < 6; ++i) {
      Tile neighbor;
      if ((neighbor = this.neighbors[i]) != null && !neighbor.hasContent() && !neighbor.locked) {
        ++count;
      }
    }

    return count;
  }

  public final String toString() {
    return "" + this.column + "x" + this.row + " [" + this.kind + ", " + this.fish + "]";
  }

  /**
   * Adds the signed row difference to eight times the column difference; from 1x2 to 3x5, for
   * example, this gives 3 + 16 = 19.
   */
  public final int distanceTo(Tile other) {
    return other.row - this.row + (other.column - this.column << 3);
  }

  public final boolean isNeighbor(Tile tile) {
    for(int i = 0; i < this.neighbors.length; ++i) {
      if (this.neighbors[i] == tile) {
        return true;
      }
    }

    return false;
  }
}
