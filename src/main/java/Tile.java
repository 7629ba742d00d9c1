public final class Tile {
  public final byte column;
  public final byte row;
  public byte facing;
  public boolean enabled = true;

  public byte cooldown;

  private CardPile content;

  // Neighbour tiles, up to six
  public final Tile[] neighbors = new Tile[6];

  public byte weight = 2;

  public boolean blocked = false;

  public boolean locked = false;

  public int index = -1;

  // Unused tables
  static {
    int[] firstTable = {17, 9, 25, 19, 21, 23, 27};
    int[] secondTable = {2, 2, 2, 2, 3, 2, 2};
  }

  public Tile(byte column, byte row) {
    this.column = column;
    this.row = row;
    this.cooldown = 0;
  }

  public final void setFacing(byte facing) {
    switch(facing) {
    case -1:
    case 1:
    case 2:
    case 4:
    case 6:
      this.cooldown = 0;
    default:
      this.facing = facing;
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
    return "" + this.column + "x" + this.row + " [" + this.facing + ", " + this.cooldown + "]";
  }

  public final int distanceTo(Tile other) {
    return other.row - this.row + (other.column - this.column << 3);
  }

  public final boolean contains(Tile tile) {
    for(int i = 0; i < this.neighbors.length; ++i) {
      if (this.neighbors[i] == tile) {
        return true;
      }
    }

    return false;
  }
}
