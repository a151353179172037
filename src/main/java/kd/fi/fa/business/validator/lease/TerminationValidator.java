/*
 * Checks lease termination requests against their contracts and returns the error texts rather
 * than adding them to bills. The caller also passes a map from contract id to the number of a
 * partial-termination bill not yet pushed to a change bill. All contracts are loaded in one query,
 * and then each request is checked on its own. One request can add several messages, and an empty
 * list means every request passed.
 */
package kd.fi.fa.business.validator.lease;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.model.LeaseTerminationParam;

/**
 * 租赁终止校验：终止日期须在租赁期内，续租结束日期须晚于租赁结束日期，合同不能有未下推变更单的部分终止单。
 */
public class TerminationValidator {
    private final List<LeaseTerminationParam> params;
    private final Map<Long, String> notPushedLeaseContract;

    public TerminationValidator(List<LeaseTerminationParam> params, Map<Long, String> notPushedLeaseContract) {
        this.params = params;
        this.notPushedLeaseContract = notPushedLeaseContract;
    }

    public List<String> validate() {
        List<String> errors = new ArrayList<>();
        List<Long> contractIds = params.stream().map(LeaseTerminationParam::getContractId).collect(Collectors.toList());
        Map<Long, DynamicObject> contracts = QueryServiceHelper.query("fa_lease_contract", "id,number,leasestartdate,leaseenddate",
                new QFilter[]{new QFilter("id", "in", contractIds)}).stream().collect(Collectors.toMap(v -> v.getLong("id"), v -> v));
        for (LeaseTerminationParam param : params) {
            DynamicObject contract = contracts.get(param.getContractId());
            // With no contract there is no number to name or dates to compare, so the message
            // carries no number and continue skips the remaining checks.
            if (contract == null) {
                errors.add(ResManager.loadKDString("租赁合同不存在。", "TerminationValidator_0", "fi-fa-business"));
                continue;
            }
            String number = contract.getString("number");
            // Any entry in the map for this contract blocks the termination. The stored value is
            // only the bill number shown in the message.
            String partTerBillNo = notPushedLeaseContract.get(param.getContractId());
            if (partTerBillNo != null) {
                errors.add(String.format(ResManager.loadKDString("合同“%1$s”存在未下推变更单的部分终止单“%2$s”，不允许终止。",
                        "TerminationValidator_1", "fi-fa-business"), number, partTerBillNo));
            }
            // A change mode id of 0 counts as not filled in. This check does not stop the date
            // checks below.
            if (param.getChangeModeId() == 0) {
                errors.add(String.format(ResManager.loadKDString("合同“%s”未填写变更方式。", "TerminationValidator_2", "fi-fa-business"), number));
            }
            Date terminationDate = param.getLeaseTerminationDate();
            Date startDate = contract.getDate("leasestartdate");
            Date endDate = contract.getDate("leaseenddate");
            // A missing termination date fails. The range includes both ends, because before and
            // after are strict: a termination on the lease start date or the lease end date
            // passes.
            if (terminationDate == null || terminationDate.before(startDate) || terminationDate.after(endDate)) {
                errors.add(String.format(ResManager.loadKDString("合同“%s”的终止日期须在租赁开始日期与租赁结束日期之间。",
                        "TerminationValidator_3", "fi-fa-business"), number));
            }
            Date renewalEndDate = param.getRenewalEndDate();
            // The renewal end date is optional, but when it is given it must be strictly later. A
            // renewal end equal to the lease end date fails, because after returns false.
            if (renewalEndDate != null && !renewalEndDate.after(endDate)) {
                errors.add(String.format(ResManager.loadKDString("合同“%s”的续租结束日期须晚于租赁结束日期。",
                        "TerminationValidator_4", "fi-fa-business"), number));
            }
        }
        // Messages are in request order; no failed check stops the loop.
        return errors;
    }
}
