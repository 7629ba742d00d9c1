/**
 * Computes the plan for one MoveSequence on its own thread and stores it in sequence.plan. The
 * sequence's kind chooses how: kind 0 asks the player for a target with no removal, kind 1 takes
 * the player's chosen action, and kinds 2 and 3 pair the tile in the player's slot with a random
 * or cached pick. Any exception falls back to the player's fixed choice. The player's busy flag is
 * then cleared so the caller can read the plan.
 */
public final class AnimationThread extends Thread {
    private final MoveSequence sequence;

    public AnimationThread(MoveSequence sequence) {
        this.sequence = sequence;
    }

    public final void run() {
        try {
            switch (sequence.kind) {
                case 0:
                    Tile tile = sequence.player.pickTarget(sequence.level, sequence.options, sequence.slot);
                    sequence.plan = new WidgetPair(null, tile, sequence.slot);
                    break;
                case 1:
                    sequence.plan = sequence.player.chooseAction(sequence.level, sequence.options);
                    break;
                case 2:
                    Tile pick = SelectionPolicy.pickRandom(sequence.options);
                    Tile removal = sequence.player.getSlot(sequence.slot);
                    sequence.plan = new WidgetPair(removal, pick, sequence.slot);
                    break;
                case 3:
                    pick = sequence.player.pickCached(sequence.options, sequence.slot);
                    removal = sequence.player.getSlot(sequence.slot);
                    sequence.plan = new WidgetPair(removal, pick, sequence.slot);
            }
        } catch (java.lang.Exception e) { // fall back to a default move if planning fails
            e.printStackTrace();
            sequence.plan = sequence.player.makeFixedChoice(sequence.options, sequence.slot);
        }
        sequence.player.setBusy(false);
    }
}
