/*
 * Edit-form logic for a bill whose entry rows each copy one record of mps_orderpoolmodel. Clicking
 * the xsbillno field opens a multi-select picker of records at billstatus C for the chosen org,
 * and remembers the focused row in the page cache. The picker leaves out records already on this
 * bill, and those held by other batch bills that are not fully effective. The picker's close
 * callback replaces the remembered row with new rows filled from the chosen records. The
 * bizchangeresume and bizchangelog operations are intercepted to open forms for the change model
 * bills linked to this bill instead of running normally.
 */
package kd.mmc.mps.formplugin.orderpool;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class BatchXOrderPoolEditPlugin extends AbstractBillPlugIn {

    private static final String ENTRY_ENTITY = "entryentity";
    private static final String FIELD_XSBILLNO = "xsbillno";
    /**
     * Action id linking the picker opened in click to its handling in closedCallBack, so both
     * sides must use this same value.
     */
    private static final String CALLBACK_ACTION = "batchxorderpool_callback";

    /** 公共字段（含来源单据追踪字段）：从 mps_orderpoolmodel 带入分录时需同步的字段 */
    private static final String[] COMMON_FIELDS = {
            "material","reqorg","supplyorg","bizdate","orderno","orderseq",
            "lot","priority","ordertype","reqtype","orderstatus","configuredcode",
            "tracknumber","materialversion","orderqty","reqshipdate","expectshipdate","actshipdate",
            "reqsbmtdate","expectsbmtdate","actsbmtdate","deliverleadtime",
            "projectcode","wbscode","planworkcenter","planstartdate","planfinishdate","salesman",
            "srcbillentity","srcbillid","srcbillentryid"
    };

    /**
     * Page-cache key for the entry row index focused when the picker opened, so the callback knows
     * which row to replace. It is removed once used.
     */
    private static final String CACHE_FOCUS_ROW = "batchXOrderPoolFocusRow";

    /**
     * Select list for reloading source records: billno plus every common field, e.g.
     * "billno,material,reqorg,...". This makes each copied field available on the loaded object.
     */
    private static final String LOAD_SELECT_FIELDS = "billno," + String.join(",", COMMON_FIELDS);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("xsbillno");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();

        if (!c.getKey().equalsIgnoreCase(FIELD_XSBILLNO)) {
            return;
        }

        // A planning org is required because the picker is scoped to it through setUseOrgId.
        // Without one, nothing is opened.
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        if (org == null) {
            getView().showTipNotification(ResManager.loadKDString(
                    "请选择计划组织。", "BatchXOrderPoolEditPlugin_0",
                    "mmc-mps-formplugin", new Object[0]));
            return;
        }
        Long orgId = (Long) org.getPkValue();

        // Collect order ids already on this bill so the same record cannot be picked twice. Null
        // and zero ids are skipped as unset rows.
        DynamicObjectCollection entrys = getModel().getEntryEntity(ENTRY_ENTITY);
        List<Long> existIds = new ArrayList<>(entrys.size());
        for (DynamicObject entry : entrys) {
            Long billId = entry.getLong("xsbillid");
            if (billId != null && billId != 0L) {
                existIds.add(billId);
            }
        }
        List<Long> ownIds = new ArrayList<>(existIds);

        // Only the first selected row is remembered. With no selection a row remembered by an
        // earlier, cancelled picker is forgotten.
        EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY_ENTITY);
        if (entryGrid != null) {
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows != null && selectRows.length > 0) {
                getPageCache().put(CACHE_FOCUS_ROW, String.valueOf(selectRows[0]));
            } else {
                getPageCache().remove(CACHE_FOCUS_ROW);
            }
        }

        // Opens a list of order pool records; the true flag asks for multi-selection.
        ListShowParameter listParam = ShowFormHelper.createShowListForm(
                "mps_orderpoolmodel", true);
        listParam.setUseOrgId(orgId);

        List<QFilter> filters = listParam.getListFilterParameter().getQFilters();
        // Only records with billstatus C are offered.
        filters.add(new QFilter("billstatus", "=", "C"));

        if (!existIds.isEmpty()) {
            filters.add(new QFilter("id", "not in", existIds));
        }

        // Query the entries of other batch bills whose entry changestatus is A. The current bill
        // is excluded by id, so its own rows count only through the ids collected above.
        Object pkId = getModel().getDataEntity().getPkValue();
        QFilter q = new QFilter("entryentity.changestatus", "=", "A");
        if (pkId != null) {
            q.and(new QFilter("id", "!=", pkId));
        }
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "mps_batchxorderpoolmodel", "id,validstatus,entryentity.xsbillid xsbillid", new QFilter[]{q}, null)) {

            if (ds != null) {
                // 第一步：按批量单分组，记录每个批量单下的销售订单ID，并识别已生效的批量单
                Map<Long, List<Long>> batchToOrderIds = new HashMap<>();
                Set<Long> batchEffectiveIds = new HashSet<>();

                for (Row row : ds) {
                    Long batchId = row.getLong("id");
                    Long xsbillId = row.getLong("xsbillid");

                    // Rows without an order id still count for validstatus, but they add no order
                    // to the map.
                    if (batchId != null && xsbillId != null && xsbillId != 0L) {
                        batchToOrderIds.computeIfAbsent(batchId, k -> new ArrayList<>()).add(xsbillId);
                    }

                    String validstatus = row.getString("validstatus");
                    if ("C".equals(validstatus)) {
                        batchEffectiveIds.add(batchId);
                    }
                }

                // 第二步：已生效且其变更单全部生效的批量单，其订单从禁选列表中移除
                for (Long batchId : batchEffectiveIds) {
                    // A batch is released only when it is itself at validstatus C and every change
                    // model bill linked to it is at C too. E.g. batch 5 holding orders 7 and 8,
                    // with both linked bills at C, removes 7 and 8 from the exclusion list, unless
                    // this bill holds them too.
                    if (checkAllXBillsEffective(batchId)) {
                        List<Long> orderIds = batchToOrderIds.get(batchId);
                        if (orderIds != null) {
                            for (Long orderId : orderIds) {
                                if (!ownIds.contains(orderId)) {
                                    existIds.remove(orderId);
                                }
                            }
                        }
                    }
                }

                // 第三步：其余批量单所占用的订单加入禁选列表
                for (Map.Entry<Long, List<Long>> entry : batchToOrderIds.entrySet()) {
                    // Applies the same test as step two, so released batches are skipped. Every
                    // other batch adds its orders; one holding order 9 on two rows adds 9 only
                    // once, because of the contains check.
                    if (batchEffectiveIds.contains(entry.getKey()) && checkAllXBillsEffective(entry.getKey())) {
                        continue; // 已全部生效的批量单无需禁选
                    }
                    for (Long orderId : entry.getValue()) {
                        if (!existIds.contains(orderId)) {
                            existIds.add(orderId);
                        }
                    }
                }
            }
        }

        // The list filters are rebuilt from scratch with the final exclusion list. When that list
        // ended empty, the filters added earlier are left as they are.
        if (!existIds.isEmpty()) {
            filters.clear();
            filters.add(new QFilter("billstatus", "=", "C"));
            filters.add(new QFilter("id", "not in", existIds));
        }

        listParam.setCloseCallBack(new CloseCallBack(this, CALLBACK_ACTION));
        getView().showForm(listParam);
    }

    /**
     * Loads every change model bill whose batchxbillid is the given batch. Returns true only if at
     * least one exists and all are at validstatus C, so a batch with no linked bills keeps its
     * orders excluded. Each call queries the database, and click can call it twice for the same
     * batch.
     */
    private boolean checkAllXBillsEffective(Long batchId) {
        DynamicObject[] xBills = BusinessDataServiceHelper.load("mps_xorderpoolmodel",
                "validstatus", new QFilter[]{new QFilter("batchxbillid", "=", batchId)});

        if (xBills == null || xBills.length == 0) {
            return false;
        }

        for (DynamicObject xbill : xBills) {
            String vs = xbill.getString("validstatus");
            if (!"C".equals(vs)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        // Only the two change-viewing operations are handled here; every other operation proceeds
        // unchanged.
        if (!"bizchangeresume".equals(operateKey) && !"bizchangelog".equals(operateKey)) {
            return;
        }

        // An unsaved bill has no primary key and so no linked change bills. The operation is
        // cancelled with a tip.
        Object pkValue = getModel().getDataEntity().getPkValue();
        if (pkValue == null) {
            getView().showTipNotification(ResManager.loadKDString(
                    "当前单据尚未保存，无法查看变更信息。", "BatchXOrderPoolEditPlugin_1",
                    "mmc-mps-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }

        Long batchBillId = (Long) pkValue;

        // Change model bills point back to this batch through batchxbillid. If there are none,
        // there is nothing to show and the operation is cancelled.
        QFilter filter = new QFilter("batchxbillid", "=", batchBillId);
        DynamicObject[] xBills = BusinessDataServiceHelper.load(
                "mps_xorderpoolmodel",
                "id,sourcebillid,changebillno",
                new QFilter[]{ filter }
        );

        if (xBills == null || xBills.length == 0) {
            getView().showTipNotification(ResManager.loadKDString(
                    "暂无关联的变更模型单，无法查看变更信息。", "BatchXOrderPoolEditPlugin_2",
                    "mmc-mps-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }

        List<Long> xBillIds = new ArrayList<>(xBills.length);
        for (DynamicObject xBill : xBills) {
            xBillIds.add((Long) xBill.getPkValue());
        }

        if ("bizchangeresume".equals(operateKey)) {
            DynamicObject changeRecord = null;
            Long firstXBillId = null;
            // Linked bills are tried in load order, and the first with a msbd_changeresume record
            // whose currentchangenumber is not 0 wins. E.g. with bills 11 and 12, where only 12
            // has such a record, the form opens for 12.
            for (Long xBillId : xBillIds) {
                QFilter xBillFilter = new QFilter("xbillid", "=", xBillId);
                QFilter changedFilter = new QFilter("currentchangenumber", "!=", 0);
                changeRecord = BusinessDataServiceHelper.loadSingleFromCache(
                        "msbd_changeresume", new QFilter[]{xBillFilter, changedFilter}
                );
                if (changeRecord != null) {
                    firstXBillId = xBillId;
                    break;
                }
            }

            if (changeRecord != null) {
                FormShowParameter param = new FormShowParameter();
                param.setFormId("mps_orderpchresumeform");
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                param.setStatus(OperationStatus.VIEW);

                // The resume form receives the record's srcbillid and srcbillno plus the id of the
                // change model bill that matched.
                param.setCustomParam("srcbillid", changeRecord.get("srcbillid"));
                param.setCustomParam("srcbillno", changeRecord.get("srcbillno"));
                param.setCustomParam("xbillid", firstXBillId);

                getView().showForm(param);
            } else {
                getView().showTipNotification(ResManager.loadKDString(
                        "暂无变更履历记录。", "BatchXOrderPoolEditPlugin_3",
                        "mmc-mps-formplugin", new Object[0]));
            }
            // The operation is always cancelled, because the form or tip shown here takes the
            // place of its normal run.
            args.setCancel(true);
        } else if ("bizchangelog".equals(operateKey)) {
            // Ids are joined with commas and the trailing comma is cut, e.g. 11 and 12 give
            // "11,12". The list is never empty here because the no-bill case returned earlier.
            StringBuilder sb = new StringBuilder();
            for (Long id : xBillIds) {
                sb.append(id).append(',');
            }
            String ids = sb.substring(0, sb.length() - 1);

            ListShowParameter listParam = new ListShowParameter();
            listParam.setBillFormId("mps_xorderpoolclog");
            listParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            listParam.setCustomParam("xbillid", ids);
            getView().showForm(listParam);
            args.setCancel(true);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        String actionId = e.getActionId();
        // Only returns from the picker opened in click are handled.
        if (!CALLBACK_ACTION.equals(actionId)) {
            return;
        }

        Object returnData = e.getReturnData();
        if (!(returnData instanceof ListSelectedRowCollection)) {
            return;
        }

        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
        if (selectedRows == null || selectedRows.isEmpty()) {
            return;
        }

        // Only Long primary keys are kept; rows with any other key type are dropped.
        List<Long> selectedIds = new ArrayList<>(selectedRows.size());
        for (ListSelectedRow selRow : selectedRows) {
            Object pkValue = selRow.getPrimaryKeyValue();
            if (pkValue instanceof Long) {
                selectedIds.add((Long) pkValue);
            }
        }

        if (selectedIds.isEmpty()) {
            return;
        }

        // Source records are reloaded with every copied field rather than read from the returned
        // list rows.
        DynamicObject[] srcDataList = BusinessDataServiceHelper.load(
                "mps_orderpoolmodel",
                LOAD_SELECT_FIELDS,
                new QFilter[]{new QFilter("id", "in", selectedIds)}
        );

        if (srcDataList == null || srcDataList.length == 0) {
            return;
        }

        IDataModel model = getModel();

        // The row focused at click time is deleted so the picked records take its place. The cache
        // entry is then removed so a later pick does not delete a row again.
        String focusRowStr = getPageCache().get(CACHE_FOCUS_ROW);
        if (focusRowStr != null && !focusRowStr.isEmpty()) {
            int focusRow = Integer.parseInt(focusRowStr);
            model.deleteEntryRow(ENTRY_ENTITY, focusRow);
            getPageCache().remove(CACHE_FOCUS_ROW);
        }

        // New row indexes pair one to one with the loaded records, so srcDataList[i] fills
        // newRows[i].
        int[] newRows = model.batchCreateNewEntryRow(ENTRY_ENTITY, srcDataList.length);

        for (int i = 0; i < srcDataList.length; i++) {
            DynamicObject srcData = srcDataList[i];
            int rowIndex = newRows[i];

            // xsbillid is what click reads later to exclude records already chosen, so it must be
            // set on every new row.
            model.setValue(FIELD_XSBILLNO, srcData.get("billno"), rowIndex);
            model.setValue("xsbillid", srcData.getPkValue(), rowIndex);

            for (String fieldKey : COMMON_FIELDS) {
                Object value = srcData.get(fieldKey);
                // Null source values are skipped, so the new row keeps its default instead of
                // being blanked.
                if (value != null) {
                    model.setValue(fieldKey, value, rowIndex);
                }
            }
        }

        // Refresh the grid so the bulk-set values are shown.
        getView().updateView(ENTRY_ENTITY);
    }
}
