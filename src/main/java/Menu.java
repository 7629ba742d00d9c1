/*
 * Lays out a box of items stacked vertically, tracks focus and scrolling, and leaves drawing and
 * slide animation to its owner Viewer. Items are added and show runs layout, which measures items
 * through the owner, sizes and places the box within the static clip bounds and clamps the scroll
 * offset. The static activeMenus list holds every menu that is shown or still sliding out: show
 * appends the menu, hide only starts the slide-out, and updateAll removes it once the owner
 * reports it slid out. updateAll and paintAll are meant to be called each frame, painting in list
 * order.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Menu {

    /**
     * Menus in paint order; a menu shown again is moved to the end.
     */
    private static final Vector activeMenus = new Vector(4);

    private             final Vector items = new Vector();
    /**
     * Index of the focused item; scrollable menus start at -1 and keep no focus.
     */
    private int focusIndex = 0;
        /**
         * Offset of the visible window into the content, in the same units as item heights.
         */
        public int scrollOffset = 0;
        /**
         * Sum of all item heights after layout, possibly snapped down to visibleHeight for
         * scrollable menus.
         */
        public int contentHeight = 0;
        /**
         * Advanced by delta in updateAll.
         */
        private long animTime = 250L;
    public  boolean scrollable = false;
    /**
     * When true, layout keeps the current width and skips measuring item widths.
     */
    private boolean fixedSize = false;
    public  int spacing = defaultSpacing;
    /**
     * 16 leaves short content at its offsets, 2 shifts it down by half the spare height, any other
     * value by all of it.
     */
    private int align = defaultAlign;
    public  int minWidth = 0;
    public String title;
    public int top;
    public int left;
    public int width;
    public int height;
    public int visibleHeight;
    private int anchorY;
    private int anchorX;
    private int anchorFlags = 0;
    private int maxItemWidth = 0;
    private boolean shown = false;
    public boolean dismissing = false;
    public int slide;
    /**
     * Shared time since the last focus change, show, key action or scroll; updateAll adds each
     * delta.
     */
    public static int elapsedTime = 0;

    /**
     * clipTop..clipBottom bound top and width in layoutHorizontal; clipLeft..clipRight bound left
     * and height in layout, all inclusive.
     */
    private static int clipTop = 0; // left
    public  static int clipLeft   = 0; // top
    private static int clipBottom = 127; // right
    public  static int clipRight = 159; // bottom

    public final Viewer owner;
    public static int defaultSpacing = 4;
    private static int defaultAlign = 16;


    /**
     * Fixed rectangle: anchorFlags stays 0, so layout never moves or resizes it.
     */
    private Menu(String title, int top, int left, int width, int height, Viewer owner) {
        this.title = title;
        this.top = top;
        this.left = left;
        this.width = width;
        this.height = height;
        this.owner = owner;
        this.fixedSize = true;
    }

    /**
     * Anchored menu: layout computes its size from the items and places it relative to the anchor
     * with anchorFlags.
     */
    public Menu(String title, int anchorY, int anchorX, int anchorFlags, Viewer owner) {
        this.title = title;
        this.anchorY = anchorY;
        this.anchorX = anchorX;
        this.anchorFlags = anchorFlags;
        this.owner = owner;
    }

    /**
     * Keeps the given width and only derives the height and position in layout.
     */
    public static Menu createFixedWidth(String title, int anchorY, int anchorX, int width, int anchorFlags, Viewer owner) {
        Menu menu = new Menu(title, anchorY, anchorX, anchorFlags, owner);
        menu.width = width;
        menu.fixedSize = true;
        return menu;
    }

    public static Menu createScrollable(String title, int anchorY, int anchorX, int width, int anchorFlags, Viewer owner) {
        Menu menu = new Menu(title, anchorY, anchorX, anchorFlags, owner);
        menu.scrollable = true;
        menu.width = width;
        // -1 so no item is selected; processKeyInput scrolls instead of moving focus.
        menu.focusIndex = -1;
        menu.fixedSize = true;
        return menu;
    }

    public static Menu createUntitledScrollable(String title, int top, int left, int width, int height, Viewer owner) {
        // Uses the fixed-rectangle constructor, so fixedSize is also true.
        Menu menu = new Menu(null, top, left, width, height, owner);
        menu.scrollable = true;
        menu.focusIndex = -1;
        return menu;
    }

    public final void addItem(Item item) {
        this.items.addElement(item);
        // While hidden, layout is deferred until show.
        if (this.shown) {
            this.layout();
        }
    }

    public final void insertItem(Item item, int index) {
        this.items.insertElementAt(item, index);
        if (this.shown) {
            this.layout();
        }
    }

    public final void clearItems() {
        this.items.removeAllElements();
        this.scrollOffset = 0;
        if (this.shown) {
            this.layout();
        }
    }

    public final void removeItem(Item item) {
        this.items.removeElement(item);
        if (this.shown) {
            this.layout();
        }
    }

    public final Item getItem(int index) {
        return (Item)this.items.elementAt(index);
    }

    public final int getItemCount() {
        return this.items.size();
    }

    public final boolean containsItem(Item item) {
        return this.items.contains(item) ? true : false;
    }

    public final Item getSelectedItem() {
        return this.getItem(this.focusIndex);
    }

    public final int getFocusIndex() {
        return this.focusIndex;
    }

    /**
     * index must be a valid item index, since the selected item is read at once. Example:
     * visibleHeight 100, scrollOffset 0, item at offset 90 with height 20 reaches 110, so
     * scrollOffset becomes 10.
     */
    public final void setFocusIndex(int index) {
        this.focusIndex = index;
        elapsedTime = 0;
        Item selected = this.getSelectedItem();
        // item.spacing holds the item's offset in the content and item.anchor its height, both set
        // by layout.
        boolean fullyVisible = (selected.spacing >= this.scrollOffset && selected.spacing + selected.anchor <= this.scrollOffset + this.visibleHeight) ? true : false;
        // scroll so that the focused item is inside the visible area
        if (!fullyVisible) {
            if (selected.spacing < this.scrollOffset) {
                this.scrollOffset = selected.spacing;
            }

            if (selected.spacing + selected.anchor >= this.scrollOffset + this.visibleHeight) {
                this.scrollOffset = selected.spacing + selected.anchor - this.visibleHeight;
            }
        }

    }

    public final boolean canScrollUp() {
        return this.scrollOffset > 0 ? true : false;
    }

    public final boolean canScrollDown() {
        return this.scrollOffset + this.visibleHeight < this.contentHeight ? true : false;
    }

    public final void show() {
        elapsedTime = 0;
        this.dismissing = false;
        this.shown = true;
        // Clamps focus to the last item; with no items it becomes -1.
        if (this.focusIndex > this.items.size() - 1) {
            this.focusIndex = this.items.size() - 1;
        }

        this.layout();
        this.owner.slideIn(this);
        int position;
        // Removing and re-adding moves the menu to the end, so paintAll draws it after the others.
        if ((position = activeMenus.indexOf(this)) >= 0) {
            activeMenus.removeElementAt(position);
        }

        activeMenus.addElement(this);
    }

    public final void hide() {
        // The menu stays in activeMenus and keeps painting until updateAll sees the slide-out
        // finish.
        this.owner.slideOut(this);
        this.dismissing = true;
    }

    public final boolean isShown() {
        return this.shown;
    }

    public static boolean hasActiveMenus() {
        return !activeMenus.isEmpty() ? true : false;
    }

    public static void updateAll(long delta) {
        elapsedTime += delta;

        int count = activeMenus.size();
        for(int i = 0; i < count; ++i) {
            Menu menu = (Menu)activeMenus.elementAt(i);
            // Each frame the owner moves the menu one slide step before the finished check.
            menu.animTime += delta;
            menu.owner.slideStep(menu);
            if (menu.dismissing && menu.owner.isSlidOut(menu)) {
                menu.dismissing = false;
                menu.shown = false;
                activeMenus.removeElementAt(i);
                // Stepping i and count back keeps the next menu from being skipped after a
                // removal.
                --i;
                --count;
            }
        }

    }

    public static void paintAll(Graphics g) {
       synchronized(activeMenus)
       {
        for (int i = 0; i < activeMenus.size(); ++i) {
            Menu menu;
            (menu = (Menu)activeMenus.elementAt(i)).owner.paint(g, menu);
        }
       }
    }

    public final boolean processInput() {
        return this.processKeyInput(false);
    }

    /**
     * Returns true only when key 4 or 9 hits a visible item (or any item with force) of type 0, 3
     * or 5, or when key 0 or 1 changes the value of a type 1 or 2 item. Scrollable menus always
     * return false.
     */
    public final boolean processKeyInput(boolean force) {
        Item selected;
        boolean handled = false;
        if (!this.dismissing) {
            if (!this.scrollable) {
                // Covers empty menus, whose focus is -1 after show.
                if (this.focusIndex < 0 || this.focusIndex >= this.items.size()) {
                    return false;
                }

                if (!TextInputHandler.isKeyJustPressed(4) && !TextInputHandler.isKeyJustPressed(9)) {
                    if (TextInputHandler.isKeyJustPressed(2)) {
                        // Moves focus back with wraparound: with 5 items, focus 0 becomes
                        // (0+5-1)%5 = 4.
                        this.setFocusIndex((this.focusIndex + this.items.size() - 1) % this.items.size());
                    } else if (TextInputHandler.isKeyJustPressed(3)) {
                        this.setFocusIndex((this.focusIndex + 1) % this.items.size());
                    } else if (TextInputHandler.isKeyJustPressed(0)) {
                        elapsedTime = 0;
                        selected = this.getSelectedItem();
                        handled = selected.visible;
                        if (handled) {
                            switch (selected.type) {
                                case 1:
                                    // Type 1 cycles through its options, wrapping from 0 to the
                                    // last option.
                                    if (--selected.level < 0) {
                                        selected.level = selected.options.length - 1;
                                    }

                                    handled = true;
                                    break;
                                case 2:
                                    // Type 2 steps down by step, never below minLevel; key 1 steps
                                    // up, never above maxLevel.
                                    selected.setLevel(Math.max(selected.level - selected.step, selected.minLevel));
                                    handled = true;
                                    break;
                                default:
                                    handled = false;
                                    break;
                            }
                        } else {
                            handled = false;
                        }

                        if (handled) {
                            return true;
                        }
                        return false;
                    } else if (TextInputHandler.isKeyJustPressed(1)) {
                        elapsedTime = 0;
                        selected = this.getSelectedItem();
                        boolean visible = selected.visible;
                        if (visible) {
                            switch (selected.type) {
                                case 1:
                                    if (++selected.level >= selected.options.length) {
                                        selected.level = 0;
                                    }
                                    handled = true;
                                    break;
                                case 2:
                                    selected.setLevel(Math.min(selected.level + selected.step, selected.maxLevel));
                                    handled = true;
                                    break;
                                default:
                                    handled = false;
                                    break;
                            }
                        } else {
                            handled = false;
                        }

                        if (handled) {
                            return true;
                        }
                    }
                } else {
                    selected = this.getSelectedItem();
                    handled = selected.visible || force;
                    if (handled) {
                        switch (selected.type) {
                            case 0:
                            case 3:
                            case 5:
                                handled = true;
                                break;
                            default:
                                handled = false;
                                break;
                        }
                    } else {
                        handled = false;
                    }

                    if (handled) {
                        return true;
                    }
                }
            } else if (this.contentHeight > this.visibleHeight) {
                if (!TextInputHandler.isKeyJustPressed(2) && !TextInputHandler.isKeyJustPressed(0)) {
                    if (TextInputHandler.isKeyJustPressed(3) || TextInputHandler.isKeyJustPressed(1)) {
                        this.scrollBy(TextInputHandler.isKeyJustPressed(3) ? this.owner.getLineHeight() : this.visibleHeight);
                    }
                } else {
                    this.scrollBy(TextInputHandler.isKeyJustPressed(2) ? -this.owner.getLineHeight() : -this.visibleHeight);
                }
            }
        }

        return false;
    }

    public static void setClipBounds(int top, int left, int bottom, int right) {
        clipTop = top;
        clipLeft = left;
        clipBottom = bottom;
        clipRight = right;
    }

    private void scrollBy(int amount) {
        elapsedTime = 0;
        this.scrollOffset += amount;
        // Snaps to the top when within half a line of it.
        if (amount < 0 && this.scrollOffset <= this.owner.getLineHeight() / 2) {
            this.scrollOffset = 0;
        }

        // Snaps to the end when within half a line of it: lineHeight 12, content 200, window 100,
        // offset 90 plus 12 gives 102, and 202 reaches 194, so the offset becomes 100.
        if (amount > 0 && this.scrollOffset + this.visibleHeight >= this.contentHeight - this.owner.getLineHeight() / 2) {
            this.scrollOffset = this.contentHeight - this.visibleHeight;
        }

    }

    public final void layout() {
        // Fixed-size anchored menus are placed horizontally first, so the width the text wraps to
        // is final.
        if (this.anchorFlags != 0 && this.fixedSize) {
            this.layoutHorizontal();
        }

        this.contentHeight = 0;
        // The widest item starts at the title width.
        this.maxItemWidth = this.owner.getTitleWidth(this);

        for (int i = 0; i < this.items.size(); ++i) {
            Item item = this.getItem(i);
            if (item.type == 3 && item.text != null) {
                // wrap the text into lines that fit the menu's inner width
                Vector wrapped = this.owner.wrap(item.text, this.width - (this.owner.getLeftInset() + this.owner.getRightInset()));
                int lineCount = wrapped.size();
                String[] lines = new String[lineCount];
                for (int j = 0; j < lineCount; ++j) {
                    lines[j] = (String)wrapped.elementAt(j);
                }

                // Clearing text means the item is wrapped only once; later layouts keep these
                // lines.
                item.options = lines;
                item.text = null;
            }

            item.spacing = this.contentHeight;
            item.anchor = this.owner.getItemHeight(item);
            this.contentHeight += item.anchor;
            int itemWidth;
            if (!this.fixedSize && (itemWidth = this.owner.getItemWidth(item)) > this.maxItemWidth) {
                this.maxItemWidth = itemWidth;
            }
        }

        // Only anchored menus are sized and placed; fixed rectangles keep their top, left, width
        // and height.
        if (this.anchorFlags != 0) {
            if (!this.fixedSize) {
                // Example: widest item 80, insets 6 and 6, minWidth 100 gives width 100.
                this.width = Math.max(this.maxItemWidth + this.owner.getLeftInset() + this.owner.getRightInset(), this.minWidth);
                this.layoutHorizontal();
            }

            this.height = this.contentHeight + this.owner.getTopInset(this) + this.owner.getBottomInset();
            // Flag 16 starts at anchorX, 2 centres on it, 32 ends at it.
            if ((this.anchorFlags & 16) != 0) {
                this.left = this.anchorX;
            } else if ((this.anchorFlags & 2) != 0) {
                this.left = this.anchorX - this.height / 2;
            } else if ((this.anchorFlags & 32) != 0) {
                this.left = this.anchorX - this.height;
            }

            // Example: clip 0..159, height 200, flag 2 at anchorX 80 gives left -20, clamped to 0,
            // and height shrinks to 160.
            if (this.left < clipLeft) {
                this.left = clipLeft;
                if (this.left + this.height > clipRight) {
                    this.height = clipRight - clipLeft + 1;
                }
            } else if (this.left + this.height > clipRight) {
                this.left = clipRight - this.height + 1;
                if (this.left < clipLeft) {
                    this.left = clipLeft;
                    this.height = clipRight - clipLeft + 1;
                }
            }
        }

        // The window shrinks with any clamped height, which can make the content scroll.
        this.visibleHeight = this.height - (this.owner.getTopInset(this) + this.owner.getBottomInset());
        // Overshoot under a quarter line counts as fitting: lineHeight 16, content 103, window 100
        // gives 99 <= 100, so content becomes 100.
        if (this.scrollable && this.contentHeight > this.visibleHeight && this.contentHeight - this.owner.getLineHeight() / 4 <= this.visibleHeight) {
            this.contentHeight = this.visibleHeight;
        }

        // Keeps the window from running past the end after items shrink or are removed.
        if (this.contentHeight > this.visibleHeight && this.contentHeight - this.scrollOffset < this.visibleHeight) {
            this.scrollOffset = this.contentHeight - this.visibleHeight;
        }

        if (this.contentHeight <= this.visibleHeight) {
            this.scrollOffset = 0;
        }

        // shift items down when the content is shorter than the visible area
        if (this.contentHeight < this.visibleHeight && this.align != 16) {
            int shift = this.align == 2 ? (this.visibleHeight - this.contentHeight) / 2 : this.visibleHeight - this.contentHeight;
            for (int i = 0; i < this.items.size(); ++i) {
                Item item = this.getItem(i);
                item.spacing += shift;
            }
        }
    }

    private void layoutHorizontal() {
        // Flag 4 starts at anchorY, 1 centres on it, 8 ends at it, using width as the extent; then
        // top and width are clamped to clipTop..clipBottom, e.g. clip 0..127 and width 150 give
        // top 0 and width 128.
        if ((this.anchorFlags & 4) != 0) {
            this.top = this.anchorY;
        } else if ((this.anchorFlags & 1) != 0) {
            this.top = this.anchorY - this.width / 2;
        } else if ((this.anchorFlags & 8) != 0) {
            this.top = this.anchorY - this.width;
        }

        if (this.top < clipTop) {
            this.top = clipTop;
            if (this.top + this.width > clipBottom) {
                this.width = clipBottom - clipTop + 1;
                return;
            }
        } else if (this.top + this.width > clipBottom) {
            this.top = clipBottom - this.width + 1;
            if (this.top < clipTop) {
                this.top = clipTop;
                this.width = clipBottom - clipTop + 1;
            }
        }

    }
}
