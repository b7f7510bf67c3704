/*
 * Tokenizer for a small script language. scan keeps one character of lookahead in current, skips
 * whitespace, and sets tokenType and tokenValue for strings, names and keywords, integers, and
 * one- or two-character operators. Callers pull tokens with next and can replay the last one with
 * unread. Token text is collected in a shared 1024-char buffer and then copied into a new String
 * or Integer, so each token's text must fit in 1024 chars.
 */
package unnamed;

final class Lexer {

	private static String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

	private static String NAME_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890._";

	private static int EOF = -1;

	public int tokenType;

	public Object tokenValue;

	private int current = 0;

	private char[] source;

	private int position = 0;

	private boolean pushedBack;

	private char[] buffer = new char[1024];

	private int readChar() {

		// Returns the next char and advances, or EOF (-1) once past the end.
		return (position < source.length) ? (int) source[position++] : EOF;
	}

	private int peekChar() {

		// Reads the char at position without advancing; since current already holds the char
		// before it, this is the char after current.
		return ((position + 1 - 1) < source.length) ? (int) source[(position + 1) - 1] : EOF;
	} // peekChar()

	private int scan() {

		// first char
		if (current == 0) {
			// current is 0 right after setSource, meaning no lookahead has been read yet.
			current = readChar();
		}

		tokenValue = null;

		// ignore whitespace
		while (current == 32 || current == 9 || current == 10 || current == 13) {
			current = readChar();
		}

		// check for EOF
		if (current == EOF) {
			tokenType = 9300;
		}

		// check for comment
		else if (current == 35) {
			// ignore until EOF
			while (current != EOF) {
				current = readChar();
			}
			scan();
			scan();
		} else if (current == 34) {
			// Skips the opening quote. The loop stops at a closing quote or at EOF, so an
			// unterminated string takes the rest of the input.
			current = readChar();
			int index = 0;
			while ((current != EOF) && (current != 34)) {
				// Handles the escapes \" \\ \n \r and \t, each written as one char; readChar
				// consumes the escape letter. For any other letter nothing is written and that
				// letter is then read as an ordinary char, so \q yields q.
				if (current == 92) {
					switch (peekChar()) {
					case 34: {
						buffer[index++] = 34;
						readChar();
						break;
					}
					case 92: {
						buffer[index++] = 92;
						readChar();
						break;
					}
					case 110: {
						buffer[index++] = 10;
						readChar();
						break;
					}
					case 114: {
						buffer[index++] = 13;
						readChar();
						break;
					}
					case 116: {
						buffer[index++] = '\t';
						readChar();
						break;
					}
					}
				} else {
					buffer[index++] = (char) current;
				}

				// else read next char
				current = readChar();
			}

			tokenValue = new String(buffer, 0, index);

			// Steps past the closing quote.
			current = readChar();

			tokenType = 9500;

		} else if (LETTERS.indexOf(current) >= 0) {

			int index = 0;

			// A name starts with a letter and continues with letters, digits, '.' or '_', as in
			// obj.x_1.
			while (NAME_CHARS.indexOf(current) >= 0) {
				buffer[index++] = (char) current;
				current = readChar();
			}

			tokenValue = new String(buffer, 0, index);

			// Keywords are tested before the lookahead, so "if(" still gives 9700. Other names
			// directly followed by '(' give 9600 and by '[' give 9650. A space before the bracket
			// gives 9000, because current is the char right after the name.
			if (tokenValue.equals("if"))
				tokenType = 9700;
			else if (tokenValue.equals("then"))
				tokenType = 9875;
			else if (tokenValue.equals("endif"))
				tokenType = 9800;
			else if (tokenValue.equals("elseif"))
				tokenType = 9876;
			else if (tokenValue.equals("else"))
				tokenType = 9850;

			else if (tokenValue.equals("while"))
				tokenType = 10100;
			else if (tokenValue.equals("endwhile"))
				tokenType = 10200;

			else if (tokenValue.equals("func"))
				tokenType = 9900;
			else if (tokenValue.equals("endfunc"))
				tokenType = 10000;
			else if (tokenValue.equals("return"))
				tokenType = 10450;

			else if (tokenValue.equals("int"))
				tokenType = 10300;
			else if (tokenValue.equals("string"))
				tokenType = 10400;
			else if (current == 40)
				tokenType = 9600; // followed by open paren
			else if (current == 91)
				tokenType = 9650; // followed by open square bracket
			else
				tokenType = 9000;

		} else if (current >= 48 && current <= 57) {

			// cumulate the int out of the chars
			int index = 0;
			while (current >= 48 && current <= 57) {
				buffer[index++] = (char) current;
				current = readChar();
			}

			String sval = new String(buffer, 0, index);

			tokenType = 9100;

			// Integer.parseInt throws NumberFormatException for a digit run beyond int range, such
			// as 2147483648.
			tokenValue = new Integer(Integer.parseInt(sval));

		}

		// operators
		else {

			if (current == 43) {
				tokenType = 10500;
			} else if (current == 45)
				tokenType = 10600;
			else if (current == 42)
				tokenType = 10700;
			else if (current == 47)
				tokenType = 10800;
			else if (current == 37)
				tokenType = 10850;
			else if (current == 62) {
				// For two-char operators, readChar consumes the '=' and the final readChar moves
				// past it: ">=" gives 11600, ">" alone gives 11300.
				if (peekChar() == 61) {
					readChar();
					tokenType = 11600;
				} else
					tokenType = 11300;
			} else if (current == 60) {
				if (peekChar() == 61) {
					readChar();
					tokenType = 11700;
				} else
					tokenType = 11500;
			} else if (current == 61) {
				if (peekChar() == 61) {
					readChar();
					tokenType = 11100;
				} else
					tokenType = 11900;
			} else if (current == 33) {
				if (peekChar() == 61) {
					readChar();
					tokenType = 11200;
				} else
					tokenType = 11800;
			} else if (current == 124 && peekChar() == 124) {
				readChar();
				tokenType = 11000;
			} else if (current == 38 && peekChar() == 38) {
				readChar();
				tokenType = 10900;
			} else {
				// Any other char is its own token type; '(' gives 40.
				tokenType = current;
			}

			current = readChar();
		}

		return tokenType;
	}

	public Lexer() {
	}

	public Lexer(String source) {

		this.setSource(source);
	}

	public final void setSource(String source) {

		// Restarts scanning from the first char of the new source.
		this.source = source.toCharArray();
		position = 0;
		current = 0;
	}

	public final int next() {

		int token;

		// After unread, the stored tokenType is returned without rescanning, and tokenValue still
		// holds that token's value.
		if (!pushedBack)
			token = scan();
		else {
			pushedBack = false;
			token = tokenType;
		}
		return token;
	}

	public final void unread() {

		// Holds only one pending replay; calling it twice still replays just once.
		pushedBack = true;
	}

	@Override
	public final String toString() {
		return tokenValue + ":" + (new Integer(tokenType));
	}
}
