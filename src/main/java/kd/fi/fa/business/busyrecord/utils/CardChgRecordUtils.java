/*
 * Records card changes in fa_card_chg_record so the changed cards can be recalculated. Each source
 * object yields one unsaved record, and the whole batch is saved in one call. Both entry points
 * return at once on null or empty input and share newRecord. newRecord copies the org,
 * depreciation use and real card ids from the source and stamps the current user and time.
 */
package kd.fi.fa.business.busyrecord.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.Fa;

/**
 * 卡片变动记录：卡片反审核（删除）、折旧分摊设置审核（失效）后，按卡片记一行变动，供后续按变动卡片重算
 */
public class CardChgRecordUtils {

    /** 卡片变动记录实体 */
    public static final String ENTITY = "fa_card_chg_record";

    /**
     * Only static methods; the private constructor keeps the class from being instantiated.
     */
    private CardChgRecordUtils() {
    }

    /**
     * 财务卡片反审核（或初始卡片删除）后，每张财务卡片记一行 "unaudit"
     *
     * @param entityName 操作的实体
     * @param finCards   财务卡片
     */
    public static void cardChgRecord4Undit4Card(String entityName, DynamicObject[] finCards) {
        if (finCards == null || finCards.length == 0) {
            return;
        }
        DynamicObject[] records = new DynamicObject[finCards.length];
        for (int i = 0; i < finCards.length; i++) {
            DynamicObject finCard = finCards[i];
            // The financial card is both the source and the recorded fincard id.
            records[i] = newRecord(entityName, "unaudit", finCard, finCard.getLong("id"));
        }
        SaveServiceHelper.save(records);
    }

    /**
     * 折旧分摊设置审核或失效后，每条设置记一行
     *
     * @param entityName 操作的实体
     * @param opType     动作，为空时为审核 "audit"
     * @param setups     折旧分摊设置
     */
    public static void cardChgRecord4SetupAudit(String entityName, String opType, DynamicObject[] setups) {
        if (setups == null || setups.length == 0) {
            return;
        }
        // A null action is recorded as audit; any other value is stored as given.
        String type = opType == null ? "audit" : opType;
        DynamicObject[] records = new DynamicObject[setups.length];
        for (int i = 0; i < setups.length; i++) {
            // Setups have no financial card of their own, so the record's fincard is 0.
            records[i] = newRecord(entityName, type, setups[i], 0L);
        }
        SaveServiceHelper.save(records);
    }

    private static DynamicObject newRecord(String entityName, String opType, DynamicObject source, long finCardId) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        record.set("org", source.getLong(Fa.id("org")));
        record.set("depreuse", source.getLong(Fa.id("depreuse")));
        record.set("realcard", source.getLong(Fa.id("realcard")));
        record.set("fincard", finCardId);
        record.set("sourceentity", entityName);
        record.set("sourceid", source.getPkValue());
        record.set("optype", opType);
        record.set("creator", ContextUtil.getUserId());
        record.set("createtime", new Date());
        return record;
    }
}
