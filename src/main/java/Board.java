/*
 * Builds and keeps a hex grid of Tile objects. The constructor creates tiles from a byte layout
 * and links each one to its neighbors in six directions. The factory methods then set fish values
 * and kinds, either from a fixed table or at random from a distribution, and finally tally the
 * tiles. clearTile takes a tile out of play by cutting its links both ways. save and load write
 * and read the grid cell by cell, and the neighbor links are rebuilt from the layout rather than
 * stored.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class Board {
    /**
     * Fixed fish values for the standard board, indexed like LAYOUT; each -1 sits at a cell that
     * LAYOUT leaves empty.
     */
    private static final byte [][] TILE_VALUES = {
    	{2,2,3,1,1,1,2,2}, 
       	{2,1,1,1,2,1,1,-1}, 
       	{2,2,1,2,1,1,1,1}, 
       	{1,3,1,3,1,1,1,-1}, 
       	{1,1,1,1,2,3,1,2}, 
       	{2,3,2,1,2,3,2,-1}, 
       	{1,1,2,3,1,3,3,1}, 
       	{3,2,1,2,2,2,1,-1}
    };
	/**
	 * Eight rows of eight entries, where every odd row ends in -1, so the board holds 4*8 + 4*7 =
	 * 60 tiles, all of kind 0.
	 */
	private static byte[][] LAYOUT = {
		{  0,  0,  0,  0,  0,  0,  0,  0, },
       	{  0,  0,  0,  0,  0,  0,  0, -1, },
    	{  0,  0,  0,  0,  0,  0,  0,  0, },
    	{  0,  0,  0,  0,  0,  0,  0, -1, },
       	{  0,  0,  0,  0,  0,  0,  0,  0, },
       	{  0,  0,  0,  0,  0,  0,  0, -1, },
       	{  0,  0,  0,  0,  0,  0,  0,  0, },
       	{  0,  0,  0,  0,  0,  0,  0, -1, },
   };	      
    private final Tile[][] tiles;
	/**
	 * Tile totals indexed by kind (0 to 6), filled by recount.
	 */
	public final int[] counts = new int [7];
    /**
     * Number of tiles with fish 3 whose kind is not 5.
     */
    public int bonusCount = 0;


    /**
     * Every LAYOUT tile has kind 0, so each tile passes the kind test and takes its fish value
     * from TILE_VALUES.
     */
    public static Board createStandard() {
        Board board = new Board(LAYOUT);
        // Preset the per-tile values:
        for (int i=0; i<board.tiles.length; i++) {
            for (int j=0; j<board.tiles[0].length; j++) {
                Tile t = board.tileAt(i, j);
                if (t != null) {
                    if (t.kind == 3 
                    	|| t.kind == 0
                        || t.kind == 5) 
                    {
                        t.fish = TILE_VALUES[i][j];
                    }
                }
            }
        }
        board.recount();
        return board;
    }

    public static Board createRandom(int[] distribution) {
        Board board = new Board(LAYOUT);
        // The 60 slots match the 60 tiles in LAYOUT: 30 entries of 1, then 20 of 2, then 10 of 3.
        byte[] thicknesses = new byte[60];
        byte count = 0;
        byte[] maxThickness = {30,20,10};
        for (byte thickness = 0; thickness<maxThickness.length; thickness++) {
            for (int i=0; i<maxThickness[thickness]; i++) {
                thicknesses[count++] = (byte)(thickness + 1);
            }
        }

        Vector list = new Vector();

        for (int i=0; i<board.tiles.length; i++) {
            for (int j=0; j<board.tiles[0].length; j++) {
                Tile tile = board.tileAt(i, j);
                if (tile != null && tile.kind != -1) list.addElement(tile);
            }
        }
        int tmpIndex;
        // Each value goes to a different random tile, because the chosen tile is removed from the
        // list; with 60 values and 60 tiles, the list holds exactly one tile on the last pass.
        for (int i=0; i<thicknesses.length; i++) {
            tmpIndex = GameState.lookup.nextInt(list.size());
            Tile t = (Tile) list.elementAt(tmpIndex);
            if (t.kind == 3 
            	|| t.kind == 5
                || t.kind == 0 ) 
            {
                t.fish = thicknesses[i];
            }
            list.removeElementAt(tmpIndex);
        }

        list = new Vector();

        for (int i=0; i<board.tiles.length; i++) {
            for (int j=0; j<board.tiles[0].length; j++) {
                Tile tile = board.tileAt(i, j);
                if (tile != null && tile.kind != -1) list.addElement(tile);
            }
        }
        // distribution[1] to distribution[4] give how many tiles get kinds 1 to 4; distribution[0]
        // is not read here.
        int[] bonusTiles = new int [4];
        bonusTiles[0] = distribution[1];
        bonusTiles[1] = distribution[2];
        bonusTiles[2] = distribution[3];
        bonusTiles[3] = distribution[4];
        // The list is shared by every kind assignment that follows, so no tile gets two kinds; the
        // totals of distribution[1] to distribution[6] must fit within the 60 tiles.
        for (byte i=0; i<bonusTiles.length; i++) {
            for (int j=0; j<bonusTiles[i]; j++) {
                tmpIndex = GameState.lookup.nextInt(list.size());
                Tile c = (Tile) list.elementAt(tmpIndex);
                c.setKind((byte)(i+1));
                list.removeElementAt(tmpIndex);
            }
        }
        // Kind 6 tiles lose their fish value, and they are placed before kind 5 takes from what is
        // left.
        for (int j=0; j<distribution[6]; j++) {
            int randomIndex = GameState.lookup.nextInt(list.size());
            Tile c = (Tile) list.elementAt(randomIndex);
            c.fish = 0;
            c.setKind((byte)6);
            list.removeElementAt(randomIndex);
        }
        for (int j=0; j<distribution[5]; j++) {
            tmpIndex = GameState.lookup.nextInt(list.size());
            Tile c = (Tile) list.elementAt(tmpIndex);
            c.setKind((byte)5);
            list.removeElementAt(tmpIndex);
        }       
        board.recount();
        return board;
    }

	/**
	 * A -1 in the layout leaves a null cell; any other value becomes the kind of a new tile at
	 * that position.
	 */
	private static Tile[][] buildTiles(byte[][] layout) {
		Tile[][] grid = new Tile[layout.length][];
		// Create the hex model:
		for (byte i=0; i<layout.length; i++) {
			grid[i] = new Tile[layout[i].length];
			for (byte j=0; j<layout[i].length; j++) {
				if (layout[i][j] != -1) {
					grid[i][j] = new Tile(i, j);
					grid[i][j].setKind(layout[i][j]);
				}
			}
		}
		return grid;
	}
	
	/**
	 * Links are set one way per tile, but both tiles of a pair are visited, so each link ends up
	 * in both directions; a missing, out-of-range or kind -1 cell stays unlinked.
	 */
	private static void linkNeighbors(Tile[][] grid) {
		for (int i=0; i<grid.length; i++) {
			for (int j=0; j<grid[i].length; j++) {
				Tile w = grid[i][j];
				if (w == null || w.kind == -1) continue;
				for (int k=0; k<6; k++) {
					int neighborColumn = neighborColumn(i, k);
					int neighborRow = neighborRow(i, j, k);
					if ((neighborColumn >= 0 && neighborColumn < grid.length)
							&& (neighborRow >= 0 && neighborRow < grid[i].length)
							&& (grid[neighborColumn][neighborRow] != null) && grid[neighborColumn][neighborRow].kind != -1) {
						Tile n = grid[neighborColumn][neighborRow];
						w.neighbors[k] = n;
					}
				}
			}
		}
	}
	
    private Board(byte[][] layout) {
    	tiles = buildTiles(layout);
    	linkNeighbors(tiles);
    }

    /**
     * counts is added to rather than reset, and the factories call this once on each new board.
     */
    private void recount() {
    	bonusCount = 0;
        for (int i=0; i<tiles.length; i++) {
            for (int j=0; j<tiles[0].length; j++) {
                Tile tile = tileAt(i, j);
                if (tile != null && tile.kind >= 0) {
                    ++counts[tile.kind];
                    if (tile.fish == 3
                    	&& tile.kind != 5) ++bonusCount;
                }
            }
        }
    }

    public final int getWidth() {
        return tiles.length;
    }

    public final int getHeight() {
        return tiles[0].length;
    }

    /**
     * Unlinks the tile from each neighbor, then marks it kind -1; the tile stays in the array, and
     * other code skips it by its kind.
     */
    public final void clearTile(int column, int row) {
    	Tile clearedTile = tileAt(column, row);
    	if (clearedTile == null) return;
    	for (int i=0; i<6; i++) {
    		Tile neighbor = clearedTile.neighbors[i];
    		if (neighbor != null) {
    			// The reverse link is at the opposite direction (i + 3) % 6, e.g. a neighbor found
    			// in direction 1 points back in direction 4.
    			neighbor.neighbors[(i + 3) % 6] = null;
    		}
    		clearedTile.neighbors[i] = null;
    	}
    	tiles[column][row].setKind((byte)-1);
    }

    public final Tile tileAt(int column, int row) {
        if (column < 0 || column >= tiles.length || row < 0 || row >= tiles[column].length) {
            return null;
        }
        return tiles[column][row];
    }


    /**
     * Odd and even columns are offset by half a tile; from column 3 row 4, the six directions lead
     * to (2,5), (3,5), (4,5), (4,4), (3,3) and (2,4), and from column 2 row 4 they lead to (1,4),
     * (2,5), (3,4), (3,3), (2,3) and (1,3).
     */
    public static int neighborRow(int column, int row, int direction) {
        switch (direction % 6) {
            case 0: if (column % 2 == 1) return row+1; else return row;
            case 1: return row+1;
            case 2: if (column % 2 == 1) return row+1; else return row;
            case 3: if (column % 2 == 0) return row-1; else return row;
            case 4: return row-1;
            case 5: if (column % 2 == 0) return row-1; else return row;
        }
        // Only reached for a negative direction, because % keeps the sign.
        return 0;
    }


    public static int neighborColumn(int r, int dir) {
        switch (dir % 6) {
                case 0: return r-1;
                case 1: return r;
                case 2: return r+1;
                case 3: return r+1;
                case 4: return r;
                case 5: return r-1;                
        }
        return 0;
    }

    /**
     * Format: width byte, height byte, then for each cell a presence flag followed by kind, fish
     * and enabled, and finally bonusCount as an int.
     */
    public static void save(Board board, DataOutputStream d) throws IOException {
        d.writeByte(board.tiles.length);
        d.writeByte(board.tiles[0].length);

        for (int i=0; i<board.tiles.length; i++) {
            for (int j=0; j<board.tiles[0].length; j++) {
                Tile tile = board.tileAt(i, j);
                if (tile != null) {
                    d.writeBoolean(true);
                    d.writeByte(tile.kind);
                    d.writeByte(tile.fish);
                    d.writeBoolean(tile.enabled);
                } else {
                    d.writeBoolean(false);
                }
            }
        }        
        d.writeInt(board.bonusCount);
    }

    /**
     * Mirrors save; the first index is named row here but is the same index that tileAt calls
     * column.
     */
    public static Board load(DataInputStream d) throws IOException {
        byte w = d.readByte();
        byte h = d.readByte();

        byte layout[][] = new byte[w][h];        
        byte cache[][] = new byte[w][h];
        boolean[][] enabled = new boolean[w][h];
        Tile tile;

        for (int row=0; row<w; row++) {
            for (int col=0; col<h; col++) {
                if (d.readBoolean()) {
                    layout[row][col] = d.readByte();
                    cache[row][col] = d.readByte();
                    enabled[row][col] = d.readBoolean();
                } else {
                    // An absent cell becomes -1, which buildTiles turns into null; a tile saved
                    // with kind -1 after clearTile also becomes a null cell.
                    layout[row][col] = -1;
                }
            }
        }

        // The constructor rebuilds the neighbor links from the loaded kinds, then fish and enabled
        // are copied onto the new tiles.
        Board board = new Board(layout);

        for (int row=0; row<w; row++) {
            for (int col=0; col<h; col++) {
                tile = board.tileAt(row, col);
                if (tile != null) {
                    tile.fish = cache[row][col];
                    tile.enabled = enabled[row][col];
                }
            }
        }
        // bonusCount is read from the stream, since recount is not run here.
        board.bonusCount = d.readInt();
        return board;
    }
}
