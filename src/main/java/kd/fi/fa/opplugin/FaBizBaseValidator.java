/*
 * Base check of the asset business bills (merge, split): the bill's org must have a main asset
 * book, and the bill's business date must not fall before the period the main book starts in.
 * Skipped for tax-depreciation business.
 */
package kd.fi.fa.opplugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.common.util.Fa;

/**
 * Resolves the date field from the entity key, looks up each org's main book once, and checks the
 * bill date against the book's begin date.
 */
public class FaBizBaseValidator extends AbstractValidator {

    /** 单据的业务日期字段 */
    private static final Map<String, String> BIZ_DATE_KEYS = new HashMap<>(2);

    static {
        // Entities missing from this map get a null date key. They skip the date check but must
        // still have a main book.
        BIZ_DATE_KEYS.put("fa_mergebill", "mergedate");
        BIZ_DATE_KEYS.put("fa_assetsplitbill", "splitdate");
    }

    @Override
    public void validate() {
        // The tax check is made once for the whole batch, so the whole batch is skipped together.
        if (FinSwitchUtils.isTaxDepre4Busy(dataEntities)) {
            return;
        }
        String dateKey = BIZ_DATE_KEYS.get(getEntityKey());
        Map<Long, DynamicObject> orgId2MainBook = new HashMap<>(4);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            long orgId = bill.getLong(Fa.id("org"));
            // computeIfAbsent caches the main book per org. HashMap does not store a null result,
            // though, so an org without a main book is looked up again for every bill of that org.
            DynamicObject mainBook = orgId2MainBook.computeIfAbsent(orgId, FaBizUtils::getAsstBookByOrg);
            if (mainBook == null) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s未设置主账簿。", "FaBizBaseValidator_0",
                        "fi-fa-opplugin", new Object[0]), bill.getString(Fa.dot("org", "name"))));
                continue;
            }
            // A missing date on either side skips the date comparison, but the main-book check
            // above has already run.
            if (dateKey == null || bill.getDate(dateKey) == null || mainBook.getDate("begindate") == null) {
                continue;
            }
            // before is strict and compares full timestamps, so a bill dated exactly at the begin
            // date passes.
            if (bill.getDate(dateKey).before(mainBook.getDate("begindate"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("业务日期早于主账簿的启用期间。", "FaBizBaseValidator_1",
                        "fi-fa-opplugin", new Object[0]));
            }
        }
    }
}
