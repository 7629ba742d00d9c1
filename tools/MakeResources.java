/*
 * Builds every resource the game loads and writes each one under OUT, relative to the working
 * directory. defineTexts fills the static text tables first; texts() serialises them, writeFont
 * draws a glyph sheet for every character those texts use, and writePacks draws simple images into
 * packs of palette PNGs, taking portrait initials from the character names. Silent MIDI tracks, a
 * More-games property list and a strip of soft-key icons follow. Binary output goes through
 * DataOutputStream, so numbers are big-endian and strings are modified UTF-8 with a two-byte
 * length.
 */
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes every resource file of HeyFish into src/main/resources: the English texts (en.tx2), the bitmap font
 * (font.xfont + font.png), blank placeholder image packs (*.xpak), blank MIDI tracks and the More-games list.
 * Not part of the game: run it from the repository root with "java tools/MakeResources.java".
 * The font is drawn from DejaVu Sans (Debian: apt-get install fonts-dejavu-core).
 */
public final class MakeResources
{
    /**
     * Relative path: write prepends it to every file name, and moreGames reads the game source by
     * a relative path too, so the tool only works when started from the repository root.
     */
    private static final String OUT = "src/main/resources/";
    /**
     * Absolute directory of the TrueType files. Font.createFont throws if a file is missing there,
     * which stops the run before the font or packs are written.
     */
    private static final String FONT_DIR = "/usr/share/fonts/truetype/dejavu/";

    /**
     * Single texts by id. Ids never set (11, 15, 16 and others) stay null and are written as empty
     * strings, so every id up to 170 exists in the output.
     */
    private static final String[] strings = new String[171];
    /**
     * Prefix and suffix around a value the game supplies. Null slots are written as two empty
     * strings.
     */
    private static final String[][] pairs = new String[40][];
    /**
     * Format texts with {n} argument marks, split into argument numbers and fragments in texts().
     * Slots 0 and 1 stay null and are written as formats with no arguments.
     */
    private static final String[] formats = new String[5];
    /**
     * Lists of texts by id. comments() fills 0-21 and 24-82 with 81 rows, array() sets 22, 23 and
     * 87-102, and any slot left null is written as an empty list.
     */
    private static final String[][] arrays = new String[103][];
    /**
     * One row of array ids per comments() group. texts() reads each entry's length, so all nine
     * groups must be defined before it runs.
     */
    private static final int[][] nested = new int[9][];
    /**
     * Next array slot for comments(). It keeps counting across calls, so the nine groups take
     * consecutive slots in call order. With 81 rows it ends at 83, below the first fixed id 87;
     * more rows would overwrite the lists set by array().
     */
    private static int nextFreeArray = 0;

    /** Penguin colour of each player: one set of sprites per player in zoom_sprites.xpak. */
    private static final int[] PLAYER_COLOURS = {0xD83A34, 0x2F5FD8, 0x2E9E48, 0xE0A21A};
    /** Portrait colour of each character. */
    private static final int[] CHARACTER_COLOURS = {0xF08A9A, 0xE0A040, 0x9A7AD8, 0x3A7A9A, 0xC85A28, 0x28B0A8, 0x6A8A3A, 0xB03A8A, 0x303A70};
    /**
     * Frames per player. A sprite's index in zoom_sprites.xpak is frame + player * 35.
     */
    private static final int SPRITE_FRAMES = 35;

    public static void main(String[] args) throws Exception
    {
        // Lets AWT create images, fonts and metrics on a machine without a display.
        System.setProperty("java.awt.headless", "true");
        // Creates OUT and its mg subfolder. Without it, FileOutputStream in write fails on the
        // first file.
        new File(OUT + "mg").mkdirs();
        // Must run before texts(), writeFont and writePacks, which all read the filled tables.
        defineTexts();
        write("en.tx2", texts());
        writeFont();
        writePacks();
        // Five silent tracks, named 0.mid to 4.mid.
        for (int i = 0; i < 5; i++)
        {
            write(i + ".mid", midi(i));
        }
        write("mi", moreGames().getBytes(StandardCharsets.UTF_8));
        // More-games soft-key icons: visit, back, up, down, next, previous
        BufferedImage icons = image(72, 12);
        // Six 12-pixel squares side by side, one per icon in the order of the comment above.
        Graphics2D g = pen(icons);
        for (int i = 0; i < 6; i++)
        {
            // Each icon's colour adds 0x181008 per step with no carry between channels: the last,
            // i = 5, is 0x3080C0 + 0x785028 = 0xA8D0E8.
            g.setColor(new Color(0x3080C0 + i * 0x181008));
            g.fillRect(i * 12, 0, 12, 12);
        }
        write("mg/softkeyicons.png", png(icons));
    }

    // ------------------------------------------------------------------ texts

    private static void str(int index, String text)
    {
        strings[index] = text;
    }

    private static void pair(int index, String prefix, String suffix)
    {
        // Each pair is stored as a fresh two-element array: prefix first, suffix second.
        pairs[index] = new String[] {prefix, suffix};
    }

    private static void array(int index, String... texts)
    {
        // Stores the varargs array itself as the list for that id.
        arrays[index] = texts;
    }

    /** One nested list: per computer character (9 rows) the lines it may say, separated by '|'. */
    private static void comments(int index, String... rows)
    {
        // Replaces any earlier row list for this group; each row gets the next free array slot.
        nested[index] = new int[rows.length];
        for (int i = 0; i < rows.length; i++)
        {
            // Slots 22 and 23 hold the two title lists set by array(), so the cursor jumps over
            // them instead of overwriting them.
            if (nextFreeArray == 22)
            {
                nextFreeArray = 24;
            }
            // The row's alternative lines are separated by '|', which must be escaped because
            // split takes a regular expression; every row here gives two lines.
            arrays[nextFreeArray] = rows[i].split("\\|");
            // Records the slot the row went to, then advances the cursor for the next row.
            nested[index][i] = nextFreeArray++;
        }
    }

    private static void defineTexts()
    {
        // Ids are fixed positions the game reads by number. Keep them unchanged when editing, and
        // leave gaps alone, since they are written as empty strings.
        str(0, ".");
        str(1, "More games");
        str(2, "Loading...");
        str(3, "Sorry, something went wrong. The game has to close.");
        str(4, "Play");
        str(5, "Options");
        str(6, "Help");
        str(7, "Scores");
        str(8, "About");
        str(9, "Exit");
        str(10, "New game");
        str(12, "Continue");
        str(13, "Tutorial");
        str(14, "Press any key");
        str(17, "Enable sound?");
        str(18, "Loading...");
        str(19, "Mobile web");
        str(20, "News and more games wait on our mobile web site. Visit it with your phone's browser.");
        str(21, "Open the browser? The game will close.");
        str(22, "New game");
        str(23, "A new game deletes your saved game. Go on?");
        str(25, "Do you really want to quit?");
        str(26, "No name");
        str(27, "Please enter a name.");
        str(29, "Enter your name");
        str(30, "Name:");
        str(31, "Fish hidden!");
        str(32, "All penguins are placed. Now the fish hide under the snow: remember where they were!");
        str(33, "Game over");
        str(34, "Champion");
        str(35, "You have beaten every opponent! Now the Emperor wants to play against you.");
        str(36, "Hungry penguin");
        str(37, "Fish feast");
        str(38, "You ate every floe with three fish!");
        str(39, "Master angler");
        str(40, "You visited every fishing hole on the ice!");
        str(41, "Snowplough");
        str(42, "You pushed every opponent penguin into the sea!");
        str(43, "Big splash");
        str(44, "All your penguins ended up in the sea!");
        str(52, "Choose a target");
        str(53, "Thinking...");
        str(54, "You can't go there.");
        str(55, "Results");
        str(56, "Quit game");
        str(57, "Quit tutorial");
        str(58, "Quit the tutorial?");
        str(59, "Quit the game? It is saved, so you can continue it later.");
        str(60, "Your penguin is already there. Choose a different floe.");
        str(61, "That floe is taken. Any other free floe will do.");
        str(62, "Another penguin is already standing there.");
        str(63, "Penguins start on a plain floe with one fish.");
        str(64, "Press OK to go on");
        str(65, "Tutorial");
        str(66, "Welcome! I am the Emperor. Today I will teach you how to play HeyFish.");
        str(67, "We lead our penguins over the ice floes. A penguin eats all the fish on every floe it lands on."
            + " Whoever has the most fish at the end wins.");
        str(68, "Each floe holds one, two or three fish. Have a good look at the board first.");
        str(69, "We have four penguins each. First we take turns to put them on the ice, one at a time.");
        str(70, "A penguin must start on a floe with just one fish. The marked floes are the ones you can choose.");
        str(71, "Move the cursor with the arrow keys and press OK to place your first penguin.");
        str(72, "Well done! Your penguin has already eaten its first fish. Now it is my turn.");
        str(73, "Now place your second penguin. Floes with many fish around them are good places to start.");
        str(74, "I place mine, too. Watch where it goes.");
        str(75, "Place your third penguin. Try not to get boxed in at the edge.");
        str(76, "My third penguin goes here.");
        str(77, "And now your last penguin.");
        str(78, "All penguins are on the ice. Now the real game begins!");
        str(79, "On your turn you move one penguin in a straight line, in any of the six directions, as far as"
            + " you like. It cannot cross water or other penguins.");
        str(80, "First choose the penguin you want to move: use the arrow keys (or the * key) and press OK.");
        str(81, "Now choose where it should go with the arrow keys. The marked floes can be reached."
            + " Press OK to jump.");
        str(82, "Good move! Did you notice? The floe you left has sunk. The ice gets smaller every turn.");
        str(83, "Now watch me move.");
        str(84, "Try to cut my penguins off from the fish. Floes that nobody can reach any more are lost.");
        str(85, "Your turn: choose a penguin and move it.");
        str(86, "A penguin that is stuck cannot move any more. When nobody can move, the game is over.");
        str(87, "Make your next move.");
        str(88, "In a real game you also find special floes: fishing holes, springboards, slides, cracking floes"
            + " and rotten fish. Help explains them all.");
        str(89, "Now make one more move.");
        str(90, "That's all! You know how to play. Start a new game and show the others who is the best fisher"
            + " on the ice!");
        str(108, "Start!");
        str(109, "First player");
        str(110, "Game mode");
        str(111, "Board");
        str(112, "Pushing");
        str(113, "Special floes");
        str(114, "Random");
        str(115, "Sound");
        str(117, "Next song");
        str(118, "Vibration");
        str(119, "Comments");
        str(120, "Speed");
        str(121, "Aim by direction");
        str(122, "Target list");
        str(124, "Switches the music on or off.");
        str(126, "Lets the phone vibrate when one of your penguins falls into the sea.");
        str(127, "Shows what the computer penguins have to say during a game.");
        str(128, "How fast the penguins hop, slide and fish: normal or fast.");
        str(129, "On: choose where a penguin goes with left and right (the direction) and up and down (the"
            + " distance).\\Off: move a free cursor to the floe.");
        str(130, "On: after a fishing hole or a springboard, left and right step through the possible targets;"
            + " at a fishing hole up and down switch between near and far floes.\\Off: move a free cursor to the"
            + " target.");
        str(131, "Help");
        str(132, "Next");
        str(133, "Info");
        str(134, "Human");
        str(136, "Computer");
        str(137, "Nobody");
        str(138, "This penguin is locked. Beat every opponent first!");
        str(139, "Beat every computer opponent at least once to unlock the secret penguin.");
        str(140, "Choose your penguin");
        str(141, "_");
        str(142, "Choose opponent");
        str(143, "Empty");
        str(144, "Skill:");
        str(145, "A person plays this seat. All human players share the phone and take turns.");
        str(146, "The phone plays this seat. Next you choose the opponent.");
        str(148, "Nobody plays this seat.");
        str(149, "Up to four players can join. The first seat is always yours. Select a seat to make it human,"
            + " computer or empty, then choose Next.");
        str(150, "High scores");
        str(151, "Statistics");
        str(152, "Achievements");
        str(153, "Opponents beaten");
        str(154, "Penguins played");
        str(155, "Special floes visited:");
        str(156, "Penguins lost:");
        str(157, "Favourite penguin");
        str(158, "No opponent beaten yet.");
        str(159, "High scores");
        str(160, "The best results of games with 2, 3 and 4 players. Left and right switch between them."
            + " With equal fish, more floes rank higher.");
        str(161, "Fish per floe: all the fish you ate, divided by all the floes you stood on. The higher, the"
            + " better you choose your floes.");
        str(162, "Achieved!\\");
        str(163, "Not achieved yet.\\");
        str(164, "Fish rank");
        str(165, "Floe rank");
        str(166, "Eat the fish of every floe with three fish in one game.");
        str(167, "Visit every fishing hole of a board that has at least three.");
        str(168, "Push all opponent penguins into the sea in one game.");
        str(169, "End a game with fewer than 10 fish.");
        str(170, "Lose all your penguins in the sea in one game.");

        // The prefix ends with "Version " and the suffix starts right after it, so the value the
        // game inserts sits between the two.
        String about = "HeyFish\\Version ";
        String aboutEnd = "\\ \\Penguins, ice floes and lots of fish.\\ \\Lead your penguins over the ice and"
            + " eat more fish than the others!";
        pair(0, about, aboutEnd);
        // Same prefix as pair 0, with one more paragraph appended to the suffix.
        pair(1, about, aboutEnd + "\\ \\Press the left key to find more games on the mobile web.");
        pair(2, "", " WINS!");
        pair(3, "It's ", "'s turn.");
        pair(4, "", " goes first.");
        pair(5, "", " wins!");
        pair(6, "A draw! The fish are shared by ", ".");
        pair(7, "Only ", " fish this time. Still hungry?");
        pair(8, "", " fish eaten in all!");
        pair(9, "", " floes visited in all!");
        pair(12, "Not playable in the mode ", ".");
        pair(14, "Won: ", "");
        pair(15, "Shared wins: ", "");
        pair(16, "Lost: ", "");
        pair(17, "Games played: ", "");
        pair(18, "Opponents beaten: ", "");
        pair(19, "Fish eaten: ", "");
        pair(20, "Floes visited: ", "");
        pair(21, "Fish per floe: ", "");
        pair(22, "Minutes played: ", "");
        pair(23, "Minutes per game: ", "");
        pair(24, "Springboards: ", "");
        pair(25, "Slides: ", "");
        pair(26, "Fishing holes: ", "");
        pair(27, "Rotten fish: ", "");
        pair(28, "Penguins pushed: ", "");
        pair(29, "Pushed in: ", "");
        pair(30, "Slid off: ", "");
        pair(31, "Jumped off: ", "");
        pair(32, "Sank: ", "");
        pair(33, "Polar bears seen: ", "");
        pair(34, "Seals met: ", "");
        pair(35, "Icebergs climbed: ", "");
        pair(36, "Snowballs thrown: ", "");
        pair(37, "Penguin mood today: ", "/10");
        pair(38, "", " games");
        pair(39, "", " players");

        // Formats 2-4 carry one or two single-digit argument marks, the only kind texts() can
        // encode.
        formats[2] = "{0}. {1}";
        formats[3] = "Rank: {0}\\Total: {1}";
        formats[4] = "{0}: {1}";

        // Five titles each. comments() skips these two slots so they survive in any call order.
        array(22, "Hungry chick", "Fish nibbler", "Fish muncher", "Fish gobbler", "Fish legend");
        array(23, "Ice toddler", "Floe hopper", "Ice walker", "Floe jumper", "Ice master");
        array(87, "Pip", "Waddles", "Flo", "Skipper", "Gulp", "Chilly", "Professor", "Duchess", "Emperor");
        array(88, "Fish floe", "Fishing hole", "Springboard", "Slide", "Cracking floe", "Rotten fish", "Empty floe");
        array(89, "Classic", "Hidden fish", "Survival");
        // Three descriptions in the same order as the three mode names of list 89.
        array(90,
            "Eat as many fish as you can. The player with the most fish wins.",
            "Like Classic, but once all penguins are placed the fish hide under the snow. Remember where they were!",
            "There are no fish. Penguins start on any free floe, and the last player who can still move wins.");
        array(91, "Plain ice", "Danger zone", "Ice rink", "Bad fish bay", "Fishing holes", "Fun park", "Custom", "Random");
        // Eight board descriptions, in the same order as the eight board names of list 91.
        array(92,
            "Only plain floes with fish. The classic game.",
            "Slides, cracking floes and rotten fish: watch your step!",
            "Lots of slides. Penguins slip and slide everywhere.",
            "Fishing holes, rotten fish and floes without fish.",
            "Fishing holes for patient anglers.",
            "Springboards and slides for acrobatic penguins.",
            "Choose your own special floes, up to 20 in all. Press OK to change them.",
            "Ten special floes picked at random. Press the right key to roll again.");
        array(93, "On", "Off");
        array(94, "The goal", "Placing", "Floes", "Moving", "Pushing", "Game modes", "Ranks", "Keys");
        array(95, "Fish floe", "Empty floe", "Slide", "Springboard", "Rotten fish", "Fishing hole", "Cracking floe");
        array(96,
            "One, two or three fish. A penguin that lands here eats them all.",
            "No fish left, but penguins can still stand here.",
            "Slippery! The penguin slides on to the next floe in the same direction, or into the sea if there is"
                + " none.",
            "Boing! The penguin jumps on, as far again as it just came, in a direction you choose.",
            "Yuck! Rotten fish take points away.",
            "Cast your rod: catch all the fish of a floe up to two floes away.",
            "The floe breaks and the penguin sinks. It is out of the game.");
        array(97,
            "You and up to three other players lead teams of penguins over the ice floes. A penguin eats all the"
                + " fish on every floe it lands on.\\ \\When nobody can move any more, the player with the most fish"
                + " wins. With equal fish, more floes win.",
            "First the players take turns to place their penguins: four each with two players, three with three"
                + " players and two with four players.\\ \\A penguin must start on a plain floe with one fish.",
            "",
            "On your turn, move one of your penguins in a straight line, in any of the six directions, as far as"
                + " you like. Penguins cannot cross water or other penguins.\\ \\The floe a penguin leaves sinks."
                + " If none of your penguins can move, your turn is skipped.",
            "With Pushing switched on in the game setup, a penguin may push an opponent's penguin next to it into"
                + " the sea, if that penguin stands at the edge of the ice. The pushed penguin is out of the game.",
            "Classic: the most fish wins.\\ \\Hidden fish: once all penguins are placed, the fish hide under the"
                + " snow.\\ \\Survival: there are no fish, and the last player who can still move wins.",
            "The fish you eat and the floes you visit add up over all your games and earn you ranks. Your ranks,"
                + " achievements and statistics are in the Scores menu.",
            "Arrow keys: move the cursor and change options.\\OK or left soft key: confirm.\\Right soft key: back;"
                + " in a game it opens the pause menu.\\*: choose the next penguin.\\1: switch between flat floes"
                + " and floes with depth.");
        array(98, "Normal", "Fast");
        array(99, "Off", "On");
        array(101, "Player 1", "Player 2", "Player 3", "Player 4");
        array(102,
            "A little chick on the ice for the first time. Shy, polite and easy to beat.",
            "Clumsy and always cheerful. Falls over a lot, but never stops smiling.",
            "A dreamer who watches the clouds more than the fish.",
            "An old sea-dog with many stories. Knows the ice quite well.",
            "Always hungry! Goes straight for the biggest fish.",
            "A laid-back surfer who rides the floes in style.",
            "Thinks hard before every move and counts every fish.",
            "Proud and elegant. She simply hates to lose.",
            "The ruler of the ice. Nobody has ever beaten him.");

        // Group 0, nine rows in the order of the character names in list 87, two lines per row.
        // The rows land in arrays 0-8, and this group's nested row lists those slot ids.
        comments(0,
            "Wow, you won! Can you teach me?|Well played! I will practise more.",
            "Hooray for you! I mean... well done!|You won! I'll fall over in surprise.",
            "Your win shines like the northern lights.|The sea has chosen you today.",
            "Arr, you sailed well, matey.|Fair winds brought you that win.",
            "You won... and I'm still hungry.|All that fish in your tummy! Not fair!",
            "Whoa, nice ride, dude!|Totally rad win. Respect!",
            "Statistically unlikely. Well done.|I must check my calculations again.",
            "Hmph. Beginner's luck, surely.|How unexpected. Congratulations, I suppose.",
            "We are impressed. Well fought.|You have earned our respect today.");
        comments(1,
            "I won? Really? Yay!|Oh! I didn't mean to win. Sorry!",
            "I won and only fell over twice!|Ha ha! Lucky waddle!",
            "The waves whispered the way to me.|A quiet win under a silver sky.",
            "Arr! The old sea-dog still has it!|Victory! Hoist the fish flag!",
            "More fish for me! Burp.|I won! Now, where's dinner?",
            "Easy breezy, dude.|Chill out, it's just a win. Mine!",
            "Exactly as I calculated.|Logic wins again.",
            "Naturally. Did you expect anything else?|A lady always finishes first.",
            "As foreseen. Bow before the Emperor.|We remain undefeated.");
        comments(2,
            "Three fish! Lucky you.|Wow, that's a lot of fish!",
            "Hey, I wanted those! Oh well.|Three fish! Save one for me?",
            "Three silver fish, like three little moons.|A fine catch from the cold sea.",
            "Arr, a full net there!|That catch is worth a song.",
            "Noooo! My three fish!|That was MY lunch!",
            "Sweet catch, dude!|Triple fish, nice move.",
            "Three fish. A sound investment.|Hm, better than my estimate.",
            "Greedy, aren't we?|How very common, grabbing so much.",
            "A worthy catch.|Enjoy it. It may be your last.");
        comments(3,
            "Oops! Sorry, sorry, sorry!|I didn't push hard, honest!",
            "Whoops, my flipper slipped!|Splash! Ha ha, sorry!",
            "The sea called, and your penguin answered.|Swim gently, little one.",
            "Penguin overboard! Arr!|Walk the plank, matey!",
            "Out of my way, I'm hungry!|Fewer penguins, more fish for me!",
            "Surf's up, dude!|Enjoy the swim, bro!",
            "Simple physics. Splash.|A calculated push.",
            "Do make way for a lady.|Oh dear. How clumsy of you.",
            "None may stand in our way.|The sea takes the weak.");
        // Group 4 crosses the skipped slots: its rows go to 20, 21, then 24 onwards.
        comments(4,
            "Aaah! Cold, cold, cold!|Mummy! The water is freezing!",
            "Whee! I mean... help!|I fell in again. Nothing new!",
            "I drift away like a dream...|The sea is colder than I imagined.",
            "Blast ye, I'll be back aboard!|Arr, you'll pay for that!",
            "Hey! At least there are fish down here.|Pushed before dinner? Rude!",
            "Not cool, dude. Wet, actually.|Total wipeout!",
            "I did not foresee that.|An error in my model. Brr.",
            "How dare you! My feathers!|Unspeakably rude!",
            "You will regret that.|We shall remember this insult.");
        comments(5,
            "Oh no, your penguin fell in!|Are you all right down there?",
            "Ha ha, you fall more than I do!|Splash! Welcome to my club!",
            "Your penguin swims with the stars now.|The cold sea has a new friend.",
            "Penguin overboard!|Arr, you should read the ice, matey.",
            "Enjoy the swim. I'll take your fish!|One less mouth to feed!",
            "Big wave, little penguin, dude.|Epic splash!",
            "A poor choice of path.|Thin ice. I could have told you.",
            "How undignified.|Do try to stay dry, darling.",
            "Careless. The sea forgives nothing.|You must learn to read the ice.");
        comments(6,
            "Eek! I'm swimming!|I didn't mean to do that!",
            "Whoops! There I go again!|Splash! At least it's fun!",
            "I wanted to see the sea from below.|Floating in the blue...",
            "Abandon ship!|Arr, the ice betrayed me!",
            "Maybe there are fish down here!|Blub... hungry... blub.",
            "Totally meant to do that, dude.|Going for a swim, later!",
            "An unexpected variable.|My calculation was slightly off.",
            "This never happened. Understood?|My poor feathers!",
            "A strategic retreat.|Even emperors must swim sometimes.");
        comments(7,
            "You're stuck? Oh no!|Can't you move any more?",
            "Stuck! Just like me in the snow!|No more hopping for you!",
            "Alone on your island, like a lighthouse.|Still as an iceberg.",
            "Marooned, matey!|Stranded on a lonely isle, arr.",
            "Stuck? Then the rest of the fish is mine!|More for me!",
            "Stuck? Just chill there, dude.|Game over for you, bro.",
            "No moves left. Predictable.|Checkmate, so to speak.",
            "Do sit still and watch, dear.|How sad. Enjoy the view.",
            "Your journey ends here.|Watch and learn.");
        comments(8,
            "I can't move! Help!|Um... I think I'm stuck.",
            "Stuck! Time for a nap then.|I'll just sit here and wave.",
            "I will rest here and watch the clouds.|My little island, my little world.",
            "Dropped anchor. I'm done, arr.|Marooned! Send a boat!",
            "Stuck, and hungry.|Can someone bring me a fish?",
            "Chill time for me, dude.|I'll just hang out here.",
            "No moves left. Fascinating.|I shall use this time to think.",
            "I shall wait here. Elegantly.|I prefer to watch anyway.",
            "We choose to rest.|Our work here is done.");
    }

    /** Every text of the table, for the font's character list and the section-sign check. */
    private static List<String> allTexts()
    {
        // Collects one entry per text. Null strings and formats give empty entries, null pairs and
        // lists are skipped, and pairs are joined because only their characters matter to the
        // callers.
        List<String> all = new ArrayList<String>();
        for (int i = 0; i < strings.length; i++)
        {
            all.add(strings[i] == null ? "" : strings[i]);
        }
        for (int i = 0; i < pairs.length; i++)
        {
            if (pairs[i] != null)
            {
                all.add(pairs[i][0] + pairs[i][1]);
            }
        }
        for (int i = 0; i < formats.length; i++)
        {
            all.add(formats[i] == null ? "" : formats[i]);
        }
        for (int i = 0; i < arrays.length; i++)
        {
            // The null check sits in the loop condition, so an unset list adds nothing.
            for (int j = 0; arrays[i] != null && j < arrays[i].length; j++)
            {
                all.add(arrays[i][j]);
            }
        }
        return all;
    }

    private static byte[] texts() throws IOException
    {
        for (String text : allTexts())
        {
            // The game's font reads a section sign as the start of a style code, so a text
            // containing one is refused here before anything is written.
            if (text.indexOf('\u00a7') >= 0)
            {
                throw new IllegalStateException("section sign in text: " + text);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Layout: count, then each text as modified UTF-8.
        out.writeInt(strings.length);
        for (int i = 0; i < strings.length; i++)
        {
            out.writeUTF(strings[i] == null ? "" : strings[i]);
        }
        // Layout: count, then prefix and suffix of each pair.
        out.writeInt(pairs.length);
        for (int i = 0; i < pairs.length; i++)
        {
            out.writeUTF(pairs[i] == null ? "" : pairs[i][0]);
            out.writeUTF(pairs[i] == null ? "" : pairs[i][1]);
        }
        out.writeInt(formats.length);
        for (int i = 0; i < formats.length; i++)
        {
            // "{n}" marks argument n; the text around the marks gives the fragments
            String[] parts = (formats[i] == null ? "" : formats[i]).split("\\{", -1);
            // Argument count is one fewer than the parts: 2 in the example. A null format splits
            // to one empty part and so has no arguments.
            out.writeByte(parts.length - 1);
            for (int j = 1; j < parts.length; j++)
            {
                // The first character of each later part is its argument digit, giving 0 and 1 in
                // the example. Only single digits are read.
                out.writeByte(parts[j].charAt(0) - '0');
            }
            // Fragment count equals the parts: 3 in the example.
            out.writeByte(parts.length);
            for (int j = 0; j < parts.length; j++)
            {
                // Later parts drop the digit and the closing brace, so the example writes "Rank:
                // ", "\Total: " and an empty last fragment.
                out.writeUTF(j == 0 ? parts[j] : parts[j].substring(2));
            }
        }
        out.writeInt(arrays.length);
        for (int i = 0; i < arrays.length; i++)
        {
            // A null list is written with a length of zero.
            String[] array = arrays[i] == null ? new String[0] : arrays[i];
            out.writeShort(array.length);
            for (int j = 0; j < array.length; j++)
            {
                out.writeUTF(array[j]);
            }
        }
        out.writeInt(nested.length);
        for (int i = 0; i < nested.length; i++)
        {
            // Each group's row count, then the array slot of each row as a short.
            out.writeShort(nested[i].length);
            for (int j = 0; j < nested[i].length; j++)
            {
                out.writeShort(nested[i][j]);
            }
        }
        return bytes.toByteArray();
    }

    // ------------------------------------------------------------------ font

    /**
     * Draws white DejaVu Sans glyphs with a dark shadow (one pixel right and down) into a palette PNG. Each glyph
     * is one pixel wider than its advance for the shadow; the tracking of 1 takes that pixel back when drawn.
     */
    private static void writeFont() throws Exception
    {
        // Each glyph cell is 12 pixels high, with the baseline at 9.
        final int lineHeight = 12;
        final int baseline = 9;
        final int imageWidth = 256;
        TreeSet<Character> chars = new TreeSet<Character>();
        // Printable ASCII first.
        for (char c = 0x20; c <= 0x7e; c++)
        {
            chars.add(c);
        }
        // Accented capitals; their lower-case forms are added too. The TreeSet drops any duplicate
        // that results.
        String accents = "\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce"
            + "\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00dd\u00df";
        for (int i = 0; i < accents.length(); i++)
        {
            chars.add(accents.charAt(i));
            chars.add(Character.toLowerCase(accents.charAt(i)));
        }
        // Adds every character the texts use, so each one gets a glyph. The set is sorted by code,
        // and that order fixes the listing, the widths and the position of each glyph on the
        // sheet.
        for (String text : allTexts())
        {
            for (int i = 0; i < text.length(); i++)
            {
                chars.add(text.charAt(i));
            }
        }
        // The regular font at 10 points.
        Font font = Font.createFont(Font.TRUETYPE_FONT, new File(FONT_DIR + "DejaVuSans.ttf")).deriveFont(10f);
        // Metrics come from a throwaway 1x1 image set up by pen, so the widths match the
        // unantialiased drawing below.
        FontMetrics metrics = pen(image(1, 1)).getFontMetrics(font);
        StringBuilder listing = new StringBuilder();
        int[] widths = new int[chars.size()];
        // Room for 16 rows of 256 pixels; the sheet is cropped afterwards. If the glyphs ever
        // needed more than 16 rows, setRGB would throw.
        BufferedImage sheet = image(imageWidth, 16 * lineHeight);
        int x = 0;
        int y = 0;
        int n = 0;
        for (char c : chars)
        {
            listing.append(c);
            // One pixel wider than the advance, to make room for the shadow.
            widths[n] = metrics.charWidth(c) + 1;
            // Starts a new row when the glyph would run past the 256-pixel edge.
            if (x + widths[n] > imageWidth)
            {
                x = 0;
                y += lineHeight;
            }
            BufferedImage glyph = image(widths[n], lineHeight);
            Graphics2D g = pen(glyph);
            g.setFont(font);
            g.setColor(Color.WHITE);
            // Each glyph is drawn alone, so its ink can be copied pixel by pixel.
            g.drawString(String.valueOf(c), 0, baseline);
            for (int gy = 0; gy < lineHeight; gy++)
            {
                for (int gx = 0; gx < widths[n]; gx++)
                {
                    // A glyph pixel is white. A pixel with no ink takes the shadow colour when the
                    // pixel one up and one left is inked, so the shadow is the glyph shifted right
                    // and down by one and shows only outside it.
                    if (ink(glyph, gx, gy))
                    {
                        sheet.setRGB(x + gx, y + gy, 0xffffffff);
                    }
                    else if (ink(glyph, gx - 1, gy - 1))
                    {
                        sheet.setRGB(x + gx, y + gy, 0xff102040);
                    }
                }
            }
            // Moves right by this glyph's width, then counts it.
            x += widths[n++];
        }
        // Cuts the sheet off just below the last row used.
        sheet = sheet.getSubimage(0, 0, imageWidth, y + lineHeight);
        write("font.png", png(sheet));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Layout: line height, the character list, the code sets, one width per glyph in listing
        // order, then the tracking byte.
        out.writeByte(lineHeight);
        out.writeUTF(listing.toString());
        TreeSet<Integer> sets = new TreeSet<Integer>();
        for (char c : chars)
        {
            // The high byte of each code names its set; ASCII and the accented letters share set
            // 0.
            sets.add(c >> 8);
        }
        out.writeByte(sets.size());
        for (int set : sets)
        {
            // Finds the highest low byte used in this set. Each set is written as its high byte
            // and that maximum.
            int maxLow = 0;
            for (char c : chars)
            {
                if (c >> 8 == set)
                {
                    maxLow = Math.max(maxLow, c & 0xff);
                }
            }
            out.writeByte(set);
            out.writeByte(maxLow);
        }
        for (int i = 0; i < widths.length; i++)
        {
            out.writeByte(widths[i]);
        }
        // Tracking of 1, which takes back the extra shadow pixel of each glyph when text is drawn.
        out.writeByte(1);
        write("font.xfont", bytes.toByteArray());
    }

    private static boolean ink(BufferedImage glyph, int x, int y)
    {
        // A pixel counts as ink when its alpha is at least 128. Negative coordinates, as in the
        // shadow test at the top and left edges, return false.
        return x >= 0 && y >= 0 && (glyph.getRGB(x, y) >>> 24) >= 128;
    }

    // ------------------------------------------------------------------ images

    private static void writePacks() throws Exception
    {
        // portraits: 0-8 small, 9-17 large, 18-26 large alternative, each in the character's colour with its initial
        List<BufferedImage> portraits = new ArrayList<BufferedImage>();
        // 27 portraits: i % 9 picks the character's colour and name. Small ones are 16 pixels and
        // use the colour as given, the first large set is 30 darker and the second 40 lighter.
        for (int i = 0; i < 27; i++)
        {
            int size = i < 9 ? 16 : 40;
            BufferedImage portrait = image(size, size);
            Graphics2D g = pen(portrait);
            g.setColor(new Color(shade(CHARACTER_COLOURS[i % 9], i < 9 ? 0 : i < 18 ? -30 : 40)));
            g.fillRect(0, 0, size, size);
            // The initial comes from the name list, so defineTexts must have run first.
            symbol(g, arrays[87][i % 9].substring(0, 1), size, size, i < 9 ? 11f : 26f);
            portraits.add(portrait);
        }
        write("portraits.xpak", xpak(portraits));

        List<BufferedImage> gui = new ArrayList<BufferedImage>();
        // Four badges, one per player colour, at indexes 0-3 of gui.xpak.
        for (int i = 0; i < 4; i++)
        {
            // player badges, in the colours of the penguin sets
            BufferedImage marker = image(8, 8);
            fillOval(marker, 0, 0, 8, 8, PLAYER_COLOURS[i]);
            gui.add(marker);
        }
        // Two 128x12 bars at indexes 4 and 5.
        gui.add(flat(128, 12, 0x16344F));
        gui.add(flat(128, 12, 0x0E2A40));
        // Seven key icons at indexes 6-12. The first has no symbol and gets a check mark drawn on
        // it; a symbol the bold font cannot draw becomes "?".
        String[] keys = {"", "\u2261", "\u2190", "\u2715", "?", "\u21bb", "\u00ab"};
        int[] keyColours = {0x2E9E48, 0x2F5FD8, 0xC07020, 0xC83030, 0x8040C0, 0x208890, 0x806040};
        for (int i = 0; i < keys.length; i++)
        {
            BufferedImage key = image(12, 12);
            fillOval(key, 0, 0, 12, 12, keyColours[i]);
            symbol(pen(key), keys[i], 12, 12, 10f);
            if (i == 0)
            {
                Graphics2D g = pen(key);
                g.setColor(Color.WHITE);
                g.setStroke(new BasicStroke(2f));
                g.drawPolyline(new int[] {3, 5, 9}, new int[] {6, 8, 3}, 3);
            }
            gui.add(key);
        }
        // Four arrows at 13-16, pointing up, down, left and right, traced from their apex points.
        gui.add(polygon(8, 5, 0xFFD040, 0, 5, 4, 0, 8, 5));
        gui.add(polygon(8, 5, 0xFFC030, 0, 0, 8, 0, 4, 5));
        gui.add(polygon(5, 8, 0xFFB020, 5, 0, 5, 8, 0, 4));
        gui.add(polygon(5, 8, 0xFFA010, 0, 0, 5, 4, 0, 8));
        // Square at 17, grey and gold stars at 18 and 19, then the fish icon at 20 and the floe
        // icon at 21.
        gui.add(flat(16, 16, 0x7F8C99));
        gui.add(star(0x8A8A8A));
        gui.add(star(0xFFD020));
        BufferedImage fishIcon = image(10, 10);
        fish(fishIcon, 0, 3, 0xFF8C1A);
        gui.add(fishIcon);
        BufferedImage floeIcon = image(10, 10);
        hex(floeIcon, 0, 0, 10, 10, 0xE6F2FA, 0x6A98B8);
        gui.add(floeIcon);
        for (int i = 0; i < 8; i++)
        {
            // dialog frame: corners TL, TR, BL, BR, then edges top, bottom, left, right
            BufferedImage piece = flat(4, 4, 0x0B4F7A + i);
            Graphics2D g = pen(piece);
            g.setColor(new Color(0x062C45));
            // Corners 0-3 match two of these flags and edges 4-7 one, which decides which sides
            // get a dark line.
            boolean top = i == 0 || i == 1 || i == 4;
            boolean bottom = i == 2 || i == 3 || i == 5;
            boolean left = i == 0 || i == 2 || i == 6;
            boolean right = i == 1 || i == 3 || i == 7;
            // A one-pixel line on row 0 for top pieces and row 3 for bottom pieces. For side edges
            // the height is 0, and fillRect draws nothing.
            g.fillRect(0, top ? 0 : 3, 4, top || bottom ? 1 : 0);
            // Same for columns: column 0 for left pieces, column 3 for right ones, and nothing for
            // top and bottom edges.
            g.fillRect(left ? 0 : 3, 0, left || right ? 1 : 0, 4);
            if (i < 4)
            {
                // The outer corner pixel is set to 0, fully transparent, which png keeps as its
                // transparent palette entry.
                piece.setRGB(left ? 0 : 3, top ? 0 : 3, 0);
            }
            gui.add(piece);
        }
        write("gui.xpak", xpak(gui));

        // floes and overlays, 20x18 (see spriteSequences in PenguinsCanvas)
        List<BufferedImage> tiles = new ArrayList<BufferedImage>();
        for (int i = 0; i < 3; i++)
        {
            // Indexes 0-2: one to three fish, each count 10 lighter. Index 3 is the plain floe.
            tiles.add(fishes(i + 1, shade(0xFF8C1A, i * 10)));
        }
        tiles.add(floe(0xE6F2FA));
        for (int i = 0; i < 3; i++)
        {
            // Indexes 4-6: thick yellow rings, each 24 darker.
            tiles.add(ring(shade(0xFFE040, -i * 24), 2));
        }
        BufferedImage hole = floe(0xCFE6F2);
        // Index 7 is a floe with a dark oval; indexes 8-10 follow as the springboard, slide and
        // crack floes.
        fillOval(hole, 6, 6, 8, 6, 0x1A3D66);
        tiles.add(hole);
        BufferedImage springboard = floe(0xF2E6A0);
        Graphics2D g = pen(springboard);
        g.setColor(new Color(0x8A6A20));
        g.fillRect(5, 8, 10, 2);
        g.fillRect(9, 10, 2, 3);
        tiles.add(springboard);
        BufferedImage slide = floe(0xA8E8F0);
        g = pen(slide);
        g.setColor(Color.WHITE);
        g.drawLine(4, 12, 10, 5);
        g.drawLine(9, 13, 15, 6);
        tiles.add(slide);
        BufferedImage crack = floe(0xC8CCD0);
        g = pen(crack);
        g.setColor(new Color(0x404850));
        g.drawPolyline(new int[] {3, 7, 9, 13, 16}, new int[] {9, 6, 11, 7, 10}, 5);
        tiles.add(crack);
        for (int i = 0; i < 3; i++)
        {
            // Indexes 11-13: the same fish overlays in a second colour, then thin rings at 14 and
            // 15.
            tiles.add(fishes(i + 1, shade(0x7D8A2E, i * 8)));
        }
        tiles.add(ring(0xB040E0, 1));
        tiles.add(ring(0x20A050, 1));
        for (int i = 0; i < 6; i++)
        {
            // a floe sinking: smaller and darker each frame
            BufferedImage sink = image(20, 18);
            // Shrinks by 3 per frame, centred: frame 5 is 5x3 at (7,7), blended 200/255 of the way
            // to the darker colours. These frames fill indexes 16-21.
            int w = 20 - i * 3;
            int h = 18 - i * 3;
            hex(sink, (20 - w) / 2, (18 - h) / 2, w, h, blend(0xE6F2FA, 0x1D4E86, i * 40), blend(0xA8C8DC, 0x103050, i * 40));
            tiles.add(sink);
        }
        write("ov_tiles.xpak", xpak(tiles));

        // penguins: frame + player * 35, one colour per player
        List<BufferedImage> sprites = new ArrayList<BufferedImage>();
        for (int player = 0; player < PLAYER_COLOURS.length; player++)
        {
            for (int frame = 0; frame < SPRITE_FRAMES; frame++)
            {
                // Frame 0 is 17 darker than the player colour and frame 34 is 17 lighter, one step
                // per frame.
                sprites.add(penguin(shade(PLAYER_COLOURS[player], frame - SPRITE_FRAMES / 2)));
            }
        }
        write("zoom_sprites.xpak", xpak(sprites));

        // menu background: 0-3 drifting floes, 4 sky, 5 sea strip down to the screen bottom
        List<BufferedImage> splash = new ArrayList<BufferedImage>();
        int[][] floes = {{46, 12}, {35, 9}, {23, 7}, {17, 6}};
        for (int i = 0; i < floes.length; i++)
        {
            BufferedImage floe = image(floes[i][0], floes[i][1]);
            // A darker outer oval with a lighter one laid over it, one pixel in and shorter, so a
            // darker rim shows at the bottom. Each smaller floe is darker by 0x080808, with no
            // channel going below zero.
            fillOval(floe, 0, 0, floes[i][0], floes[i][1], 0x8FB4CC - i * 0x080808);
            fillOval(floe, 1, 0, floes[i][0] - 2, floes[i][1] - 2, 0xCFE3F0 - i * 0x080808);
            splash.add(floe);
        }
        splash.add(flat(128, 35, 0x3C6FA8));
        BufferedImage sea = flat(32, 125, 0x1D4E86);
        // Highlight dashes two pixels wide every 9 rows, every 8 columns. The starting column row
        // % 4 runs 0, 1, 2, 3 over rows 4, 13, 22 and 31, then repeats.
        for (int row = 4; row < 125; row += 9)
        {
            for (int col = row % 4; col < 32; col += 8)
            {
                sea.setRGB(col, row, 0xff2D64A0);
                sea.setRGB(col + 1, row, 0xff2D64A0);
            }
        }
        splash.add(sea);
        write("splash.xpak", xpak(splash));
    }

    private static BufferedImage image(int width, int height)
    {
        // Every image starts fully transparent; png turns those pixels into its single transparent
        // entry.
        return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    /**
     * With antialiasing off, shapes and text keep hard edges, so images use few distinct colours;
     * png throws once an image has more than 256.
     */
    private static Graphics2D pen(BufferedImage image)
    {
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        return g;
    }

    /**
     * Opaque rectangle of one colour filling the whole image.
     */
    private static BufferedImage flat(int width, int height, int rgb)
    {
        BufferedImage image = image(width, height);
        Graphics2D g = pen(image);
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, width, height);
        return image;
    }

    /**
     * Draws onto an image that already exists, so shapes can be stacked.
     */
    private static void fillOval(BufferedImage image, int x, int y, int width, int height, int rgb)
    {
        Graphics2D g = pen(image);
        g.setColor(new Color(rgb));
        g.fillOval(x, y, width, height);
    }

    /**
     * Points are x,y pairs; fill closes the path back to the first point.
     */
    private static BufferedImage polygon(int width, int height, int rgb, int... points)
    {
        BufferedImage image = image(width, height);
        Graphics2D g = pen(image);
        g.setColor(new Color(rgb));
        Path2D.Double path = new Path2D.Double();
        path.moveTo(points[0], points[1]);
        for (int i = 2; i < points.length; i += 2)
        {
            path.lineTo(points[i], points[i + 1]);
        }
        g.fill(path);
        return image;
    }

    /** A white symbol, centred, in DejaVu Sans Bold. */
    private static void symbol(Graphics2D g, String text, int width, int height, float size) throws Exception
    {
        // Reloads the bold font file on every call. canDisplayUpTo returns -1 only when every
        // character can be drawn; otherwise the text becomes "?".
        Font font = Font.createFont(Font.TRUETYPE_FONT, new File(FONT_DIR + "DejaVuSans-Bold.ttf")).deriveFont(size);
        if (font.canDisplayUpTo(text) != -1)
        {
            text = "?";
        }
        g.setFont(font);
        g.setColor(Color.WHITE);
        FontMetrics metrics = g.getFontMetrics();
        // Horizontal centre from the string width. Ascent minus descent puts the baseline so that
        // the glyph box is centred vertically.
        g.drawString(text, (width - metrics.stringWidth(text)) / 2, (height + metrics.getAscent() - metrics.getDescent()) / 2);
    }

    /** A pointy-topped hexagon with a one-pixel rim. */
    private static void hex(BufferedImage image, int x, int y, int width, int height, int face, int rim)
    {
        // The rim shape is filled first, then the face one pixel smaller on every side, leaving a
        // one-pixel border.
        Graphics2D g = pen(image);
        g.setColor(new Color(rim));
        g.fill(hexPath(x, y, width, height));
        g.setColor(new Color(face));
        g.fill(hexPath(x + 1, y + 1, width - 2, height - 2));
    }

    private static Path2D.Double hexPath(double x, double y, double width, double height)
    {
        Path2D.Double path = new Path2D.Double();
        // Top middle, both right corners at a quarter and three quarters of the height, bottom
        // middle, and the left corners. For 20x18 that gives (10,0), (20,4.5), (20,13.5), (10,18),
        // (0,13.5), (0,4.5).
        path.moveTo(x + width / 2, y);
        path.lineTo(x + width, y + height / 4);
        path.lineTo(x + width, y + height * 3 / 4);
        path.lineTo(x + width / 2, y + height);
        path.lineTo(x, y + height * 3 / 4);
        path.lineTo(x, y + height / 4);
        path.closePath();
        return path;
    }

    private static BufferedImage floe(int face)
    {
        BufferedImage image = image(20, 18);
        // The rim is the face colour 60 darker on each channel.
        hex(image, 0, 0, 20, 18, face, shade(face, -60));
        return image;
    }

    /** A hexagonal ring, transparent inside: cursor and marks. */
    private static BufferedImage ring(int rgb, int thickness)
    {
        BufferedImage image = image(20, 18);
        Graphics2D g = pen(image);
        g.setColor(new Color(rgb));
        g.fill(hexPath(0, 0, 20, 18));
        // The Clear composite erases the inner hexagon back to transparent, leaving a band as wide
        // as thickness.
        g.setComposite(AlphaComposite.Clear);
        g.fill(hexPath(thickness, thickness, 20 - 2 * thickness, 18 - 2 * thickness));
        return image;
    }

    private static void fish(BufferedImage image, int x, int y, int rgb)
    {
        Graphics2D g = pen(image);
        g.setColor(new Color(rgb));
        // A 6x4 body with a triangular tail from x+5 to x+8, so a fish is 9 pixels wide.
        g.fillOval(x, y, 6, 4);
        g.fillPolygon(new int[] {x + 5, x + 8, x + 8}, new int[] {y + 2, y, y + 4}, 3);
    }

    /** One to three fish on a transparent 16x10 overlay. */
    private static BufferedImage fishes(int count, int rgb)
    {
        BufferedImage image = image(16, 10);
        // Count must be 1, 2 or 3; a larger count would read past the three spots.
        int[][] spots = count == 1 ? new int[][] {{3, 3}} : count == 2 ? new int[][] {{0, 1}, {7, 5}} : new int[][] {{0, 0}, {7, 3}, {1, 6}};
        for (int i = 0; i < count; i++)
        {
            fish(image, spots[i][0], spots[i][1], rgb);
        }
        return image;
    }

    private static BufferedImage star(int rgb)
    {
        // Ten points alternating between outer tips and inner corners, filled as one shape.
        return polygon(10, 10, rgb, 5, 0, 6, 4, 10, 4, 7, 6, 8, 10, 5, 8, 2, 10, 3, 6, 0, 4, 4, 4);
    }

    /** A 16x20 penguin standing at the bottom centre: coloured body, white belly, eyes, beak and feet. */
    private static BufferedImage penguin(int body)
    {
        BufferedImage image = image(16, 20);
        // Body oval, then the white belly inside it; eyes, beak and feet follow, with the feet on
        // the last row.
        fillOval(image, 2, 1, 12, 18, body);
        fillOval(image, 5, 6, 6, 12, 0xFFFFFF);
        Graphics2D g = pen(image);
        g.setColor(Color.BLACK);
        g.fillRect(6, 4, 1, 1);
        g.fillRect(9, 4, 1, 1);
        g.setColor(new Color(0xFF9A20));
        g.fillRect(7, 6, 2, 1);
        g.fillRect(4, 19, 3, 1);
        g.fillRect(9, 19, 3, 1);
        return image;
    }

    private static int shade(int rgb, int delta)
    {
        int result = 0;
        for (int shift = 0; shift <= 16; shift += 8)
        {
            // Adds delta to each of the three channels and clamps it to 0..255. Alpha is dropped,
            // so new Color treats the result as opaque. Example: shade(0xE6F2FA, -60) gives
            // 0xAAB6BE.
            result |= Math.max(0, Math.min(255, (rgb >> shift & 0xff) + delta)) << shift;
        }
        return result;
    }

    /** Mixes b into a by part/255. */
    private static int blend(int a, int b, int part)
    {
        int result = 0;
        for (int shift = 0; shift <= 16; shift += 8)
        {
            // Per channel (a * (255 - part) + b * part) / 255, so part 0 gives a and part 255
            // gives b. Alpha is dropped.
            result |= ((a >> shift & 0xff) * (255 - part) + (b >> shift & 0xff) * part) / 255 << shift;
        }
        return result;
    }

    /** Encodes an image as an 8-bit palette PNG: every colour one entry, fully transparent pixels one entry. */
    private static byte[] png(BufferedImage image) throws IOException
    {
        int width = image.getWidth();
        int height = image.getHeight();
        List<Integer> palette = new ArrayList<Integer>();
        // Each row is one filter byte followed by one palette index per pixel. The array starts at
        // zero, so every filter byte is 0, meaning no filter.
        byte[] raw = new byte[(width + 1) * height];
        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                int argb = image.getRGB(x, y);
                // Alpha below 128 collapses to 0, a single transparent entry; any other pixel is
                // made fully opaque, so partial transparency is lost.
                argb = (argb >>> 24) < 128 ? 0 : argb | 0xff000000;
                // Palette entries appear in the order colours are first met.
                int index = palette.indexOf(argb);
                if (index < 0)
                {
                    index = palette.size();
                    palette.add(argb);
                }
                raw[y * (width + 1) + 1 + x] = (byte)index;
            }
        }
        // Checked after the scan; the indexes cast to byte above only hold while there are at most
        // 256 entries.
        if (palette.size() > 256)
        {
            throw new IllegalStateException("more than 256 colours");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The fixed eight-byte PNG signature.
        out.write(new byte[] {(byte)0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(header);
        data.writeInt(width);
        data.writeInt(height);
        // Bit depth 8, colour type 3 (indexed), then default compression, filter and interlace
        // methods.
        data.write(new byte[] {8, 3, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        byte[] colours = new byte[palette.size() * 3];
        byte[] alphas = new byte[palette.size()];
        // Index of the transparent entry if there is one; at most one exists, since every
        // transparent pixel was mapped to 0.
        int lastTransparent = -1;
        for (int i = 0; i < palette.size(); i++)
        {
            int argb = palette.get(i);
            colours[i * 3] = (byte)(argb >> 16);
            colours[i * 3 + 1] = (byte)(argb >> 8);
            colours[i * 3 + 2] = (byte)argb;
            alphas[i] = (byte)(argb >>> 24);
            if (alphas[i] == 0)
            {
                lastTransparent = i;
            }
        }
        chunk(out, "PLTE", colours);
        if (lastTransparent >= 0)
        {
            // tRNS only needs to run up to the last transparent entry; entries after it count as
            // opaque.
            byte[] trns = new byte[lastTransparent + 1];
            System.arraycopy(alphas, 0, trns, 0, trns.length);
            chunk(out, "tRNS", trns);
        }
        // Deflater's default output is the zlib format that IDAT requires.
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished())
        {
            // Drains the compressed data in 4096-byte pieces until finish has been fully
            // processed.
            packed.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        chunk(out, "IDAT", packed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException
    {
        // Chunk layout: data length, type, data, then a CRC-32 over type and data.
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        out.writeInt((int)crc.getValue());
    }

    /** Image pack: count, the size of each PNG (-1 and an int above 32767), then the PNGs. */
    private static byte[] xpak(List<BufferedImage> images) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        List<byte[]> pngs = new ArrayList<byte[]>();
        for (BufferedImage image : images)
        {
            pngs.add(png(image));
        }
        // Layout: image count as a short, every size, then all the PNGs back to back.
        out.writeShort(pngs.size());
        for (byte[] data : pngs)
        {
            // A size too large for a signed short is written as -1 followed by an int. For
            // example, 40000 bytes becomes -1 then 40000, while 3000 bytes is one short.
            if (data.length > 32767)
            {
                out.writeShort(-1);
                out.writeInt(data.length);
            }
            else
            {
                out.writeShort(data.length);
            }
        }
        for (byte[] data : pngs)
        {
            out.write(data);
        }
        return bytes.toByteArray();
    }

    // ------------------------------------------------------------------ sound and More games

    /** A silent standard MIDI file of four seconds: tempo, track name, end of track. */
    private static byte[] midi(int track) throws IOException
    {
        ByteArrayOutputStream events = new ByteArrayOutputStream();
        // Delta time 0, then the tempo meta event with its three data bytes.
        events.write(new byte[] {0, (byte)0xff, 0x51, 3, 0x07, (byte)0xa1, 0x20});
        byte[] name = ("HeyFish track " + track).getBytes(StandardCharsets.US_ASCII);
        // Track-name meta event. The length is a single byte, which holds while the name stays
        // under 128 bytes.
        events.write(new byte[] {0, (byte)0xff, 0x03, (byte)name.length});
        events.write(name);
        // A variable-length delta of 6 * 128 = 768 ticks, eight quarter notes at 96 per quarter,
        // then the end-of-track event.
        events.write(new byte[] {(byte)0x86, 0, (byte)0xff, 0x2f, 0});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("MThd");
        // Header: length 6, format 0, one track, 96 ticks per quarter note.
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        out.writeInt(events.size());
        out.write(events.toByteArray());
        return bytes.toByteArray();
    }

    /** The More-games list: this game only, linking the address of PenguinsCanvas.moreUrlBase. */
    private static String moreGames() throws IOException
    {
        // Reads the game's own source by a relative path, which also requires running from the
        // repository root.
        String source = new String(Files.readAllBytes(Paths.get("src/main/java/PenguinsCanvas.java")), StandardCharsets.UTF_8);
        // Takes the first quoted value assigned to moreUrlBase; if none is found, the run stops
        // before "mi" is written.
        Matcher matcher = Pattern.compile("moreUrlBase\\s*=\\s*\"([^\"]+)\"").matcher(source);
        if (!matcher.find())
        {
            throw new IllegalStateException("moreUrlBase not found in PenguinsCanvas.java");
        }
        // One key=value line per setting; the address found above is the game's link.
        return "moregames.device.platformrequest=true\n"
            + "moregames.force.quit=true\n"
            + "moregames.text.exitapp=The page opens in your phone's browser and HeyFish closes. Press OK to go on"
            + " or Back to stay.\n"
            + "moregames.text.visit=Visit\n"
            + "moregames.text.back=Back\n"
            + "moregames.game.1.name=HeyFish\n"
            + "moregames.game.1.desc=Penguins, ice floes and lots of fish! Lead your penguins over the ice and eat"
            + " more fish than the others.\n"
            + "moregames.game.1.link=" + matcher.group(1) + "\n"
            + "moregames.color.game.bg=1199D1\n"
            + "moregames.color.game.desc=FFFFFF\n";
    }

    private static void write(String name, byte[] data) throws IOException
    {
        // Overwrites any existing file of that name under OUT.
        FileOutputStream out = new FileOutputStream(OUT + name);
        out.write(data);
        out.close();
        // Prints each file's name and size as it is written.
        System.out.println(name + ": " + data.length + " bytes");
    }
}
