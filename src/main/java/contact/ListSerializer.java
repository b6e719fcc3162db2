package contact;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * {@link ListSerializer} encodes items into, and decodes them from, a flat
 * list of ',' separated items. Strings are enclosed in '"' and embedded lists
 * in '[' and ']'.
 */
public class ListSerializer {

    private static enum State {
        DEFAULT, START, STRING, END
    }

    public StringBuilder buffer;

    /**
     * Appends "null" to the member buffer.
     */
    public void appendNull() {
        appendSeparator();
        buffer.append("null");
    }

    public final void appendSeparator() {
        if (buffer == null) {
            buffer = new StringBuilder();
        } else {
            buffer.append(",");
        }
    }

    /**
     * Returns the buffer content.
     */
    public String toString() {
        if (buffer == null) {
            return "";
        }
        return buffer.toString();
    }

    /**
     * Appends the boolean to the member buffer.
     * 
     * @param b
     *            the boolean value to append.
     */
    public void appendBoolean(boolean b) {
        appendSeparator();
        buffer.append(b);
    }

    /**
     * Appends the byte value to the member buffer.
     * 
     * @param b
     *            the byte value to append.
     */
    public void appendByte(byte b) {
        appendSeparator();
        buffer.append(b);
    }

    /**
     * Appends the int value to the member buffer.
     * 
     * @param i
     *            the int value to append.
     */
    public void appendInt(int i) {
        appendSeparator();
        buffer.append(i);
    }

    /**
     * Appends the long value to the member buffer.
     * 
     * @param l
     *            the long value to append.
     */
    public void appendLong(long l) {
        appendSeparator();
        buffer.append(l);
    }

    /**
     * Appends the double value to the member buffer.
     * 
     * @param d
     *            the double value to append.
     */
    public void appendDouble(double d) {
        appendSeparator();
        buffer.append(d);
    }

    /**
     * Appends the string values to the member buffer. For a detailed
     * description of the format that is used for this please, read the notes on
     * {@link ListSerializer}.
     * 
     * @param string
     *            the string value to append or <code>null</code>
     */
    public void appendString(String string) {
        appendSeparator();
        if (string == null) {
            buffer.append("null");
        } else {
            buffer.append('"');
            for (int i = 0, size = string.length(); i < size; i++) {
                char c = string.charAt(i);
                if (c == '"') {
                    buffer.append("\\\"");
                } else if (c == '\\') {
                    buffer.append("\\\\");
                } else if (c == '\n') {
                    buffer.append("\\n");
                } else if (c == '\r') {
                    buffer.append("\\r");
                } else {
                    buffer.append(c);
                }
            }
            buffer.append('"');
        }
    }

    /**
     * Appends a {@link ListSerializer} object to the member buffer. This
     * provides a recursive embedding property for this class. For a detailed
     * description of the format that is used for this please, read the notes on
     * {@link ListSerializer}.
     * 
     * @param list
     *            the ListSerializer value to append or <code>null</code>
     */
    public void appendList(ListSerializer list) {
        if (list == null) {
            appendSeparator();
            buffer.append("null");
        } else {
            String string = list.toString();
            if (string == null) {
                appendSeparator();
                buffer.append("null");
            } else {
                appendSeparator();
                buffer.append('[');
                for (int i = 0, size = string.length(); i < size; i++) {
                    char c = string.charAt(i);
                    if (c == '[') {
                        buffer.append("\\[");
                    } else if (c == ']') {
                        buffer.append("\\]");
                    } else if (c == '\\') {
                        buffer.append("\\\\");
                    } else {
                        buffer.append(c);
                    }
                }
                buffer.append(']');
            }
        }
    }

    /**
     * Tokenizes an encoded string into separate String objects.
     * 
     * @param buffer
     *            the string to decode.
     * @return a iterator that deserializes single string values.
     */
    public static Iterator<String> parseIterator(String buffer) {
        return parseList(buffer).iterator();
    }

    /**
     * Tokenizes an encoded string into separate String objects. This provides a
     * recursive embedding property for this class.
     * 
     * @param buffer
     *            the string to decode.
     * @return a LinkedList object containing decoded string objects or
     *         <code>null</code>
     */
    public static List<String> parseList(String buffer) {
        if (buffer == null) {
            return null;
        }
        List<String> list = new LinkedList<String>();
        int count = 0;
        int size = buffer.length();
        State state = State.DEFAULT;
        boolean substate = false;
        boolean quoted = false;
        StringBuilder sb = new StringBuilder();
        // Scans one character at a time. START and STRING collect raw text until the matching ']'
        // or '"', and outside them a ',' closes the current item.
        while (count < size) {
            char c = buffer.charAt(count);
            if (state == State.DEFAULT || state == State.END) {
                if (c == ',') {
                    // Unquoted items are trimmed, and the bare word null becomes a Java null, so
                    // appendNull and appendString(null) both read back as null.
                    String val = quoted ? sb.toString() : sb.toString().trim();
                    if (!quoted && val.equals("null")) {
                        list.add(null);
                    } else {
                        list.add(val);
                    }
                    sb = new StringBuilder();
                    quoted = false;
                } else if (c == '[') {
                    sb = new StringBuilder();
                    state = State.START;
                } else if (c == '"') {
                    sb = new StringBuilder();
                    state = State.STRING;
                    quoted = true;
                } else {
                    sb.append(c);
                }
            } else {
                // The character after a backslash. \n and \r are decoded and \\ gives one
                // backslash, matching appendString.
                if (substate) {
                    if (c == 'n') {
                        sb.append('\n');
                    } else if (c == 'r') {
                        sb.append('\r');
                    } else if (c == '\\') {
                        sb.append(c);
                    } else {
                        // keep the backslash of escapes that are not known in this state
                        if (state == State.START) {
                            if (c != '[' && c != ']') {
                                sb.append('\\');
                            }
                        } else if (state == State.STRING) {
                            if (c != '"') {
                                sb.append('\\');
                            }
                        }
                        sb.append(c);
                    }
                    substate = false;
                } else {
                    // Only an unescaped closing bracket ends a list, so a list nested by
                    // appendList comes back as one item holding its own escaped text. Parse that
                    // item again to reach its elements.
                    if ((state == State.START && c == ']')
                            || (state == State.STRING && c == '"')) {
                        state = State.END;
                    } else if (c == '\\') {
                        substate = true;
                    } else {
                        sb.append(c);
                    }
                }
            }
            count++;
        }
        // A trailing item is kept if it has text or was a closed list or string. That is why ""
        // gives an empty list, while "\"\"" gives one empty string.
        if (sb.length() > 0 || state == State.END) {
            String val = quoted ? sb.toString() : sb.toString().trim();
            if (!quoted && val.equals("null")) {
                list.add(null);
            } else {
                list.add(val);
            }
        }
        return list;
    }
}
