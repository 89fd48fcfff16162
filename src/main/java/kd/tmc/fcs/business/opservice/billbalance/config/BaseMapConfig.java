/*
 * Holds the field mapping shared by amount and freeze record sources. Subclasses fill it through
 * init in their build methods. destBillProp is protected so each subclass's setDestBillProp can
 * set it; it stays null until then, and the data service then matches records on the bill ID.
 */
package kd.tmc.fcs.business.opservice.billbalance.config;

import kd.bos.orm.query.QFilter;

/**
 * 金额和冻结字段映射的公共部分：记录实体、指向单据的字段、业务日期、金额和过滤条件。
 */
public abstract class BaseMapConfig {

	// 记录实体标识
	private String entity;
	// 记录上指向单据的字段
	private String srcBillProp;
	// 与之匹配的单据字段，为空时取单据ID
	protected String destBillProp;
	// 业务日期字段
	private String bizDateProp;
	// 金额字段
	private String amountProp;
	// 过滤条件
	private QFilter filter;

	protected void init(String entity, String srcBillProp, String bizDateProp, String amountProp, QFilter filter) {
		this.entity = entity;
		this.srcBillProp = srcBillProp;
		this.bizDateProp = bizDateProp;
		this.amountProp = amountProp;
		this.filter = filter;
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

	/**
	 * When this is null, only the bill values and date bounds limit the records.
	 */
	public QFilter getFilter() {
		return filter;
	}
}
