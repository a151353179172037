/*
 * Data access of asset books (fa_assetbook).
 */
package kd.fi.fa.business.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FaAssetBookDao extends FaBaseDao {

    /**
     * Binds the loaders of FaBaseDao to fa_assetbook.
     */
    public FaAssetBookDao() {
        super("fa_assetbook");
    }

    /**
     * 组织的主账簿，没有时返回null
     */
    public DynamicObject queryMainBookByOrg(Long orgId) {
        // Loads only the listed fields of the org's book that has ismainbook set, so callers can
        // read nothing else from it.
        return BusinessDataServiceHelper.loadSingle(entityName, "id,org,depreuse,periodtype,startperiod,curperiod",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("ismainbook", "=", Boolean.TRUE)});
    }
}
