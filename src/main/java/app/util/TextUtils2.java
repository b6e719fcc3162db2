/*
 * Static text helpers: escaping and unescaping for line-based storage, splitting and tokenizing,
 * parsing key=value lines, number formatting, and laying out plain-text tables. A table flows from
 * writeMapTable or buildTable, which gather headings and rows into an object grid, into
 * formatTable, which pads each column to its widest cell and joins the columns with separators,
 * and then into joinLines. parseKeyValues and parseLinesToMap build on parseKeyValue and
 * splitTrimmed, which SetMap also uses.
 */
package app.util;

import app.model.ItemSource;
import app.token.Token;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

public class TextUtils2
{
    /**
     * Taken from the running system, so joinLines output ends lines in "\r\n" or "\n" depending on
     * the platform.
     */
    public static final String lineSeparator = System.getProperty("line.separator");

    static
    {
        Pattern.compile("\\b(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]", Pattern.CASE_INSENSITIVE);
        new DecimalFormat("#.###");
    }

    /**
     * Null becomes the text "NULL", so formatTable can measure every cell.
     */
    public static String stringOrNull(Object o)
    {
        return o == null ? "NULL" : o.toString();
    }

    public static String base64Encode(byte[] data)
    {
        if (data == null) return null;
        // Uses the standard Base64 alphabet with padding; null in gives null out.
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] base64Decode(String data)
    {
        if (data == null) return null;
        // Text outside the standard alphabet makes the decoder throw IllegalArgumentException.
        return Base64.getDecoder().decode(data);
    }

    public static byte[] utf8Bytes(String s)
    {
        try
        {
            // Every Java runtime must support UTF-8, so this checked exception is only rethrown
            // unchecked.
            return s.getBytes("utf-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException(e);
        }
    }

    public static String decodeUtf8(byte[] data)
    {
        try
        {
            return new String(data, "utf-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * A backslash becomes two backslashes and a newline becomes a backslash followed by n, while
     * carriage returns are dropped, so the result never spans lines.
     */
    public static String escape(String s)
    {
        if (s == null) return null;
        int len = s.length();
        StringBuilder sb = new StringBuilder((int) (len * 1.1));
        for (int i = 0; i < len; i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '\r':
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                default:
                    sb.append(c);
                    break;
            }
        }
        return sb.toString();
    }

    public static String unescape(String s)
    {
        if (s == null) return null;
        int len = s.length();
        StringBuilder sb = new StringBuilder((int) (len * 1.1));
        boolean inEscape = false;
        for (int i = 0; i < len; i++)
        {
            char c = s.charAt(i);
            // A backslash followed by anything other than n or another backslash is kept as
            // written. A lone backslash at the very end is dropped, because the loop ends while
            // still waiting for the next character.
            if (inEscape)
            {
                inEscape = false;
                switch (c)
                {
                    case '\\':
                    {
                        sb.append('\\');
                        break;
                    }
                    case 'n':
                    {
                        sb.append("\n");
                        break;
                    }
                    default:
                    {
                        sb.append('\\');
                        sb.append(c);
                        break;
                    }
                }
            }
            else
            {
                if (c == '\\')
                {
                    inEscape = true;
                }
                else
                {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }

    public static String[] splitTokens(String s, String delim, boolean trim)
    {
        // StringTokenizer treats each character of delim as a separator and never returns empty
        // tokens, so "a,,b" split on "," gives [a, b].
        StringTokenizer st = new StringTokenizer(s, delim);
        String[] r = new String[st.countTokens()];
        for (int i = 0; i < r.length; i++)
        {
            String item = st.nextToken();
            if (trim) item = item.trim();
            r[i] = item;
        }
        return r;
    }

    public static boolean isNullOrEmpty(String text)
    {
        return text == null || text.isEmpty();
    }

    /**
     * Splits text using delimiter; if skipEmpty is set, empty items are skipped
     */
    public static Set<String> splitToSet(String text, String delim, boolean trim, boolean skipEmpty)
    {
        StringTokenizer st = new StringTokenizer(text, delim);
        // The LinkedHashSet drops repeated items while keeping the order of first appearance. With
        // trim set, items made only of spaces become empty and can then be skipped.
        Set<String> set = new LinkedHashSet<>(st.countTokens());

        while (st.hasMoreTokens())
        {
            String item = st.nextToken();
            if (trim) item = item.trim();
            if (skipEmpty && item.length() == 0) continue;
            set.add(item);
        }

        return set;
    }

    public static String buildTable(List<List<Object>> entries, List<String> headings)
    {
        // Two extra rows hold the headings and a row of empty cells, which formatTable pads into a
        // blank line under the headings.
        Object[][] data = new Object[entries.size() + 2][];
        Object headingsArr[] = new Object[headings.size()];
        Object dividersArr[] = new Object[headingsArr.length];

        int[] align = new int[headingsArr.length];
        String[] fill = new String[headingsArr.length];

        int index = 0;
        for (String heading : headings)
        {
            headingsArr[index] = heading;
            dividersArr[index] = "";
            // the first column and text columns are left-aligned, the others right-aligned
            align[index] = (index == 0 || heading.toLowerCase().contains("text")) ? 1 : 0;
            // formatTable puts fill[i - 1] in front of column i, so " | " separates the columns
            // and the last entry is not read.
            fill[index] = " | ";
            index++;
        }

        data[0] = headingsArr;
        data[1] = dividersArr;
        index = 2;
        for (List<Object> entry : entries)
        {
            // Rows are copied as they are. formatTable needs each row to have at least as many
            // cells as there are headings, or it throws ArrayIndexOutOfBoundsException, and it
            // ignores any extra cells.
            Object[] rowArr = new Object[entry.size()];
            int rowIndex = 0;
            for (Object elm : entry)
            {
                rowArr[rowIndex++] = elm;
            }
            data[index++] = rowArr;
        }

        return formatTable(data, align, fill);
    }

    public static String repeat(String s, int n)
    {
        if (n <= 0) return "";

        // Appends s whole as often as it fits, then the first leftover characters of s, so
        // repeat("ab", 5) gives "abab" plus "a".
        StringBuilder sb = new StringBuilder(n);
        int sLen = s.length();
        int full = n / sLen;
        for (int i = 0; i < full; i++)
            sb.append(s);
        n -= full * sLen;

        for (int i = 0; i < n; i++)
            sb.append(s.charAt(i));

        return sb.toString();
    }

    public static String digitsOnly(CharSequence input)
    {
        int len = input.length();
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++)
        {
            char c = input.charAt(i);
            // The range between '/' and ':' is exactly the ASCII digits '0' to '9', so other
            // Unicode digits are dropped.
            if (c > '/' && c < ':') sb.append(c);
        }
        return sb.toString();
    }

    public static boolean anyBlank(String... values)
    {
        // A null array counts as blank, while an empty array has no blank entries and gives false.
        if (values == null) return true;
        for (String s : values)
        {
            if (TextUtils2.isNullOrEmpty(s)) return true;
        }
        return false;
    }

    /**
     * Upper-cases the text up to and including the given index
     */
    public static String upperCaseUpTo(String text, int index)
    {
        // When index is at or past the end the whole text is upper-cased. Otherwise
        // upperCaseUpTo("hello", 1) gives "HEllo".
        if (text.length() <= index) return text.toUpperCase();
        int end = index + 1;
        String head = text.substring(0, end);
        String tail = text.substring(end, text.length());
        return head.toUpperCase() + tail;
    }

    public static String[] splitByLength(String input, int chunkSize)
    {
        String remainder = input;
        int len = remainder.length();
        int fill = 0;
        if (len % chunkSize > 0) fill = 1;
        // Rounds the chunk count up: "abcdefg" in chunks of 3 gives count 3 and the pieces "abc",
        // "def" and "g".
        int count = (len / chunkSize) + fill;
        String[] array = new String[count];
        for (int i = 0; i < count; i++)
        {
            if (remainder.length() > chunkSize)
            {
                array[i] = remainder.substring(0, chunkSize);
                remainder = remainder.substring(chunkSize);
            }
            else
            {
                array[i] = remainder;
            }
        }
        return array;
    }

    public static String[] tokenize(String input, String delimiters)
    {
        if (input == null) return null;

        // The input is trimmed before tokenizing, and empty tokens are never returned.
        input = input.trim();
        StringTokenizer tok = new StringTokenizer(input, delimiters);
        String result[] = new String[tok.countTokens()];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = tok.nextToken();
        }
        return result;
    }

    public static String joinLines(String lines[])
    {
        StringBuilder sb = new StringBuilder(256);
        for (int i = 0; i < lines.length; i++)
        {
            sb.append(lines[i]);
            // Every line is followed by the separator, the last one included.
            sb.append(lineSeparator);
        }
        return sb.toString();
    }

    public static void appendHeading(StringBuilder sb, String heading)
    {
        sb.append("\n");
        sb.append(heading);
        sb.append("\n");
        // The underline has one dash per heading character, so "Title" gets "-----".
        String bar = TextUtils2.repeat("-", heading.length());
        sb.append(bar);
        sb.append("\n\n");
    }

    public static boolean equalsNullSafe(String a, String b)
    {
        if (a == null && b == null) return true;
        if (a == null || b == null) return false;
        return a.equals(b);
    }

    public static String commonPrefix(String strings[])
    {
        String[] s = new String[strings.length];
        System.arraycopy(strings, 0, s, 0, s.length);
        // After sorting, the first and last strings share the shortest prefix of any pair. For
        // example, [flow, flower, flight] sorts to flight first and flower last, giving "fl".
        // Sorting a copy keeps the caller's array order, and at least one string is needed.
        Arrays.sort(s);

        String a = s[0];
        String b = s[s.length - 1];

        StringBuilder cp = new StringBuilder();
        int aLen = a.length();
        int bLen = b.length();

        int end = Math.min(aLen, bLen);
        for (int i = 0; i < end; i++)
        {
            char c = a.charAt(i);
            if (c != b.charAt(i)) break;
            cp.append(c);
        }

        return cp.toString();
    }

    public static Map<String, String> parseLinesToMap(String input)
    {
        // Splits on newline, trims each line and parses it as key=value. Duplicates and missing
        // values are handled as in parseKeyValues.
        return parseKeyValues(splitTrimmed(input, "\n"));
    }

    public static String[] splitTrimmed(String input, String delimiter)
    {
        if (input == null) return null;
        return splitTokens(input, delimiter, true);
    }

    public static void parseKeyValue(String line, String[] out)
    {
        out[0] = null;
        out[1] = null;
        // Only the whole line is trimmed, so " k = v " gives key "k " and value " v". "a=b=c"
        // gives a and "b=c", and "k" gives k and null.
        line = line.trim();
        if (line.isEmpty()) return;
        int eqPos = line.indexOf('=');
        // A line starting with '=' has no key, so both outputs stay null.
        if (eqPos == 0) return;
        String key, value;
        if (eqPos < 0)
        {
            key = line;
            value = null;
        }
        else
        {
            key = line.substring(0, eqPos);
            value = line.substring(eqPos + 1, line.length());
        }

        out[0] = key;
        out[1] = value;
    }

    public static Map<String, String> parseKeyValues(String[] lines)
    {
        if (lines == null || lines.length == 0) return Collections.emptyMap();

        String values[] = new String[2];
        Map<String, String> map = new LinkedHashMap<>(lines.length);
        for (String line : lines)
        {
            TextUtils2.parseKeyValue(line, values);
            if (values[0] == null) continue;
            // A line without '=' maps its key to the empty string. A repeated key keeps its first
            // position but takes the last value.
            if (values[1] == null) values[1] = "";
            map.put(values[0], values[1]);
        }

        return map;
    }

    public static String formatDefault(String format, Object... objects)
    {
        // Follows the default locale, so 1.5 may print as 1,5.
        return String.format(Locale.getDefault(), format, objects);
    }

    public static String formatUs(String format, Object... objects)
    {
        // Fixed to US conventions, which gives a dot as the decimal separator on every system.
        return String.format(Locale.US, format, objects);
    }

    /**
     * Alignment codes: 0 pads on the left, 1 pads on the right, 2 centers.
     */
    public static String formatTable(Object[][] columnFormat, int[] align, String[] fillString)
    {
        // Every cell is turned into text first, with null rendered as "NULL", so widths can be
        // measured.
        String[][] data = new String[columnFormat.length][]; // rows
        for (int i = 0; i < data.length; i++)
        {
            Object[] objects = columnFormat[i];
            String[] temp = new String[objects.length];
            for (int j = 0; j < temp.length; j++)
            {
                temp[j] = TextUtils2.stringOrNull(objects[j]);
            }

            data[i] = temp;
        }

        // transpose rows and columns, so data holds columns
        String[][] transposed = new String[data[0].length][data.length];
        // The first row fixes the column count, and data[i][j] is read from each row up to that
        // count.
        for (int i = 0; i < data.length; i++)
        {
            for (int j = 0; j < transposed.length; j++)
            {
                transposed[j][i] = data[i][j];
            }
        }
        data = transposed;

        for (int colIndex = 0; colIndex < data.length; colIndex++)
        {
            String[] column = data[colIndex];
            int align_ = align[colIndex];
            // The column width is the longest cell in it, the heading and the divider row
            // included.
            int maxLen = 0;
            for (int i = 0; i < column.length; i++)
            {
                maxLen = Math.max(maxLen, column[i].length());
            }

            String[] newColumn = new String[column.length];
            for (int i = 0; i < column.length; i++)
            {
                String oldStr = column[i];
                String newStr = oldStr;
                // Spaces go before the text, which right-aligns it: in width 5, "ab" becomes three
                // spaces then "ab".
                if (align_ == 0)
                {
                    // A column whose cells are all empty has maxLen 0 and yields empty cells.
                    if (maxLen > 0)
                    {
                        int len = oldStr.length();
                        int delta = maxLen - len;
                        if (delta > 0)
                        {
                            StringBuilder sb = new StringBuilder(maxLen);
                            for (int k = 0; k < delta; k++)
                            {
                                sb.append(' ');
                            }
                            sb.append(oldStr);
                            newStr = sb.toString();
                        }
                        else if (delta != 0)
                        {
                            if (maxLen > 3)
                            {
                                StringBuilder sb = new StringBuilder(maxLen);
                                int extra = len + 3 - maxLen;
                                String sub = oldStr.substring(extra, len);
                                for (int k = 0; k < 3; k++)
                                {
                                    sb.append('.');
                                }
                                sb.append(sub);
                                newStr = sb.toString();
                            }
                            else
                            {
                                StringBuilder sb = new StringBuilder(maxLen);
                                for (int k = 0; k < maxLen; k++)
                                {
                                    sb.append('.');
                                }
                                newStr = sb.toString();
                            }
                        }
                    }
                    else
                    {
                        newStr = "";
                    }
                }
                else if (align_ == 1)
                {
                    // Spaces go after the text, which left-aligns it: in width 5, "ab" becomes
                    // "ab" followed by three spaces.
                    if (maxLen > 0)
                    {
                        int delta = maxLen - oldStr.length();
                        if (delta > 0)
                        {
                            StringBuilder sb = new StringBuilder(maxLen);
                            sb.append(oldStr);
                            for (int k = 0; k < delta; k++)
                            {
                                sb.append(' ');
                            }
                            newStr = sb.toString();
                        }
                        else if (delta != 0)
                        {
                            if (maxLen > 3)
                            {
                                StringBuilder sb = new StringBuilder(maxLen);
                                sb.append(oldStr.substring(0, maxLen - 3));
                                for (int k = 0; k < 3; k++)
                                {
                                    sb.append('.');
                                }
                                newStr = sb.toString();
                            }
                            else
                            {
                                StringBuilder sb = new StringBuilder(maxLen);
                                for (int k = 0; k < maxLen; k++)
                                    sb.append('.');
                                newStr = sb.toString();
                            }
                        }
                    }
                    else
                    {
                        newStr = "";
                    }
                }
                else if (align_ == 2)
                {
                    int len = oldStr.length();
                    if (maxLen > len)
                    {
                        StringBuilder sb = new StringBuilder(maxLen);
                        int delta = maxLen - len;
                        // With odd padding the extra space goes on the right: "ab" in width 5 gets
                        // 1 space on the left and 2 on the right.
                        int left = delta / 2;
                        int right = delta - left;
                        newStr = sb.append(spaces(left)).append(oldStr).append(TextUtils2.spaces(right)).toString();
                    }
                }
                // Any other alignment code leaves the cell unpadded.
                newColumn[i] = newStr;
            }

            data[colIndex] = newColumn;
        }

        // One output line per original row, each built by appending the columns left to right.
        String[] lines = new String[data[0].length]; // amount of data rows
        for (int i = 0; i < lines.length; i++) lines[i] = new String();

        for (int colIndex = 0; colIndex < data.length; colIndex++)
        {
            // The first column gets no separator, and column i gets fillString[i - 1] in front of
            // it.
            String fill = colIndex == 0 ? "" : fillString[colIndex - 1];
            String[] column = data[colIndex];
            if (lines.length != column.length)
            {
                lines = null;
                continue;
            }
            String[] result = new String[lines.length];
            for (int rowIndex = 0; rowIndex < result.length; rowIndex++)
            {
                result[rowIndex] = lines[rowIndex] + fill + column[rowIndex];
            }
            lines = result;
        }

        return TextUtils2.joinLines(lines);
    }

    public static String spaces(int i)
    {
        return TextUtils2.repeat(" ", i);
    }

    public static void writeMapTable(Map<Token, ? extends ItemSource> map, TextBuilder tb, String title, List<String> columns)
    {
        tb.appendEscaped(title);
        // Inserts "Key" into the caller's columns list and the map key into each list returned by
        // items(), so both lists are changed and must be mutable.
        columns.add(0, "Key");
        {
            List<List<Object>> rows = new LinkedList<>();
            for (Map.Entry<Token, ? extends ItemSource> entry : map.entrySet())
            {
                ItemSource cg = entry.getValue();
                List<Object> values = cg.items();
                values.add(0, entry.getKey());
                rows.add(values);
            }

            // Alignment follows buildTable: the Key column and any heading containing "text" are
            // left-aligned, and the rest are right-aligned.
            String table = TextUtils2.buildTable(rows, columns);
            tb.append(table);
        }
    }

    public static String formatDecimal(double value, int decimals)
    {
        String decimalStr = repeat("0", decimals);
        // Builds a DecimalFormat pattern with a mandatory leading digit, using default-locale
        // symbols. Two decimals give "0.00", so 3.14159 prints as "3.14"; zero decimals give "0".
        String decimalFormat = "0" + (!isNullOrEmpty(decimalStr) ? "." + decimalStr : decimalStr);
        DecimalFormat decimalFormatter = new DecimalFormat(decimalFormat);
        return decimalFormatter.format(value);
    }

    public static String formatScaled(long value, int decimals)
    {
        double converted = value;
        // The long is read as a fixed-point number with the given decimals, so 12345 with 2
        // decimals becomes 123.45 and prints "123.45".
        double divisor = Math.pow(10, decimals);
        converted = converted / divisor;
        return formatDecimal(converted, decimals);
    }

    public static String joinWith(CharSequence join, String[] array)
    {
        int sLen = 0;
        for (String s : array)
        {
            sLen = s.length();
        }
        int cap = sLen + (join.length() * array.length);
        StringBuilder sb = new StringBuilder(cap);
        boolean first = true;
        // The separator goes between items only: joinWith(", ", [a, b]) gives "a, b", and an empty
        // array gives "".
        for (String s : array)
        {
            if (first)
            {
                first = false;
            }
            else
            {
                sb.append(join);
            }

            sb.append(s);
        }
        return sb.toString();
    }
}
