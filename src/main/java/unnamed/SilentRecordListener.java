/*
 * Marker interface; RecordStore skips listeners of this type when notifying.
 */
package unnamed;

public interface SilentRecordListener extends Lifecycle {
}
