package unnamed;

/**
 * Marks the device class that DeviceManager loads; it adds no methods.
 */
public interface Platform {
}
