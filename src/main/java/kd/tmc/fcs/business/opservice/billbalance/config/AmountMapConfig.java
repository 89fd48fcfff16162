/*
 * Maps one amount record source for the balance: the shared field mapping plus a loan sign that
 * picks the credit or debit column. It is created through build. setDestBillProp optionally
 * matches records on a bill field other than the bill ID and returns the same object for chaining.
 */
package kd.tmc.fcs.business.opservice.billbalance.config;

import kd.bos.orm.query.QFilter;

/**
 * 金额字段映射：借贷方向 credit 增加余额，debit 减少余额。
 */
public class AmountMapConfig extends BaseMapConfig {

	// 借贷方向
	private String loanSign;

	public static AmountMapConfig build(String entity, String srcBillProp, String bizDateProp, String amountProp,
			String loanSign, QFilter filter) {
		AmountMapConfig config = new AmountMapConfig();
		config.init(entity, srcBillProp, bizDateProp, amountProp, filter);
		config.loanSign = loanSign;
		return config;
	}

	public AmountMapConfig setDestBillProp(String destBillProp) {
		this.destBillProp = destBillProp;
		return this;
	}

	/**
	 * BillDimDataService treats only "credit" as credit; any other value, null included, goes to
	 * debit.
	 */
	public String getLoanSign() {
		return loanSign;
	}
}
