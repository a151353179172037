/*
 * Reverse-audit operation that reuses the audit operation class. It loads the header and card
 * fields its validators read, and registers the unaudit and cleared-card validators in place of
 * the parent's.
 */
package kd.fi.fa.opplugin.workload;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 工作量反审核
 */
public class FaWorkLoadUnAuditOp extends FaWorkLoadAuditOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org");
        fieldKeys.add("depreuse");
        fieldKeys.add("period");
        fieldKeys.add("realcard");
        fieldKeys.add("date");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new FaWorkLoadUnAuditValidator());
        e.addValidator(new FaWorkLoadClearbillValidator());
    }

}
