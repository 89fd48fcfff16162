/*
 * Holds the field names on an account-balance or bill-balance entity. Most default from
 * BillBalanceMapEnum; the end-date and freeze-balance fields start null. getQueryProps builds the
 * smaller list of fields used to compute balances, and getAllQueryProps extends that list with the
 * last-balance, credit, debit and optional end-date fields. Setters return this so a config can be
 * filled in one chain. dimenProps maps bill header fields to balance dimension fields and is
 * handed out as the live map.
 */
package kd.tmc.fcs.business.opservice.billbalance.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.enums.BillBalanceMapEnum;

/**
 * 账户余额和单据余额数据存储映射关系信息。<br>
 * 
 * 存放账户余额明细和单据余额明细实体中字段映射关系，用于查询余额参与计算和返回时使用。<br> 
 * 数据库表一般有对应的字段，维度维护在Map对象中。<br>
 * 冻结余额可能没有，其他都会有。<br>
 * 
 */
public class BalanceMapConfig {

	// 单据ID
	private String billIdProp = BillBalanceMapEnum.ID.getDefValue();
	// 业务组织
	private String orgProp = BillBalanceMapEnum.ORG.getDefValue();
	// 币别
	private String currencyProp = BillBalanceMapEnum.CURRENCY.getDefValue();
	// 业务日期
	private String bizDateProp = BillBalanceMapEnum.BIZDATE.getDefValue();
	// 结束日期，只有账户余额配置
	private String endDateProp;
	// 金额或可用金额，与本币金额互为补充
	private String amountProp = BillBalanceMapEnum.AMOUNT.getDefValue();
	// 借方本币金额
	private String debitAmountProp = BillBalanceMapEnum.DEBITAMOUNT.getDefValue();
	// 贷方本币金额
	private String creditAmountProp = BillBalanceMapEnum.CREDITAMOUNT.getDefValue();
	// 当前月余额
	private String lstBalanceProp = BillBalanceMapEnum.LSTBALANCE.getDefValue();
	// 当前有效余额
	private String valiBalanceProp = BillBalanceMapEnum.VALIBALANCE.getDefValue();
	// 当前冻结余额
	private String freezeBalanceProp = null;
	// 维度设置，持有方 -> 维度。例如：<"applicant", "applicant"> 。
	private final Map<String, String> dimenProps = new HashMap<>(8);
	
	/**
	 * 添加单据上的维度跟余额上维度的关系。
	 * @param dimProp 单据表头上字段。
	 * @param balProp 账户余额/单据余额上字段。
	 */
	public void addDimenProp(String dimProp, String balProp){
		// A repeated dimProp replaces its earlier balance field, so each bill field maps to at
		// most one balance field.
		dimenProps.put(dimProp, balProp);
	}

	private List<String> getCommonProps() {
		// Arrays.asList returns a fixed-size list, so callers must copy it before appending.
		return Arrays.asList(billIdProp, orgProp, currencyProp, bizDateProp, amountProp, valiBalanceProp);
	}
	// 查询余额用到的字段，有些字段不同时满足即不能参与计算，减少数据库字段。
	public List<String> getQueryProps(){
		// Copied into an ArrayList because appending to the fixed-size list from getCommonProps
		// would throw UnsupportedOperationException.
		List<String> props = new ArrayList<>(getCommonProps());
		if(this.isCalcFreezeBalance()){
			// With no freeze field set the list has the six common fields; with one set it has
			// seven.
			props.add(freezeBalanceProp);
		}
		return props;
	}
	// 所有查询字段
	public List<String> getAllQueryProps(){
		// getQueryProps builds a new list on every call, so appending here never changes what
		// later calls to getQueryProps return. For example, with no freeze or end-date field the
		// result has 6 + 3 = 9 names, and with both set it has 11.
		List<String> queryProps = getQueryProps();
		queryProps.add(lstBalanceProp);
		queryProps.add(creditAmountProp);
		queryProps.add(debitAmountProp);
		if(EmptyUtil.isNoEmpty(endDateProp)){
			queryProps.add(endDateProp);
		}
		return queryProps;
	}
	
	// 是否需要计算冻结余额
	public boolean isCalcFreezeBalance() {
		// Freeze handling is switched on only by a non-empty field name, so leaving
		// freezeBalanceProp null or empty drops it from both calculation and query.
		return EmptyUtil.isNoEmpty(freezeBalanceProp);
	}
	
	public String getBillIdProp() {
		return billIdProp;
	}

	public BalanceMapConfig setBillIdProp(String billIdProp) {
		this.billIdProp = billIdProp;
		return this;
	}

	public String getOrgProp() {
		return orgProp;
	}

	public BalanceMapConfig setOrgProp(String orgProp) {
		this.orgProp = orgProp;
		return this;
	}

	public String getCurrencyProp() {
		return currencyProp;
	}

	public BalanceMapConfig setCurrencyProp(String currencyProp) {
		this.currencyProp = currencyProp;
		return this;
	}

	public String getBizDateProp() {
		return bizDateProp;
	}

	public BalanceMapConfig setBizDateProp(String bizDateProp) {
		this.bizDateProp = bizDateProp;
		return this;
	}

	public String getEndDateProp() {
		return endDateProp;
	}

	public BalanceMapConfig setEndDateProp(String endDateProp) {
		this.endDateProp = endDateProp;
		return this;
	}

	public String getAmountProp() {
		return amountProp;
	}

	public BalanceMapConfig setAmountProp(String amountProp) {
		this.amountProp = amountProp;
		return this;
	}

	public String getDebitAmountProp() {
		return debitAmountProp;
	}

	public BalanceMapConfig setDebitAmountProp(String debitAmountProp) {
		this.debitAmountProp = debitAmountProp;
		return this;
	}

	public String getCreditAmountProp() {
		return creditAmountProp;
	}

	public BalanceMapConfig setCreditAmountProp(String creditAmountProp) {
		this.creditAmountProp = creditAmountProp;
		return this;
	}

	public String getLstBalanceProp() {
		return lstBalanceProp;
	}

	public BalanceMapConfig setLstBalanceProp(String lstBalanceProp) {
		this.lstBalanceProp = lstBalanceProp;
		return this;
	}

	public String getValiBalanceProp() {
		return valiBalanceProp;
	}

	public BalanceMapConfig setValiBalanceProp(String valiBalanceProp) {
		this.valiBalanceProp = valiBalanceProp;
		return this;
	}

	public String getFreezeBalanceProp() {
		return freezeBalanceProp;
	}

	public BalanceMapConfig setFreezeBalanceProp(String freezeBalanceProp) {
		this.freezeBalanceProp = freezeBalanceProp;
		return this;
	}


	public Map<String, String> getDimenProps() {
		// Returns the live map, so entries a caller adds or removes change this config.
		return dimenProps;
	}
	
}
