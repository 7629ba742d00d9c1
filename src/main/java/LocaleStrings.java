/*
 * Holds localized text loaded from a binary resource and hands it out by index. load opens the
 * resource "/<name>.tx2", and readTable fills five tables in a fixed order: plain strings,
 * prefix/suffix pairs, templates (argument orders plus fragments), string arrays, and nested
 * arrays that refer to those string arrays. The accessors read the static tables directly, so a
 * load must have completed before any of them is called. isLoaded reports whether the last read
 * reached its end.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class LocaleStrings
{
    public static String locale = "en";

    private static String[]   strings;
    private static String[][] pairs;
    /**
     * Per template, the indexes into the items argument of format, in the order the items are
     * inserted.
     */
    private static byte[][]   argOrders;
    /**
     * Per template, the literal text pieces: format expects one more piece than argument indexes,
     * with piece i before argument i and the last piece closing the text.
     */
    private static String[][] fragments;
    private static String[][]   stringArrays;
    /**
     * Each entry points at a row of stringArrays, so both tables share the same array objects.
     */
    private static String[][][] nestedStrings;
    /**
     * Set true only as the last step of readTable.
     */
    private static boolean loaded = false;

    public static final String get(int index)
    {
        return strings[index];
    }

    public static final String formatPair(int index, String value)
    {
        // Puts value between the pair's two strings, e.g. pair ("(", ")") with "5" gives "(5)".
        return new StringBuffer().append(pairs[index][0]).append(value).append(pairs[index][1]).toString();
    }

    public static final String format(int argRef, String[] items)
    {
        byte[] bs = argOrders[argRef];
        StringBuffer buffer = new StringBuffer();
        String[] parts = fragments[argRef];

        for(int i = 0; i < bs.length; ++i)
        {
            buffer.append(parts[i]);
            buffer.append(items[bs[i]]);
        }

        buffer.append(parts[parts.length - 1]);
        return buffer.toString();
    }

    public static final String[] getArray(int index)
    {
        return stringArrays[index];
    }

    public static final String[][] getNested(int index)
    {
        return nestedStrings[index];
    }

    public static final String passThrough(String text)
    {
        return text;
    }

    public static boolean isLoaded()
    {
        return loaded;
    }

    public static void load(String name) throws IOException
    {
        // Cleared first so that a missing resource or a failed read leaves isLoaded false.
        loaded = false;
        InputStream stream;
        if((stream = name.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).append(".").append("tx2").toString())) == null)
        {
            throw new IOException(new StringBuffer().append("locale file \"/").append(name).append(".").append("tx2").append("\" was not found!").toString());
        }
        else
        {
        DataInputStream dataStream = new DataInputStream(stream);
        try
        {
            readTable(dataStream);
        }
        finally
        {
            // Runs whether or not readTable throws, so the stream is closed on a truncated or bad
            // file too.
            dataStream.close();
        }
        }
    }

    private static void readTable(DataInputStream stream) throws IOException
    {
        int stringCount;
        // Section counts are 32-bit ints; per-row sizes are bytes for templates and shorts for
        // arrays.
        strings = new String[stringCount = stream.readInt()];

        int i;
        for(i = 0; i < stringCount; ++i)
        {
            strings[i] = stream.readUTF();
        }

        int pairCount;
        pairs = new String[pairCount = stream.readInt()][2];

        for(i = 0; i < pairCount; ++i)
        {
            pairs[i][0] = stream.readUTF();
            pairs[i][1] = stream.readUTF();
        }

        fragments = new String[pairCount = stream.readInt()][];
        argOrders = new byte[pairCount][];

        int j;
        byte count;
        for(i = 0; i < pairCount; ++i)
        {
            // Each template row is a byte count and that many argument-index bytes, then a byte
            // count and that many UTF fragments.
            count = stream.readByte();
            argOrders[i] = new byte[count];

            for(j = 0; j < count; ++j)
            {
                argOrders[i][j] = stream.readByte();
            }

            count = stream.readByte();
            fragments[i] = new String[count];

            for(j = 0; j < count; ++j)
            {
                fragments[i][j] = stream.readUTF();
            }
        }

        stringArrays = new String[pairCount = stream.readInt()][];

        short length;
        for(i = 0; i < pairCount; ++i)
        {
            length = stream.readShort();
            stringArrays[i] = new String[length];

            for(j = 0; j < length; ++j)
            {
                stringArrays[i][j] = stream.readUTF();
            }
        }

        // Must follow the string-array section because each entry is resolved through stringArrays
        // by a short index.
        nestedStrings = new String[pairCount = stream.readInt()][][];

        for(i = 0; i < pairCount; ++i)
        {
            length = stream.readShort();
            nestedStrings[i] = new String[length][];

            for(j = 0; j < length; ++j)
            {
                short arrayIndex = stream.readShort();
                nestedStrings[i][j] = stringArrays[arrayIndex];
            }
        }

        loaded = true;
    }

    private LocaleStrings()
    {
    }
}
