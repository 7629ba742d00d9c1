/*
 * A tree node wrapping a Tile, with up to six groups of child nodes, where a null group means
 * none. Recursive walks unlock every tile, gather tiles into a Vector and render the tree as text.
 */
import java.util.Vector;

public final class WidgetNode {
    public final WidgetNode[][] children = new WidgetNode[6][];
    public final Tile tile;
    public final int depth;

    public WidgetNode(Tile panel, int depth) {
        tile = panel;
        this.depth = depth;
    }

    /**
     * Clears the locked flag on this tile and on every descendant.
     */
    public final void unlock() {
        tile.locked = false;
        for (int i = 0; i < children.length; i++) {
            WidgetNode[] group;
            if ((group = children[i]) != null) {
                for (int j = 0; j < group.length; j++)
                    children[i][j].unlock();
            }
        }
    }

    public final Vector collect(int limit, boolean includeHidden) {
        Vector buf = new Vector();
        // the arguments are ignored: the whole tree is collected, hidden tiles included
        collectInto(buf, -1, true);
        return buf;
    }

    /**
     * Adds this tile when it has no content or when includeHidden is set, then descends while
     * limit is -1 or this node's depth is below limit.
     */
    private void collectInto(Vector dst, int limit, boolean includeHidden) {
        if (!tile.hasContent() || includeHidden)
            dst.addElement(tile);
        if (limit == -1 || depth < limit) {
            for (int i = 0; i < 6; i++) {
                WidgetNode[] group;
                if ((group = children[i]) != null) {
                    for (int j = 0; j < group.length; j++)
                        group[j].collectInto(dst, limit, includeHidden);
                }
            }
        }
    }

    public final String toString() {
        String result = tile.toString();
        for (int grp = 0; grp < 6; grp++) {
            WidgetNode[] children;
            if ((children = this.children[grp]) != null) {
                // Each non-null group is printed as its index followed by its children in
                // parentheses and a comma, such as "T 0 ( A B), ".
                String line = new StringBuffer().append(result).append(" ").append(grp).append(" (").toString();
                for (int idx = 0; idx < children.length; idx++)
                    line = new StringBuffer().append(line).append(" ").append(children[idx]).toString();
                result = new StringBuffer().append(line).append("), ").toString();
            }
        }
        return result;
    }
}
