/*
 * Finds later business on real cards: change bills, clear bills and merge bills of the org, other
 * than the bill being checked, whose business date is after the given date (any date when none is
 * given), on the given real cards (by card id or master id). The business type limits change bills
 * to real-card fields (REAL_CHG), financial-card fields (FIN_CHG) or both (REAL_FIN_CHG); fromFin
 * limits them to financial-card fields; a depreciation use limits rows to that use. The result is
 * the numbers of the bills found.
 */
package kd.fi.fa.business.periodclose;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;

public class FutureBizChecker {

    /** 业务单据：实体、业务日期字段、实物卡片字段、折旧用途字段、变更字段（无则为null） */
    private static final String[][] BIZ_BILLS = {
            {"fa_change_dept", "changedate", "fieldentry.realcard1", "fieldentry.depreuse1", "fieldentry.field"},
            {"fa_clearbill", "cleardate", "detail_entry.realcard", "detail_entry.depreuse", null},
            {"fa_mergebill", "mergedate", "inentryentity.inrealcard", "inentryentity.indepreuse", null}
    };

    private final Object billId;
    private final Object orgId;
    private final Set<?> realCardIds;
    private final Date date;
    private final BusyTypeDetailEnum busyType;
    private final Long depreUseId;
    private boolean fromFin;

    public FutureBizChecker(Object billId, Object orgId, Set<?> realCardIds, Date date, BusyTypeDetailEnum busyType) {
        this(billId, orgId, realCardIds, date, busyType, null);
    }

    public FutureBizChecker(Object billId, Object orgId, Set<?> realCardIds, Date date, BusyTypeDetailEnum busyType, Long depreUseId) {
        this.billId = billId;
        this.orgId = orgId;
        this.realCardIds = realCardIds;
        this.date = date;
        this.busyType = busyType;
        this.depreUseId = depreUseId;
    }

    public void setFromFin(boolean fromFin) {
        this.fromFin = fromFin;
    }

    /**
     * 业务日期晚于所给日期的后续业务
     */
    public Optional<String> check() {
        return find(date);
    }

    /**
     * 不论业务日期，卡片上的全部其它业务（用于反审核、删除）
     */
    public Optional<String> checkAnyDate() {
        return find(null);
    }

    private Optional<String> find(Date after) {
        if (realCardIds == null || realCardIds.isEmpty()) {
            return Optional.empty();
        }
        Set<String> billNos = new LinkedHashSet<>(8);
        for (String[] bill : BIZ_BILLS) {
            List<QFilter> filters = new ArrayList<>(6);
            filters.add(new QFilter("org", "=", orgId));
            filters.add(new QFilter(bill[2], "in", realCardIds).or(bill[2] + ".masterid", "in", realCardIds));
            if (billId != null) {
                filters.add(new QFilter("id", "!=", billId));
            }
            if (after != null) {
                filters.add(new QFilter(bill[1], ">", after));
            }
            if (depreUseId != null) {
                filters.add(new QFilter(bill[3], "=", depreUseId));
            }
            String fields = bill[4] == null ? "billno" : "billno, " + bill[4] + " field";
            for (DynamicObject row : QueryServiceHelper.query(bill[0], fields, filters.toArray(new QFilter[0]))) {
                if (bill[4] == null || matchesType(row.getString("field"))) {
                    billNos.add(row.getString("billno"));
                }
            }
        }
        return billNos.isEmpty() ? Optional.empty() : Optional.of(String.join(",", billNos));
    }

    /** 变更字段（如 fa_card_fin.originalval）是否属于所查的业务类型 */
    private boolean matchesType(String field) {
        boolean finField = field != null && field.startsWith("fa_card_fin.");
        if (fromFin || busyType == BusyTypeDetailEnum.FIN_CHG) {
            return finField;
        }
        return busyType == BusyTypeDetailEnum.REAL_FIN_CHG || !finField;
    }
}
