/*
 * Tracks key states and turns keypad presses into text by multi-tap entry, all in static state for
 * one session at a time. onKeyPressed and onKeyReleased record presses in keyStates (game actions
 * in slots 0 to 8, listed raw keys from slot 9) and keep the last raw code. Each frame, update
 * consumes that code to edit the text, and updateKeys ages the key states. A session runs from
 * startInput to getTextAndReset, and game actions map only after setCanvas supplies a canvas.
 */
import javax.microedition.lcdui.Canvas;

public final class TextInputHandler {
    /**
     * The first nine entries are MIDP game actions in slot order (LEFT, RIGHT, UP, DOWN, FIRE,
     * GAME_A to GAME_D); raw matching starts at index 9. The numbers 48 to 57 are KEY_NUM0 to
     * KEY_NUM9, 35 is KEY_POUND and 42 is KEY_STAR.
     */
    private static final int[] KEY_CODES = {
        2, 5, 1, 6, 8, 9, 10, 11, 12,
        -6, -7, 998,
        48, 49, 50, 51, 52, 53, 54, 55, 56, 57,
        35, 42, -8
    };
    private static final int KEY_COUNT = KEY_CODES.length;
    /**
     * Each slot counts frames held: 0 is up and 1 is pressed this frame. Release sets bit
     * 0x40000000 rather than clearing, and the 0xBFFFFFFF mask hides it, so a press released
     * before the next updateKeys is still seen once.
     */
    private static int[] keyStates = new int[KEY_CODES.length];

    public static final String[] MODE_LABELS = {"Abc", "123", "ABC", "abc"};

    private static Canvas canvas;
    private static String text;
    private static int inputMode = -1;
    private static int candidateIndex;
    private static boolean autoCommit = true;
    private static int maxLength;
    private static boolean overwriteMode = false;
    private static int lastKey = -1;
    private static int multiTapIndex;
    private static String pendingChar;
    private static int multiTapTimer;
    private static int pendingKey = 0;
    private static int currentKey = -1;
    private static int lastActionCode = 0;
    private static int heldTicks = 0;
    private static boolean commitPending = false;
    private static int candidateCycle = 1;
    private static boolean multiTapEnabled = true;
    private static int cycleCount = 0;

    /**
     * Character sets indexed by digit, with index 10 for the star key; for keys 2 to 9 the letters
     * come first, then the digit, then accented variants.
     */
    private static final char[][] KEY_CHARS = {
        {'0'},
        {'1', ':', '!', '@', '#', '$', '%', '^', '&', '*', '?', '_', '~'},
        {'A', 'B', 'C', '2', '\u00c4', '\u00c0', '\u00c1', '\u00c2', '\u00c3', '\u00c5', '\u00c6', '\u00c7'},
        {'D', 'E', 'F', '3', '\u00c8', '\u00c9', '\u00ca', '\u00cb'},
        {'G', 'H', 'I', '4', '\u00cc', '\u00cd', '\u00ce', '\u00cf'},
        {'J', 'K', 'L', '5'},
        {'M', 'N', 'O', '6', '\u00d6', '\u00d2', '\u00d3', '\u00d4', '\u00d5', '\u00d1'},
        {'P', 'Q', 'R', 'S', '7', '\u00df'},
        {'T', 'U', 'V', '8', '\u00dc', '\u00d9', '\u00da', '\u00db'},
        {'W', 'X', 'Y', 'Z', '9', '\u00dd'},
        {' '}
    };

    public static boolean isKeyPressed(int gameAction) {
        return (keyStates[gameAction] & 0xBFFFFFFF) > 0;
    }

    public static boolean isKeyJustPressed(int gameAction) {
        return (keyStates[gameAction] & 0xBFFFFFFF) == 1;
    }

    public static boolean anyKeyJustPressed() {
        int len = keyStates.length;
        for (int i = 0; i < len; i++) {
            if ((keyStates[i] & 0xBFFFFFFF) == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Advances each held slot, or clears it when its release bit is set. Clearing pendingKey means
     * update only sees a code if it runs before this call.
     */
    public static void updateKeys() {
        int i = 0;
        while (i < keyStates.length) {
            if (keyStates[i] > 0) {
                if ((keyStates[i] & 0x40000000) == 0) {
                    keyStates[i]++;
                } else {
                    keyStates[i] = 0;
                }
            }
            i++;
        }
        pendingKey = 0;
    }

    public static void onKeyPressed(int keyCode) {
        // One key can fill both a game-action slot and its own raw slot. currentKey is kept for
        // long-press detection.
        currentKey = keyCode;
        int action = mapGameAction(keyCode);
        if (action != -1) {
            lastActionCode = action;
            keyStates[action] = 1;
        }
        pendingKey = keyCode;
        int idx = findKeyIndex(keyCode);
        if (idx >= 0 && idx < KEY_COUNT) {
            keyStates[idx] = 1;
        }
    }

    public static void onKeyReleased(int keyCode) {
        heldTicks = 0;
        currentKey = -1;
        int action = mapGameAction(keyCode);
        if (action != -1) {
            keyStates[action] = 0x40000000 | keyStates[action];
        }
        int idx = findKeyIndex(keyCode);
        if (idx >= 0 && idx < KEY_COUNT) {
            keyStates[idx] = 0x40000000 | keyStates[idx];
        }
    }

    private static int findKeyIndex(int keyCode) {
        int i = 9;
        while (i < KEY_COUNT) {
            if (keyCode == KEY_CODES[i]) {
                return i;
            }
            i++;
        }
        return -1;
    }

    private static int mapGameAction(int keyCode) {
        int action = -1;
        // A missing canvas or invalid code leaves the action at -1. MIDP actions map to slots:
        // LEFT 0, RIGHT 1, UP 2, DOWN 3, FIRE 4, GAME_A to GAME_D 5 to 8.
        try {
            action = canvas.getGameAction(keyCode);
        } catch (Exception e) {
        }
        if (-1 != action) {
            switch (action) {
                case 1: action = 2; break;
                case 2: action = 0; break;
                case 5: action = 1; break;
                case 6: action = 3; break;
                case 8: action = 4; break;
                case 9: action = 5; break;
                case 10: action = 6; break;
                case 11: action = 7; break;
                case 12: action = 8; break;
                default: action = -1; break;
            }
        }
        switch (action) {
            case 0: case 1: case 2: case 3: case 4:
            case 5: case 6: case 7: case 8:
                return action;
            default:
                return -1;
        }
    }

    public static void setCanvas(Canvas c) {
        canvas = c;
    }

    public static void startInput(String initial, int maxLen, int mode, boolean overwrite) {
        TextInputHandler.text = initial;
        maxLength = maxLen;
        inputMode = mode;
        candidateIndex = 0;
        lastKey = -1;
        multiTapIndex = 0;
        pendingChar = null;
        // A timer of 1000 means no multi-tap window is open, so the first key starts a new
        // character.
        multiTapTimer = 1000;
        pendingKey = 0;
        lastActionCode = 0;
        overwriteMode = false;
        autoCommit = true;
        multiTapEnabled = true;
        cycleCount = 0;
        overwriteMode = overwrite;
    }

    public static String getTextAndReset() {
        // Commits a pending letter, but not the star key's mode marker; inputMode -1 ends the
        // session.
        if (pendingChar != null && !commitPending) {
            commitPendingChar();
        }
        commitPending = false;
        inputMode = -1;
        return text;
    }

    public static String getText() {
        return text;
    }

    public static int getCandidateIndex() {
        return candidateIndex;
    }

    private static int getEffectiveMode() {
        // Mode 4 defers to candidateIndex, which the star key cycles. Mode 0 cases by context, 1
        // enters digits, 2 keeps upper case and 3 lower-cases.
        return inputMode == 4 ? candidateIndex : inputMode;
    }

    private static String currentCandidate() {
        // Returns the last key's whole character set as one string, cased for the mode, or null if
        // no key or pending character is active.
        if (lastKey == -1 || pendingChar == null) return null;
        int mode = getEffectiveMode();
        String result = null;
        if (lastKey == 42 || (lastKey >= 48 && lastKey <= 57)) {
            int keyNum = lastKey - 48;
            if (lastKey == 42) {
                keyNum = 10;
            }
            if (mode == 1) {
                result = String.valueOf(keyNum);
            } else {
                result = String.valueOf(KEY_CHARS[keyNum]);
            }
            if (mode == 3) {
                return result.toLowerCase();
            }
            if (mode == 0) {
                return applyCase(result);
            }
        }
        return result;
    }

    public static String getPendingChar() {
        // The star key's marker is internal, so it is shown as an empty string.
        if (pendingChar != null && pendingChar.equals("ABC_MODE")) {
            return "";
        }
        return pendingChar;
    }

    private static void commitPendingChar() {
        // When overwriting a full text, the last character is replaced instead of appended: max 3,
        // text "abc" and pending "d" give "abd".
        if (overwriteMode && text.length() == maxLength) {
            char[] chars = text.toCharArray();
            chars[text.length() - 1] = pendingChar.toCharArray()[0];
            text = "";
            for (int i = 0; i < chars.length; i++) {
                text = new StringBuffer().append(text).append(chars[i]).toString();
            }
        } else {
            text = new StringBuffer().append(text).append(pendingChar).toString();
        }
        pendingChar = null;
        commitPending = false;
    }

    private static String applyCase(String c) {
        int len = text.length();
        // Upper case starts the text and each word: with empty text or after a space "a" becomes
        // "A"; after "H" it stays "a".
        if (len > 0 && text.charAt(len - 1) != ' ') {
            return c.toLowerCase();
        }
        return BitmapFont.toUpper(c);
    }

    public static boolean update(long frameTime) {
        // The last raw code and action are taken and cleared so each press is handled only once.
        int keyCode = pendingKey;
        int action = lastActionCode;
        pendingKey = 0;
        lastActionCode = 0;

        boolean anyHeld = false;
        int len = keyStates.length;
        for (int i = 0; i < len; i++) {
            if ((keyStates[i] & 0xBFFFFFFF) > 0) {
                anyHeld = true;
                break;
            }
        }
        // Holding keys adds GameCanvas.frameTime, and release resets it. Holding a digit past 1000
        // while its letter is pending commits the digit instead, so holding 5 gives "5", not "J".
        if (anyHeld) {
            heldTicks = (int)((long)heldTicks + GameCanvas.frameTime);
        }
        if (heldTicks > 1000 && currentKey >= 0) {
            String candidates = currentCandidate();
            if (candidates != null && currentKey >= 48 && currentKey <= 57) {
                pendingChar = String.valueOf(currentKey - 48);
                if (pendingChar != null) {
                    commitPendingChar();
                    currentKey = -1;
                    return true;
                }
            }
        }
        if (pendingChar != null || commitPending) {
            multiTapTimer = (int)((long)multiTapTimer + frameTime);
            // When the window lapses, a pending letter is committed. After a star press, a cycle
            // value below 4 becomes candidateIndex, and a higher value commits character (value -
            // 4) of the candidate string; either way the cycle advances modulo 4.
            if (multiTapTimer >= 1000) {
                if (!commitPending) {
                    commitPendingChar();
                } else {
                    if (candidateCycle < MODE_LABELS.length) {
                        candidateIndex = candidateCycle;
                        pendingChar = null;
                        candidateCycle = (candidateCycle + 1) % MODE_LABELS.length;
                    } else {
                        String candidates = currentCandidate();
                        char[] chars = candidates.toCharArray();
                        int idx = candidateCycle - MODE_LABELS.length;
                        pendingChar = String.valueOf(chars[idx]);
                        commitPendingChar();
                        candidateCycle = (candidateCycle + 1) % MODE_LABELS.length;
                    }
                    commitPending = false;
                }
            }
        }
        // These codes drop the uncommitted character, or else delete the last committed one.
        if (keyCode == -7 || keyCode == -8) {
            if (pendingChar != null) {
                pendingChar = null;
            } else if (text.length() > 0) {
                text = text.substring(0, text.length() - 1);
            }
            multiTapIndex = 0;
            lastKey = -1;
            return true;
        }
        // Star presses within the window step candidateCycle over the four modes plus the
        // candidate characters. The marker stays pending and the window restarts, so the choice
        // applies when it lapses.
        if (keyCode == 42 && multiTapEnabled) {
            if (multiTapTimer < 1000) {
                String candidates = currentCandidate();
                int candLen = 0;
                if (candidates != null) {
                    candLen = candidates.toCharArray().length;
                }
                candidateCycle = (candidateCycle + 1) % (MODE_LABELS.length + candLen);
            }
            commitPending = true;
            multiTapTimer = 0;
            if (keyCode == 42 || (keyCode >= 48 && keyCode <= 57)) {
                pendingChar = "ABC_MODE";
                lastKey = keyCode;
            } else {
                lastKey = -1;
                pendingChar = null;
            }
            return true;
        }
        if (keyCode != 42 && (keyCode < 48 || keyCode > 57)) {
            if (!multiTapEnabled && keyCode == 42) {
                int comma = text.indexOf(',');
            }
            // Action slot 1 (RIGHT) closes the window, so the pending character commits on the
            // next update. Returning false leaves the key unhandled.
            if (action == 1) {
                multiTapTimer = 1000;
                return true;
            }
            return false;
        } else {
            int keyNum = keyCode - 48;
            if (keyCode == 42) {
                keyNum = 10;
            }
            // Repeating a key within the window cycles its set, but digit mode stays at index 0; a
            // different key commits the previous character first. Example in mode 2: three quick
            // presses of 2 give A, B, C, and a fourth gives 2.
            if (keyCode == lastKey && multiTapTimer < 1000) {
                if (getEffectiveMode() == 1) {
                    multiTapIndex = 0;
                } else {
                    multiTapIndex = (multiTapIndex + 1) % KEY_CHARS[keyNum].length;
                }
            } else {
                if (pendingChar != null && !commitPending) {
                    commitPendingChar();
                }
                multiTapIndex = 0;
            }
            int len2 = text.length();
            // At maxLength a new press is dropped unless overwriting.
            if (len2 < maxLength || overwriteMode) {
                pendingChar = String.valueOf(KEY_CHARS[keyNum][multiTapIndex]);
                int effectiveMode = getEffectiveMode();
                if (effectiveMode == 3) {
                    pendingChar = pendingChar.toLowerCase();
                } else if (effectiveMode == 0) {
                    pendingChar = applyCase(pendingChar);
                } else if (effectiveMode == 1) {
                    // Index 10 (star) has no digit, so digit mode rejects it.
                    if (keyNum < 0 || keyNum >= 10) {
                        System.out.println("not a number");
                        lastKey = -1;
                        pendingChar = null;
                        return true;
                    }
                    pendingChar = String.valueOf(keyNum);
                }
                // Single-character keys and digit mode have nothing to cycle, so they commit at
                // once when autoCommit is set.
                if (KEY_CHARS[keyNum].length == 1 || effectiveMode == 1) {
                    if (autoCommit) {
                        commitPendingChar();
                    }
                }
            } else {
                pendingChar = null;
            }
            lastKey = keyCode;
            multiTapTimer = 0;
            commitPending = false;
            return true;
        }
    }
}
