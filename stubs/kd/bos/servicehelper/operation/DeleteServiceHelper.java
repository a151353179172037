/* Stand-in for the platform: removes entities with their entry rows. */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        return ORM.deleteRows(EntityMetadataCache.getDataEntityType(entity), ORM.queryIds(entity, filters));
    }

    public static int delete(MainEntityType type, Object[] ids) {
        return ORM.deleteRows(type, new ArrayList<>(Arrays.asList(ids)));
    }
}
