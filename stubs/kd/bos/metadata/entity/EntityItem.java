/* Stand-in for the platform: a field or entry of an entity's design metadata. */
package kd.bos.metadata.entity;

public class EntityItem {
    private final String key;
    private final boolean ext;

    public EntityItem(String key, boolean ext) {
        this.key = key;
        this.ext = ext;
    }

    public String getKey() {
        return key;
    }

    /** Whether the field was added by an extension of the entity. */
    public boolean isExt() {
        return ext;
    }
}
