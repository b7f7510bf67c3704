/*
 * Abstract application base. Subclasses supply onStart and onStop, and each instance holds a Scene
 * built from itself. Static helpers forward property lookups, URI dispatch and shutdown to the
 * AppManager singleton.
 */
package unnamed;

import com.ea.android.eadroid.core.AppManager;

public abstract class Application2 {

    protected abstract void onStart();

    protected abstract void onStop();

    private Scene handler = new InitializeState(this);

    boolean running;
    protected Application2() {
    } // Application2()

    public final Scene getHandler() {
        return handler;
    }

    public static String translate(String key) {
        return AppManager.getInstance().getSystemProperty(key);
    }



    public static boolean validate(final String location) throws ScriptException {
	return AppManager.getInstance().dispatchUri(location);
    }

    public static void reset() {
        // The midlet is destroyed before the host exits.
        AppManager.getInstance().destroyMidlet();
        AppManager.getInstance().exitHost();
    }
}
