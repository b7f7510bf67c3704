/*
 * Runs the startup steps in a fixed order off the UI thread, then sets ready to signal that
 * loading is complete.
 */
package unnamed;

final class StartupThread extends Thread {
	
	private final MainCanvas config;

	StartupThread(final MainCanvas config) {
		super();
		this.config = config;
	}

	@Override
	public final void run() {
		MainCanvas.initDefaults();
		this.config.loadResources();
		this.config.connectServices();
		MainCanvas.loadLocale();
		MainCanvas.prepareFonts();
		this.config.ready = true;
	}
	
}
