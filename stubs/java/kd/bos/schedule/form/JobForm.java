// Stand-in for the host platform: runs a job's task at once, in-process, and closes its progress
// form with {"taskinfo": TaskInfo JSON} as return data, which fires the opener's close callback.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public class JobForm {
    public static void dispatch(JobFormInfo info, IFormView view) {
        JobInfo job = info.getJobInfo();
        FormShowParameter progress = new FormShowParameter();
        progress.setFormId("bos_jobprogress");
        progress.setCaption(info.getCaption());
        progress.setCloseCallBack(info.getCloseCallBack());
        view.showForm(progress);
        Map<String, Object> returnData = new HashMap<>();
        returnData.put("taskinfo", JSON.toJSONString(run(job.getTaskClassname(), job.getParams())));
        host.Runner.finish(view, progress, returnData);
    }

    /** Runs a task class with its parameters and gives its end state. */
    public static TaskInfo run(String taskClass, Map<String, Object> params) {
        TaskInfo t = new TaskInfo();
        t.setId(String.valueOf(kd.bos.id.ID.genLongId()));
        try {
            AbstractTask task = (AbstractTask) Class.forName(taskClass).getDeclaredConstructor().newInstance();
            task.execute(RequestContext.get(), params);
            t.setStatus("COMPLETED");
            t.setData(JSON.toJSONString(task.getCustomData()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot run task " + taskClass, e);
        }
        t.setTaskEnd(true);
        return t;
    }
}
