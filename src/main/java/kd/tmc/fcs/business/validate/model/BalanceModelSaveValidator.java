/*
 * Checks each entry row of a balance model before save and records one error per missing field,
 * numbering rows from 1, without stopping at the first problem. Rows whose calbill has model type
 * BillFormModel need calaccount and calcurrency. When the entity type is fcs_balancemodel, a
 * filled linkapp needs linkaccount and linkappname; otherwise a calbill numbered am_strategy needs
 * calcount. Every row also needs calbill unless custom is set, and custom rows need microservice.
 */
package kd.tmc.fcs.business.validate.model;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 余额模型保存校验器
 */
public class BalanceModelSaveValidator extends AbstractTmcBizOppValidator {

	/**
	 * Adds the entry collection to the parent's field list so validate can read row fields from
	 * the loaded entity.
	 */
	@Override
	public List<String> getSelector() {
		List<String> selectors = super.getSelector();
		selectors.add("entry");
		return selectors;
	}

	public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
		for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entry");
			// The index i becomes the 1-based row number in each message, so row 0 is reported as
			// 第1行.
			for(int i = 0 ; i < entrys.size() ; i++ ) {
				DynamicObject entry = entrys.get(i);
				DynamicObject calBill = entry.getDynamicObject("calbill");
				if (EmptyUtil.isNoEmpty(calBill)){
					String modelType = calBill.getString("modeltype");
					// Only a bill-form model is held to the account and currency rule; other model
					// types skip both checks.
					boolean isBill = "BillFormModel".equals(modelType);
					if(isBill) {
						String calAccount = entry.getString("calaccount");
						if(EmptyUtil.isEmpty(calAccount)) {
							this.addErrorMessage(extendedDataEntity,
									ResManager.loadKDString("第%s行:参与计算单据（或基础资料）是单据,必须维护【参与计算的银行账户名称】。",
											"BalanceModelSaveValidator_0", "tmc-fcs-business", (i + 1)));
						}
						String calCurrency = entry.getString("calcurrency");
						if(EmptyUtil.isEmpty(calCurrency)){
							this.addErrorMessage(extendedDataEntity,
									ResManager.loadKDString("第%s行:参与计算单据（或基础资料）是单据,必须维护【参与计算的币种】。",
											"BalanceModelSaveValidator_1", "tmc-fcs-business", (i + 1)));
						}
					}
				}

				// The entity type name chooses between the linked-application checks and the
				// am_strategy count check, so a row gets at most one of the two.
				String name = dataEntity.getDataEntityType().getName();
				if("fcs_balancemodel".equals(name)) {

					DynamicObject linkApp = entry.getDynamicObject("linkapp");
					if (EmptyUtil.isNoEmpty(linkApp)){
						String linkAccount = entry.getString("linkaccount");
						if(EmptyUtil.isEmpty(linkAccount)) {
							this.addErrorMessage(extendedDataEntity,
									ResManager.loadKDString("第%s行:关联应用（或基础资料）不为空,必须维护【适用账户与关联应用关系】。",
											"BalanceModelSaveValidator_2", "tmc-fcs-business", (i + 1)));
						}
						String linkAppName = entry.getString("linkappname");
						if(EmptyUtil.isEmpty(linkAppName)) {
							this.addErrorMessage(extendedDataEntity,
									ResManager.loadKDString("第%s行:关联应用（或基础资料）不为空,必须维护【关联应用-关联属性】。",
											"BalanceModelSaveValidator_3", "tmc-fcs-business", (i + 1)));
						}
					}

				} else if (EmptyUtil.isNoEmpty(calBill)) {

					String number = calBill.getString("number");
					if ("am_strategy".equals(number) && EmptyUtil.isEmpty(entry.getString("calcount"))) {
						this.addErrorMessage(extendedDataEntity,
								ResManager.loadKDString("第%s行:请维护【参与计算的笔数字段】。",
										"BalanceModelSaveValidator_6", "tmc-fcs-business", (i + 1)));
					}

				}
				// These two checks are exclusive: a non-custom row must name calbill, while a
				// custom row must name microservice and may leave calbill empty.
				boolean isCustom = entry.getBoolean("custom");
				if(!isCustom && EmptyUtil.isEmpty(calBill)) {
					this.addErrorMessage(extendedDataEntity,
							ResManager.loadKDString("第%s行:请维护【参与计算单据（或基础资料）】。",
									"BalanceModelSaveValidator_4", "tmc-fcs-business", (i + 1)));
				}
				if(isCustom && EmptyUtil.isEmpty(entry.getString("microservice"))) {
					this.addErrorMessage(extendedDataEntity,
							ResManager.loadKDString("第%s行:请维护【微服务】信息。",
									"BalanceModelSaveValidator_5", "tmc-fcs-business", (i + 1)));
				}
			}
		}
	}

}
