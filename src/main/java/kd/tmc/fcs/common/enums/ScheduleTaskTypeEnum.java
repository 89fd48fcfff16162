/*
 * Task types of a schedule plan, exposed only through isOperation.
 */
package kd.tmc.fcs.common.enums;

/**
 * 调度方案的任务类型：操作类型在 bizapp 的应用中执行，调度类型在首个任务分录 schejob 的应用中执行。
 */
public enum ScheduleTaskTypeEnum {

    OPERATION("operation"),
    SCHEDULE("schedule");

    private final String value;

    ScheduleTaskTypeEnum(String value) {
        this.value = value;
    }

    /**
     * null and every string other than "operation" give false.
     */
    public static boolean isOperation(String value) {
        return OPERATION.value.equals(value);
    }
}
