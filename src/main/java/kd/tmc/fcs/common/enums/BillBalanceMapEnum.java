/*
 * Lists the standard balance fields with their default names and finds a constant from a name.
 */
package kd.tmc.fcs.common.enums;

/**
 * 单据余额字段映射：余额实体上各标准字段及其默认字段名，配置行的 be_balprop 取这些名称。
 */
public enum BillBalanceMapEnum {

    ID("billid"),
    ORG("org"),
    CURRENCY("currency"),
    BIZDATE("bizdate"),
    AMOUNT("amount"),
    DEBITAMOUNT("debitamount"),
    CREDITAMOUNT("creditamount"),
    VALIBALANCE("valibalance"),
    LSTBALANCE("lstbalance"),
    FREEZEBALANCE("freezebalance");

    private final String defValue;

    BillBalanceMapEnum(String defValue) {
        this.defValue = defValue;
    }

    public String getDefValue() {
        return defValue;
    }

    /**
     * The constant whose default field name is the given name, else null.
     */
    public static BillBalanceMapEnum getEnum(String defValue) {
        for (BillBalanceMapEnum value : values()) {
            if (value.defValue.equals(defValue)) {
                return value;
            }
        }
        return null;
    }
}
