/*
 * Gives the data access object of asset books.
 */
package kd.fi.fa.business.dao.factory;

import kd.fi.fa.business.dao.FaAssetBookDao;

public class FaAssetBookDaoFactory {

    private static final FaAssetBookDao INSTANCE = new FaAssetBookDao();

    public static FaAssetBookDao getInstance() {
        return INSTANCE;
    }
}
