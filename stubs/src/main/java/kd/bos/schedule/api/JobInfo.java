// Stand-in for the host platform: a job handed to the schedule service.
package kd.bos.schedule.api;

import java.util.Map;

import kd.bos.lang.Lang;

public class JobInfo {

    private Lang runByLang;
    private JobType jobType;
    private String name;
    private String id;
    private long runByUserId;
    private String taskClassname;
    private Map<String, Object> params;
    private String appId;
    private boolean runConcurrently;

    public void setRunByLang(Lang runByLang) {
        this.runByLang = runByLang;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setRunByUserId(long runByUserId) {
        this.runByUserId = runByUserId;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setRunConcurrently(boolean runConcurrently) {
        this.runConcurrently = runConcurrently;
    }

    public String getAppId() {
        return appId;
    }

    @Override
    public String toString() {
        return "runByLang=" + runByLang + ", jobType=" + jobType + ", name=" + name + ", id=" + id
                + ", runByUserId=" + runByUserId + ", taskClassname=" + taskClassname + ", params=" + params
                + ", appId=" + appId + ", runConcurrently=" + runConcurrently;
    }
}
