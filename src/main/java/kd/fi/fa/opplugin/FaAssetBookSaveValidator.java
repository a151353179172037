/*
 * Save checks of asset books: one book per org and depreciation use, at most one main book per
 * org, no main book on a tax depreciation use, and a tax book may not start before its org's main
 * book. Books of the same batch count as well as saved ones.
 */
package kd.fi.fa.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;

/**
 * Builds one list of books per org, from saved books plus this batch, and then tests each batch
 * book against that list. At most one message is added per book.
 */
public class FaAssetBookSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        Set<Long> orgIds = new HashSet<>(dataEntities.length);
        Set<Object> ids = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            orgIds.add(dataEntity.getDataEntity().getLong(Fa.id("org")));
            ids.add(dataEntity.getDataEntity().getPkValue());
        }
        // 已保存的其它账簿与本批账簿一起比较
        List<Object[]> all = new ArrayList<>();
        for (DynamicObject book : QueryServiceHelper.query("fa_assetbook", "id,org,depreuse,ismainbook,startperiod",
                new QFilter[]{new QFilter("org", "in", orgIds), new QFilter("id", "not in", ids)})) {
            // The row layout is [id, org, depreuse, ismainbook, startperiod]. The casts in the
            // loop below depend on this order.
            all.add(new Object[]{book.getLong("id"), book.getLong("org"), book.getLong("depreuse"), book.getBoolean("ismainbook"), book.getLong("startperiod")});
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject book = dataEntity.getDataEntity();
            // Batch books use the same layout but read the _id properties of the basedata fields.
            // Books in the same batch are therefore compared with each other as well as with saved
            // books.
            all.add(new Object[]{book.getLong("id"), book.getLong(Fa.id("org")), book.getLong(Fa.id("depreuse")), book.getBoolean("ismainbook"), book.getLong(Fa.id("startperiod"))});
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject book = dataEntity.getDataEntity();
            long id = book.getLong("id");
            long orgId = book.getLong(Fa.id("org"));
            boolean isMain = book.getBoolean("ismainbook");
            boolean isTax = book.getBoolean("depreuse.taxdepre");
            // A main book on a tax depreciation use is rejected before any comparison. Setting msg
            // here makes the loop end on its first pass.
            String msg = isMain && isTax ? ResManager.loadKDString("税务折旧用途的账簿不能设为主账簿。", "FaAssetBookSaveValidator_2", "fi-fa-opplugin") : null;
            for (Object[] other : all) {
                // The check sits at the top of the loop, so only the first problem found for a
                // book is reported.
                if (msg != null) {
                    break;
                }
                // Skips the book's own row by id, and skips books of other orgs.
                if ((long) other[0] == id || (long) other[1] != orgId) {
                    continue;
                }
                // The same-use check comes first, so a duplicate depreciation use takes priority
                // over the main-book messages.
                if ((long) other[2] == book.getLong(Fa.id("depreuse"))) {
                    msg = ResManager.loadKDString("核算组织已有该折旧用途的资产账簿。", "FaAssetBookSaveValidator_0", "fi-fa-opplugin");
                } else if (isMain && (boolean) other[3]) {
                    msg = ResManager.loadKDString("核算组织只能有一个主账簿。", "FaAssetBookSaveValidator_1", "fi-fa-opplugin");
                } else if (isTax && (boolean) other[3] && book.getLong(Fa.id("startperiod")) < (long) other[4]) {
                    msg = ResManager.loadKDString("税务账簿的启用期间不能早于主账簿的启用期间。", "FaAssetBookSaveValidator_3", "fi-fa-opplugin");
                }
            }
            if (msg != null) {
                addErrorMessage(dataEntity, msg);
            }
        }
    }
}
