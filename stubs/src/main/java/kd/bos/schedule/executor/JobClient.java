// Stand-in for the host platform: the schedule service; jobs are kept and logged, not run.
package kd.bos.schedule.executor;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.Uuid16;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;

public class JobClient {

    private static final Log logger = LogFactory.getLog(JobClient.class);
    private static final List<JobInfo> JOBS = new ArrayList<>();

    /**
     * Keeps the job and gives a new task id.
     */
    public static synchronized String dispatch(JobInfo job) {
        JOBS.add(job);
        String taskId = Uuid16.create();
        logger.info("dispatch job [{}] as task {}", job, taskId);
        return taskId;
    }

    public static synchronized List<JobInfo> getJobs() {
        return new ArrayList<>(JOBS);
    }
}
