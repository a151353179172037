/* Stand-in for the platform: the design metadata of an entity: its fields and entries. */
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

public class EntityMetadata {
    private final List<EntityItem> items = new ArrayList<>();

    public List<EntityItem> getItems() {
        return items;
    }
}
