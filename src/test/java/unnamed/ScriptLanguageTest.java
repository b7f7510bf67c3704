package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

/** The rules of the script language that Script runs (the game's NPC, map and item scripts). */
public class ScriptLanguageTest {
    /** A script whose built-in commands are recorded; value(x) gives x back, the others give nothing. */
    private static final class Recorder extends Script {
        final List<String> calls = new ArrayList<>();

        Recorder(String... lines) throws Exception {
            // Joined with newlines, so script line N is the N-th argument. init runs the top level
            // once.
            load(String.join("\n", lines));
            init();
        }

        @Override
        public Object handle(String name, Vector args) {
            // Keeps the name plus the Vector's text, e.g. say[a6b, 12].
            calls.add(name + args);
            return name.equals("value") ? args.elementAt(0) : null;
        }

        Object event(String func, Object... args) throws Exception {
            return runEvent(func, new Vector<Object>(Arrays.asList(args)));
        }
    }

    @Test
    public void statementsOperatorsAndFunctionsRunAsTheLanguageSays() throws Exception {
        // n = 1 + 6 - (2 / 2 % 5) = 1 + 6 - 1 = 6, so s is "a6b", b is -6 and twice(n) is 12.
        Recorder script = new Recorder(
                "# the top level runs once; its variables are the globals",
                "int n = 1 + 2 * 3 - (4 - 2) / 2 % 5",
                "string s = \"a\" + n + \"b\"",
                "int a, b = -n",
                "",
                "say(s, twice(n))",
                "func twice(int x)",
                "return x * 2",
                "endfunc",
                "func onOpt(int choice, string who)",
                "int i = 0",
                "while i < choice",
                "i = i + 1",
                "if i == 2 then",
                "say(\"two\")",
                "elseif i % 2 == 1",
                "say(who + i)",
                "else",
                "say(\"even\")",
                "endif",
                "endwhile",
                "n = n + i",
                "if 0 && value(1) || !0",
                "a = 1",
                "endif",
                "return \"ab\" < \"b\"",
                "endfunc");
        // A function written below the top level is known when the top level runs.
        assertEquals(List.of("say[a6b, 12]"), script.calls);
        script.calls.clear();
        // The loop runs i = 1..4: odd i says who + i, 2 says "two", 4 says "even". n ends at 6 + 4
        // = 10, and the true string comparison comes back as 1.
        assertEquals(1, script.event("onOpt", 4, "x"));
        assertEquals(List.of("say[x1]", "say[two]", "say[x3]", "say[even]"), script.calls);
        // Assignments in a function reach the globals; its own variables end with the call; "&&"
        // skips a right side whose value does not matter (value(1) was not called).
        assertEquals(10, script.getVar("n"));
        assertEquals(1, script.getVar("a"));
        assertEquals(-6, script.getVar("b"));
        assertNull(script.getVar("i"));
        // An event the script has no function for is passed over.
        assertNull(script.event("onTalk"));
    }

    /**
     * The whole message is compared, including the line prefix.
     */
    private static void assertError(String message, String... lines) {
        try {
            new Recorder(lines);
            fail("no error: " + message);
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void aScriptErrorNamesItsLineAndEndsTheRun() throws Exception {
        // The blocks of the whole script are checked before any of it runs.
        assertError("script line 1: if without endif", "if 1", "say(1)");
        assertError("script line 2: endwhile inside an open if", "if 1", "endwhile");
        assertError("script line 2: func inside a block", "while 0", "func f()", "endfunc", "endwhile");
        assertError("script line 1: undefined variable x", "x = 1");
        assertError("script line 2: n must be int, not \"a\"", "say(1)", "int n = \"a\"");
        assertError("script line 1: division by zero", "int n = 1 / 0");
        assertError("script line 1: say gives no value", "int n = say()");
        assertError("script line 1: ) expected, not end of line", "say(1");
        // An event's arguments must fit its function's parameters.
        Recorder script = new Recorder("func onOpt(int choice)", "say(choice)", "endfunc");
        // First one argument too many, then a string where an int is expected.
        for (Object[] args : new Object[][] {{1, 2}, {"1"}}) {
            try {
                script.event("onOpt", args);
                fail();
            } catch (Exception e) {
                assertEquals(args.length == 2 ? "script line 1: onOpt takes 1 argument(s), not 2"
                        : "script line 1: onOpt: choice must be int, not \"1\"", e.getMessage());
            }
        }
        // No say was recorded, so neither failed event ran its body.
        assertTrue(script.calls.isEmpty());
    }
}
