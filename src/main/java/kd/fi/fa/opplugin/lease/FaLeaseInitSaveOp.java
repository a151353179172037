/*
 * Save operation for lease initialization records. It registers FaLeaseInitSaveValidator, then
 * inside the operation transaction makes sure each org being saved has a main asset book. The flow
 * collects the distinct orgs and queries which already have a main book. For each of the rest it
 * builds one book from its first record's policy fields and the default depreciation use, and
 * saves all new books in one batch.
 */
package kd.fi.fa.opplugin.lease;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.common.util.Fa;

/**
 * 租赁-租赁期初合同-保存
 *
 */
public class FaLeaseInitSaveOp extends AbstractOperationServicePlugIn {

	@Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new FaLeaseInitSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 数据包
        DynamicObject[] dataEntities = e.getDataEntities();
        // Org ids are collected into a set, so several records of the same org count once.
        Set<Long> orgIds = Arrays.stream(dataEntities).map(v -> v.getLong(Fa.id("org"))).collect(Collectors.toSet());
        QFilter[] qFilters = new QFilter[]{new QFilter("org", "in", orgIds), new QFilter("ismainbook", "=", true)};
        DynamicObjectCollection assetBooks = QueryServiceHelper.query("fa_assetbook", "org", qFilters);
        Set<Long> existsBookOrgIds = assetBooks.stream().map(v -> v.getLong("org")).collect(Collectors.toSet());

        // When the count of orgs that have a main book equals the number of records, nothing is
        // created; otherwise each record's org is looked at below, and length only sizes the list.
        if (existsBookOrgIds.size() != dataEntities.length) {
            int length = dataEntities.length - existsBookOrgIds.size();
            List<DynamicObject> newAssetBookList = new ArrayList<>(length);

            // If no depreciation use is flagged default, no book is built and the save goes on
            // without one.
            DynamicObject defaultDepreUse = BusinessDataServiceHelper.loadSingleFromCache("fa_depreuse", new QFilter[]{new QFilter("default", "=", true)});
            if (defaultDepreUse != null) {
                for (DynamicObject dataEntity : dataEntities) {
                    long orgId = dataEntity.getLong(Fa.id("org"));
                    // Only orgs missing a main book get a new one, and only from their first record.
                    if (existsBookOrgIds.add(orgId)) {
                        newAssetBookList.add(generateAssetBook(dataEntity, defaultDepreUse));
                    }
                }
                // One batch save covers every new book.
                SaveServiceHelper.save(newAssetBookList.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * 创建主账簿
     */
    private DynamicObject generateAssetBook(DynamicObject dataEntity, DynamicObject depreUse) {
        // 实体数据类型
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("fa_assetbook");
        // The new book's primary key comes from genLongIds on t_fa_assetbook, and masterid is set
        // to that same id.
        DynamicObject assetBook = new DynamicObject(mainEntityType);
        // 主账簿主键
        long id = DBServiceHelper.genLongIds("t_fa_assetbook",1)[0];
        assetBook.set("id", id);

        DynamicObject org = dataEntity.getDynamicObject("org");

        // Number and name are the org's value followed by the depreciation use's. Example: org
        // number "1001" and use number "01" give "100101".
        String assetBookNumber = org.getString("number") + depreUse.getString("number");
        String assetBookName = org.getString("name") + depreUse.getString("name");
        assetBook.set("number", assetBookNumber);
        assetBook.set("name", assetBookName);
        assetBook.set("status", "B");
        assetBook.set("creator", dataEntity.get("creator"));
        assetBook.set("enable", "0");
        assetBook.set("createtime", dataEntity.get("createtime"));
        assetBook.set("masterid", id);
        assetBook.set("org", dataEntity.getDynamicObject("org"));
        assetBook.set("depreuse", depreUse);
        assetBook.set("depresystem", dataEntity.get("depresystem"));
        assetBook.set("basecurrency", dataEntity.get("basecurrency"));
        assetBook.set("exchangetable", dataEntity.get("exchangetable"));
        assetBook.set("periodtype", dataEntity.get("periodtype"));
        assetBook.set("startperiod", dataEntity.get("startperiod"));
        // The current period starts at the start period, so a new book begins in its first period.
        assetBook.set("curperiod", dataEntity.get("startperiod"));
        // Flagged as main book, so the ismainbook filters here and in FaLeaseInitSaveValidator
        // find it on later saves.
        assetBook.set("ismainbook", true);
        return assetBook;
    }
}
