package kd.tmc.fcs.business.opservice.billbalance.config;

import kd.bos.orm.query.QFilter;

/**
 * 金额字段映射：金额实体上指向单据的字段、业务日期、金额和借贷方向（credit 增加余额，debit 减少余额）。
 */
public class AmountMapConfig {

	// 金额实体标识
	private String entity;
	// 金额实体上指向单据的字段
	private String srcBillProp;
	// 与之匹配的单据字段，为空时取单据ID
	private String destBillProp;
	// 业务日期字段
	private String bizDateProp;
	// 金额字段
	private String amountProp;
	// 借贷方向
	private String loanSign;
	// 过滤条件
	private QFilter filter;

	public static AmountMapConfig build(String entity, String srcBillProp, String bizDateProp, String amountProp,
			String loanSign, QFilter filter) {
		AmountMapConfig config = new AmountMapConfig();
		config.entity = entity;
		config.srcBillProp = srcBillProp;
		config.bizDateProp = bizDateProp;
		config.amountProp = amountProp;
		config.loanSign = loanSign;
		config.filter = filter;
		return config;
	}

	public AmountMapConfig setDestBillProp(String destBillProp) {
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

	public String getLoanSign() {
		return loanSign;
	}

	public QFilter getFilter() {
		return filter;
	}
}
