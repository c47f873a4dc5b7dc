package app.text;

/**
 * A tokenizer that parses a string into tokens at delimiters. Unlike the version
 * provided by java.util, this class recognizes a quoted region and will only parse
 * a delimiter character on regions not delimited by quotes. This class can be used
 * in place of {@link java.util.StringTokenizer}.
 *
 * <p>Note that this class will only treat the quote character as indicating the start
 * or end of a quoted region, not as an escape character. The back-slash, however, is
 * treated as an escape character: when encountered, it is added to the token and the
 * next character in the string is added to the output token unconditionally.
 *
 */
public final class Tokenizer {
    /*---------------------------------------------------------------------*
     *                           Member Fields                             *
     *---------------------------------------------------------------------*/
    /**
     * The string to process.
     */
    public final String input;

    /**
     * The position within the string to process.
     */
    public int position;

    /**
     * The delimiter character to parse the string at.
     */
    public final char delimiter;

    /**
     * The re-used buffer of characters to process output strings on.
     */
    public final StringBuffer buffer = new StringBuffer();

    /*---------------------------------------------------------------------*
     *                            Constructor                              *
     *---------------------------------------------------------------------*/
    /**
     * Creates a new tokenizer to parse the specified string at the given delimiter.
     * @param input The string to parse
     * @param delimiter The character delimiter to parse on
     */
    public Tokenizer(String input, char delimiter) {
        this.input = input;
        // Starts one before the first character because nextToken() begins reading at position +
        // 1. Afterwards position rests on the delimiter just consumed, or on input.length() once
        // the end is reached.
        this.position = -1;
        this.delimiter = delimiter;
    }

    /*---------------------------------------------------------------------*
     *                           Public Methods                            *
     *---------------------------------------------------------------------*/
    /**
     * Checks if there are more tokens in the input string. This method can be called
     * prior to calling {@link #nextToken()}.
     * @return Whether or not there are more tokens left.
     */
    public final boolean hasMoreTokens() {
        // Empty input still yields one empty token, because position starts at -1 rather than 0. A
        // trailing delimiter likewise yields a final empty token: "a," gives "a" and then "".
        return this.position != this.input.length();
    }

    /**
     * Provides the next token from the {@link #input}. If there is no next token, Null
     * will be returned.
     * @return The next token in the tokenizer relative to the current location within
     * the {@link #input}, or Null if there isn't another token.
     */
    public final String nextToken() {
        // If we've reached the end, return Null
        if (this.position == this.input.length()) {
            return null;
        }

        int next = this.position + 1;
        // The buffer is shared across calls, so it is cleared here. toString() copies it, so
        // tokens already returned are unaffected by later calls.
        this.buffer.setLength(0);
        boolean quote = false;
        boolean escape = false;

        // Find the substring to process
        for (; next != this.input.length(); next++) {
            final char current = this.input.charAt(next);

            // Quote marks are not stripped. Like every character except the ending delimiter, they
            // fall through to the append below.
            if (current == '"' && !escape) {
                quote = !quote;
            } else if (quote || escape) {
                escape = false;
            } else if (current == '\\') {
                escape = true;
            } else if (current == this.delimiter) {
                break;
            }

            this.buffer.append(current);
        }

        // The delimiter is never part of a token. Leaving position on it makes the next call start
        // just after it.
        this.position = next;

        return this.buffer.toString();
    }
}
