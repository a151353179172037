/*
 * Data access of one entity: loads its objects by filters or by primary key.
 */
package kd.fi.fa.business.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FaBaseDao {

    protected final String entityName;

    public FaBaseDao(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject[] query(String fields, QFilter... filters) {
        return BusinessDataServiceHelper.load(entityName, fields, filters);
    }

    /**
     * 按主键加载，没有时返回null
     */
    public DynamicObject queryOne(String fields, Object pk) {
        return BusinessDataServiceHelper.loadSingle(entityName, fields, new QFilter[]{new QFilter("id", "=", pk)});
    }
}
