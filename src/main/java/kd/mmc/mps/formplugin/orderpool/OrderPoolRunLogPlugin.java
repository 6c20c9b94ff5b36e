/*
 * Extends the calculation log form so that a hyperlink in a log step row opens the form linked to
 * that step, filtered to data produced by this run. The associateform cell holds either a bare
 * form id or "formId|logNumber"; for the two assistance forms the suffix replaces the log's own
 * number. The form's model type, read from cached entity metadata, decides what opens. Bill and
 * base data forms open as a list limited by primary keys, and report forms open with prefilled
 * filters. Both open in a new main tab, tagged with the source log id, row and step sequence.
 */
package kd.mmc.mps.formplugin.orderpool;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.list.LinkQueryPkId;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msplan.mrp.formplugin.CaculateLogEdit;

/**
 * 订单池-排程运行日志
 *
 * @see kd.mpscmm.msplan.mrp.formplugin.CaculateLogEdit
 */
public class OrderPoolRunLogPlugin extends CaculateLogEdit {

    /**
     * Overrides the parent's registration without calling super, and registers the progress bar,
     * title panel item clicks and the entry hyperlink handler here.
     */
    @Override
    public void registerListener(EventObject e) {
        ProgressBar progressBar = getControl("progressbarap");
        // The progress bar is optional on this layout and is wired only when present.
        if (progressBar != null) {
            progressBar.addProgressListener(this);
        }

        addItemClickListeners("titleapanel");

        // The entryentity grid must exist on the form; its hyperlink clicks go to
        // handleAssociateFormClick.
        EntryGrid entryEntity = this.getControl("entryentity");
        entryEntity.addHyperClickListener(this::handleAssociateFormClick);
    }

    /**
     * 处理关联表单点击事件
     *
     * @param evt 超链接点击事件
     */
    private void handleAssociateFormClick(HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex();
        String rawAssociateForm = (String) getModel().getValue("associateform", rowIndex);
        // A row without an associated form has nothing to open.
        if (StringUtils.isBlank(rawAssociateForm)) {
            return;
        }
        // Header id and number of this log; the number is the default key for finding linked data.
        long logId = (long) getModel().getValue("id");
        String logNumber = (String) getModel().getValue("number");

        String associateForm = rawAssociateForm;
        // Example: "mrp_assdetail|L2" gives form mrp_assdetail and log number L2, while
        // "mrp_planorder|L2" gives form mrp_planorder and keeps the header number. A separator at
        // index 0 is not split, so the raw string stays the form id.
        int separatorIndex = rawAssociateForm.indexOf('|');
        if (separatorIndex > 0) {
            associateForm = rawAssociateForm.substring(0, separatorIndex);
            String assLogNumber = rawAssociateForm.substring(separatorIndex + 1);
            if (isAssRelatedForm(associateForm) && StringUtils.isNotBlank(assLogNumber)) {
                logNumber = assLogNumber;
            }
        }

        // Looks up the model type by form id. A form id with no entity object ends the click
        // without opening anything.
        DynamicObject entityObject = BusinessDataServiceHelper.loadSingleFromCache(associateForm, "bos_entityobject",
                "modeltype");
        if (entityObject == null) {
            return;
        }
        String modelType = entityObject.getString("modeltype");
        // Bill and base data forms open as the standard list, restricted to the linked primary
        // keys.
        if ("BillFormModel".equals(modelType) || "BaseFormModel".equals(modelType)) {
            ListShowParameter parameter = new ListShowParameter();
            parameter.setFormId("bos_list");
            parameter.setBillFormId(associateForm);
            // 以新Tab方式打开页面
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

            LinkQueryPkIdCollection linkQueryPkIds = queryAssociateData(associateForm, logNumber);
            // With no linked rows, a placeholder key 0 is added so the pk collection is not empty,
            // and a not-found description is set.
            if (linkQueryPkIds.isEmpty()) {
                linkQueryPkIds.add(new LinkQueryPkId(0L));
                parameter.setLinkQueryDescription(
                        ResManager.loadKDString("未找到关联数据。", "CaculateLogEdit_4", "mpscmm-msplan-formplugin"));
            }
            parameter.setLinkQueryPkIdCollection(linkQueryPkIds);
            // The source log id, row index and step sequence tag the opened form with where it was
            // opened from.
            parameter.setCustomParam("fromlog_id", logId);
            parameter.setCustomParam("fromlog_index", rowIndex);
            parameter.setCustomParam("fromlog_entrystepseq", (String) getModel().getValue("entrystepseq", rowIndex));
            this.getView().showForm(parameter);
        } else if ("ReportFormModel".equals(modelType)) {
            ReportShowParameter parameter = new ReportShowParameter();
            parameter.setFormId(associateForm);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            ReportQueryParam queryParam = buildReportQueryParam(associateForm, logId, logNumber);
            parameter.setQueryParam(queryParam);
            parameter.setCustomParam("fromlog_id", logId);
            parameter.setCustomParam("fromlog_index", rowIndex);
            parameter.setCustomParam("fromlog_entrystepseq", (String) getModel().getValue("entrystepseq", rowIndex));

            this.getView().showForm(parameter);
        }
    }

    private boolean isAssRelatedForm(String formId) {
        // Only these two forms take the log number from the associateform suffix.
        return "mrp_assdetail".equals(formId) || "mrp_assnetadddetail".equals(formId);
    }

    /**
     * 查询关联数据，根据实体类型构造不同的查询条件
     */
    private LinkQueryPkIdCollection queryAssociateData(String entityName, String logNumber) {
        LinkQueryPkIdCollection linkQueryPkIds = new LinkQueryPkIdCollection();
        List<QFilter> filters = new ArrayList<>();
        // Each known entity links back to the log through a different field. Most match the log
        // number, but mps_particlecalcmrecord matches this log's plangram value instead.
        if ("mrp_calcdetail".equals(entityName) || "mps_calcdetail".equals(entityName)) {
            // 计算明细
            filters.add(new QFilter("caculatelog", "=", logNumber));
        } else if ("mrp_planorder".equals(entityName)) {
            // 计划订单
            filters.add(new QFilter("planoperatenum", "=", logNumber));
        } else if ("mrp_benchmarkdetail_req".equals(entityName)) {
            // 需求明细
            filters.add(new QFilter("logid.number", "=", logNumber));
        } else if ("mrp_benchmarkdetail_sup".equals(entityName)) {
            // 供应明细
            filters.add(new QFilter("logid.number", "=", logNumber));
        } else if ("mrp_benchmarkresult".equals(entityName)) {
            // 基准结果
            filters.add(new QFilter("logid.number", "=", logNumber));
        } else if ("mrp_assdetail".equals(entityName)) {
            filters.add(new QFilter("caculatelog", "=", logNumber));
        } else if ("mps_capassess_detail".equals(entityName)) {
            // 产能评估明细
            filters.add(new QFilter("runlog.number", "=", logNumber));
        } else if ("mrp_assnetadddetail".equals(entityName)) {
            filters.add(new QFilter("assrunlog.number", "=", logNumber));
        } else if ("mps_particlecalcmrecord".equals(entityName)) {
            // 按计划程序过滤
            Object planprogram = getModel().getValue("plangram");
            // The header plangram value, not the log number, is the mps_program filter value.
            filters.add(new QFilter("mps_program", "=", planprogram));
        } else {
            // 其他情况不返回数据
            filters.add(new QFilter("1", "!=", 1));
        }

        // Only ids are queried. For unlisted entities the always-false filter leaves the result
        // empty, which leads the caller to the placeholder key.
        DynamicObjectCollection billList =
                QueryServiceHelper.query(entityName, "id", filters.toArray(new QFilter[0]));

        List<LinkQueryPkId> idList = billList.stream().map(v -> new LinkQueryPkId(v.getLong("id")))
                .collect(Collectors.toList());
        linkQueryPkIds.addAll(idList);
        return linkQueryPkIds;
    }

    /**
     * 构建报表查询参数
     */
    private ReportQueryParam buildReportQueryParam(String entityName, long logId, String logNumber) {
        ReportQueryParam param = new ReportQueryParam();
        // Most reports are filtered by the log id, even under the filter names number and planno.
        // mrp_pur_forecast_rpt gets both the id and the number, and an unlisted report gets an
        // empty query param.
        if ("mrp_peginfo".equals(entityName)) {
            param.getFilter().addFilterItem("number", logId);
        } else if ("mrp_adjust_view".equals(entityName)) {
            param.getFilter().addFilterItem("planno", logId);
        } else if ("mrp_pur_forecast_rpt".equals(entityName)) {
            param.getFilter().addFilterItem("caculatelogid", logId);
            param.getFilter().addFilterItem("caculatelog", logNumber);
        } else if ("mrp_grossdemand_source".equals(entityName)) {
            // 跳转毛需求来源报表
            param.getFilter().addFilterItem("caculatelogs", logId);
        }
        return param;
    }
}
