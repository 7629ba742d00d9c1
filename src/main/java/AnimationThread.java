public final class AnimationThread extends Thread {
    private final MoveSequence sequence;

    public AnimationThread(MoveSequence sequence) {
        this.sequence = sequence;
    }

    public final void run() {
        try {
            switch (sequence.kind) {
                case 0:
                    Tile tile = sequence.units.pickTarget(sequence.level, sequence.path, sequence.moveMode);
                    sequence.plan = new WidgetPair(null, tile, sequence.moveMode);
                    break;
                case 1:
                    sequence.plan = sequence.units.chooseAction(sequence.level, sequence.path);
                    break;
                case 2:
                    Tile pick = SelectionPolicy.pickRandom(sequence.path);
                    Tile removal = sequence.units.getSlot((int) sequence.moveMode);
                    sequence.plan = new WidgetPair(removal, pick, sequence.moveMode);
                    break;
                case 3:
                    pick = sequence.units.pickCached(sequence.path, sequence.moveMode);
                    removal = sequence.units.getSlot((int) sequence.moveMode);
                    sequence.plan = new WidgetPair(removal, pick, sequence.moveMode);
            }
        } catch (java.lang.Exception e) { // fall back to a default move if planning fails
            e.printStackTrace();
            sequence.plan = sequence.units.makeFixedChoice(sequence.path, sequence.moveMode);
        }
        sequence.units.setEnabled(false);
    }
}
