/*
 * Validates lease termination documents. It gathers the contract ids of all entry rows across
 * every document and fetches, in one call, the map of contracts with not-pushed partial
 * terminations. Then, per document, it turns each row into a LeaseTerminationParam and hands the
 * list plus that shared map to TerminationValidator. Every message returned is added as an error
 * on that document.
 */
package kd.fi.fa.opplugin.lease;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fa.business.model.LeaseTerminationParam;
import kd.fi.fa.business.utils.lease.FaLeasePartTerUtil;
import kd.fi.fa.business.validator.lease.TerminationValidator;
import kd.fi.fa.common.util.Fa;

public class FaLeaseTerminationValidator extends AbstractValidator {
    @Override
    public void validate() {
        // A set, so a contract named in several rows or documents is looked up once.
        Set<Long> contractIds = new HashSet<>();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject entity = dataEntity.getDataEntity();
            DynamicObjectCollection entry = entity.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : entry) {
                contractIds.add(row.getLong(Fa.id("leasecontract")));
            }
        }
        Map<Long, String> notPushedLeaseContract = FaLeasePartTerUtil.getNotPushedLeaseContractIdFromPartTerByLeaseContractId(contractIds);
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject entity = dataEntity.getDataEntity();
            DynamicObjectCollection entry = entity.getDynamicObjectCollection("entryentity");
            // One param list and one TerminationValidator per document, so returned messages
            // attach to the document whose rows caused them.
            List<LeaseTerminationParam> params = new ArrayList<>(entry.size());
            for (DynamicObject row : entry) {
                long contractId = row.getLong(Fa.id("leasecontract"));
                Date leaseTerminationDate = row.getDate("leaseterminationdate");
                long changeModeId = row.getLong(Fa.id("changemode"));
                Date renewalEndDate = row.getDate("renewalenddate");
                params.add(new LeaseTerminationParam(contractId, leaseTerminationDate, changeModeId, renewalEndDate));
            }
            TerminationValidator validator = new TerminationValidator(params, notPushedLeaseContract);
            List<String> errorInfo = validator.validate();
            // An empty list means the document passes; otherwise each message becomes its own
            // error.
            if (!errorInfo.isEmpty()) {
                errorInfo.forEach(v -> this.addErrorMessage(dataEntity, v));
            }
        }
    }
}
