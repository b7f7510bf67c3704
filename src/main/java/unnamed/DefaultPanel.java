package unnamed;

/**
 * Carries no state beyond what StoreException provides.
 */
public final class DefaultPanel extends StoreException {
	
    public DefaultPanel() {
        super();
    }
    
} // DefaultPanel
