/*
 * Shared base for task operations: it makes sure billstatus, status and inventschemeid are loaded
 * on every task before subclass logic and validators run.
 */
package kd.fi.fa.opplugin.invent;

import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class FaInventTaskOp extends FaInventOp{

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("status");
        e.getFieldKeys().add("inventschemeid");
    }
}
