/** Test helper: applies turns with the same model calls the game makes. */
final class Play {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private Play() {
    }

    /** A placement: GameEngine.performAction (recordPlacement), MoveAnimation.start (updateScore), finishTurn (advance). */
    static void place(GameState g, Tile t) {
        // The floe is scored through updateScore after recordPlacement, then advance passes the
        // turn, so a test can chain place calls one seat after another.
        CardPile p = g.getCurrent();
        g.recordPlacement(p, t.column, t.row, g.getRound());
        p.updateScore(t);
        g.advance();
    }

    /** A move onto a plain floe: GameEngine.performAction (performMove) then MoveAnimation.start (updateScore). */
    static void move(GameState g, CardPile p, Tile from, Tile to, int slot) {
        // No advance here: a test that wants the next player's turn calls g.advance itself, as the
        // save test does.
        g.performMove(p, from.column, from.row, to.column, to.row, slot);
        p.updateScore(to);
    }

    /** Everything a saved game must keep; a sunk floe and a missing one both read as a gap. */
    static String describe(GameState g) {
        StringBuffer s = new StringBuffer();
        Board b = g.getBoard();
        // Columns outer, rows inner. Each live floe is written as kind/fish/owner, then whether
        // that owner is the game's own player, then its link count and locked flag.
        for (int x = 0; x < b.getWidth(); x++) {
            for (int y = 0; y < b.getHeight(); y++) {
                Tile t = b.tileAt(x, y);
                if (t == null || t.kind == -1) {
                    s.append("_ ");
                    continue;
                }
                int links = 0;
                for (int d = 0; d < 6; d++) {
                    if (t.neighbors[d] != null) links++;
                }
                int owner = t.hasContent() ? t.getContent().getState() : -1;
                // owner is the content's getState used as a player index, and the check shows the
                // floe points at the very player object the game holds.
                boolean ownerInGame = owner < 0 || g.getPlayer(owner) == t.getContent();
                s.append(t.kind).append('/').append(t.fish).append('/').append(owner).append(ownerInGame)
                        .append('/').append(links).append(t.locked).append(' ');
            }
        }
        for (int i = 0; i < g.getPlayerCount(); i++) {
            CardPile p = g.getPlayer(i);
            s.append('\n').append(p.getName()).append(p.getTypeId()).append(p.getCharacter()).append(p.getState())
                    .append(" score ").append(p.getScore()).append(" floes ").append(p.getPlacedCount()).append(" at");
            for (int j = 0; j < p.getSize(); j++) {
                Tile t = p.getSlot(j);
                s.append(' ').append(t == null ? "-" : t.column + "," + t.row);
            }
            for (int f = 0; f < 7; f++) s.append(' ').append(g.computeCount(i, f));
        }
        // The turn counters, mode, strict flag, root values and the five bonus fields close the
        // description.
        s.append("\nround ").append(g.getRound()).append(" step ").append(g.getStep())
                .append(" current ").append(g.getCurrent().getState()).append(" mode ").append(g.getMode())
                .append(g.isStrict()).append(" root ").append(g.rootIndex).append(' ').append(g.rootScore)
                .append(" bonus ").append(g.bonusA).append(g.bonusB).append(g.bonusC).append(g.bonusD).append(g.bonusE);
        return s.toString();
    }
}
