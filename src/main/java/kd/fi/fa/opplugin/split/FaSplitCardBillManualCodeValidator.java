/*
 * Validates the manual card codes entered on split-after rows, and checks nothing when tax-law
 * depreciation is on. For each bill, checkCode reads the manual-code flag. When the flag is off,
 * any card number, asset code or barcode typed on a row that does not reuse the source card is an
 * error. When it is on, card numbers and asset codes must be filled, and these and barcodes must
 * not repeat among the rows. Codes gathered by that check are, on the save operation only, looked
 * up among existing cards, and any hits are reported together.
 */
package kd.fi.fa.opplugin.split;

import java.util.HashSet;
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
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.common.util.Fa;

public class FaSplitCardBillManualCodeValidator extends AbstractValidator {
    	
	@Override
	public void validate() {
		// 判断是否开启税法单独折旧
		Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Busy(super.dataEntities);
		// The switch is read once for all entities, so when it is on every bill in the batch skips
		// all checks.
		if (isTaxDepre) {
			return;
		}
		for (ExtendedDataEntity dataEntity : dataEntities) {
			// 存储不能重复的数据用于后续校验
			Set<String> cardBillNos = new HashSet<>(dataEntities.length);
			Set<String> cardNumbers = new HashSet<>(dataEntities.length);
			Set<String> cardBarCodes = new HashSet<>(dataEntities.length);
			// 非空性校验和重复性校验
			checkCode(dataEntity, cardBillNos, cardNumbers, cardBarCodes);
			// 唯一性校验
			if ("save".equals(getOperateType())) {
				// The database lookups run only for save and only when the manual-code check
				// collected codes; with manual code off the sets stay empty and nothing is
				// queried.
				if (!cardBillNos.isEmpty()) {
					// Card numbers are matched within the bill's organisation only, while asset
					// codes and barcodes below are matched across all organisations.
					long orgId = dataEntity.getDataEntity().getLong(Fa.id("org"));
					DynamicObjectCollection existsBillNos = QueryServiceHelper.query("fa_card_real",
                            "billno",
                            new QFilter[] {
                            		new QFilter("billno", "in", cardBillNos),
                                    new QFilter("org", "=", orgId),
                    });
					// Collecting into a set removes repeated hits, and joining with the
					// enumeration comma gives, e.g., A01、A02; an empty result means no clash and
					// no message.
					String billNo = String.join("、", existsBillNos.stream().map(v -> v.getString("billno")).collect(Collectors.toSet()));
					if (billNo.length() != 0) {
						this.addErrorMessage(dataEntity,
								String.format(
										ResManager.loadKDString("开启手工编码后，以下卡片编号已经存在：%s。",
												"FaSplitCardBillManualCodeValidator_0",
												"fi-fa-opplugin",
												new Object[0]),
								billNo));
					}
				}
				if (!cardNumbers.isEmpty()) {
					DynamicObjectCollection existsNumbers = QueryServiceHelper.query("fa_card_real",
                            "number",
                            new QFilter[] {
                            		new QFilter("number", "in", cardNumbers),
                    });
					String number = String.join("、", existsNumbers.stream().map(v -> v.getString("number")).collect(Collectors.toSet()));
					if (number.length() != 0) {
						this.addErrorMessage(dataEntity,
								String.format(
										ResManager.loadKDString("开启手工编码后，以下资产编码已经存在：%s。",
												"FaSplitCardBillManualCodeValidator_1",
												"fi-fa-opplugin",
												new Object[0]),
								number));
					}
				}
				if (!cardBarCodes.isEmpty()) {
					DynamicObjectCollection existsBarCodes = QueryServiceHelper.query("fa_card_real",
                            "barcode",
                            new QFilter[] {
                            		new QFilter("barcode", "in", cardBarCodes),
                    });
					String barcode = String.join("、", existsBarCodes.stream().map(v -> v.getString("barcode")).collect(Collectors.toSet()));
					if (barcode.length() != 0) {
						this.addErrorMessage(dataEntity,
								String.format(
										ResManager.loadKDString("开启手工编码后，以下条形码已经存在：%s。",
												"FaSplitCardBillManualCodeValidator_2",
												"fi-fa-opplugin",
												new Object[0]),
								barcode));
					}
				}
			}
		}
	}

	private void checkCode(ExtendedDataEntity dataEntity, Set<String> cardBillNos, Set<String> cardNumbers, Set<String> cardBarCodes) {
		DynamicObject splitBill = dataEntity.getDataEntity();
		boolean isManualCode = splitBill.getBoolean("ismanualcode");
		if (isManualCode) {
			checkOpenManualCode(dataEntity,splitBill, cardBillNos, cardNumbers, cardBarCodes);
		} else {
			checkCloseManualCode(dataEntity, splitBill);
		}
	}

	/**
	 * 关闭手工编码时的校验
	 */
	private void checkCloseManualCode(ExtendedDataEntity dataEntity, DynamicObject splitBill) {
		// A null result means there are no split-after rows to check, so nothing is reported.
		DynamicObjectCollection aftSplitEntry = getAftSplitEntry(splitBill);
		if (aftSplitEntry == null) {
			return;
		}
		int index = 0;
		for (DynamicObject aftSplit : aftSplitEntry) {
			// The index is counted before the skip, so messages use the row's position in the
			// entry, counting reused rows too.
			index++;
			// 获取分录中的标记字段
			boolean isSourceCard = aftSplit.getBoolean("issourcecard");
			// 判断是否是沿用
			if(isSourceCard) {
				// A row that keeps the source card keeps its codes, so filled codes on it are
				// allowed.
				continue;
			}
			String cardBillNo = aftSplit.getString("aft_cardbillno");
			if (StringUtils.isNotBlank(cardBillNo)) {
				this.addErrorMessage(dataEntity,
						String.format(
								ResManager.loadKDString("拆分单未开启手工编码，拆分后分录第 %s 行卡片编号不允许录入。",
										"FaSplitCardBillManualCodeValidator_3",
										"fi-fa-opplugin",
										new Object[0]),
								index));
			}
			String cardNumber = aftSplit.getString("aft_cardnumber");
			if (StringUtils.isNotBlank(cardNumber)) {
				this.addErrorMessage(dataEntity,
						String.format(
								ResManager.loadKDString("拆分单未开启手工编码，拆分后分录第 %s 行资产编码不允许录入。",
										"FaSplitCardBillManualCodeValidator_4",
										"fi-fa-opplugin",
										new Object[0]),
								index));
			}
			String cardBarCode = aftSplit.getString("aft_barcode");
			if (StringUtils.isNotBlank(cardBarCode)) {
				this.addErrorMessage(dataEntity,
						String.format(
								ResManager.loadKDString("拆分单未开启手工编码，拆分后分录第 %s 行条形码不允许录入。",
										"FaSplitCardBillManualCodeValidator_5",
										"fi-fa-opplugin",
										new Object[0]),
								index));
			}
		}
	}

	/**
	 * 开启手工编码时的校验
	 */
	private void checkOpenManualCode(ExtendedDataEntity dataEntity, DynamicObject splitBill,
			Set<String> cardBillNos, Set<String> cardNumbers, Set<String> cardBarCodes) {
		DynamicObjectCollection aftSplitEntry = getAftSplitEntry(splitBill);
		if (aftSplitEntry == null) {
			return;
		}
		int index = 0;
		// These hold the first row's values when it keeps the source card, which each later row is
		// compared with in addition to the sets; a first row that is a new card is checked like
		// any other row.
		String billNo = "";
		String number = "";
		String barCode = "";
		for (DynamicObject aftSplit : aftSplitEntry) {
			index++;
			boolean isSourceCard = aftSplit.getBoolean("issourcecard");
			String cardBillNo = aftSplit.getString("aft_cardbillno");
			// 卡片编号存在空值、重复校验
			if (index == 1 && isSourceCard && cardBillNo != null) {
				billNo = cardBillNo;
			} else {
				if (StringUtils.isBlank(cardBillNo)) {
					this.addErrorMessage(dataEntity,
							String.format(
									ResManager.loadKDString("拆分单已开启手工编码，拆分后分录第 %s 行卡片编号不允许为空。",
											"FaSplitCardBillManualCodeValidator_6",
											"fi-fa-opplugin",
											new Object[0]),
									index));
				}
				else if (billNo.equals(cardBillNo) || !cardBillNos.add(cardBillNo)) {
					// A value equal to the first row's, or one already added by an earlier row, is
					// a duplicate; add returns false the second time a value is seen, so rows 2
					// and 3 both holding C05 report row 3.
					this.addErrorMessage(dataEntity,
							String.format(
									ResManager.loadKDString("拆分后分录第 %1$s 行，卡片编号重复：%2$s。",
											"FaSplitCardBillManualCodeValidator_7",
											"fi-fa-opplugin",
											new Object[0]),
									index, cardBillNo));
				}
			}
			
			String cardNumber = aftSplit.getString("aft_cardnumber");
			// 资产编码存在空值、重复校验
			if (index == 1 && isSourceCard && cardNumber != null) {
				number = cardNumber;
			} else {
				if (StringUtils.isBlank(cardNumber)) {
					this.addErrorMessage(dataEntity,
							String.format(
									ResManager.loadKDString("拆分单已开启手工编码，拆分后分录第 %s 行资产编码不允许为空。",
											"FaSplitCardBillManualCodeValidator_8",
											"fi-fa-opplugin",
											new Object[0]),
									index));
				}
				else if (number.equals(cardNumber)|| !cardNumbers.add(cardNumber)) {
					this.addErrorMessage(dataEntity,
							String.format(
									ResManager.loadKDString("拆分后分录第 %1$s 行，资产编码重复：%2$s。",
											"FaSplitCardBillManualCodeValidator_9",
											"fi-fa-opplugin",
											new Object[0]),
									index, cardNumber));
				}
			}
			
			String cardBarCode = aftSplit.getString("aft_barcode");
			// 条形码重复校验
			if (index == 1 && isSourceCard && cardBarCode != null) {
				barCode = cardBarCode;
			} else {
				// Barcodes may be blank, so blank values are neither reported nor added to the
				// set. Only filled values are compared with the first row and with earlier rows,
				// and the short-circuit keeps a value that matches the first row out of the set.
				if (barCode.equals(cardBarCode) && StringUtils.isNotBlank(cardBarCode)
						|| (StringUtils.isNotBlank(cardBarCode))
						&& !cardBarCodes.add(cardBarCode)) {
					this.addErrorMessage(dataEntity,
							String.format(
									ResManager.loadKDString("拆分后分录第 %1$s 行，条形码重复：%2$s。",
											"FaSplitCardBillManualCodeValidator_10",
											"fi-fa-opplugin",
											new Object[0]),
									index, cardBarCode));
				}
			}
		}
	}

	// 获取拆分后分录
	private DynamicObjectCollection getAftSplitEntry(DynamicObject splitBill) {
		DynamicObjectCollection befSplitEntry = splitBill.getDynamicObjectCollection("assetsplitentry");
		if (befSplitEntry == null || befSplitEntry.isEmpty()) {
			return null;
		}
		// Only the rows under the first split-before row are returned, so rows under later
		// split-before rows do not take part in these checks.
		DynamicObject befSplit = befSplitEntry.get(0);
		DynamicObjectCollection aftSplitEntry = befSplit.getDynamicObjectCollection("subassetsplitentry");
		if (aftSplitEntry == null || aftSplitEntry.isEmpty()) {
			return null;
		}
		return aftSplitEntry;
	}
}
