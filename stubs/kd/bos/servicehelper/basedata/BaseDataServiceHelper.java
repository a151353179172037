/*
 * Stand-in for the platform: the basedata an organisation may use: the rows its organisation
 * created, and the shared rows that name no organisation. The owner field is the entity's
 * createorg (else useorg, else org); an entity without one shares all its rows.
 */
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entity, long orgId) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        for (String owner : new String[] {"createorg", "useorg", "org"}) {
            if (type.getProperty(owner) != null) {
                return new QFilter(owner, "=", orgId).or(owner, "=", 0L).or(owner, "is null", null);
            }
        }
        return new QFilter("id", "is not null", null);
    }
}
