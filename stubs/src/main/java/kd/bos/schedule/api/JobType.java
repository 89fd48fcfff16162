// Stand-in for the host platform: the kind of a schedule job.
package kd.bos.schedule.api;

public enum JobType {
    BIZ
}
