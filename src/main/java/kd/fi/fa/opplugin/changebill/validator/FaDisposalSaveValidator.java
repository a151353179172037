/*
 * Checks disposal bills before they are saved. Each detail row must point to an approved clear
 * bill entry that no other disposal bill already uses. The referenced clear bills must not come
 * from a merge, the bill number must be filled in, and invoice numbers must not repeat. validate
 * makes two passes over dataEntities: the first runs the bill number and merge checks for each
 * bill and gathers the referenced ids from every bill, so that getStatusMap can load all statuses
 * in one query. The second pass checks status, prior disposal and invoices bill by bill, and every
 * failure is added as a message on its bill rather than thrown.
 */
package kd.fi.fa.opplugin.changebill.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fa.business.constants.FaClearSourceEnum;
import kd.fi.fa.common.util.Fa;

public class FaDisposalSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        // Ids from every bill in the batch go into this one list, so the status lookup after the
        // loop is a single query instead of one per bill.
        List<Long> entrysIds = new ArrayList<>(16);
        //分录明细
        DynamicObjectCollection detail;
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dyn = dataEntity.getDataEntity();
            detail = dyn.getDynamicObjectCollection("detail");
            // A set kept for each bill, so the merge check reports only this bill's clear bills
            // and repeated references collapse to one.
            Set<Long> clearBillIdSet = new HashSet<>(detail.size());
            for (DynamicObject dynamicObject : detail) {
                entrysIds.add(dynamicObject.getLong("clearbill.id"));

                clearBillIdSet.add(dynamicObject.getLong(Fa.dot("clearbill", "id")));
            }
            String billno = dyn.getString("billno");
            // 单据编号为空时提示用户确认是否有可用编码规则
            if (StringUtils.isEmpty(billno)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请确认单据在当前组织下有可用的编码规则。", "FaDisposalSaveValidator_5", "fi-fa-opplugin"));
            }
            checkClearBillSource(dataEntity, clearBillIdSet);
        }
        // Keys are clear bill entry ids; an id with no match is absent from the map and yields
        // null in the status test below.
        Map<Long, String> statusMap = getStatusMap(entrysIds);
        //检验清理单状态是否为审批
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dyn = dataEntity.getDataEntity();
            detail = dyn.getDynamicObjectCollection("detail");
            int rowIndex = 1;
            for (DynamicObject dynamicObject : detail) {
                Long entrysId = dynamicObject.getLong("clearbill.id");

                // Only status "C" passes, and a missing entry (null) fails too. The break stops
                // the scan of this bill's rows, so a bill gets at most one status error and its
                // later rows skip the disposal check.
                if (!StringUtils.equals("C", statusMap.get(entrysId))) {
                    addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("处置资产详情引用的清理单不为审核状态。", "FaDisposalSaveValidator_1", "fi-fa-opplugin")));
                    break;
                }

                // The bill's own primary key, parsed from its string form, is passed so that
                // isDisposaled can leave this bill out of its search.
                Long id = Long.parseLong(dataEntity.getBillPkId().toString());
                // One query runs for every row; rows in the message are numbered from 1.
                Boolean result = isDisposaled(entrysId, detail, id);
                if (result) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行分录已被处置。",
                            "FaDisposalSaveValidator_2", "fi-fa-opplugin"), rowIndex));
                }
                rowIndex++;
            }

            DynamicObjectCollection invoice = dyn.getDynamicObjectCollection("invoice");
            int size = invoice.size();
            Boolean flag = false;
            // Every pair is compared once, with i before j, so 4 invoices give 6 comparisons.
            // Blank numbers never count as duplicates, and flag ends both loops at the first
            // duplicate so the message appears once per bill.
            for (int i = 0; i < size; i++) {
                for (int j = i + 1; j < size; j++) {
                    String invoicenumberCur = invoice.get(i).getString("invoicenumber");
                    String invoicenumber = invoice.get(j).getString("invoicenumber");
                    if (StringUtils.isNotEmpty(invoicenumberCur) && StringUtils.isNotEmpty(invoicenumber) &&
                            StringUtils.equals(invoicenumberCur, invoicenumber)) {
                        addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("发票号码不能重复", "FaDisposalSaveValidator_3", "fi-fa-opplugin")));
                        flag = true;
                        break;
                    }
                }
                if (flag) {
                    break;
                }
            }
        }
    }

    // 校验清理单是否合并单
    private void checkClearBillSource(ExtendedDataEntity dataEntity, Set<Long> clearBillIdSet) {
        // Keeps the given ids whose clear bill has clearsource MERGE; all matching bill numbers go
        // into one message joined by ";", for example "A;B".
        QFilter[] filters = new QFilter[]{
                new QFilter("detail_entry.id", "in", clearBillIdSet),
                new QFilter("clearsource", "=", FaClearSourceEnum.MERGE.name())
        };
        DynamicObjectCollection clearBills = QueryServiceHelper.query("fa_clearbill", "billno", filters);
        if (CollectionUtils.isNotEmpty(clearBills)) {
            String billNos = clearBills.stream().
                    map(bill -> bill.getString("billno"))
                    .collect(Collectors.joining(";"));
            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("清理单“%s”由合并单产生，不允许做资产处置。", "FaDisposalSaveValidator_4", "fi-fa-opplugin"), billNos));
        }
    }

    /**
     * 获取清理单状态 key:清理单分录id value：清理单状态
     */
    private Map<Long, String> getStatusMap(List<Long> entrysIds) {
        // Each result row pairs one clear bill entry with its bill's status, so all entries of one
        // bill map to the same status.
        Map<Long, String> map = new HashMap<>(10);
        DynamicObjectCollection clearbills = QueryServiceHelper.query("fa_clearbill", "id,billstatus,detail_entry",
                new QFilter[]{new QFilter("detail_entry.id", "in", entrysIds)});
        for (DynamicObject clearbill : clearbills) {
            map.put(clearbill.getLong("detail_entry"), clearbill.getString("billstatus"));
        }
        return map;
    }

    /**
     * 判断分录是否被处置
     *
     * @param entrysid 清理单分录id
     * @param detail   资产处置分录明细
     */
    private Boolean isDisposaled(Long entrysid, DynamicObjectCollection detail, Long id) {
        //下推产生的是否已经处置
        QFilter filter = new QFilter("detail.clearbill.entrysid", "=", entrysid);
        // When id is 0 this exclusion is skipped and any disposal bill referencing the entry
        // counts; otherwise the bill's own stored copy is ignored, so saving it again does not
        // flag itself.
        QFilter notSelfFilter = new QFilter("id", "!=", id);
        if (id != 0) {
            filter.and(notSelfFilter);
        }
        // The query only has to show that such a bill exists; the result is true exactly when one
        // is found.
        DynamicObject disposal = QueryServiceHelper.queryOne("fa_disposal", "id,detail.clearbill",
                new QFilter[]{filter});

        Boolean result = false;
        if (disposal != null) {
            //已存在处置单
            result = true;
        }
        return result;
    }
}
