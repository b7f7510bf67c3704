package unnamed;

import com.ea.android.eadroid.plugin.gcf.util.Entity;

/**
 * A binary message: its payload is bytes.
 */
public interface NamedPayload extends Entity {
    /**
     * The message's payload as raw bytes.
     */
    byte[] getData();
}
