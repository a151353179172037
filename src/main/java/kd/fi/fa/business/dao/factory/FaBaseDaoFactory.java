/*
 * Gives the data access object of an entity.
 */
package kd.fi.fa.business.dao.factory;

import kd.fi.fa.business.dao.FaBaseDao;

public class FaBaseDaoFactory {

    public static FaBaseDao getInstance(String entityName) {
        return new FaBaseDao(entityName);
    }
}
