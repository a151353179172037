/*
 * Reverse month-close operation that moves each selected organisation's asset book back to the
 * chosen period. onPreparePropertys adds the fields the transaction step reads.
 * beginOperationTransaction gathers organisation ids and depreciation uses, loads the matching
 * asset books, tax book start periods and migration periods in bulk, then validates each data
 * entity's selected period. When the checks pass, it unclosing one period at a time through
 * PeriodCloseFacade and optionally reopens the period and writes a log through autoReOpenPeriod.
 * Finally it narrows the operation's data entities to the books it processed and pulls lease
 * initialisation current periods back to the main book's.
 */
package kd.fi.fa.opplugin.MonthClose;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.fa.business.closebook.CloseBookHelper;
import kd.fi.fa.business.closebook.enums.FaOptStatusEnum;
import kd.fi.fa.business.periodclose.PeriodCloseFacade;
import kd.fi.fa.business.utils.MigrateServiceUtils;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;

/**
 * description : 月结中心反结账
 */
public class MonthCloseCenterBackOpPlugin extends AbstractOperationServicePlugIn {
    private static Log logger = LogFactory.getLog(MonthCloseCenterBackOpPlugin.class);

    /**
     * Adds depreuse, curperiod and startperiod to the loaded fields so beginOperationTransaction
     * can read them from each data entity.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("depreuse");
        fieldKeys.add("curperiod");
        fieldKeys.add("startperiod");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // typeID is the depreciation use of the data entity at hand; typeIDMap keeps each one's.
        long typeID=0;
        // 获取ORGID及折旧用途
        Set<Long> orgIds = new HashSet<>(dataEntities.length);
        Map<DynamicObject, Long> typeIDMap = new IdentityHashMap<>(dataEntities.length);
        for (DynamicObject fakeAssetBook : dataEntities) {
            long orgID = (Long) fakeAssetBook.getDynamicObject("org").getPkValue();
            orgIds.add(orgID);
            // depreuse may arrive as a referenced object or as a raw id value, so both forms are
            // turned into a long id.
            if(fakeAssetBook.get("depreuse") instanceof DynamicObject){
                typeID= (Long) fakeAssetBook.getDynamicObject("depreuse").getPkValue();
            }else{
                typeID=Long.parseLong(fakeAssetBook.get("depreuse").toString());
            }
            typeIDMap.put(fakeAssetBook, typeID);
        }
        // Tax-book restrictions are gathered only when a chosen depreciation use is not itself a
        // tax depreciation use.
        boolean isTaxBook = typeIDMap.values().stream().allMatch(id -> BusinessDataServiceHelper.loadSingleFromCache(id, "fa_depreuse").getBoolean("taxdepre"));
        Map<Long, Long> orgTaxBookMinEnablePeriodMap = new HashMap<>(orgIds.size(), 1);
        // 非税务账簿：取各组织税务账簿的最早启用期间
        if (!isTaxBook) {
            DynamicObjectCollection taxBooks = QueryServiceHelper.query("fa_assetbook",
                    Fa.comma("org", "startperiod"), new QFilter[]{
                            new QFilter("org", "in", orgIds),
                            new QFilter("status", "=", "C"),
                            new QFilter("depreuse.taxdepre", "=", true)
                    });
            // Groups the tax books by organisation so each organisation gets its earliest start
            // period; for example, tax books starting at period ids 202 and 205 give 202.
            Map<Long, List<DynamicObject>> orgTaxBookMap = taxBooks.stream().collect(Collectors.groupingBy(b -> b.getLong("org")));
            for (Map.Entry<Long, List<DynamicObject>> orgTaxBookEntry : orgTaxBookMap.entrySet()) {
                Optional<Long> minPeriodOption = orgTaxBookEntry.getValue().stream().map(b -> b.getLong("startperiod")).min(Long::compareTo);
                minPeriodOption.ifPresent(id -> orgTaxBookMinEnablePeriodMap.put(orgTaxBookEntry.getKey(), id));
            }
        }
        // 查询对应折旧用途的资产账簿
        QFilter org = new QFilter("org", "in", orgIds);
        // This query matches every book of the organisations for these depreciation uses, whatever
        // its status, so a book with status D is still found and then rejected inside the loop.
        QFilter type = new QFilter("depreuse", "in", typeIDMap.values());
        DynamicObjectCollection assetBooks = QueryServiceHelper.query("fa_assetbook",
                "org,id", new QFilter[]{org, type});
        Object[] ids = assetBooks.stream().map(b -> b.getLong("id")).distinct().toArray();
        DynamicObject[] assetBookArray = BusinessDataServiceHelper.load(ids, MetadataServiceHelper
                .getDataEntityType("fa_assetbook"));
        // Keyed by org and depreciation use. Collectors.toMap throws IllegalStateException if two
        // loaded books share both, and that would end the operation before any book is processed.
        Map<String, DynamicObject> orgAssetBookMap = Arrays.stream(assetBookArray).collect(Collectors.toMap(b -> b.getLong("org.id") + "_" + b.getLong("depreuse.id"), b -> b));
        // Migration data is keyed by organisation, with the keys periodId and enddate used below.
        Map<Long, Map<String, Object>> migrateData = MigrateServiceUtils.getMigratePeriodDate(orgIds);

        List<DynamicObject> successBooks = new ArrayList<>(dataEntities.length);
        // Every entity is handled inside a try block. A failure that escapes the inner handlers is
        // recorded and rethrown, which aborts the whole transaction.
        for (DynamicObject fakeAssetBook : dataEntities) {
            try {
                long orgID = (Long) fakeAssetBook.getDynamicObject("org").getPkValue();
                typeID = typeIDMap.get(fakeAssetBook);
                isTaxBook = BusinessDataServiceHelper.loadSingleFromCache(typeID, "fa_depreuse").getBoolean("taxdepre");
                long selectP =0;
                // curperiod is also accepted either as a reference, read through curperiod.id, or
                // as a raw id.
                if(fakeAssetBook.get("curperiod") instanceof DynamicObject){
                    selectP = fakeAssetBook.getLong("curperiod.id");
                }else{
                    selectP = fakeAssetBook.getLong("curperiod");
                }
                // 查询资产账簿数据
                DynamicObject assetBook = orgAssetBookMap.get(orgID + "_" + typeID);
                if ("D".equals(assetBook.get("status"))) {
                    handleFail(ResManager.loadKDString("资产账簿已废弃。","DailyDepreImpl_7",
                            "fi-fa-business", new Object[0]));
                } else {
                    long bookID = assetBook.getLong("id") ;
                    long sp = assetBook.getLong(Fa.id("startperiod"));
                    long cp = assetBook.getLong(Fa.id("curperiod"));
                    boolean isCanAntiClose = true;
                    // The checks run in order and only the first match is reported: selected
                    // period before the book's start, after its current period, or at or before
                    // the organisation's earliest tax book start. Each one sets isCanAntiClose to
                    // false so the loop never runs.
                    if (selectP < sp) {
                        operationResult.setSuccess(false);
                        OperateErrorInfo errorinfo = new OperateErrorInfo();
                        errorinfo.setMessage(ResManager.loadKDString("选择期间小于启用期间，请重新选择", "MonthCloseCenterBackOpPlugin_0", "fi-fa-opplugin", new Object[0]));
                        errorinfo.setErrorLevel(ErrorLevel.FatalError.name());
                        operationResult.addErrorInfo(errorinfo);
                        isCanAntiClose = false;
                    } else if (selectP > assetBook.getLong(Fa.id("curperiod"))) {
                        operationResult.setSuccess(false);
                        OperateErrorInfo errorinfo = new OperateErrorInfo();
                        errorinfo.setMessage(ResManager.loadKDString("选择期间大于当前期间，请重新选择", "MonthCloseCenterBackOpPlugin_1", "fi-fa-opplugin", new Object[0]));
                        errorinfo.setErrorLevel(ErrorLevel.FatalError.name());
                        operationResult.addErrorInfo(errorinfo);
                        isCanAntiClose = false;
                    } else if (!isTaxBook && orgTaxBookMinEnablePeriodMap.containsKey(orgID) && selectP <= orgTaxBookMinEnablePeriodMap.get(orgID)) {
                        operationResult.setSuccess(false);
                        OperateErrorInfo errorinfo = new OperateErrorInfo();
                        errorinfo.setMessage(ResManager.loadKDString("选择期间不能小于税务账簿启用期间，请重新选择。",
                                "MonthCloseCenterBackOpPlugin_4", "fi-fa-opplugin", new Object[0]));
                        errorinfo.setErrorLevel(ErrorLevel.FatalError.name());
                        operationResult.addErrorInfo(errorinfo);
                        isCanAntiClose = false;
                    }
                    Map<String, Object> migrateOrgData = migrateData.get(orgID);
                    if (migrateOrgData != null) {
                        Long migratePeriodid = (Long) migrateOrgData.get("periodId");
                        // The migration check runs even if an earlier check already failed, so one
                        // entity can add two fatal errors; the end date is formatted with
                        // DateUtil's short date format for the message.
                        if (selectP <= migratePeriodid) {
                            Date migrateEndDate = (Date) migrateOrgData.get("enddate");
                            String migrateEndDateStr = DateUtil.getShortDate().format(migrateEndDate);
                            operationResult.setSuccess(false);
                            OperateErrorInfo errorinfo = new OperateErrorInfo();
                            String errorStr = String.format(ResManager.loadKDString("不能反结账到异构迁移日期%1$s对应期间以及之前的期间。",
                                    "MonthCloseCenterBackOpPlugin_3", "fi-fa-opplugin", new Object[0]), migrateEndDateStr);
                            errorinfo.setMessage(errorStr);
                            errorinfo.setErrorLevel(ErrorLevel.FatalError.name());
                            operationResult.addErrorInfo(errorinfo);
                            isCanAntiClose = false;
                        }
                    }
                    // Each pass unclosing one period and then re-reads curperiod from the
                    // database. For example, with current period 206 and selection 204, the first
                    // pass leaves 205, 204 < 205 loops again, the second pass leaves 204, and the
                    // loop stops.
                    while (isCanAntiClose) {
                        // 逐期反结账，直到当前期间不大于选择期间
                        try {
                            // This compares the book as loaded before the loop, since assetBook is
                            // never reloaded here; when start and current match, nothing can be
                            // unclosed, and continue leaves the loop because the flag is now
                            // false.
                            if(assetBook.getLong("startperiod.id")==assetBook.getLong("curperiod.id")){
                                handleFail(ResManager.loadKDString("当前期间为启用期间",
                                        "MonthCloseCenterBackOpPlugin_2", "fi-fa-opplugin", new Object[0]));
                                isCanAntiClose=false;
                                continue;
                            }
                            PeriodCloseFacade periodCloseFacade = new PeriodCloseFacade();
                            periodCloseFacade.periodUnClose(bookID);
                            // Success is set again after every unclose, because an earlier error
                            // on another entity may have cleared it.
                            operationResult.setSuccess(true);
                            DynamicObject period=QueryServiceHelper.queryOne("fa_assetbook","curperiod",
                                    new QFilter("id","=", bookID).toArray());
                            cp = period.getLong("curperiod") ;
                            isCanAntiClose = selectP < cp;
                        } catch (Exception ex) {
                            handleFail(ex.getMessage());
                            isCanAntiClose = false;
                        }
                    }
                    // cp is the current period re-read after the last unclose; only a book that an
                    // unclose moved back gets the reopen, logged at cp, and counts as processed.
                    boolean unclosed = cp != assetBook.getLong(Fa.id("curperiod"));
                    try {
                        if(unclosed && assetBook.getLong("startperiod.id")!=assetBook.getLong("curperiod.id")){
                            Boolean isAutoOpen = assetBook.getBoolean("autoopen");
                            if (isAutoOpen) {
                                long enablePeriod = assetBook.getLong(Fa.id("startperiod"));
                                autoReOpenPeriod(bookID, cp, enablePeriod,orgID,typeID);
                            }
                        }
                    } catch (Exception ex) {
                        // 自动反关账失败不影响反结账
                        logger.error("反结账时自动反关账失败--bookId: " + bookID + ", 详细信息：" + ex.getCause());
                    }
                    if (unclosed) {
                        successBooks.add(fakeAssetBook);
                    }
                }
            } catch (Exception ex) {
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                errorInfo.setMessage(ex.getMessage());
                errorInfo.setErrorLevel(ErrorLevel.Error.name());
                operationResult.addErrorInfo(errorInfo);
                throw new KDBizException(ex.toString());
            }
        }
        // Replaces the operation's data entities with the processed books, so later stages see
        // only those entities.
        e.setDataEntities(successBooks.toArray(new DynamicObject[0]));
        if (!successBooks.isEmpty()) {
            Set<Long> successOrgIds = new HashSet<>(successBooks.size());
            for (DynamicObject fakeAssetBook : successBooks) {
                long orgID = (Long) fakeAssetBook.getDynamicObject("org").getPkValue();
                successOrgIds.add(orgID);
            }
            // Lease initialisation is aligned only for organisations that reached the success
            // list.
            assetBookUnCloseUpdateLeaseInit(successOrgIds);
        }
    }

    /**
     * Pulls lease initialisation current periods back so they never run ahead of their
     * organisation's main asset book after the reverse close. For each organisation with a main
     * book of status C, the main book's curperiod is mapped. If several such books exist, the last
     * row read wins. Lease initialisations whose current period is later are reset and then saved
     * in one batch.
     */
    void assetBookUnCloseUpdateLeaseInit (Set<Long> orgIds) {
        if (orgIds == null || orgIds.isEmpty()) return;
        DynamicObjectCollection mainBooks = QueryServiceHelper.query("fa_assetbook",
                Fa.comma("org", "curperiod"), new QFilter[]{
                        new QFilter("org", "in", orgIds),
                        new QFilter("ismainbook", "=", true),
                        new QFilter("status", "=","C")
                });
        if (mainBooks.isEmpty()) return;
        Map<Long, Long> orgCurPeriodMap = new HashMap<>(mainBooks.size());
        for (DynamicObject mainBook : mainBooks) {
            orgCurPeriodMap.put(mainBook.getLong("org"), mainBook.getLong("curperiod"));
        }

        DynamicObject[] leaseInits = BusinessDataServiceHelper.load("fa_lease_init",
                Fa.comma("id", "curperiod", "org", "startperiod"),
                new QFilter[]{
                        new QFilter("org", "in", orgCurPeriodMap.keySet())
                });
        if (leaseInits.length == 0) {
            return;
        }
        List<DynamicObject> toUpdate = new ArrayList<>(leaseInits.length);
        for (DynamicObject leaseInit : leaseInits) {
            long orgId = leaseInit.getLong(Fa.id("org"));
            Long mainBookCurPeriod = orgCurPeriodMap.get(orgId);
            // Lease initialisations of organisations without a main book of status C are left
            // untouched.
            if (mainBookCurPeriod == null) continue;
            long leaseInitCurPeriod = leaseInit.getLong(Fa.id("curperiod"));
            long leaseInitStartPeriod = leaseInit.getLong(Fa.id("startperiod"));

            // 如果主账簿当前期间 < 租赁初始化当前期间，则要更新
            if (mainBookCurPeriod < leaseInitCurPeriod) {
                // 取较大的值，避免越过启用月
                long newPeriod = Math.max(mainBookCurPeriod, leaseInitStartPeriod);
                leaseInit.set(Fa.id("curperiod"), newPeriod);
                toUpdate.add(leaseInit);
            }
        }
        if (!toUpdate.isEmpty()) {
            SaveServiceHelper.save(toUpdate.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Returns only the first data entity and throws ArrayIndexOutOfBoundsException when there are
     * none.
     */
    DynamicObject getFakeAssetBook(BeginOperationTransactionArgs e) {
        return e.getDataEntities()[0];
    }

    /**
     * Marks the whole operation result as failed and adds a FatalError entry with the given text;
     * it does not stop processing of other entities.
     */
    private void handleFail(String errMsg) {
        operationResult.setSuccess(false);
        OperateErrorInfo errorinfo = new OperateErrorInfo();
        errorinfo.setMessage(errMsg);
        errorinfo.setErrorLevel(ErrorLevel.FatalError.name());
        operationResult.addErrorInfo(errorinfo);
    }

    /**
     * 自动反关账，后处理，生成日志
     */
    private void autoReOpenPeriod(Object assetBookId, Long curPeriodId, Long startPeriodId, Object orgId, Object depreUseId) {
        //反关账成功后（自动反关账），生成日志记录并更新最大关账期间
        try {
            // Writes the reopen log first, then updates the book's mxcloseperiod; any failure in
            // either step is only logged, so the reverse close itself stands.
            DynamicObject newLogObj = CloseBookHelper.buildLogInfo(assetBookId, curPeriodId, orgId, depreUseId, FaOptStatusEnum.REOPEN.getType());
            SaveServiceHelper.save(new DynamicObject[]{newLogObj});
            DynamicObject bookObj = BusinessDataServiceHelper.loadSingle(assetBookId, "fa_assetbook");
            // If the book is back at its start period, mxcloseperiod becomes 0. Otherwise it is
            // set to the period before the current one, for example current 205 gives the id of
            // 204.
            if (curPeriodId.compareTo(startPeriodId) == 0) {
                bookObj.set("mxcloseperiod", 0);
            } else {
                DynamicObject prePeriod = PeriodUtil.getPreviousPeriod(curPeriodId, false);
                bookObj.set("mxcloseperiod", prePeriod.get("id"));
            }
            SaveServiceHelper.save(new DynamicObject[]{bookObj});
        } catch (Exception ex) {
            logger.error("反关账--更新最大期间失败：" + ex);
        }
    }


}
