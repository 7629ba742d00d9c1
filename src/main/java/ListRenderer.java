/*
 * Lays out and paints a vertically scrolling menu panel using bitmap fonts and numbered GUI images
 * from PenguinsCanvas. The size queries report item, inset and title dimensions. paint then draws
 * border tiles, title, visible items and scroll arrows using the same formulas, such as the
 * four-thirds image width, so changing one side without the other misaligns rows. A per-menu slide
 * counter, set by slideIn and slideOut and stepped by slideStep, shifts the whole panel sideways
 * in thirds of the screen width.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListRenderer implements Viewer {
    private final BitmapFont normalFont;
    private final BitmapFont selectedFont;
    private final boolean showIcons;
    /**
     * Multiplier applied in getSlideOffset; because it is a public static field, changing it
     * affects every renderer at once.
     */
    public static int indentUnit = 1;

    public ListRenderer(BitmapFont font, BitmapFont selected, boolean icons) {
        normalFont = font;
        selectedFont = selected;
        showIcons = icons;
    }

    /**
     * Types 1 and 2 take two lines, the label plus the value line paint draws below it. Type 3
     * takes one line per option, and an image can only raise the result. Example: line height 10
     * with three type 3 options gives 30; a 24-pixel image leaves 30, a 36-pixel image gives 36.
     */
    public final int getItemHeight(Item item) {
        int h = normalFont.lineHeight;
        if (item.type == 1 || item.type == 2) {
            h += normalFont.lineHeight;
        } else if (item.type == 3) {
            h = normalFont.lineHeight * item.options.length;
        }

        if (item.image != null) {
            int imgH = item.image.getHeight();
            // paint lowers type 4 images by item.level, and the height reserves twice that value.
            if (item.type == 4) {
                imgH += item.level * 2;
            }
            if (imgH > h) {
                h = imgH;
            }
        }
        return h;
    }

    /**
     * Takes the widest of the label and, for type 1, each option plus four arrow-image widths. An
     * image adds four thirds of its width, the same shift paint gives the text; a 12-pixel image
     * adds 16.
     */
    public final int getItemWidth(Item item) {
        int w = normalFont.stringWidth(item.text);
        if (item.type == 1) {
            for (int i = 0; i < item.options.length; i++) {
                int optW = normalFont.stringWidth(item.options[i]) + 4 * PenguinsCanvas.getGuiImage(15).getWidth();
                w = Math.max(optW, w);
            }
        }
        if (item.image != null) {
            w += (item.image.getWidth() << 2) / 3;
        }
        return w;
    }

    public final int getLineHeight() {
        return normalFont.lineHeight;
    }

    /**
     * Each inset is the matching border image's size when icons are shown and zero otherwise, so
     * it matches the tiles paint draws.
     */
    public final int getLeftInset() {
        return showIcons ? PenguinsCanvas.getGuiImage(28).getWidth() : 0;
    }

    public final int getRightInset() {
        return showIcons ? PenguinsCanvas.getGuiImage(29).getWidth() : 0;
    }

    /**
     * A title adds one and a half lines. Example: line height 10 and an 8-pixel top edge give 8 +
     * 15 = 23 with icons, or 15 without.
     */
    public final int getTopInset(Menu menu) {
        int arrowH = PenguinsCanvas.getGuiImage(26).getHeight();
        if (menu.title != null) {
            return (showIcons ? arrowH : 0) + (normalFont.lineHeight * 3 / 2);
        }
        return showIcons ? arrowH : 0;
    }

    public final int getBottomInset() {
        return showIcons ? PenguinsCanvas.getGuiImage(27).getHeight() : 0;
    }

    public final int getTitleWidth(Menu menu) {
        return menu.title != null ? normalFont.stringWidth(menu.title) : 0;
    }

    public final void paint(Graphics g, Menu menu) {
        // The panel x is menu.top plus the slide offset and its y is menu.left. idx is the gap
        // from the panel top to the first row.
        int x = menu.top + getSlideOffset(menu);
        int y = menu.left;
        int w = menu.width;
        int h = menu.height;
        int idx = getTopInset(menu);
        int lineH = normalFont.lineHeight;

        // Draw panel borders
        if (showIcons) {
            Image tl = PenguinsCanvas.getGuiImage(22);
            Image tr = PenguinsCanvas.getGuiImage(23);
            Image bl = PenguinsCanvas.getGuiImage(24);
            Image br = PenguinsCanvas.getGuiImage(25);
            Image topEdge = PenguinsCanvas.getGuiImage(26);
            Image bottomEdge = PenguinsCanvas.getGuiImage(27);
            Image leftEdge = PenguinsCanvas.getGuiImage(28);
            Image rightEdge = PenguinsCanvas.getGuiImage(29);

            // The fill stops one edge thickness short on every side, using the left edge width and
            // the top edge height for both pairs.
            g.setColor(0x00009EC8);
            g.fillRect(x + leftEdge.getWidth(), y + topEdge.getHeight(),
                    w - (leftEdge.getWidth() << 1), h - (topEdge.getHeight() << 1));

            int sx = x + tl.getWidth();
            int ex = x + w - tl.getWidth();
            // Top and bottom edges are tiled from just after the top-left corner, clipped short of
            // the right corner. The corners are drawn last, over the tile ends.
            g.setClip(x, y, w - tr.getWidth(), h);
            while (sx < ex) {
                g.drawImage(topEdge, sx, y, 20);
                g.drawImage(bottomEdge, sx, y + h - bottomEdge.getHeight(), 20);
                sx += topEdge.getWidth();
            }

            int sy = y + tl.getHeight();
            int ey = y + h - tl.getHeight();
            g.setClip(x, y, w, h - br.getWidth());
            while (sy < ey) {
                g.drawImage(leftEdge, x, sy, 20);
                g.drawImage(rightEdge, x + w - rightEdge.getWidth(), sy, 20);
                sy += leftEdge.getHeight();
            }

            // The full-screen clip is restored before the corners are drawn; anchor 20 is the MIDP
            // TOP|LEFT combination.
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.drawImage(tl, x, y, 20);
            g.drawImage(tr, x + w - tr.getWidth(), y, 20);
            g.drawImage(bl, x, y + h - bl.getHeight(), 20);
            g.drawImage(br, x + w - br.getWidth(), y + h - br.getHeight(), 20);
        }

        // Draw title
        if (menu.title != null) {
            selectedFont.drawString(g, menu.title, x + w / 2,
                    showIcons ? y + PenguinsCanvas.getGuiImage(26).getHeight() : y, 17);
        }

        // Clip for scrollable area
        if (menu.canScrollUp() || menu.canScrollDown()) {
            // Rows are clipped to the visible band only when the menu can scroll.
            g.setClip(x, y + idx, w, menu.visibleHeight);
        }

        int count = menu.getItemCount();
        // item.spacing is each item's offset from this scrolled origin, so row positions are not
        // accumulated in the loop.
        int slideY = y + idx - menu.scrollOffset;

        for (int i = 0; i < count; i++) {
            int slideX = x;
            Item item = menu.getItem(i);
            int drawY = slideY + item.spacing;

            // Skips items whose top is below the panel bottom or whose extent, item.anchor, ends
            // above its top.
            if (drawY <= menu.left + menu.height && drawY + item.anchor >= menu.left) {
                BitmapFont activeFont;
                // The focused item blinks: it uses the selected font while Menu.elapsedTime modulo
                // 2000 is at most 1600.
                if (i == menu.getFocusIndex() && Menu.elapsedTime % 2000 <= 1600) {
                    activeFont = selectedFont;
                } else {
                    activeFont = normalFont;
                }

                if (item.type == 3) {
                    // Menu spacing 4 left-aligns option lines at the panel x; any other value
                    // centres them on the panel middle.
                    int optX = (menu.spacing == 4) ? x : x + (menu.width >> 1);
                    for (int j = 0; j < item.options.length; j++) {
                        // Each option line is drawn only inside the visible band, but drawY
                        // advances for every line so later options keep their place.
                        if (drawY >= y + idx - activeFont.lineHeight
                                && drawY < y + idx + menu.visibleHeight) {
                            // In non-scrolling menus every option after the first is indented by
                            // 10 pixels.
                            activeFont.drawString(g, item.options[j],
                                    !menu.scrollable && j > 0 ? optX + 10 : optX,
                                    drawY, menu.spacing | 0x10);
                        }
                        drawY += lineH;
                    }
                } else if (item.type == 4) {
                    int offset = item.level;
                    // Anchor 17 is HCENTER|TOP, so the image is centred on the panel and lowered
                    // by item.level.
                    g.drawImage(item.image, x + (menu.width >> 1), drawY + offset, 17);
                } else {
                    if (item.image != null) {
                        // altImage is used only while the item is not visible and an alternate
                        // exists.
                        Image img = (item.visible || item.altImage == null)
                                ? item.image : item.altImage;
                        int imgX = (menu.spacing == 1)
                                ? Math.max(GameCanvas.screenWidth / 24, x) : x;
                        g.drawImage(img, imgX, drawY, 20);

                        if (item.data != null) {
                            // The first data element is an overlay centred on the item image;
                            // anchor 3 is HCENTER|VCENTER.
                            g.drawImage((Image) item.data[0],
                                    imgX + img.getWidth() / 2,
                                    drawY + img.getHeight() / 2, 3);
                        }
                        // The text is shifted by the same four thirds of the image width that
                        // getItemWidth adds.
                        slideX = x + (item.image.getWidth() << 2) / 3;
                    }

                    int textX = (menu.spacing == 4) ? slideX : x + (menu.width >> 1);
                    activeFont.drawString(g, item.text, textX, drawY, menu.spacing | 0x10);

                    // Without an item image, the data elements are drawn as a row of images after
                    // the text, each at the previous one's right edge.
                    if (item.image == null && item.data != null) {
                        int dx = textX + activeFont.stringWidth(item.text);
                        for (int j = 0; j < item.data.length; j++) {
                            Image dataImg = (Image) item.data[j];
                            g.drawImage(dataImg, dx, drawY, 20);
                            dx += dataImg.getWidth();
                        }
                    }

                    // Shows options[level] on the next line. Both arrows appear on focus when
                    // there is more than one option or step is 1.
                    if (item.type == 1) {
                        paintItemText(g, activeFont, menu, drawY + lineH,
                                slideX, textX,
                                item.options[item.level],
                                i == menu.getFocusIndex()
                                        && (item.options.length > 1 || item.step == 1),
                                true, true);
                    } else if (item.type == 2) {
                        // The left arrow shows only while level is above minLevel and the right
                        // arrow only while level is below maxLevel, so the arrows mark which way
                        // the value can move.
                        paintItemText(g, activeFont, menu, drawY + lineH,
                                slideX, textX,
                                item.options[0],
                                i == menu.getFocusIndex(),
                                item.level > item.minLevel,
                                item.level < item.maxLevel);
                    }
                }
            }
        }

        // Restores the full-screen clip so the scroll arrows below the panel are not cut off.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        // Scroll indicators
        int arrowY = menu.left + menu.height + 2;
        // The arrows sit two pixels below the panel and follow the slide. The up arrow uses
        // TOP|RIGHT (24) and the down arrow TOP|LEFT (20), so they flank the centre, and the down
        // arrow bobs by blinkPhase.
        int arrowX = GameCanvas.centerX + getSlideOffset(menu);
        if (menu.canScrollUp()) {
            g.drawImage(PenguinsCanvas.getGuiImage(13), arrowX, arrowY, 24);
        }
        if (menu.canScrollDown()) {
            g.drawImage(PenguinsCanvas.getGuiImage(14), arrowX,
                    arrowY + PenguinsCanvas.blinkPhase, 20);
        }
    }

    /**
     * Each arrow sits one arrow width outside the text and moves toward it by blinkPhase. For
     * spacing 4, cx puts the text two arrow widths past itemX to make room for the left arrow.
     * Example: itemX 0, textW 40 and arrowW 8 give cx 36, text from 16 to 56, and the left arrow
     * at 0 to 8.
     */
    private static void paintItemText(Graphics g, BitmapFont font, Menu menu,
                                      int y, int itemX, int textX, String text,
                                      boolean focused, boolean left, boolean right) {
        int arrowW = PenguinsCanvas.getGuiImage(15).getWidth();
        int textW = font.stringWidth(text);
        int cx = (menu.spacing == 4) ? itemX + textW / 2 + (arrowW << 1) : textX;
        font.drawString(g, text, cx, y, 17);

        if (focused) {
            if (left) {
                g.drawImage(PenguinsCanvas.getGuiImage(15),
                        cx - textW / 2 - arrowW + PenguinsCanvas.blinkPhase,
                        y + (font.lineHeight >> 1), 10);
            }
            if (right) {
                g.drawImage(PenguinsCanvas.getGuiImage(16),
                        cx + textW / 2 + arrowW - PenguinsCanvas.blinkPhase,
                        y + (font.lineHeight >> 1), 6);
            }
        }
    }

    /**
     * Negative slides move one step toward zero, so -1 and 0 both give no offset. Example with
     * screen width 240 and indentUnit 1: slide 3 gives 240, 2 gives 160, -2 gives -80, and -4
     * gives -240.
     */
    public static final int getSlideOffset(Menu menu) {
        int adjusted = menu.slide < 0 ? menu.slide + 1 : menu.slide;
        return GameCanvas.screenWidth * adjusted / 3 * indentUnit;
    }

    /**
     * Flanks the title with arrows one arrow width outside it, moving outward with blinkPhase.
     */
    public final void paintArrows(Graphics g, Menu menu) {
        int cx = menu.top + menu.width / 2;
        int arrowOffset = getTitleWidth(menu) / 2 + PenguinsCanvas.getGuiImage(15).getWidth();
        int cy = menu.left + normalFont.lineHeight / 2;
        g.drawImage(PenguinsCanvas.getGuiImage(15),
                cx - arrowOffset - PenguinsCanvas.blinkPhase, cy, 10);
        g.drawImage(PenguinsCanvas.getGuiImage(16),
                cx + arrowOffset + PenguinsCanvas.blinkPhase, cy, 6);
    }

    public final Vector wrap(String text, int maxWidth) {
        return normalFont.wrapText(text, maxWidth);
    }

    /**
     * slideIn sets 3 and this steps down to 0, where it stops. slideOut sets -1 and this continues
     * through -3 to -4, where isSlidOut turns true with the panel a full screen width to the left.
     */
    public final void slideStep(Menu menu) {
        if (menu.slide != 0) {
            menu.slide--;
        }
    }

    public final void slideIn(Menu menu) {
        menu.slide = 3;
    }

    public final void slideOut(Menu menu) {
        // While the menu is dismissing, its slide is left alone so the exit is not restarted.
        if (!menu.dismissing) {
            menu.slide = -1;
        }
    }

    public final boolean isSlidOut(Menu menu) {
        return menu.slide < -3;
    }
}
