/*
 * Runs the schedule dispatch service over two saved fcs_schedule records and checks the jobs it
 * leaves with JobClient. One record has task type operation, a business app and an executor. The
 * other has task type schedule and two task entries whose jobs name different apps. The test
 * expects exactly one new job per record, in record order, each carrying an app, a user to run as
 * and the record's id.
 */
package kd.tmc.fcs.business.opservice.schedule;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

class ScheduleExecuteServiceTest {

    @Test
    void dispatchesOneJobPerScheduleToItsApp() {
        DynamicObject op = schedule("operation");
        op.set("bizapp", obj("bos_devportal_bizapp", "number", "cas"));
        op.set("executor", obj("bos_user", "id", 77L));
        DynamicObject sch = schedule("schedule");
        sch.getDynamicObjectCollection("taskentry").addNew().set("schejob", obj("sch_job", "appid", "tmc-fcs"));
        sch.getDynamicObjectCollection("taskentry").addNew().set("schejob", obj("sch_job", "appid", "other"));
        DynamicObject[] data = SaveServiceHelper.save(new DynamicObject[]{op, sch});
        // Jobs are counted first so that only the jobs added by this run are checked, whatever
        // JobClient already holds.
        int before = JobClient.getJobs().size();

        ScheduleExecuteService service = new ScheduleExecuteService();
        // process and then afterProcess run in that order on the same saved array, and the jobs
        // are checked only after both.
        service.process(data);
        service.afterProcess(data);

        List<JobInfo> jobs = JobClient.getJobs().subList(before, before + 2);
        assertEquals(before + 2, JobClient.getJobs().size());
        assertEquals("cas", jobs.get(0).getAppId());
        // The schedule record's app comes from the job on its first task entry; the second entry's
        // "other" app adds no job, since only two jobs are added in all.
        assertEquals("tmc-fcs", jobs.get(1).getAppId());
        assertTrue(jobs.get(0).toString().contains("runByUserId=77,"), jobs.get(0).toString());
        // With no executor set, the job runs as the current user, which is 1 unless the kd.user.id
        // property is set.
        assertTrue(jobs.get(1).toString().contains("runByUserId=" + RequestContext.get().getCurrUserId() + ","));
        assertTrue(jobs.get(0).toString().contains("{Id=" + op.getPkValue() + "}"));
        assertTrue(jobs.get(1).toString().contains("{Id=" + sch.getPkValue() + "}"));
    }

    private static DynamicObject schedule(String taskType) {
        DynamicObject s = TmcDataServiceHelper.newDynamicObject("fcs_schedule");
        s.set("name", taskType);
        s.set("tasktype", taskType);
        return s;
    }

    private static DynamicObject obj(String entity, String key, Object value) {
        DynamicObject o = TmcDataServiceHelper.newDynamicObject(entity);
        o.set(key, value);
        return o;
    }
}
