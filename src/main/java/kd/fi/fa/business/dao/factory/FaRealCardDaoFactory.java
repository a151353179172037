/*
 * Gives the data access object of real cards (fa_card_real).
 */
package kd.fi.fa.business.dao.factory;

import kd.fi.fa.business.dao.FaBaseDao;

public class FaRealCardDaoFactory {

    private static final FaBaseDao INSTANCE = new FaBaseDao("fa_card_real");

    public static FaBaseDao getInstance() {
        return INSTANCE;
    }
}
