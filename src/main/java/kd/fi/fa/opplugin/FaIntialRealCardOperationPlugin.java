/*
 * Handles save and delete of initial physical asset cards. Before the save transaction it forces
 * every card's billstatus to C. Its inline validator checks saves and deletes differently. A save
 * is rejected when the card's org already has an asset book with status C and the
 * depreuse/taxdepre filter set to false, or when an fa_card_fin row references the card. A delete
 * is rejected when FaOpUtils.checkFinCard reports a financial card. The org lookups are cached per
 * org within one validation run, and the fa_card_fin lookup is one batched query.
 */
package kd.fi.fa.opplugin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.BillStatus;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.validator.FaProductLineValidator;
import kd.fi.fa.utils.FaOpUtils;

public class FaIntialRealCardOperationPlugin extends AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(FaIntialRealCardOperationPlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Loads org with the cards so that the validator's org_id reads have a value.
        fieldKeys.add("org");
    }



    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Only the "save" key changes state here. Every other operation key passes through
        // untouched.
        String operateName = e.getOperationKey();
        //保存时设置单据状态为C
        if ("save".equals(operateName)) {
            DynamicObject[] dataEntities = e.getDataEntities();// 初始化实物卡片
            for (DynamicObject dataEntity : dataEntities) {
                // Overwrites whatever status the card already carried, for every card in the
                // batch.
                dataEntity.set("billstatus", BillStatus.C.toString());
            }

        }

    }



    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                String operateName = this.getOperateKey();
                // Keyed by the org id as a string and holding the result of one exists query per
                // org. Ten cards of one org therefore cost one book query, not ten.
                Map<String, Boolean> org2HasEndInitBook = new HashMap<>(); // 当前页面的组织是否有结束初始化的账簿
            	List<Long> realCardIdList = new ArrayList<>(dataEntities.length);
            	for (ExtendedDataEntity dataEntity : dataEntities) {
            		DynamicObject realCard = dataEntity.getDataEntity(); // 实物卡片
        			// Only cards already in the database are collected for the financial-card
        			// lookup. New cards are left out of it.
        			boolean fromDatabase = realCard.getDataEntityState().getFromDatabase();
        			if (fromDatabase) {
        				long realCardId = realCard.getLong("id");// 实物卡片ID
        				realCardIdList.add(realCardId);
        			}
            	}
            	QFilter finFilter = new QFilter("realcard", "in",realCardIdList);
            	// One query for all collected card ids, returning only the realcard column of
            	// matching fa_card_fin rows.
            	DynamicObjectCollection finCardList = QueryServiceHelper.query("fa_card_fin", "realcard",finFilter.toArray());
            	
            	// Collapses duplicates so that the loop below can test each card by set
            	// membership.
            	Set<Long> hasFinCardIdSet = finCardList.stream()
                        .map(finCard -> finCard.getLong("realcard"))
                        .collect(Collectors.toSet());

                for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                    DynamicObject realCardObj = extendedDataEntity.getDataEntity(); // 实物卡片
                    // Only "save" and "delete" have checks. Any other operation key adds no
                    // message.
                    switch (operateName) {
                        case "save":

                            String orgIdStr = realCardObj.getString("org_id");
                            Long orgId = realCardObj.getLong("org_id");
                            long realCardId = realCardObj.getLong("id");// 实物卡片ID
                            Boolean hasEndInitBook = org2HasEndInitBook.get(orgIdStr);
                            // A cache miss runs the query and stores the answer. For cards of org
                            // 100, 100, 200, the queries run on the first and third card only.
                            if (hasEndInitBook == null) {
                                QFilter filterOrg = new QFilter("org.id", "=", orgId);
                                QFilter filterEnable = new QFilter("status", "=", "C");
                                // The third filter compares the field path built from depreuse and
                                // taxdepre with false.
                                QFilter filterNoTax = new QFilter(Fa.dot(new String[]{"depreuse", "taxdepre"}), "=", Boolean.FALSE);
                                boolean isHasEndInitBook = QueryServiceHelper.exists("fa_assetbook", new QFilter[]{filterOrg, filterEnable, filterNoTax});
                                org2HasEndInitBook.put(orgIdStr, isHasEndInitBook);
                                hasEndInitBook = isHasEndInitBook;
                            }

                            // Both errors can be attached to the same card, because the two checks
                            // are independent.
                            if (hasEndInitBook) {
                                addErrorMessage(extendedDataEntity,
                                        ResManager.loadKDString("对应账簿已结束初始化，不能操作。", "FaIntialRealCardOperationPlugin_0", "fi-fa-opplugin",new Object[0]));
                            }
                            
                            // A card not collected above is not in the set, so this check never
                            // fires for it.
                            if (hasFinCardIdSet.contains(realCardId)) {
                                addErrorMessage(extendedDataEntity,
                                        ResManager.loadKDString("已生成财务卡片，不可以修改。", "FaIntialRealCardOperationPlugin_1", "fi-fa-opplugin",new Object[0]));
                            }

                            break;

                        case "delete":

                            // The delete decision is left wholly to FaOpUtils.checkFinCard.
                            if (FaOpUtils.checkFinCard(realCardObj)) {
                                addErrorMessage(extendedDataEntity,
                                        ResManager.loadKDString("存在下游初始化财务卡片，不允许手工删除。",
                                                "FaIntialRealCardOperationPlugin_2", "fi-fa-opplugin",new Object[0]));
                            }
                            break;
                    }
                }

            }
        });
        // billEntityType is the inherited entity type of this operation, passed to the clear-apply
        // validator.
        e.addValidator(new FaRealCheckClearApplyValidator(billEntityType));//校验领用归还信息
        e.addValidator(new FaProductLineValidator());// 产品线校验器
    }


    public Date stripTime(Date date) {
        // Formats the date as yyyy-MM-dd in the default time zone and reparses it, giving a
        // java.sql.Date at midnight of that day.
        return java.sql.Date.valueOf(new SimpleDateFormat("yyyy-MM-dd").format(date));
    }
}
