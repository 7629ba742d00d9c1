/*
 * Runs a full-screen promotional menu described by a key=value text resource that the constructor
 * reads once; available records whether that setup succeeded. The configuration picks one of three
 * behaviours: open a single URL at once, show a confirmation text before opening it, or browse a
 * list of entries with an optional operator entry in the last slot. update() takes key input: its
 * first call shows the menu, and later calls move the selection, scroll, open links or hide it.
 * paint(Graphics) draws only the wrapped lines, image and scroll values that refreshLayout()
 * prepared on the last change of selection or mode.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MoreGamesMenu 
{
    private static final String[] TRUE_STRINGS = {"true", "True", "TRUE"};

    private GameCanvas device;
    /**
     * Result of loadConfig(); false means the resource was missing, malformed or gave nothing to
     * show.
     */
    public boolean available;
    /**
     * True between show() and hide(); update() and paint() branch on it.
     */
    public boolean visible;

    /**
     * Number of list entries, including the operator entry.
     */
    private int gameCount;
    /**
     * Space kept on each side of the description text for the side markers; set in show().
     */
    private int softkeyPadding;
    private String[] gameNames;
    private String[] gameDescs;
    private String[] gameLinks;
    /**
     * When true, the operator entry is at index gameCount - 1.
     */
    private boolean hasOperator;
    private String exitText;
    private int bottomBarHeight;
    /**
     * When set, the menu goes to this address instead of showing the list.
     */
    private String url;
    /**
     * Set to -1 while hidden, so the next setSelection(0) always differs and triggers a layout.
     */
    private int selectedIndex;
    /**
     * Recomputed by refreshLayout(); chooses the operator font, colours and layout in paint().
     */
    private boolean operatorSelected;
    /**
     * True when the name, image and description together need more height than the space above the
     * bottom bar.
     */
    private boolean scrollable;
    /**
     * Shows exitText in place of an entry; used when forceQuit is on, before a link is opened.
     */
    private boolean exitMode;
    /**
     * Set only when the name wraps to more than one line; otherwise paint() draws the name on a
     * single line.
     */
    private String[] wrappedNameLines;
    private String[] wrappedDescLines;
    /**
     * Decides whether the confirm softkey is drawn and whether it acts.
     */
    private boolean hasLink;
    private Image itemImage;
    /**
     * scrollOffset is the first description line drawn; visibleLines is how many lines fit below
     * the name and image.
     */
    private int scrollOffset;
    private int visibleLines;
    /**
     * From moregames.device.platformrequest. Without it no links are offered, and a url setting
     * disables the menu.
     */
    private boolean hasBrowser;
    /**
     * From moregames.force.quit; it requires moregames.text.exitapp, which is shown before any
     * link opens.
     */
    private boolean forceQuit;
    private int gameBgColor;
    private int operatorBgColor;
    private int gameDescColor;
    private int operatorDescColor;
    private BitmapFont gameStyle;
    private BitmapFont operatorStyle;
    private Image softkeyIcons;
    /**
     * Size of one frame of the six-frame strip, or the fallback size set in show().
     */
    private int softkeyIconWidth;
    private int softkeyIconHeight;
    private String visitText;
    private String backText;

    public MoreGamesMenu(GameCanvas device)
    {
        available = false;
        visible = false;

        gameCount = 0;
        gameNames = null;
        gameDescs = null;
        gameLinks = null;
        hasOperator = false;
        exitText = null;
        url = null;
        selectedIndex = -1;
        scrollable = false;
        exitMode = false;
        wrappedNameLines = null;
        wrappedDescLines = null;
        hasLink = false;
        itemImage = null;
        scrollOffset = 0;
        visibleLines = 0;
        hasBrowser = false;
        forceQuit = false;

        gameBgColor = 0;
        operatorBgColor = 0;
        gameDescColor = 0;
        operatorDescColor = 0;

        gameStyle = null;
        operatorStyle = null;
        softkeyIcons = null;
        visitText = null;
        backText = null;

        this.device = device;
        // loadConfig() may set some fields before it returns false, so callers rely on available.
        available = loadConfig();
    }

    // Reads the "mi" resource as key=value lines and sets up the menu from it.
    private boolean loadConfig() 
    {
        // One entry per line, keyed by the text before the first '='; a repeated key keeps its
        // last value.
        Hashtable configEntries = new Hashtable();

        try 
        {
            StringBuffer lineBuffer = new StringBuffer(256);
            // The whole resource is decoded into lineBuffer before any line is parsed.
            DataInputStream inputStream = new DataInputStream(getClass().getResourceAsStream("mi"));

            int currentChar;
            while((currentChar = readUtf8Char(inputStream)) != -1)
                lineBuffer = lineBuffer.append((char)currentChar);
            
            inputStream.close();

            char[] lineChars = new char[lineBuffer.length()];
            lineBuffer.getChars(0, lineBuffer.length(), lineChars, 0);

            int keyStart = 0;
            int equalsIndex = -1;
            // A CR or LF ends a line, and an empty line is skipped. A non-empty line without '='
            // rejects the whole file. Only the first '=' splits a line, so a=b=c stores key a with
            // value b=c. With CRLF endings, the LF finds keyStart == i and is skipped as an empty
            // line.
            for(int i = 0; i < lineChars.length; i++)
            {
                if(lineChars[i] == 10 || lineChars[i] == 13)
                {
                    if(keyStart == i)
                    {
                        keyStart = i + 1;
                        continue;
                    }
                    if(equalsIndex == -1)
                        return false;

                    String key = new String(lineChars, keyStart, equalsIndex - keyStart);
                    String value = new String(lineChars, equalsIndex + 1, (i - (equalsIndex + 1)));
                    configEntries.put(key, value);
                    keyStart = i + 1;
                    equalsIndex = -1;
                }
                else if(lineChars[i] == '=' && equalsIndex == -1)
                    equalsIndex = i;
            }
            // A last line with no line end is stored here; a last line with text but no '=' is
            // dropped without failing.
            if(equalsIndex != -1)
            {
                String key = new String(lineChars, keyStart, equalsIndex - keyStart);
                String value = new String(lineChars, equalsIndex + 1, lineChars.length - (equalsIndex + 1));
                configEntries.put(key, value);
            }
        }
        catch(Throwable t) 
        {
            // Any failure while reading or parsing disables the menu.
            return false;
        }

        // Only the three spellings in TRUE_STRINGS count as true; any other value leaves the flag
        // false.
        if(configEntries.containsKey("moregames.device.platformrequest"))
        {
            String browserValue = (String)configEntries.get("moregames.device.platformrequest");
            for(int i = 0; i < TRUE_STRINGS.length; i++)
                if(browserValue.equals(TRUE_STRINGS[i]))
                    hasBrowser = true;
        }
        if(configEntries.containsKey("moregames.force.quit"))
        {
            String forceQuitValue = (String)configEntries.get("moregames.force.quit");
            for(int i = 0; i < TRUE_STRINGS.length; i++) 
            {
                if(forceQuitValue.equals(TRUE_STRINGS[i])) 
                {
                    forceQuit = true;
                    // force.quit without an exit text rejects the configuration; with one, the
                    // loop stops at the first match.
                    if(configEntries.containsKey("moregames.text.exitapp")) 
                    {
                        exitText = (String)configEntries.get("moregames.text.exitapp");
                        break;
                    }
                    return false;
                }
            }
        }

        if(configEntries.containsKey("moregames.url")) 
        {
            url = (String)configEntries.get("moregames.url");
            // A URL needs the platform request flag; without it the menu is disabled.
            if(!hasBrowser)
                return false;
        }

        // Direct-URL mode returns before texts, colours and fonts are read; update() then opens
        // the URL without ever showing the menu.
        if(url != null && !forceQuit) 
            return true;
        
        if(configEntries.containsKey("moregames.text.visit"))
            visitText = (String)configEntries.get("moregames.text.visit");
        if(configEntries.containsKey("moregames.text.back"))
            backText = (String)configEntries.get("moregames.text.back");

        // Only list mode reads entries. With a URL and forceQuit, the menu shows just the exit
        // text.
        if (url == null)
        {
            // Counts entries from index 1 until an index has neither a name nor a description, so
            // the numbering must have no gaps. Example: keys for games 1, 2 and 4 give gameCount
            // 2.
            for(int gameIndex = 1; ; gameIndex++) 
            {
                if(!configEntries.containsKey((new StringBuffer()).append("moregames.game.").append(gameIndex).append(".name").toString()) && !configEntries.containsKey((new StringBuffer()).append("moregames.game.").append(gameIndex).append(".desc").toString()))
                    break;
                
                // The value of link.jad.key names an application property. When that property
                // exists, its value becomes the link; otherwise a fixed link must already exist or
                // the menu is disabled.
                if(configEntries.containsKey((new StringBuffer()).append("moregames.game.").append(gameIndex).append(".link.jad.key").toString()))
                {
                    String jadKey = GameCanvas.getAppProperty((String)configEntries.get((new StringBuffer()).append("moregames.game.").append(gameIndex).append(".link.jad.key").toString()));

                    if(jadKey != null)
                        configEntries.put((new StringBuffer()).append("moregames.game.").append(gameIndex).append(".link").toString(), jadKey);
                    else if(!configEntries.containsKey((new StringBuffer()).append("moregames.game.").append(gameIndex).append(".link").toString()))
                        return false;
                }
                gameCount++;
            }

            // With no games, a jar size text becomes the operator description: jarsize2 with a
            // browser, jarsize1 without. The na colours then replace the operator colours. With
            // games but no browser, the nobrowser text becomes the operator description.
            if(hasBrowser && gameCount == 0 && configEntries.containsKey("moregames.text.jarsize2")) 
            {
                configEntries.put("moregames.operator.desc", configEntries.get("moregames.text.jarsize2"));
                if(configEntries.containsKey("moregames.color.na.bg"))
                    configEntries.put("moregames.color.operator.bg", configEntries.get("moregames.color.na.bg"));
                if(configEntries.containsKey("moregames.color.na.desc"))
                    configEntries.put("moregames.color.operator.desc", configEntries.get("moregames.color.na.desc"));
            } 
            else if(!hasBrowser && gameCount == 0 && configEntries.containsKey("moregames.text.jarsize1")) 
            {
                configEntries.put("moregames.operator.desc", configEntries.get("moregames.text.jarsize1"));
                if(configEntries.containsKey("moregames.color.na.bg"))
                    configEntries.put("moregames.color.operator.bg", configEntries.get("moregames.color.na.bg"));
                if(configEntries.containsKey("moregames.color.na.desc"))
                    configEntries.put("moregames.color.operator.desc", configEntries.get("moregames.color.na.desc"));
            } 
            else if(!hasBrowser && gameCount > 0 && configEntries.containsKey("moregames.text.nobrowser"))
                configEntries.put("moregames.operator.desc", configEntries.get("moregames.text.nobrowser"));
            
            // A name or a description alone is enough to add the operator entry, which counts as
            // one more entry.
            if(configEntries.containsKey("moregames.operator.name") || configEntries.containsKey("moregames.operator.desc")) 
            {
                if(configEntries.containsKey("moregames.operator.link.jad.key")) 
                {
                    String jadKey = GameCanvas.getAppProperty((String)configEntries.get("moregames.operator.link.jad.key"));

                    if(jadKey != null)
                        configEntries.put("moregames.operator.link", jadKey);
                    else if(!configEntries.containsKey("moregames.operator.link"))
                        return false;
                }
                gameCount++;
                hasOperator = true;
            }
            // Nothing to list disables the menu.
            if (gameCount == 0)
                return false;
            
            gameNames = new String[gameCount];
            gameDescs = new String[gameCount];
            gameLinks = new String[gameCount];

            // The operator entry, if any, occupies the last slot.
            for (int i = 0; i < gameCount; i++)
            {
                if (i == (gameCount - 1) && hasOperator)
                {
                    if(configEntries.containsKey("moregames.operator.name"))
                        gameNames[i] = (String)configEntries.get("moregames.operator.name");
                    if(configEntries.containsKey("moregames.operator.desc"))
                        gameDescs[i] = (String)configEntries.get("moregames.operator.desc");
                    if(configEntries.containsKey("moregames.operator.link"))
                        gameLinks[i] = (String)configEntries.get("moregames.operator.link");
                }
                else
                {
                    // Array index i holds configuration entry i + 1. Missing keys leave null,
                    // which refreshLayout() and paint() check for.
                    if(configEntries.containsKey((new StringBuffer()).append("moregames.game.").append(i + 1).append(".name").toString()))
                        gameNames[i] = (String)configEntries.get((new StringBuffer()).append("moregames.game.").append(i + 1).append(".name").toString());
                    if(configEntries.containsKey((new StringBuffer()).append("moregames.game.").append(i + 1).append(".desc").toString()))
                        gameDescs[i] = (String)configEntries.get((new StringBuffer()).append("moregames.game.").append(i + 1).append(".desc").toString());
                    if(configEntries.containsKey((new StringBuffer()).append("moregames.game.").append(i + 1).append(".link").toString()))
                        gameLinks[i] = (String)configEntries.get((new StringBuffer()).append("moregames.game.").append(i + 1).append(".link").toString());
                }
            }
        }

        // Colours are parsed as base 16, so ff8000 gives 0xff8000. Background colours default to 0
        // and description colours to white.
        if(configEntries.containsKey("moregames.color.game.bg"))
            gameBgColor = Integer.parseInt((String)configEntries.get("moregames.color.game.bg"), 16);
        if(configEntries.containsKey("moregames.color.operator.bg"))
            operatorBgColor = Integer.parseInt((String)configEntries.get("moregames.color.operator.bg"), 16);

        gameDescColor = configEntries.containsKey("moregames.color.game.desc") ? Integer.parseInt((String)configEntries.get("moregames.color.game.desc"), 16) : 0xffffff;
        // The two fonts differ only in their colour argument.
        gameStyle = new BitmapFont(0, 0, 0, gameDescColor, 0, 0);
        operatorDescColor = configEntries.containsKey("moregames.color.operator.desc") ? Integer.parseInt((String)configEntries.get("moregames.color.operator.desc"), 16) : 0xffffff;
        operatorStyle = new BitmapFont(0, 0, 0, operatorDescColor, 0, 0);

        return true;
    }

    // Decodes one UTF-8 character from the stream; returns -1 at the end of the stream.
    private static final int readUtf8Char(InputStream inputStream) throws IOException
    {
        int result = -1;

        if(inputStream == null)
            return -1;

        int pendingBytes = 0;
        int continuationBytes = 0;
        boolean done = false;
        while(!done) 
        {
            int nextByte;
            if((nextByte = inputStream.read()) == -1)
                break;
            // A continuation byte (10xxxxxx) adds its six bits just below the bits already placed.
            // Example: for C3 A9, the lead byte gives 0x03 << 6 = 0xC0, then 0x29 is added, giving
            // 0xE9.
            if(pendingBytes > 0 && (nextByte & 0xc0) == 128)
            {
                pendingBytes--;
                continuationBytes |= (nextByte & 0x3f) << (pendingBytes * 6);
                if(pendingBytes == 0) 
                {
                    result = continuationBytes;
                    done = true;
                }
                continue;
            }

            // Any other byte starts the character over, so a stray continuation byte or an unknown
            // lead byte is skipped.
            continuationBytes = pendingBytes = 0;
            if((nextByte & 0x80) == 0) 
            {
                result = nextByte;
                done = true;
                continue;
            }
            // Lead bytes 110xxxxx, 1110xxxx and 11110xxx announce one, two or three continuation
            // bytes and keep 5, 4 or 3 payload bits at the top.
            if((nextByte & 0xe0) == 192) 
            {
                pendingBytes = 1;
                continuationBytes = (nextByte & 0x1f) << 6;
                continue;
            }
            if((nextByte & 0xf0) == 224) 
            {
                pendingBytes = 2;
                continuationBytes = (nextByte & 0xf) << 12;
                continue;
            }
            if((nextByte & 0xf8) == 240) 
            {
                pendingBytes = 3;
                continuationBytes = (nextByte & 7) << 18;
            }
        }
        // Stays -1 if the stream ends before a character is complete, which ends the caller's read
        // loop.
        return result;
    }

    private void show() 
    {
        try 
        {
            softkeyIcons = ImageTools.loadImage("/mg/softkeyicons.png");
            // The strip is split into six frames of equal width.
            softkeyIconWidth = softkeyIcons.getWidth() / 6;
            softkeyIconHeight = softkeyIcons.getHeight();
        } 
        catch(IOException ioException) 
        {
            softkeyIcons = null;
            // Without the strip, the sizes fall back to twice the width of '<' and one text line,
            // and paint() draws text and triangles instead of icons.
            softkeyIconWidth = gameStyle.stringWidth("<") << 1;
            softkeyIconHeight = gameStyle.lineHeight;
        }
        // softkeyPadding is the icon width plus 4; bottomBarHeight is one icon or text line plus
        // 2.
        softkeyPadding = 4 + softkeyIconWidth;
        bottomBarHeight = (softkeyIcons == null ? gameStyle.lineHeight : softkeyIconHeight) + 2;
        // Sound stays muted while the menu is visible; hide() unmutes it.
        SoundPlayer2.setMuted(true);
        visible = true;
    }

    private void hide() 
    {
        // Both images are dropped before gc. Resetting selectedIndex to -1 makes the next show's
        // setSelection(0) lay out again.
        itemImage = null;
        softkeyIcons = null;
        System.gc();
        selectedIndex = -1;
        SoundPlayer2.setMuted(false);
        visible = false;
    }

    public final void update()
    {
        // First call while hidden: list mode shows entry 0, forceQuit with a URL shows the exit
        // text, and plain URL mode opens the URL without becoming visible.
        if(!visible) 
        {
            if(url == null) 
            {
                show();
                setSelection(0);
                return;
            }
            if(forceQuit) 
            {
                show();
                exitMode = true;
                refreshLayout();
                return;
            }
            GameCanvas.openUrl(url, false);
            return;
        }

        // Keys 2 and 3 scroll the description by one line and end the call. The offset stays
        // between 0 and wrappedDescLines.length - visibleLines, so the last window ends on the
        // last line.
        if(scrollable && TextInputHandler.isKeyJustPressed(2)) 
        {
            if(scrollOffset > 0) 
                scrollOffset--;
            return;
        }
        if(scrollable && TextInputHandler.isKeyJustPressed(3)) 
        {
            if(scrollOffset < wrappedDescLines.length - visibleLines) 
                scrollOffset++;
            return;
        }

        if(exitMode) 
        {
            // Key 10 leaves the exit text. In list mode the current entry is laid out again; in
            // URL mode the menu hides.
            if(TextInputHandler.isKeyJustPressed(10)) 
            {
                exitMode = false;
                if(url == null) 
                    refreshLayout();
                else
                    hide();
            } 
            else if(TextInputHandler.isKeyJustPressed(9) || TextInputHandler.isKeyJustPressed(4)) 
            {
                // Keys 9 and 4 open the URL, or the selected entry's link, with true as the second
                // argument, where the list view passes false.
                if(url != null)
                    GameCanvas.openUrl(url, true);
                else if(gameLinks[selectedIndex] != null)
                    GameCanvas.openUrl(gameLinks[selectedIndex], true);
            }
        }
        else 
        {
            // Keys 0 and 1 wrap around the list. Example with three entries: key 0 at index 0
            // selects 2, and key 1 at index 2 selects (2 + 1) % 3 = 0.
            if(gameCount > 1 && TextInputHandler.isKeyJustPressed(0)) 
            {
                if(selectedIndex == 0)
                    setSelection(gameCount - 1);
                else
                    setSelection(selectedIndex - 1);
                return;
            }
            if(gameCount > 1 && TextInputHandler.isKeyJustPressed(1)) 
            {
                setSelection((selectedIndex + 1) % gameCount);
                return;
            }
            if(TextInputHandler.isKeyJustPressed(10)) 
            {
                hide();
                return;
            }
            if(hasLink && (TextInputHandler.isKeyJustPressed(9) || TextInputHandler.isKeyJustPressed(4))) 
            {
                // With forceQuit, the exit text is shown first and the link is opened from there.
                if(forceQuit) 
                {
                    exitMode = true;
                    refreshLayout();
                    return;
                }
                GameCanvas.openUrl(gameLinks[selectedIndex], false);
            }
        }
    }

    // The softkey icon strip holds six equally wide frames.
    private void drawSoftkeyIcon(Graphics g, int x, int y, int index) 
    {
        if(softkeyIcons != null) 
        {
            int frameIndex = index % 6;
            // Anchor 20 is TOP|LEFT, so x and y are the frame's top-left corner.
            g.drawRegion(softkeyIcons, frameIndex * softkeyIconWidth, 0, softkeyIconWidth, softkeyIconHeight, 0, x, y, 20);
        }
    }

    public final void paint(Graphics g) 
    {
        if(!visible)
            return;

        // The operator entry has its own font and background; the exit text uses whichever the
        // current selection has.
        BitmapFont font = operatorSelected ? operatorStyle : gameStyle;
        if(operatorSelected)
            g.setColor(operatorBgColor);
        else
            g.setColor(gameBgColor);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    
        // In exit mode only the wrapped exit text is drawn, centred from the top (anchor 17 is
        // TOP|HCENTER).
        if(exitMode) 
        {
            int y = 2;
            if(wrappedDescLines != null) 
            {
                for(int i = scrollOffset; i < (scrollable ? scrollOffset + visibleLines : wrappedDescLines.length); i++) 
                {
                    font.drawString(g, wrappedDescLines[i], GameCanvas.centerX, y, 17);
                    y += font.lineHeight;
                }
            }
        }
        else 
        {
            int y = 2;
            // The operator entry shows its name or image at the bottom right above the bottom bar
            // (anchor 24 is TOP|RIGHT). Game entries stack the name and image, centred, from the
            // top.
            if(operatorSelected) 
            {
                if(itemImage == null)
                    font.drawString(g, gameNames[selectedIndex], GameCanvas.screenWidth - 2, GameCanvas.screenHeight - bottomBarHeight - 2 - font.lineHeight, 24);
                else
                    g.drawImage(itemImage, GameCanvas.screenWidth - 2 - itemImage.getWidth(), GameCanvas.screenHeight - bottomBarHeight - 2 - itemImage.getHeight(), 20);
            }
            else 
            {
                if(wrappedNameLines != null) 
                {
                    for(int i = 0; i < wrappedNameLines.length; i++) 
                    {
                        font.drawString(g, wrappedNameLines[i], GameCanvas.centerX, y, 17);
                        y += font.lineHeight;
                    }
                } 
                else if(gameNames[selectedIndex] != null) 
                {
                    // A single-line name is drawn directly, and y moves down one line.
                    font.drawString(g, gameNames[selectedIndex], GameCanvas.centerX, 2, 17);
                    y = 2 + font.lineHeight;
                }
                if(itemImage != null) 
                {
                    g.drawImage(itemImage, GameCanvas.centerX, y, 17);
                    y += itemImage.getHeight();
                }
            }

            // The description starts below the name and image. When scrollable, only visibleLines
            // lines from scrollOffset are drawn; otherwise all lines are drawn.
            if(wrappedDescLines != null) 
            {
                for(int i = scrollOffset; i < (scrollable ? scrollOffset + visibleLines : wrappedDescLines.length); i++) 
                {
                    font.drawString(g, wrappedDescLines[i], GameCanvas.centerX, y, 17);
                    y += font.lineHeight;
                }
            }

            // With more than one entry, left and right markers sit at the screen sides,
            // bottomBarHeight above the vertical centre: '<' and '>' as text, or frames 5 and 4.
            if(gameCount > 1) 
            {
                int y1 = GameCanvas.centerY - bottomBarHeight;
                if(softkeyIcons == null) 
                {
                    font.drawString(g, "<", 2, y1 - font.lineHeight / 2, 20);
                    font.drawString(g, ">", GameCanvas.screenWidth - 2, y1 - font.lineHeight / 2, 24);
                } 
                else 
                {
                    drawSoftkeyIcon(g, 2, y1 - softkeyIconHeight / 2, 5);
                    drawSoftkeyIcon(g, GameCanvas.screenWidth - 2 - softkeyIconWidth, y1 - softkeyIconHeight / 2, 4);
                }
            }
        }

        // The scroll marker is centred at the bottom: two triangles in the description colour, or
        // frames 2 and 3 side by side.
        if(scrollable) 
        {
            if(softkeyIcons == null) 
            {
                g.setColor(operatorSelected ? operatorDescColor : gameDescColor);
                g.fillTriangle(GameCanvas.centerX - (softkeyIconWidth >> 1), GameCanvas.screenHeight - bottomBarHeight, GameCanvas.centerX, GameCanvas.screenHeight - 4, GameCanvas.centerX - softkeyIconWidth, GameCanvas.screenHeight - 4);
                g.fillTriangle(GameCanvas.centerX + softkeyIconWidth, GameCanvas.screenHeight - bottomBarHeight, GameCanvas.centerX, GameCanvas.screenHeight - bottomBarHeight, GameCanvas.centerX + (softkeyIconWidth >> 1), GameCanvas.screenHeight - 4);
            } 
            else 
            {
                drawSoftkeyIcon(g, GameCanvas.centerX - softkeyIconWidth, GameCanvas.screenHeight - bottomBarHeight, 2);
                drawSoftkeyIcon(g, GameCanvas.centerX, GameCanvas.screenHeight - bottomBarHeight, 3);
            }
        }

        // Softkey labels shift down by two pixels while their key is held.
        if(softkeyIcons == null) 
        {
            if(visitText != null && hasLink)
                font.drawString(g, visitText, 2, TextInputHandler.isKeyPressed(9) ? GameCanvas.screenHeight - bottomBarHeight : GameCanvas.screenHeight - bottomBarHeight - 2, 20);
            if(backText != null)
                font.drawString(g, backText, GameCanvas.screenWidth - 2, TextInputHandler.isKeyPressed(10) ? GameCanvas.screenHeight - bottomBarHeight : GameCanvas.screenHeight - bottomBarHeight - 2, 24);
        } 
        else 
        {
            // Frame 0 on the left appears only when the entry has a link; frame 1 on the right
            // always appears.
            if(hasLink)
                drawSoftkeyIcon(g, 2, TextInputHandler.isKeyPressed(9) ? GameCanvas.screenHeight - bottomBarHeight : GameCanvas.screenHeight - bottomBarHeight - 2, 0);
            drawSoftkeyIcon(g, GameCanvas.screenWidth - 2 - softkeyIconWidth, TextInputHandler.isKeyPressed(10) ? GameCanvas.screenHeight - bottomBarHeight : GameCanvas.screenHeight - bottomBarHeight - 2, 1);
        }

        // Leaves the clip covering the whole screen for later drawing.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    private void setSelection(int index) 
    {
        // Layout runs only when the index changes, so selecting the current entry again does
        // nothing.
        if(selectedIndex != index) 
        {
            selectedIndex = index;
            refreshLayout();
        }
    }

    public final void refreshLayout() 
    {
        // The operator entry is recognised only by being last while hasOperator is set.
        operatorSelected = (selectedIndex == (gameCount - 1) && hasOperator);

        Vector wrappedLines = null;
        BitmapFont font = operatorSelected ? operatorStyle : gameStyle;
        int contentHeight = 0;

        if (exitMode) 
        {
            // The exit text wraps to the screen width less 8 and always counts as having a link,
            // so the confirm softkey shows.
            int maxWidth = GameCanvas.screenWidth - 8;
            wrappedLines = font.wrapText(exitText, maxWidth);
            hasLink = true;
        } 
        else 
        {
            // Descriptions leave softkeyPadding free on each side for the side markers.
            int maxWidth = GameCanvas.screenWidth - 2 * softkeyPadding;

            Vector nameLines;
            // The name wraps at the full screen width and is kept as lines only when it needs more
            // than one. Operator names are never wrapped, because paint() draws them at the bottom
            // right.
            if (!operatorSelected && gameNames[selectedIndex] != null && (nameLines = font.wrapText(gameNames[selectedIndex], GameCanvas.screenWidth)).size() > 1) 
            {
                wrappedNameLines = new String[nameLines.size()];
                for(int i = 0; i < nameLines.size(); i++)
                    wrappedNameLines[i] = (String)nameLines.elementAt(i);
            } 
            else 
                wrappedNameLines = null;

            if(gameDescs[selectedIndex] != null)
                wrappedLines = font.wrapText(gameDescs[selectedIndex], maxWidth);
            // contentHeight collects the height above the description: the name lines, then the
            // image.
            if (gameNames[selectedIndex] != null)
                contentHeight += wrappedNameLines != null ? wrappedNameLines.length * font.lineHeight : font.lineHeight;

            try 
            {
                // Images are numbered from 1, like the configuration entries, so selectedIndex 0
                // loads /mg/game1.png. A missing image leaves itemImage null and adds no height.
                itemImage = operatorSelected ? ImageTools.loadImage("/mg/operator.png") : ImageTools.loadImage((new StringBuffer()).append("/mg/game").append(selectedIndex + 1).append(".png").toString());
                if(itemImage != null)
                    contentHeight += itemImage.getHeight();
            } 
            catch(IOException ioException) 
            {
                itemImage = null;
            }
            // A link is offered only when there is a browser and the entry has a link.
            hasLink = (hasBrowser && gameLinks[selectedIndex] != null);
        }

        if (wrappedLines != null)
        {
            wrappedDescLines = new String[wrappedLines.size()];
            for (int i = 0; i < wrappedLines.size(); i++)
                wrappedDescLines[i] = (String)wrappedLines.elementAt(i);
        }
        else 
            wrappedDescLines = null;

        int availableHeight = GameCanvas.screenHeight - 4 - bottomBarHeight;
        // Counts the description lines that fit below the name and image, before the description
        // is added. Example: screenHeight 320 and bottomBarHeight 20 give availableHeight 296; a
        // 16-pixel name and a 100-pixel image give (296 - 116) / 16 = 11 lines. Fifteen
        // description lines add 240, for 356 > 296, so the text scrolls with offsets 0 to 4.
        visibleLines = (availableHeight - contentHeight) / font.lineHeight;
        if (wrappedDescLines != null)
            contentHeight += wrappedDescLines.length * font.lineHeight;
        
        scrollable = (contentHeight > availableHeight);
        // Each new layout starts at the top of the description.
        scrollOffset = 0;
        System.gc();
    }
}
