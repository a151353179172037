/*
 * The isTaxDepre flag is set per plug-in instance on each run, before the transaction. Subclasses
 * can rely on it only after this hook has run. A subclass that overrides the hook must call super,
 * or the flag stays false.
 */
package kd.fi.fa.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;

/**
 * 业务控制操作插件基类：在事务前判断本批单据是否属于税务折旧业务（isTaxDepre），
 * 子类据此跳过财务处理。
 */
public abstract class AbstractBizCtrOperationServicePlugIn extends AbstractOperationServicePlugIn {
    protected boolean isTaxDepre;

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        isTaxDepre = FinSwitchUtils.isTaxDepre4Busy(e.getDataEntities());
    }
}
