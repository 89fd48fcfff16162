/*
 * Names the balance creation cycles and maps stored strings to them.
 */
package kd.tmc.fcs.common.enums;

/**
 * 余额生成周期：按发生额，或按日、周、月补齐余额。
 */
public enum CreateBalCycleEnum {

    AMOUNT("amount"),
    DAY("day"),
    WEEK("week"),
    MONTH("month");

    private final String value;

    CreateBalCycleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The match is exact and case-sensitive; an unknown value or null returns null.
     */
    public static CreateBalCycleEnum getEnum(String value) {
        for (CreateBalCycleEnum cycle : values()) {
            if (cycle.value.equals(value)) {
                return cycle;
            }
        }
        return null;
    }

    /**
     * Does not fail on null: the constant's value is the receiver, so null gives false.
     */
    public static boolean isAmount(String value) {
        return AMOUNT.value.equals(value);
    }
}
