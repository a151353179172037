/*
 * Invalidates depreciation split setups. The validator runs its checks first, then
 * beforeExecuteOperationTransaction sets each setup's end period to the current period of its
 * asset book. After the transaction, endOperationTransaction saves the entities and groups card
 * ids by org, use and that end period. It refreshes split summaries once per group, then writes
 * card change records and sends a card message. The summary step reads endperiod.id, so it depends
 * on the end period already having been set.
 */
package kd.fi.fa.opplugin.depresetup;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.busyrecord.utils.CardChgRecordUtils;
import kd.fi.fa.business.depretask.DepreSplitSum;
import kd.fi.fa.business.mq.FaMqBusyEnum;
import kd.fi.fa.business.mq.utils.FaSendMqUtils;
import kd.fi.fa.business.utils.FaBillParamUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.AbstractDepreSplitSetUpOpPlugin;
import kd.fi.fa.opplugin.DepreSumParam;

public class DepreSplitSetupInvalidOp extends AbstractDepreSplitSetUpOpPlugin {
	

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// These fields are loaded for the steps below: the before-transaction step reads the org
		// and depreuse ids and writes endperiod, and the summary refresh reads org, depreuse,
		// endperiod and realcard ids.
		e.getFieldKeys().add("org");
		e.getFieldKeys().add("depreuse");
		e.getFieldKeys().add(Fa.id("depreuse"));
		e.getFieldKeys().add("beginperiod");
		e.getFieldKeys().add(Fa.id("beginperiod"));
		e.getFieldKeys().add("endperiod");
		e.getFieldKeys().add("realcard");
		e.getFieldKeys().add("realcard.masterid");
		e.getFieldKeys().add("createtime");
		e.getFieldKeys().add("modifytime");
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// Adds the period, later-setup and voucher checks in DepreSplitSetupInvalidValidator to
		// this operation.
		e.addValidator(new DepreSplitSetupInvalidValidator());
	}

	/**
	 * 
	 * 补全结束期间字段信息 ;
	 *	
	 */
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		
		// Books are cached by the key org_depreuse, so each book is loaded once per operation. For
		// example, three setups for org 1 and use 2 share the key "1_2" and cause a single load.
		Map<String,DynamicObject> orgBookMap = new HashMap<>(4);
		for (DynamicObject dataEntity : e.getDataEntities()) {
	        long orgId = dataEntity.getLong(Fa.id("org"));
	        long depreUseId = dataEntity.getLong(Fa.id("depreuse"));
	        String orgKey = orgId + "_" + depreUseId;
	        DynamicObject bookInfo = null;
	        if(orgBookMap.containsKey(orgKey)) {
	        	bookInfo = orgBookMap.get(orgKey);
	        }else {
	        	bookInfo = BusinessDataServiceHelper.loadSingleFromCache("fa_assetbook", new QFilter[] {
						new QFilter("org", "=", orgId),
						new QFilter("depreuse", "=", depreUseId)
				});
	        	orgBookMap.put(orgKey, bookInfo);
	        }
	        // The setup's end period becomes the book's current period. The validator has already
	        // required that period to be later than the begin period.
	        dataEntity.set("endperiod", bookInfo.get("curperiod"));
	    }
	}
	/**执行事物后，刷新汇总数据**/
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		// Saves the entities, including the end period set before the transaction, before the
		// summaries are rebuilt from them.
		SaveServiceHelper.save(e.getDataEntities());
		DynamicObject[] datas = e.getDataEntities();
		// Card ids are collected per DepreSumParam. Two setups merge into one group only as far as
		// DepreSumParam's equals and hashCode treat their org, use and period as equal.
		Map<DepreSumParam, Set<Long>> allparams = new HashMap<>(datas.length);
		for(DynamicObject data : datas){
			Long orgId = data.getLong("org.id");
			// Only orgs whose closeMQdepre2syn parameter reads true are collected here. Setups of
			// other orgs get no summary refresh in this method.
			if(FaBillParamUtils.getBooleanValueV2(orgId,null,null,"closeMQdepre2syn")){
				DepreSumParam param = new DepreSumParam();
				param.setOrgid(orgId);
				param.setDepreuseid(data.getLong("depreuse.id"));
				param.setPeriodid(data.getLong("endperiod.id"));
				// Gets or creates the card set for this key. Putting it back every time is
				// harmless when the set already exists.
				Set<Long> realcardcol = allparams.get(param)!=null?allparams.get(param):new HashSet<>();
				realcardcol.add(data.getLong("realcard_id"));
				allparams.put(param, realcardcol);
			}
		}
		Iterator<Map.Entry<DepreSumParam, Set<Long>>> iterator = allparams.entrySet().iterator();
		while(iterator.hasNext()){
			Map.Entry<DepreSumParam, Set<Long>> next = iterator.next();
			//更新汇总数据 - 按组织、资产账簿、期间来更新
			DepreSumParam param = next.getKey();
			Set<Long> cardIds = next.getValue();
			// Each org, use and end-period group is refreshed once, with all of its card ids
			// passed together.
			new DepreSplitSum().updateDepreSplit4SetUp(param.getOrgid(),param.getDepreuseid(),param.getPeriodid(), 99999999999L,true,cardIds);
		}
		
		String entityName = super.billEntityType.getName();
		// The change record is written under this operation's entity name, with "invalid" as the
		// action.
		CardChgRecordUtils.cardChgRecord4SetupAudit(entityName, "invalid", e.getDataEntities());
		
		//推送卡片mq
		FaSendMqUtils.sendCardMq(datas, FaMqBusyEnum.SETUP, "invalid");
		
	}

}
