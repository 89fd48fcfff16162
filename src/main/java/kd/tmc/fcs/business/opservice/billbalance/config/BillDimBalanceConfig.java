/*
 * Describes how one bill entity posts into a balance entity: header fields for id, org, currency
 * and dates, an optional QFilter, the balance level to create (CreateBalCycleEnum.AMOUNT by
 * default), ordered dimension fields, and lists of amount, opening-amount and freeze mappings. An
 * instance is created by build() and then filled through chained setters and add methods, which
 * append to lists the instance owns. The getters hand those same lists out. The instance also owns
 * one BalanceMapConfig for the balance-side field names. isInnerAccountBalance and containProp
 * both read billBalEntity, so that field must be set before they are called.
 */
package kd.tmc.fcs.business.opservice.billbalance.config;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.enums.CreateBalCycleEnum;

/**
 * 单据维度配置信息。
 * 
 * 配置具体单据跟维度关系信息，包括：单据上字段跟账户余额字段映射关系。
 * 
 * 
 */
public class BillDimBalanceConfig {
	
	/**
	 * Compared case-insensitively in isInnerAccountBalance to choose between the standard
	 * account-balance flow and custom handling.
	 */
	private static final String IFM_ACCOUNTBALANCE = "ifm_accountbalance";
	// 单据实体标识
	private String billEntity;
	// 账户余额实体标识。特殊处理：账户本身配置（不一定为余额）
	private String billBalEntity;
	// 单据头字段映射，下面定义标准字段映射，直接使用即可
	// 单据ID
	private String billIdProp = "id";
	// 组织
	private String orgProp = "org";
	// 币别
	private String currencyProp = "currency";
	// 开始日期
	private String startDateProp;
	// 结束日期
	private String endDateProp;
	// 过滤规则
	private QFilter condition;
	// 创建几级余额，默认创建到金额账户级
	private String createBalCycle = CreateBalCycleEnum.AMOUNT.getValue();
	
	// 单据上跟余额相关维度字段配置，包含：现金/预算/非预算账户（实体属性值标识相同）和 组织bd_person，必须先排序，非预算->预算->组织（人员）->银行->其他。
	// prop: 实体上字段标识，区别账户。如果没有账户默认使用程序找到的账户。
	private List<String> dimenProps = new ArrayList<>(8);
	// 金额字段标识配置。用于生成账户过账明细。
	private List<AmountMapConfig> amountEntry = new ArrayList<>(8);
	// 期初余额金额字段标识配置。用于期初余额单按照余额方向过账使用。
	private List<AmountMapConfig> initAmountEntry = new ArrayList<>(8);
	// 冻结信息。用于生成账户冻结明细。
	private List<FreezeMapConfig> freezeEntry = new ArrayList<>(8);
	// 账户余额上字段标识。用于账户余额追加字段使用。
	private final BalanceMapConfig balanceMapConfig = new BalanceMapConfig();

	/**
	 * 添加余额类型，以及对应单据上字段信息。
	 */
	public void addAmountEntry(AmountMapConfig amountInfo){
		// Entries are appended in call order without a null check or de-duplication.
		amountEntry.add(amountInfo);
	}
	
	public void addInitAmountEntry(AmountMapConfig amountInfo){
		// Kept apart from amountEntry so that opening-balance bills can post by balance direction
		// without mixing with ordinary postings.
		initAmountEntry.add(amountInfo);
	}

	public void addFreezeAmountEntry(FreezeMapConfig freezeInfo) {
		freezeEntry.add(freezeInfo);
	}
	
	/**
	 * 是否包含该字段，用于校验追加字段是否需要追加额外信息。当前考虑校验追加字段是否存在。
	 * @param propName 追加字段
	 */
	public boolean containProp(String propName){
		// Checks the metadata of the balance entity, not the bill entity, so propName must be a
		// key in that entity's getAllFields map.
		return EntityMetadataCache.getDataEntityType(this.getBillBalEntity()).getAllFields().containsKey(propName);
	}

	/**
	 * 添加维度字段
	 * <p>用于前端处理占用返回单据维度数据，返回账户余额维度配置，这里配置主要是为了前端单据上取值时。
	 * @param prop 字段标识。
	 */
	public void addDimenProp(String prop){
		// Null or empty names are skipped, but duplicates are not, so adding the same field twice
		// lists it twice in the order-sensitive list.
		if(EmptyUtil.isNoEmpty(prop)){
			dimenProps.add(prop);
		}
	}
	
	/**
	 * 是否为账户余额单，用于区分走标准账户余额流程，还是走个性化处理。
	 */
	public boolean isInnerAccountBalance(){
		// The constant is on the left of the comparison, so a null billBalEntity gives false
		// instead of throwing.
		return IFM_ACCOUNTBALANCE.equalsIgnoreCase(billBalEntity);
	}
	///////////////////////////////////构造方法///////////////////////////////////
	public static BillDimBalanceConfig build(String billEntity, String billBalEntity, QFilter condition){
		// Only these three values are set here; billIdProp, orgProp and currencyProp keep "id",
		// "org" and "currency", and the balance level stays at AMOUNT.
		return new BillDimBalanceConfig().setBillEntity(billEntity).setBillBalEntity(billBalEntity).setCondition(condition);
	}
		
	
	///////////////////////////////////get set方法///////////////////////////////////
	public String getBillEntity() {
		return billEntity;
	}

	public BillDimBalanceConfig setBillEntity(String billEntity) {
		this.billEntity = billEntity;
		return this;
	}

	public String getBillBalEntity() {
		return billBalEntity;
	}

	public BillDimBalanceConfig setBillBalEntity(String billBalEntity) {
		this.billBalEntity = billBalEntity;
		return this;
	}

	public String getBillIdProp() {
		return billIdProp;
	}

	public BillDimBalanceConfig setBillIdProp(String billIdProp) {
		this.billIdProp = billIdProp;
		return this;
	}

	public String getOrgProp() {
		return orgProp;
	}

	public BillDimBalanceConfig setOrgProp(String orgProp) {
		this.orgProp = orgProp;
		return this;
	}

	public String getCurrencyProp() {
		return currencyProp;
	}

	public BillDimBalanceConfig setCurrencyProp(String currencyProp) {
		this.currencyProp = currencyProp;
		return this;
	}
	
	public String getStartDateProp() {
		return startDateProp;
	}

	public BillDimBalanceConfig setStartDateProp(String startDateProp) {
		this.startDateProp = startDateProp;
		return this;
	}

	public String getEndDateProp() {
		return endDateProp;
	}

	public BillDimBalanceConfig setEndDateProp(String endDateProp) {
		this.endDateProp = endDateProp;
		return this;
	}

	public QFilter getCondition() {
		return condition;
	}

	public BillDimBalanceConfig setCondition(QFilter condition) {
		this.condition = condition;
		return this;
	}
	
	public String getCreateBalCycle() {
		return createBalCycle;
	}

	public BillDimBalanceConfig setCreateBalCycle(String createBalCycle) {
		this.createBalCycle = createBalCycle;
		return this;
	}

	public List<AmountMapConfig> getAmountEntry() {
		return amountEntry;
	}

	public List<AmountMapConfig> getInitAmountEntry() {
		return initAmountEntry;
	}

	public List<FreezeMapConfig> getFreezeEntry() {
		return freezeEntry;
	}

	public List<String> getDimenProps() {
		// Returns the live list, so callers that reorder it change the sorted order the dimension
		// field depends on.
		return dimenProps;
	}

	public BalanceMapConfig getBillBalConfig() {
		// Always returns the same final BalanceMapConfig instance; configure it through its own
		// chained setters rather than replacing it.
		return balanceMapConfig;
	}
	
}
