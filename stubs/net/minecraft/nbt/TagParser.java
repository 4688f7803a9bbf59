// Stand-in for Minecraft 1.20.1 (not served by any registry here): reads SNBT text back into a CompoundTag.
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

public class TagParser {
    private final String text;
    private int pos;

    private TagParser(String text) { this.text = text; }

    /** Parses a compound in SNBT; bad text throws. */
    public static CompoundTag m_129359_(String text) throws CommandSyntaxException {
        TagParser parser = new TagParser(text);
        CompoundTag tag = parser.readCompound();
        parser.skipSpace();
        if (parser.pos < text.length()) throw parser.error("Unexpected trailing data");
        return tag;
    }

    private CompoundTag readCompound() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        if (!peek('}')) {
            do {
                skipSpace();
                String key = peek('"') || peek('\'') ? readQuoted() : readUnquoted();
                if (key.isEmpty()) throw error("Expected key");
                expect(':');
                tag.put(key, readValue());
            } while (accept(','));
        }
        expect('}');
        return tag;
    }

    private Object readValue() throws CommandSyntaxException {
        if (peek('{')) return readCompound();
        if (peek('"') || peek('\'')) return readQuoted();
        // Typed arrays such as [I;1,2], which the game accepts, fail here at the semicolon.
        if (peek('[')) {
            expect('[');
            List<Object> list = new ArrayList<>();
            if (!peek(']')) {
                do list.add(readValue()); while (accept(','));
            }
            expect(']');
            return list;
        }
        String token = readUnquoted();
        if (token.isEmpty()) throw error("Expected value");
        return typed(token);
    }

    private static Object typed(String token) {
        try {
            if (token.matches("[-+]?\\d+[bB]")) return Byte.parseByte(token.substring(0, token.length() - 1));
            if (token.matches("[-+]?\\d+[sS]")) return Short.parseShort(token.substring(0, token.length() - 1));
            if (token.matches("[-+]?\\d+[lL]")) return Long.parseLong(token.substring(0, token.length() - 1));
            // Leading zeros still give an int here, and an exponent without a dot gives a double
            // at the next pattern; the game reads 007 and 1e5 as strings.
            if (token.matches("[-+]?\\d+")) return Integer.parseInt(token);
            if (token.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?[fF]")) return Float.parseFloat(token);
            if (token.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?[dD]?")) return Double.parseDouble(token);
        } catch (NumberFormatException ignored) {
            // out of range for its type: read as a string, as the game does
        }
        if (token.equals("true")) return (byte) 1;
        if (token.equals("false")) return (byte) 0;
        return token;
    }

    private String readQuoted() throws CommandSyntaxException {
        skipSpace();
        char quote = text.charAt(pos++);
        StringBuilder sb = new StringBuilder();
        while (pos < text.length()) {
            char c = text.charAt(pos++);
            if (c == quote) return sb.toString();
            // Any character may follow a backslash here; the game accepts only a backslash or the
            // closing quote there.
            if (c == '\\' && pos < text.length()) c = text.charAt(pos++);
            sb.append(c);
        }
        throw error("Unclosed quoted string");
    }

    private String readUnquoted() {
        skipSpace();
        int start = pos;
        while (pos < text.length() && String.valueOf(text.charAt(pos)).matches("[A-Za-z0-9._+-]")) pos++;
        return text.substring(start, pos);
    }

    private void skipSpace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
    }

    private boolean peek(char c) {
        skipSpace();
        return pos < text.length() && text.charAt(pos) == c;
    }

    private boolean accept(char c) {
        if (!peek(c)) return false;
        pos++;
        return true;
    }

    private void expect(char c) throws CommandSyntaxException {
        if (!accept(c)) throw error("Expected '" + c + "'");
    }

    private CommandSyntaxException error(String message) {
        return new CommandSyntaxException(message + " at position " + pos + ": " + text);
    }
}
