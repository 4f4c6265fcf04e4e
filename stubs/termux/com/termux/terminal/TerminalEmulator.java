// Stand-in for the com.termux.terminal library (not served by any registry here): a small screen
// emulator covering what a shell prompt sends; colors and modes are parsed and ignored.
package com.termux.terminal;

import java.util.ArrayDeque;
import java.util.Arrays;

public class TerminalEmulator {
    private static final int HISTORY = 2000;
    private static final int NORMAL = 0, ESC = 1, CSI = 2, STRING = 3, STRING_ESC = 4;

    private final TerminalSessionClient client;
    private final TerminalSession session = new TerminalSession();
    private final ArrayDeque<String> history = new ArrayDeque<>();
    private char[][] screen = new char[0][];
    private int columns, rows, row, col, state;
    /** Set after printing in the last column; the wrap happens only when the next character comes. */
    private boolean wrapPending, privateMarker;
    private final int[] params = new int[16];
    private int paramCount;
    /** A UTF-8 sequence split across chunks waits here for its remaining bytes. */
    private int utf8Value, utf8Remaining;

    public TerminalEmulator(TerminalSessionClient client, int columns, int rows) {
        this.client = client;
        resize(columns, rows);
    }

    public int getRows() { return rows; }
    public int getCursorRow() { return row; }
    public int getCursorCol() { return col; }
    public String getRowText(int index) { return new String(screen[index]); }

    /** History then screen, one line per row, without trailing blanks. */
    public String getTranscriptText() {
        StringBuilder out = new StringBuilder();
        for (String line : history) out.append(line).append('\n');
        for (char[] line : screen) out.append(trimEnd(new String(line))).append('\n');
        return trimEnd(out.toString());
    }

    public void append(byte[] data, int length) {
        for (int i = 0; i < length; i++) {
            int b = data[i] & 0xff;
            if (utf8Remaining > 0 && (b & 0xc0) == 0x80) {
                utf8Value = (utf8Value << 6) | (b & 0x3f);
                if (--utf8Remaining == 0) process(utf8Value > 0x10ffff ? 0xfffd : utf8Value);
                continue;
            }
            // A sequence cut short becomes one replacement character; this byte starts afresh.
            if (utf8Remaining > 0) process(0xfffd);
            utf8Remaining = b >= 0xf0 && b < 0xf8 ? 3 : b >= 0xe0 && b < 0xf0 ? 2 : b >= 0xc0 && b < 0xe0 ? 1 : 0;
            utf8Value = b & (0x3f >> utf8Remaining);
            if (utf8Remaining == 0) process(b < 0x80 ? b : 0xfffd);
        }
        client.onTextChanged(session);
    }

    /** Keeps the rows ending at the cursor (those above go to history), cut or padded in width. */
    public void resize(int newColumns, int newRows) {
        newColumns = Math.max(1, newColumns);
        newRows = Math.max(1, newRows);
        int shift = Math.max(0, row - newRows + 1);
        for (int i = 0; i < shift; i++) pushHistory(screen[i]);
        char[][] resized = new char[newRows][];
        for (int i = 0; i < newRows; i++) {
            resized[i] = blank(newColumns);
            if (i + shift < rows) System.arraycopy(screen[i + shift], 0, resized[i], 0, Math.min(columns, newColumns));
        }
        screen = resized;
        columns = newColumns;
        rows = newRows;
        row -= shift;
        col = Math.min(col, columns - 1);
        wrapPending = false;
    }

    public void reset() {
        history.clear();
        for (int i = 0; i < rows; i++) screen[i] = blank(columns);
        row = col = state = utf8Remaining = 0;
        wrapPending = false;
    }

    private void process(int c) {
        switch (state) {
            case ESC:
                if (c == '[') { state = CSI; paramCount = params[0] = 0; privateMarker = false; }
                else if (c == ']' || c == 'P') state = STRING;
                // Intermediate bytes, such as the "(" of a charset choice, wait for a final byte.
                else if (c < 0x20) control(c);
                else if (c >= 0x30) state = NORMAL;
                return;
            case CSI:
                if (c >= '0' && c <= '9') params[paramCount] = Math.min(params[paramCount] * 10 + c - '0', 9999);
                else if (c == ';' || c == ':') { if (paramCount < params.length - 1) params[++paramCount] = 0; }
                else if (c >= 0x3c && c <= 0x3f) privateMarker = true;
                else if (c >= 0x40 && c < 0x7f) { state = NORMAL; if (!privateMarker) csi(c); }
                else if (c < 0x20) control(c);
                return;
            case STRING:
                // OSC and the other strings end at BEL or ESC \ and are ignored.
                if (c == 7) state = NORMAL;
                else if (c == 27) state = STRING_ESC;
                return;
            case STRING_ESC:
                state = c == '\\' ? NORMAL : ESC;
                if (c != '\\') process(c);
                return;
            default:
                if (c < 0x20 || c == 0x7f) control(c);
                else if (c >= 0xa0 || c < 0x80) for (char part : Character.toChars(c)) print(part);
        }
    }

    private void control(int c) {
        if (c == 27) state = ESC;
        else if (c == 7) client.onBell(session);
        else if (c == '\n' || c == 0x0b || c == 0x0c) lineFeed();
        else if (c == '\r' || c == '\b' || c == '\t') {
            col = c == '\r' ? 0 : c == '\b' ? Math.max(0, col - 1) : Math.min(columns - 1, (col / 8 + 1) * 8);
            wrapPending = false;
        }
    }

    private void print(char c) {
        if (wrapPending) { col = 0; lineFeed(); }
        screen[row][col] = c;
        if (col == columns - 1) wrapPending = true;
        else col++;
    }

    private void lineFeed() {
        wrapPending = false;
        if (row < rows - 1) { row++; return; }
        pushHistory(screen[0]);
        System.arraycopy(screen, 1, screen, 0, rows - 1);
        screen[rows - 1] = blank(columns);
    }

    private void csi(int c) {
        int first = params[0], count = Math.max(1, first);
        // Only cursor moves end a pending wrap; colors and erases keep it.
        if ("ABCDHf".indexOf(c) >= 0) wrapPending = false;
        switch (c) {
            case 'A': row = Math.max(0, row - count); break;
            case 'B': row = Math.min(rows - 1, row + count); break;
            case 'C': col = Math.min(columns - 1, col + count); break;
            case 'D': col = Math.max(0, col - count); break;
            case 'H': case 'f':
                row = Math.min(rows - 1, count - 1);
                col = Math.min(columns - 1, Math.max(1, paramCount > 0 ? params[1] : 0) - 1);
                break;
            case 'K': case 'J':
                // 0 erases from the cursor, 1 up to it, 2 all; J also takes the rows after, before or all.
                if (first > 2) break;
                Arrays.fill(screen[row], first == 0 ? col : 0, first == 1 ? col + 1 : columns, ' ');
                for (int i = 0; c == 'J' && i < rows; i++) {
                    if (first == 2 || (first == 0 ? i > row : i < row)) Arrays.fill(screen[i], ' ');
                }
                break;
        }
    }

    private void pushHistory(char[] line) {
        if (history.size() == HISTORY) history.removeFirst();
        history.addLast(trimEnd(new String(line)));
    }

    private static char[] blank(int width) {
        char[] line = new char[width];
        Arrays.fill(line, ' ');
        return line;
    }

    private static String trimEnd(String text) { return text.replaceAll("\\s+$", ""); }
}
