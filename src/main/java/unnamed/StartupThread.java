package unnamed;

/**
 * Runs startup off the UI thread and sets ready only after every step has finished.
 */
final class StartupThread extends Thread {
	
	private final Config config;

	StartupThread(final Config config) {
		super();
		this.config = config;
	}

	@Override
	public final void run() {
		Config.initDefaults();
		this.config.loadResources();
		this.config.connectServices();
		Config.loadLocale();
		Config.prepareFonts();
		this.config.ready = true;
	}
	
}
