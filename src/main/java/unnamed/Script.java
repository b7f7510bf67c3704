package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The script interpreter that TaskQueue extends. The source is kept as lines (LineBuffer), one
 * statement a line, each tokenized by Lexer when it runs. init() runs the top level once and knows
 * every "func ... endfunc"; runEvent calls one of those functions with the event's arguments. A
 * call to a name that is no script function goes to handle, the game's built-in commands. Values
 * are Integer or String. A script error throws an Exception whose message names the line.
 */
public abstract class Script {

	// Lexer token codes.
	private static final int NAME = 9000, NUMBER = 9100, EOF = 9300, TEXT = 9500, CALL = 9600,
			IF = 9700, ENDIF = 9800, ELSE = 9850, THEN = 9875, ELSEIF = 9876, FUNC = 9900,
			ENDFUNC = 10000, WHILE = 10100, ENDWHILE = 10200, INT = 10300, STRING = 10400,
			RETURN = 10450, PLUS = 10500, MINUS = 10600, TIMES = 10700, DIVIDE = 10800,
			MOD = 10850, AND = 10900, OR = 11000, EQ = 11100, NE = 11200, GT = 11300, LT = 11500,
			GE = 11600, LE = 11700, NOT = 11800, ASSIGN = 11900;

	/**
	 * Binary operators by precedence, loosest first.
	 */
	private static final int[][] LEVELS = { { OR }, { AND }, { EQ, NE }, { GT, LT, GE, LE },
			{ PLUS, MINUS }, { TIMES, DIVIDE, MOD } };

	/**
	 * FALSE and TRUE are the results of every comparison and logic operator, and FALSE is also the
	 * value of a new int.
	 */
	private static final Integer FALSE = new Integer(0);

	private static final Integer TRUE = new Integer(1);

	/**
	 * Index i of the buffer is script line i + 1, the number that errors report.
	 */
	private final LineBuffer code = new LineBuffer();

	/**
	 * Function name to the Integer index of its "func" line; set once init has checked the blocks.
	 */
	private Hashtable functions = new Hashtable();

	/**
	 * The top level's variables, which every function sees behind its own.
	 */
	private final Hashtable globals = new Hashtable();

	/**
	 * The frame running now (line, open while loops, local variables); null between runs.
	 */
	private Snapshot current;

	/**
	 * Built-in commands: every call to a name that the script does not define as a function.
	 */
	public abstract Object handle(String name, Vector args);

	protected void load(String source) {
		int start = 0;
		// Lines are split on '\n' and appended, so a second load extends the script. "a\n" gives
		// the lines "a" and "".
		for (int end; (end = source.indexOf('\n', start)) >= 0; start = end + 1) {
			code.addLine(source.substring(start, end));
		}
		code.addLine(source.substring(start));
	}

	/**
	 * Checks that the blocks of the whole script close and learns every function, so the top level
	 * may call one written below it; then runs the top level, whose variables become the globals.
	 */
	protected void init() throws Exception {
		Snapshot top = new Snapshot();
		top.variables = globals;
		Vector open = new Vector();
		Hashtable found = new Hashtable();
		// This pass looks only at the first token of each line, to match the blocks and find the
		// functions.
		for (; top.line < code.lines.size(); top.line++) {
			Lexer lexer = new Lexer(code.getLine(top.line));
			int token = lexer.next();
			// opener is the first token of the innermost open block, or EOF at the top level.
			int opener = open.isEmpty() ? EOF : innermost(open);
			switch (token) {
			case FUNC:
				// Functions cannot nest, which is why skip counts only if and while.
				if (opener != EOF) {
					throw error(top, "func inside a block");
				}
				if (lexer.next() != CALL) {
					throw error(top, "function name expected after func");
				}
				// A later function with the same name replaces the earlier one.
				found.put(lexer.tokenValue, new Integer(top.line));
				// falls through
			case IF:
			case WHILE:
				open.addElement(new Integer(top.line));
				break;
			case ELSEIF:
			case ELSE:
			case ENDIF:
			case ENDWHILE:
			case ENDFUNC: {
				// elseif and else must sit directly in an if and leave it open; only endif,
				// endwhile and endfunc close a block.
				int wanted = token == ENDWHILE ? WHILE : token == ENDFUNC ? FUNC : IF;
				if (opener != wanted) {
					throw error(top, lexer.tokenValue + (opener == EOF ? " without " + keyword(wanted)
							: " inside an open " + keyword(opener)));
				}
				if (token != ELSEIF && token != ELSE) {
					open.removeElementAt(open.size() - 1);
				}
				break;
			}
			}
		}
		if (!open.isEmpty()) {
			int opener = innermost(open);
			// The error reports the line of the innermost block that is still open.
			top.line = ((Integer) open.lastElement()).intValue();
			throw error(top, keyword(opener) + " without "
					+ (opener == WHILE ? "endwhile" : opener == FUNC ? "endfunc" : "endif"));
		}
		// The table is replaced only after every block checks, so a failing init keeps the earlier
		// table.
		functions = found;
		top.line = 0;
		execute(top);
	}

	/**
	 * The first token of the line that opened the innermost block.
	 */
	private int innermost(Vector open) {
		return new Lexer(code.getLine(((Integer) open.lastElement()).intValue())).next();
	}

	/**
	 * Calls the script's function of that name with args as its parameters and returns its result;
	 * an event that the script has no function for is ignored.
	 */
	protected Object runEvent(String func, Vector args) throws Exception {
		Integer line = (Integer) functions.get(func);
		// An event with no matching function returns null rather than raising an error.
		return line == null ? null : callFunction(line.intValue(), args);
	}

	/**
	 * The variable's value in the running function, else the global one; null if there is none.
	 */
	protected Object getVar(String name) {
		// A local variable hides a global of the same name.
		if (current != null && current.variables.containsKey(name)) {
			return current.variables.get(name);
		}
		return globals.get(name);
	}

	private Object callFunction(int line, Vector args) throws Exception {
		Snapshot frame = new Snapshot();
		frame.line = line;
		Lexer lexer = new Lexer(code.getLine(line));
		// The tokens are read in the order func, name, '('; the '(' is not checked.
		lexer.next();
		lexer.next();
		String name = (String) lexer.tokenValue;
		lexer.next();
		Vector types = new Vector();
		Vector names = new Vector();
		// An empty list "()" means the function takes no parameters.
		if (lexer.next() != ')') {
			lexer.unread();
			do {
				types.addElement(new Integer(lexer.next()));
				if ((lexer.tokenType != INT && lexer.tokenType != STRING) || lexer.next() != NAME) {
					throw error(frame, "parameter (int or string, then a name) expected in " + name);
				}
				names.addElement(lexer.tokenValue);
			} while (lexer.next() == ',');
			lexer.unread();
			expect(lexer, frame, ')', ")");
		}
		end(lexer, frame);
		// A null args counts as zero arguments.
		int count = args == null ? 0 : args.size();
		if (names.size() != count) {
			throw error(frame, name + " takes " + names.size() + " argument(s), not " + count);
		}
		for (int i = 0; i < count; i++) {
			int type = ((Integer) types.elementAt(i)).intValue();
			// Arguments are never converted between int and string; a mismatch is an error.
			if (!fits(type, args.elementAt(i))) {
				throw error(frame, name + ": " + names.elementAt(i) + " must be " + typeName(type)
						+ ", not \"" + args.elementAt(i) + "\"");
			}
			frame.variables.put(names.elementAt(i), args.elementAt(i));
		}
		// The body starts on the line after func.
		frame.line++;
		return execute(frame);
	}

	/**
	 * Runs lines from frame.line until the function ends or returns, or the top level runs out.
	 */
	private Object execute(Snapshot frame) throws Exception {
		Snapshot caller = current;
		// current is restored on every exit, so after a nested call getVar sees the caller's
		// locals again. A function sees only its own locals and the globals, never its caller's.
		current = frame;
		try {
			// The top level is recognised by sharing the globals table, and return is rejected
			// there.
			boolean top = frame.variables == globals;
			for (;; frame.line++) {
				if (frame.line >= code.lines.size()) {
					// Running past the last line ends the run with no value.
					return null;
				}
				Lexer lexer = new Lexer(code.getLine(frame.line));
				int token = lexer.next();
				switch (token) {
				case EOF:
					break;
				case INT:
				case STRING:
					do {
						if (lexer.next() != NAME) {
							throw error(frame, "variable name expected after " + typeName(token));
						}
						String name = (String) lexer.tokenValue;
						// A declaration without a value gives 0 or "".
						Object value = token == INT ? (Object) FALSE : "";
						if (lexer.next() == ASSIGN) {
							value = expression(lexer, frame, true);
							if (!fits(token, value)) {
								throw error(frame, name + " must be " + typeName(token) + ", not \""
										+ value + "\"");
							}
						} else {
							lexer.unread();
						}
						// Declaring a name again in the same frame silently replaces its value.
						frame.variables.put(name, value);
					} while (lexer.next() == ',');
					lexer.unread();
					end(lexer, frame);
					break;
				case NAME: {
					String name = (String) lexer.tokenValue;
					expect(lexer, frame, ASSIGN, "=");
					Object value = expression(lexer, frame, true);
					end(lexer, frame);
					// Assignment goes to the local if one exists, else to the global. The variable
					// must already be declared, and its current value fixes its type.
					Hashtable scope = frame.variables.containsKey(name) ? frame.variables : globals;
					Object old = scope.get(name);
					if (old == null) {
						throw error(frame, "undefined variable " + name);
					}
					int type = old instanceof Integer ? INT : STRING;
					if (!fits(type, value)) {
						throw error(frame, name + " must be " + typeName(type) + ", not \"" + value
								+ "\"");
					}
					scope.put(name, value);
					break;
				}
				case CALL:
					call(lexer, frame, true);
					end(lexer, frame);
					break;
				case IF: {
					// A false condition moves on to the next elseif, else or endif of this if.
					boolean taken = condition(lexer, frame);
					while (!taken) {
						// With branches set, skip stops at the next elseif, else or endif of this
						// if. After an else or endif the loop breaks and runs the lines after it.
						lexer = skip(frame, ENDIF, true);
						if (lexer.tokenType != ELSEIF) {
							end(lexer, frame);
							break;
						}
						taken = condition(lexer, frame);
					}
					break;
				}
				case ELSEIF:
				case ELSE:
					// Reached at the end of the branch that ran.
					end(skip(frame, ENDIF, false), frame);
					break;
				case ENDIF:
					end(lexer, frame);
					break;
				case WHILE:
					if (condition(lexer, frame)) {
						// The while's line is pushed so that endwhile knows where to go back to.
						frame.stack.addElement(new Integer(frame.line));
					} else {
						end(skip(frame, ENDWHILE, false), frame);
					}
					break;
				case ENDWHILE:
					end(lexer, frame);
					// Back to the while line, whose condition is tested again.
					frame.line = ((Integer) frame.stack.lastElement()).intValue() - 1;
					// The entry is popped here; the while pushes it again if its condition still
					// holds.
					frame.stack.removeElementAt(frame.stack.size() - 1);
					break;
				case FUNC:
					// Known since init.
					end(skip(frame, ENDFUNC, false), frame);
					break;
				case ENDFUNC:
					end(lexer, frame);
					// A function that ends without return gives null, which unary rejects as a
					// value.
					return null;
				case RETURN: {
					if (top) {
						throw error(frame, "return outside a function");
					}
					Object value = null;
					// A bare return gives null.
					if (lexer.next() != EOF) {
						lexer.unread();
						value = expression(lexer, frame, true);
					}
					end(lexer, frame);
					return value;
				}
				default:
					throw error(frame, "statement expected, not " + describe(lexer));
				}
			}
		} finally {
			current = caller;
		}
	}

	/**
	 * Moves frame.line to the line that closes the block opened on it (with branches, also to an
	 * elseif or else of the same if) and returns that line's Lexer after its first token; init has
	 * made sure that the line is there.
	 */
	private Lexer skip(Snapshot frame, int end, boolean branches) {
		for (int depth = 0;;) {
			// The search starts on the line after the block's opener.
			Lexer lexer = new Lexer(code.getLine(++frame.line));
			int token = lexer.next();
			if (depth == 0 && (token == end || (branches && (token == ELSEIF || token == ELSE)))) {
				return lexer;
			}
			if (token == IF || token == WHILE) {
				depth++;
			} else if (token == ENDIF || token == ENDWHILE) {
				// An elseif or else at depth 0 belonging to a different block is not matched,
				// because branches and the end token are checked together.
				depth--;
			}
		}
	}

	/**
	 * Reads an if, elseif or while condition and the optional "then" up to the end of the line.
	 */
	private boolean condition(Lexer lexer, Snapshot frame) throws Exception {
		Object value = expression(lexer, frame, true);
		// "then" is optional.
		if (lexer.next() != THEN) {
			lexer.unread();
		}
		end(lexer, frame);
		// The condition must be an int, and any non-zero value counts as true.
		return integer(frame, value) != 0;
	}

	/**
	 * With run false the expression is only read, so "&&" and "||" skip a right side whose value
	 * does not matter, calls included.
	 */
	private Object expression(Lexer lexer, Snapshot frame, boolean run) throws Exception {
		return binary(lexer, frame, run, 0);
	}

	private Object binary(Lexer lexer, Snapshot frame, boolean run, int level) throws Exception {
		if (level == LEVELS.length) {
			return unary(lexer, frame, run);
		}
		// Operators at the same level associate to the left, so 7 - 2 - 1 is (7 - 2) - 1 = 4.
		Object left = binary(lexer, frame, run, level + 1);
		for (;;) {
			int op = lexer.next();
			int i = LEVELS[level].length;
			while (--i >= 0 && LEVELS[level][i] != op) {
			}
			// A token that is not an operator of this level is given back for the looser levels.
			if (i < 0) {
				lexer.unread();
				return left;
			}
			// The result is decided when left alone settles it: OR with a non-zero left, or AND
			// with a zero left. The right side is still parsed with run false, so "0 && f()" never
			// calls f and gives FALSE.
			boolean decided = run && (op == AND || op == OR)
					&& (integer(frame, left) != 0) == (op == OR);
			Object right = binary(lexer, frame, run && !decided, level + 1);
			if (decided) {
				left = op == OR ? TRUE : FALSE;
			} else if (run) {
				left = apply(frame, op, left, right);
			}
		}
	}

	private Object unary(Lexer lexer, Snapshot frame, boolean run) throws Exception {
		switch (lexer.next()) {
		case MINUS: {
			Object value = unary(lexer, frame, run);
			// When not running, the operand is only parsed and returned unchanged.
			return run ? new Integer(-integer(frame, value)) : value;
		}
		case NOT: {
			Object value = unary(lexer, frame, run);
			return run ? (integer(frame, value) == 0 ? TRUE : FALSE) : value;
		}
		case NUMBER:
		case TEXT:
			return lexer.tokenValue;
		case NAME: {
			// Skipped sides do not look up names, and the FALSE placeholder avoids
			// undefined-variable errors there.
			Object value = run ? getVar((String) lexer.tokenValue) : FALSE;
			if (value == null) {
				throw error(frame, "undefined variable " + lexer.tokenValue);
			}
			return value;
		}
		case CALL: {
			String name = (String) lexer.tokenValue;
			Object value = call(lexer, frame, run);
			// Neither a function that ends without return nor a built-in that returns null can be
			// used as a value.
			if (run && value == null) {
				throw error(frame, name + " gives no value");
			}
			return run ? value : FALSE;
		}
		case '(': {
			Object value = expression(lexer, frame, run);
			expect(lexer, frame, ')', ")");
			return value;
		}
		default:
			throw error(frame, "value expected, not " + describe(lexer));
		}
	}

	/**
	 * Reads the argument list after a called name and calls the script function of that name, else
	 * the built-in one.
	 */
	private Object call(Lexer lexer, Snapshot frame, boolean run) throws Exception {
		String name = (String) lexer.tokenValue;
		// The token after the name is taken as '(' without a check.
		lexer.next();
		Vector args = new Vector();
		if (lexer.next() != ')') {
			lexer.unread();
			do {
				args.addElement(expression(lexer, frame, run));
			} while (lexer.next() == ',');
			lexer.unread();
			expect(lexer, frame, ')', ")");
		}
		if (!run) {
			// When not running, the arguments are parsed but nothing is called.
			return null;
		}
		Integer line = (Integer) functions.get(name);
		// A script function hides a built-in command of the same name.
		return line != null ? callFunction(line.intValue(), args) : handle(name, args);
	}

	private Object apply(Snapshot frame, int op, Object left, Object right) throws Exception {
		if (op == PLUS && (left instanceof String || right instanceof String)) {
			// If either operand is a string, + concatenates: "hp" + 5 gives "hp5", and 5 + "x"
			// gives "5x".
			return String.valueOf(left) + right;
		}
		// This relies on the comparison codes filling 11100 to 11700 with no other operator in
		// that range.
		if (op >= EQ && op <= LE) {
			int order;
			if (left instanceof String && right instanceof String) {
				// Strings compare by String.compareTo. Mixing a string with an int is an error,
				// even for == and !=.
				order = ((String) left).compareTo((String) right);
			} else if (left instanceof Integer && right instanceof Integer) {
				int a = ((Integer) left).intValue();
				int b = ((Integer) right).intValue();
				order = a < b ? -1 : a > b ? 1 : 0;
			} else {
				throw error(frame, "cannot compare \"" + left + "\" with \"" + right + "\"");
			}
			boolean result = op == EQ ? order == 0 : op == NE ? order != 0 : op == GT ? order > 0
					: op == LT ? order < 0 : op == GE ? order >= 0 : order <= 0;
			return result ? TRUE : FALSE;
		}
		int a = integer(frame, left);
		int b = integer(frame, right);
		// Division or modulo by zero raises a script error rather than ArithmeticException.
		if ((op == DIVIDE || op == MOD) && b == 0) {
			throw error(frame, "division by zero");
		}
		switch (op) {
		case PLUS:
			// Results wrap on int overflow, and / and % truncate toward zero: -7 / 2 gives -3, and
			// -7 % 2 gives -1.
			return new Integer(a + b);
		case MINUS:
			return new Integer(a - b);
		case TIMES:
			return new Integer(a * b);
		case DIVIDE:
			return new Integer(a / b);
		case MOD:
			return new Integer(a % b);
		case AND:
			// AND and OR reach this point only when the left side did not decide the result.
			return a != 0 && b != 0 ? TRUE : FALSE;
		default:
			return a != 0 || b != 0 ? TRUE : FALSE;
		}
	}

	private int integer(Snapshot frame, Object value) throws Exception {
		if (!(value instanceof Integer)) {
			throw error(frame, "int expected, not \"" + value + "\"");
		}
		return ((Integer) value).intValue();
	}

	private void expect(Lexer lexer, Snapshot frame, int token, String text) throws Exception {
		if (lexer.next() != token) {
			throw error(frame, text + " expected, not " + describe(lexer));
		}
	}

	private void end(Lexer lexer, Snapshot frame) throws Exception {
		expect(lexer, frame, EOF, "end of line");
	}

	private static boolean fits(int type, Object value) {
		// Any type code other than INT counts as string.
		return type == INT ? value instanceof Integer : value instanceof String;
	}

	private static String keyword(int token) {
		return token == WHILE ? "while" : token == FUNC ? "func" : "if";
	}

	private static String typeName(int token) {
		return token == INT ? "int" : "string";
	}

	private static String describe(Lexer lexer) {
		if (lexer.tokenType == EOF) {
			return "end of line";
		}
		if (lexer.tokenValue != null) {
			return "\"" + lexer.tokenValue + "\"";
		}
		// Token types below 9000 are single characters, such as '(' or ','.
		return lexer.tokenType < 9000 ? "\"" + (char) lexer.tokenType + "\"" : "an operator";
	}

	private static Exception error(Snapshot frame, String message) {
		// The line number is shown 1-based.
		return new Exception("script line " + (frame.line + 1) + ": " + message);
	}
}
