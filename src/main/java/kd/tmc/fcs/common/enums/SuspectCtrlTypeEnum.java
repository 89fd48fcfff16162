/*
 * Two control types, each carrying its stored string value, read through getValue.
 */
package kd.tmc.fcs.common.enums;

/**
 * 疑似防重控制类型：预警或控制。
 */
public enum SuspectCtrlTypeEnum {

    WARNING("warning"),
    CONTROL("control");

    private final String value;

    SuspectCtrlTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
