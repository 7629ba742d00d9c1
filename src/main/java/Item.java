/*
 * Describes one menu or list entry, built only through the static factories, and each factory
 * fixes a type code: 0 image with text, 1 text with options, 2 ranged value, 3 plain text, 4 icon.
 * For ranged items the options array is reused as three string slots holding the current, minimum
 * and maximum level, and setLevel refreshes them.
 */
import javax.microedition.lcdui.Image;

public final class Item {
  public final int type;
  public boolean visible = true;
  public Image image;
  public Image altImage;
  public String text;
  public String[] options = null;
  public Object[] data;
  public int level;
  public int minLevel;
  public int maxLevel;
  public int step;
  public int spacing;
  public int anchor;

  private Item(int type, String text) {
    this.type = type;
    this.text = text;
  }

  public static Item fromImage(Image image, String text) {
    Item item = new Item(0, text);
    item.image = image;
    return item;
  }

  public static Item fromOptions(String text, String[] options) {
    Item item = new Item(1, text);
    item.image = null;
    item.options = options;
    return item;
  }

  public static Item fromRange(Image image, String text, int minLevel, int maxLevel, int step) {
    Item item = new Item(2, text);
    item.image = image;
    item.level = minLevel;
    item.minLevel = minLevel;
    item.maxLevel = maxLevel;
    item.step = step;
    // Three slots, matching the three writes in updateText.
    item.options = new String[3];
    item.updateText();
    return item;
  }

  public static Item fromText(String text) {
    return new Item(3, text);
  }

  public static Item fromIcon(Image image, int iconId) {
    Item item = new Item(4, null);
    item.image = image;
    // Icon items keep their icon id in level rather than a range value.
    item.level = iconId;
    return item;
  }

  /**
   * Relies on options having three slots, which only fromRange sets up. An unchanged value skips
   * the string rebuild.
   */
  public final void setLevel(int newLevel) {
    if (newLevel != this.level) {
      this.level = newLevel;
      updateText();
    }
  }

  private void updateText() {
    options[0] = String.valueOf(level);
    options[1] = String.valueOf(minLevel);
    options[2] = String.valueOf(maxLevel);
  }
}
