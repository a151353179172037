/* Stand-in for the platform: a property of an entity type. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.ILocaleString;

public interface IDataEntityProperty {
    String getName();

    ILocaleString getDisplayName();
}
