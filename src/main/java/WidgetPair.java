/**
 * Holds two tiles, from and to, with a byte slot; all fields are final.
 */
public final class WidgetPair {
    public final byte slot;
    public final Tile first;
    public final Tile second;

    public WidgetPair(Tile from, Tile to, byte slot) {
        first = from;
        second = to;
        this.slot = slot;
    }
}
