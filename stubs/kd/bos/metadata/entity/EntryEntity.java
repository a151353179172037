/* Stand-in for the platform: an entry in the design metadata, with its own fields. */
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

public class EntryEntity extends EntityItem {
    private final List<EntityItem> items = new ArrayList<>();

    public EntryEntity(String key, boolean ext) {
        super(key, ext);
    }

    public List<EntityItem> getItems() {
        return items;
    }
}
