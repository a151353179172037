/*
 * Groups the data entities of an operation by organization, depreciation use and begin period,
 * collecting the realcard_id values of each group. It then calls
 * DepreSplitSum.updateDepreSplit4SetUp once per group. Only entities whose org has the
 * "closeMQdepre2syn" parameter set to true are grouped, so for other orgs nothing is updated.
 */
package kd.fi.fa.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.fa.business.depretask.DepreSplitSum;
import kd.fi.fa.business.utils.FaBillParamUtils;

public class AbstractDepreSplitSetUpOpPlugin extends AbstractOperationServicePlugIn{
    
    public void updateDepreSplit(EndOperationTransactionArgs e) {
        DynamicObject[] datas = e.getDataEntities();
        Map<DepreSumParam,Set<Long>> allparams = new HashMap<>(datas.length);
        for(DynamicObject data:datas) {
            DepreSumParam param = new DepreSumParam();
            Long orgId = data.getLong("org.id");
            param.setOrgid(orgId);
            // When the parameter is false, the half-filled param is dropped and never reaches the
            // map.
            if(FaBillParamUtils.getBooleanValueV2(orgId, null, null, "closeMQdepre2syn")) {
                param.setDepreuseid(data.getLong("depreuse.id"));
                param.setPeriodid(data.getLong("beginperiod.id"));
                // Rows merge into one card set only when their keys are equal as map keys, which
                // depends on DepreSumParam's equality. Two cards with the same org, use and period
                // produce one entry holding both ids.
                Set<Long> realcardcol = allparams.get(param)!=null?allparams.get(param):new HashSet<>();
                realcardcol.add(data.getLong("realcard_id"));
                allparams.put(param, realcardcol);
            }
        }
        Iterator<Map.Entry<DepreSumParam, Set<Long>>> iterator = allparams.entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry<DepreSumParam, Set<Long>> next = iterator.next();
            DepreSumParam param = next.getKey();
            Set<Long> cardIds = next.getValue();
            // Runs once per distinct key, passing that key's card set and the same fixed long and
            // true for every group.
            new DepreSplitSum().updateDepreSplit4SetUp(param.getOrgid(), param.getDepreuseid(), param.getPeriodid(),
                    99999999999L, true, cardIds);
        }
    }
}
