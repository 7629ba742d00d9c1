public final class WidgetPair {
    public final byte kind;
    public final Tile first;
    public final Tile second;

    public WidgetPair(Tile tileA, Tile tileB, byte tag) {
        first = tileA;
        second = tileB;
        this.kind = tag;
    }
}
