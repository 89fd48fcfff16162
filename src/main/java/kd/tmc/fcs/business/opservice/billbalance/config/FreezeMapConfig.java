package kd.tmc.fcs.business.opservice.billbalance.config;

import kd.bos.orm.query.QFilter;

/**
 * 冻结字段映射：冻结实体上指向单据的字段、业务日期、金额和冻结类型字段（值 freeze 冻结，unfreeze 解冻）。
 */
public class FreezeMapConfig {

	// 冻结实体标识
	private String entity;
	// 冻结实体上指向单据的字段
	private String srcBillProp;
	// 与之匹配的单据字段，为空时取单据ID
	private String destBillProp;
	// 业务日期字段
	private String bizDateProp;
	// 金额字段
	private String amountProp;
	// 冻结类型字段
	private String freezeTypeProp;
	// 过滤条件
	private QFilter filter;

	public static FreezeMapConfig build(String entity, String srcBillProp, String bizDateProp, String amountProp,
			String freezeTypeProp, QFilter filter) {
		FreezeMapConfig config = new FreezeMapConfig();
		config.entity = entity;
		config.srcBillProp = srcBillProp;
		config.bizDateProp = bizDateProp;
		config.amountProp = amountProp;
		config.freezeTypeProp = freezeTypeProp;
		config.filter = filter;
		return config;
	}

	public FreezeMapConfig setDestBillProp(String destBillProp) {
		this.destBillProp = destBillProp;
		return this;
	}

	public String getEntity() {
		return entity;
	}

	public String getSrcBillProp() {
		return srcBillProp;
	}

	public String getDestBillProp() {
		return destBillProp;
	}

	public String getBizDateProp() {
		return bizDateProp;
	}

	public String getAmountProp() {
		return amountProp;
	}

	public String getFreezeTypeProp() {
		return freezeTypeProp;
	}

	public QFilter getFilter() {
		return filter;
	}
}
