/*
 * Submits one background job to the scheduler for each schedule record. Each job is a BIZ-type job
 * that runs the class kd.bos.ext.tmc.task.TmcScheduleTask. It runs as the record's executor, or as
 * the current user when no executor is set, and it receives the schedule id as its parameter. The
 * app a job runs under is chosen by getDispatchApp from the task type. That choice relies on the
 * bizapp and taskentry.schejob fields that getSelector adds. Every job is marked as not allowed to
 * run concurrently, and the task id returned by the scheduler is logged.
 */
package kd.tmc.fcs.business.opservice.schedule;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.enums.ScheduleTaskTypeEnum;

public class ScheduleExecuteService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(ScheduleExecuteService.class);


    @Override
    public List<String> getSelector() {
        // taskentry.schejob and bizapp must stay in this list because getDispatchApp reads them.
        List<String> selector = super.getSelector();
        selector.add("id");
        selector.add("name");
        selector.add("executor");
        selector.add("tasktype");
        selector.add("taskentry");
        selector.add("bizapp");
        selector.add("taskentry.schejob");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        for (DynamicObject object : dynamicObjects) {
            RequestContext rc = RequestContext.get();
            DynamicObject executor = object.getDynamicObject("executor");

            JobInfo job = new JobInfo();
            job.setRunByLang(Lang.get());
            job.setJobType(JobType.BIZ);//业务类型任务
            // The job name uses the current user's name even when another executor runs the job.
            job.setName(rc.getUserName() + " execute job");
            // A fresh 16-character UUID gives each dispatched job its own id.
            job.setId(Uuid16.create().toString());
            // With no executor the current user runs the job; with executor 42 set, user 42 does.
            long userId = EmptyUtil.isEmpty(executor) ? rc.getCurrUserId() : executor.getLong("id");
            job.setRunByUserId(userId);//用户
            job.setTaskClassname("kd.bos.ext.tmc.task.TmcScheduleTask");
            Map<String, Object> params = new HashMap<>(4);
            // The task receives a one-element collection holding a map {"Id": schedule id}, plus a
            // type value of "1".
            params.put("intellSchemaidList", Collections.singleton(Collections.singletonMap("Id",object.getLong("id"))));
            params.put("type","1");
            job.setParams(params);//任务参数
            job.setAppId(getDispatchApp(object));
            // The scheduler may not start this job while another run of it is still active.
            job.setRunConcurrently(false);//不允许并发执行
            // dispatch returns the scheduler's task id, and the log line pairs it with the
            // schedule name.
            String taskId = JobClient.dispatch(job);
            logger.info("submit job {} on taskId[{}]", object.getString("name"), taskId);
        }
    }



    /**
     * Operation-type schedules run under the app number of bizapp. Every other type runs under the
     * appid of the job on the first task entry, so those schedules need at least one entry that
     * has a schejob.
     */
    private String getDispatchApp(DynamicObject sch) {
        // 操作类型的任务取bizapp的应用编码，其他取schejob的appid
        if (ScheduleTaskTypeEnum.isOperation(sch.getString("tasktype"))){
            return sch.getString("bizapp.number");
        }
        DynamicObject schJob = sch.getDynamicObjectCollection("taskentry").get(0).getDynamicObject("schejob");
        return schJob.getString("appid");
    }

}
