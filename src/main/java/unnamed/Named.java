/*
 * Entity that also exposes a readable and settable name.
 */
package unnamed;

public interface Named extends com.ea.android.eadroid.plugin.gcf.util.Entity {
    String getName();

    void setName(String name);
}
