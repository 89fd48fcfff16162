/*
 * Maps one freeze record source: the shared field mapping plus the field holding the freeze type.
 * The data service sums type freeze into freeze credit and type unfreeze into freeze debit.
 */
package kd.tmc.fcs.business.opservice.billbalance.config;

import kd.bos.orm.query.QFilter;

/**
 * 冻结字段映射：冻结类型字段的值 freeze 冻结金额，unfreeze 解冻。
 */
public class FreezeMapConfig extends BaseMapConfig {

	// 冻结类型字段
	private String freezeTypeProp;

	public static FreezeMapConfig build(String entity, String srcBillProp, String bizDateProp, String amountProp,
			String freezeTypeProp, QFilter filter) {
		FreezeMapConfig config = new FreezeMapConfig();
		config.init(entity, srcBillProp, bizDateProp, amountProp, filter);
		config.freezeTypeProp = freezeTypeProp;
		return config;
	}

	public FreezeMapConfig setDestBillProp(String destBillProp) {
		this.destBillProp = destBillProp;
		return this;
	}

	public String getFreezeTypeProp() {
		return freezeTypeProp;
	}
}
