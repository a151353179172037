/*
 * Audit operation for split setups. It requests the fields its logic reads and adds an audit
 * validator. After the transaction it closes open-ended status C setups of the same card and
 * depreciation use that begin earlier, setting their end period to the new setup's begin period.
 * It then runs the base update, records a card change and sends a card message.
 */
package kd.fi.fa.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.fa.business.busyrecord.utils.CardChgRecordUtils;
import kd.fi.fa.business.mq.FaMqBusyEnum;
import kd.fi.fa.business.mq.utils.FaSendMqUtils;
import kd.fi.fa.common.util.Fa;

/**
 * 分摊设置审核操作
 */
public class DepreSplitSetUpAuditOp extends AbstractDepreSplitSetUpOpPlugin{

	@Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> keys = e.getFieldKeys();
        keys.add("org.id");
        keys.add("depreuse.id");
        keys.add("realcard.id");
        keys.add("beginperiod.id");
        keys.add("endperiod.id");
        keys.add("createtime");
        keys.add("modifytime");
    }

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new DepreSplitSetUpAuditValidator());
	}

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
    	DynamicObject[] datas = e.getDataEntities();
		List<Object[]> paramsList = new ArrayList<>(datas.length);
    	for(DynamicObject data : datas) {
 			long depreuseId = data.getLong(Fa.id("depreuse"));
 			long cardid = data.getLong("realcard.id");
 			long beginPeriodID = data.getLong("beginperiod.id");
 			// Values follow the SQL placeholders: the new end period, depreuse, card, then the
 			// begin period again for the fbeginperiodid< filter, so only earlier setups are
 			// closed.
 			paramsList.add(new Object[] { beginPeriodID, depreuseId, cardid, beginPeriodID });
    	}
    	DB.executeBatch(DBRoute.of("fa"), "update t_fa_depresplitsetup set fendperiodid=? where fdepreuseid=? and " +
    			"frealcardid=? and fstatus='C' and fendperiodid=99999999999 and fbeginperiodid<?",  paramsList);

        super.updateDepreSplit(e);
        String entityName = super.billEntityType.getName();
        CardChgRecordUtils.cardChgRecord4SetupAudit(entityName, null, e.getDataEntities());

		FaSendMqUtils.sendCardMq(datas, FaMqBusyEnum.SETUP, null);
    }

}
