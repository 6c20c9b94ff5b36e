/*
 * Starts a task class as a background job of a form and tells the given close callback when the
 * job ends; the callback gets the job's TaskInfo, whose data holds what the task fed back.
 */
package kd.mmc.mps.common.schedule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.id.ID;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;

public class TaskTrigger {

    private final Class<?> taskClass;
    private final IFormView view;
    private final String caption;
    /**
     * Optional. run reads it at dispatch time, so it must be set before run. Left unset, the job
     * form gets null.
     */
    private CloseCallBack closeCallBack;

    public TaskTrigger(Class<?> taskClass, IFormView view, String caption) {
        this.taskClass = taskClass;
        this.view = view;
        this.caption = caption;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    /**
     * 以后台任务执行任务类；文本类参数（如StringBuilder）按字符串传给任务。
     */
    public void run(Map<String, Object> params) {
        // A copy is made, so the caller's map stays as it is. CharSequence values such as a
        // StringBuilder become their String, while null and other values pass through unchanged.
        Map<String, Object> jobParams = new HashMap<>(params.size());
        for (Map.Entry<String, Object> param : params.entrySet()) {
            Object value = param.getValue();
            jobParams.put(param.getKey(), value instanceof CharSequence ? value.toString() : value);
        }
        JobInfo jobInfo = new JobInfo();
        // A new generated id on each call, so every run dispatches a separate job, even with the
        // same parameters.
        jobInfo.setId(String.valueOf(ID.genLongId()));
        jobInfo.setName(caption);
        jobInfo.setJobType(JobType.REALTIME);
        // The job runs as the user and org of the current request, not as a fixed system account.
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
        jobInfo.setTaskClassname(taskClass.getName());
        jobInfo.setParams(jobParams);

        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(caption);
        jobFormInfo.setCloseCallBack(closeCallBack);
        JobForm.dispatch(jobFormInfo, view);
    }
}
