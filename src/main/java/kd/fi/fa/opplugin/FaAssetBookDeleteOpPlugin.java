/*
 * Deletes asset books. A validator rejects books in status C, main books whose org still has a
 * non-main tax-depreciation book, and books still referenced by financial cards or initial cards.
 * After the transaction, upgrade-log rows are removed for every deleted book. The
 * split.currentperiod.enable parameter is deleted for orgs left with no book. Card-sync entries
 * are removed for deleted non-main books.
 */
package kd.fi.fa.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.fa.business.utils.FaAssetBookDataUpgradeLogUtils;
import kd.fi.fa.common.util.Fa;

/**
 * 删除资产账簿
 * 删除校验：
 * 1.主账簿存在关联涉税账簿，提示先删除涉税账簿
 * 2.资产账簿是否是启用状态
 *
 */
public class FaAssetBookDeleteOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("depreuse");
        fieldKeys.add("status");
        fieldKeys.add("ismainbook");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Card and log entities are listed under ignorerefentityids for this operation. The
        // financial-card references are then judged by the period-filtered queries in the
        // validator below.
        getOption().setVariableValue("ignorerefentityids", "fa_card_fin_base,fa_card_fin,fa_initcard_fin,t_fa_disdepre_log");
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();

                String selectStr = "id";
                // These filters are built once and shared by both card queries. bizperiod != 0 and
                // bizperiod = 0 split ordinary cards from initial cards. The endperiod and
                // clearperiod conditions apply to both queries.
                QFilter bizPeriod = new QFilter("bizperiod", "!=", 0);
                QFilter endPeriod = new QFilter("endperiod", "=", 99999999999L);
                QFilter clearPeriod = new QFilter("clearperiod", "=", 0);
                QFilter bizPeriodInitial = new QFilter("bizperiod", "=", 0);

                //收集删除的主账簿的所属组织--检查涉税账簿是否存在
                Set<Long> mainBookOrgIds = new HashSet<>(32);
                // Orgs of the main books being deleted are gathered first, so a single query can
                // look for tax books across all of them.
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    DynamicObject book = dataEntity.getDataEntity();
                    boolean isMain = book.getBoolean("ismainbook");
                    if (isMain) {
                        Long orgId = book.getLong(Fa.id("org"));
                        mainBookOrgIds.add(orgId);
                    }
                }
                //查询是否存在涉税账簿
                Set<Long> existsTaxBookOrgs = new HashSet<>(16);
                if (mainBookOrgIds.size() > 0) {
                    // The query finds non-main books with taxdepre set in those orgs. It does not
                    // leave out books in this same batch, so deleting a main book together with
                    // its tax book still fails for the main book.
                    DynamicObjectCollection orgAuxBooks = QueryServiceHelper.query("fa_assetbook", "org", new QFilter[]{
                            new QFilter("org", "in", mainBookOrgIds),
                            new QFilter("ismainbook", "=", false),//非主账簿
                            new QFilter("depreuse.taxdepre", "=", true),//是涉税账簿
                    });
                    for (DynamicObject book : orgAuxBooks) {
                        long orgId = book.getLong("org");
                        existsTaxBookOrgs.add(orgId);
                    }
                }

                for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                    Object assetBookId = extendedDataEntity.getBillPkId();
                    // An entity with no primary key gets no checks at all.
                    if (assetBookId != null) {
                        DynamicObject assetBook = extendedDataEntity.getDataEntity();
                        // A book in status C is rejected straight away, before any card query
                        // runs.
                        if ("C".equals(assetBook.getString("status"))) {
                            addMessage(extendedDataEntity,
                                    ResManager.loadKDString("已启用的账簿不允许删除，请先反初始化。",
                                            "FaAssetBookDeleteOpPlugin_0", "fi-fa-opplugin"), ErrorLevel.Error);
                        } else {
                            long orgId = assetBook.getDynamicObject("org").getLong("id");
                            long depreUseId = assetBook.getDynamicObject("depreuse").getLong("id");
                            boolean isMain = assetBook.getBoolean("ismainbook");
                            // A main book whose org has a tax book is rejected, and the
                            // card-reference checks are skipped for it.
                            if (isMain && existsTaxBookOrgs.contains(orgId)) {
                                addErrorMessage(extendedDataEntity, ResManager.loadKDString("主账簿存在关联税务账簿，请先删除税务账簿。", "FaAssetBookDeleteOpPlugin_3", "fi-fa-opplugin"));
                            } else {
                                // 与财务卡片的“资产账簿”关联
                                QFilter orgFilter = new QFilter("org", "=", orgId);
                                QFilter depreUseFilter = new QFilter("depreuse", "=", depreUseId);
                                QFilter assetBookIdFilter = new QFilter("assetbook", "=", assetBookId);

                                // The first check looks at ordinary cards only, with bizperiod not
                                // 0, and filters on the book id alone.
                                QFilter[] filterFincard = {bizPeriod, endPeriod, clearPeriod, assetBookIdFilter};
                                DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin", selectStr, filterFincard);
                                if (finCards.size() > 0) {
                                    addMessage(extendedDataEntity,
                                            ResManager.loadKDString("存在引用不能被删除：财务卡片的字段“资产账簿”引用了此资料数据。", "FaAssetBookDeleteOpPlugin_1", "fi-fa-opplugin"), ErrorLevel.Error);
                                } else {
                                    // 与财务卡片初始化的“资产账簿”关联
                                    QFilter[] filterFincardInitial = {orgFilter, depreUseFilter, bizPeriodInitial, endPeriod, clearPeriod, assetBookIdFilter};
                                    DynamicObjectCollection finInitialCards = QueryServiceHelper.query("fa_card_fin", selectStr, filterFincardInitial);
                                    if (finInitialCards.size() > 0) {
                                        addMessage(extendedDataEntity,
                                                ResManager.loadKDString("存在引用不能被删除：[财务卡片初始化]的字段[资产账簿]引用了此资料数据。", "FaAssetBookDeleteOpPlugin_2", "fi-fa-opplugin"), ErrorLevel.Error);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        // This runs after the books have been deleted in the transaction.
        DynamicObject[] dataEntities = e.getDataEntities();
        // 非主账簿账簿删除时同步取消联动至实物卡片:参数为公司id，使用方案id
        List<Object[]> deleteCardSyncParams = new ArrayList<>(dataEntities.length);
        Set<Long> orgIds = new HashSet<>(dataEntities.length);
        for (DynamicObject assetBook : dataEntities) {
            long orgId = assetBook.getLong(Fa.id("org"));
            long depreuseId = assetBook.getLong(Fa.id("depreuse"));
            orgIds.add(orgId);
            boolean mainBook = assetBook.getBoolean("ismainbook");
            // Only non-main books add an (org, depreuse) pair to the sync cleanup. Main books
            // leave card-sync entries alone.
            if (!mainBook) {
                deleteCardSyncParams.add(new Object[]{orgId, depreuseId});
            }
        }
        //日志
        List<Object[]> deleteUpgradeLogParams = new ArrayList<>(dataEntities.length);
        // An upgrade-log delete pair is built for every deleted book, main or not.
        for (DynamicObject assetBook : dataEntities) {
            long orgId = assetBook.getLong(Fa.id("org"));
            long depreuseId = assetBook.getLong(Fa.id("depreuse"));
            deleteUpgradeLogParams.add(new Object[]{orgId, depreuseId});
        }
        FaAssetBookDataUpgradeLogUtils.batchDeleteLogByDB(deleteUpgradeLogParams, "upgrad_fa_card_fin_capitdate");
        //删除开关
        DynamicObjectCollection books = QueryServiceHelper.query("fa_assetbook", "org", new QFilter[]{
                new QFilter("org", "in", orgIds)
        });
        // Books are queried after the delete, so the orgs that drop out of orgIds are those that
        // still have some book. For example, if books in orgs 1 and 2 are deleted and org 1 keeps
        // another book, only org 2 loses its split.currentperiod.enable parameter.
        Set<Long> hasBookOrgIds = new HashSet<>(books.size());
        books.stream().forEach(t -> hasBookOrgIds.add(t.getLong("org")));
        orgIds.removeAll(hasBookOrgIds);
        DeleteServiceHelper.delete("fa_billparam", new QFilter[]{
                new QFilter("org", "in", orgIds),
                new QFilter("param", "=", "split.currentperiod.enable"),
        });
        // 非主账簿账簿删除时同步取消联动至实物卡片:参数为公司id，使用方案id
        if (deleteCardSyncParams.size() > 0) {
            // The pairs go to one batched delete on the fa route, matched on both org and
            // depreuse.
            DB.executeBatch(DBRoute.of("fa"), "delete from t_fa_cardsyncentry where forgid = ? and fdepreuseid = ?", deleteCardSyncParams);
        }
    }
}
