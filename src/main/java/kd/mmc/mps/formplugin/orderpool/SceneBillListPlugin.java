/*
 * Runs a bill list embedded in a parent view and keeps the parent's data cards in step with the
 * list's filters. On every filter build it loads up to three serialized QFilters from this view's
 * page cache and adds them as custom filters, and the cached org filter as the main-org filter.
 * It then stores the merged filter list, serialized,
 * in the parent's page cache and triggers the parent's "cardrefresh" unless the change flag is
 * "1"; a "1" is reset to "0", so only that one refresh skips the recount. A hyperlink click on
 * the field named by the "cfginvokemenukey" custom parameter is turned
 * into the parent's "showscenemenupopup" operation for the clicked row. Every change to the parent
 * is followed by sendFormAction, which sends the parent's queued actions along with this response.
 */
package kd.mmc.mps.formplugin.orderpool;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.mmc.mps.common.helper.SceneCommonHelper;

public class SceneBillListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // A missing or blank cache entry is skipped, so the data-card, business-date and custom
        // filters can be active in any combination.
        addCustomQFilter(e, "scene_dataCardFilter");
        addCustomQFilter(e, "scene_bizDateFilter");
        addCustomQFilter(e, "scene_customFilter");
        addMainOrgQFilter(e);

        // 将合并后的过滤条件缓存到父页面
        List<QFilter> qFilters = e.getMergeQFilters();
        // The merged list already contains the custom filters added above; addDataCardFilter
        // removes null entries from this same list before serializing it.
        addDataCardFilter(qFilters);

        // 缓存标记为"1"时，重置标记并跳过这一次刷新，否则刷新父页面的数据卡片
        if (Objects.equals("1", getView().getPageCache().get("scene_isDataCardFilterChanged"))) {
            getView().getPageCache().put("scene_isDataCardFilterChanged", "0");
        } else {
            IFormView formView = this.getView().getParentView();
            // The card refresh is invoked on the parent view; sendFormAction on the next line then
            // sends the parent's queued action with this response.
            formView.invokeOperation("cardrefresh");
            getView().sendFormAction(getView().getParentView());
        }
    }




    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //选中第一行
        BillList billList = (BillList) this.getView().getControl("billlistap");
        // After each bind the first row (index 0) of the list control "billlistap" is selected.
        billList.selectRows(new int[]{0});
    }

    /**
     * @Description 清除缓存的自定义过滤条件
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // The "scene_customFilter" entry in this view's page cache is dropped whenever the filter
        // container initializes.
        this.getPageCache().remove("scene_customFilter");
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String invokeMenuKey = (String) getView().getFormShowParameter().getCustomParam("cfginvokemenukey");
        // If the custom parameter is absent, equals(null) is false and the hyperlink behaves
        // normally.
        if(args.getFieldName().equals(invokeMenuKey)){
            // 取消当前超链接，改为调用父列表的场景菜单弹出操作
            args.setCancel(true);
            invokeShowMenuPopup(args);
        }
    }

    /**
     * @Description 删除过滤器生成的已有的过滤条件
     */
    private void removeFilterContainerFilters(SetFilterEvent e) {
        BillList billList = (BillList) e.getSource();
        List<QFilter> removeQFilters = new ArrayList<>();
        removeQFilters.addAll(billList.getClientQueryFilterParameter().getQFilters());
        removeQFilters.addAll(billList.getQueryFilterParameter().getQFilters());
        removeQFilters.addAll(billList.getFilterParameter().getQFilters());
        List<QFilter> currentQFilters = e.getQFilters();
        for (QFilter qFilter : removeQFilters) {
            currentQFilters.remove(qFilter);
        }
    }

    private void addMainOrgQFilter(SetFilterEvent e) {
        String bizOrgKey = (String) this.getView().getFormShowParameter().getCustomParam("cfgbizorgkey");
        if (StringUtils.isBlank(bizOrgKey)) {
            return;
        }
        // 已缓存业务组织过滤条件时直接使用
        QFilter bizOrgFilter = getFilter("scene_bizOrgFilter");
        if (bizOrgFilter == null) {
            // 根据权限来限定业务组织范围
            BillList billList = (BillList) e.getSource();
            EntityType entityType = billList.getEntityType();
            if (!(entityType instanceof MainEntityType)) {
                return;
            }
            HasPermOrgResult hasPermOrgResult = SceneCommonHelper.getPermOrgResult((MainEntityType) entityType);
            List<Long> permOrgs = hasPermOrgResult.getHasPermOrgs();

            if (!hasPermOrgResult.hasAllOrgPerm()) {
                if (!permOrgs.isEmpty()) {
                    bizOrgFilter = new QFilter(bizOrgKey, "in", permOrgs);
                } else {
                    // 没有任何权限组织
                    bizOrgFilter = new QFilter("1", "!=", 1);
                }
            }
        }
        e.setMainOrgQFilter(bizOrgFilter);
    }

    private void addCustomQFilter(SetFilterEvent e, String filterCacheKey) {
        // A null filter from getFilter means nothing was cached under this key, and nothing is
        // added.
        QFilter cachedFilter = getFilter(filterCacheKey);
        if ( cachedFilter != null) {
            e.addCustomQFilter(cachedFilter);
        }
    }

    private QFilter getFilter(String cacheKey) {
        String json = this.getView().getPageCache().get(cacheKey);
        // A blank or missing cache value gives null; any other value is parsed back into a QFilter
        // by SceneCommonHelper.
        if (StringUtils.isNotBlank(json)) {
            return SceneCommonHelper.parseQFilter(json);
        }
        return null;
    }

    private void invokeShowMenuPopup(HyperLinkClickArgs args){
        BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        ListSelectedRow currentRow = hyperLinkClickEvent.getCurrentRow();
        // All other checked rows are cleared so that only the clicked row stays selected when the
        // parent handles the operation. The row is also sent as JSON in the option variable
        // "selectedRow".
        this.removeSelectRow(currentRow.getPrimaryKeyValue());
        OperateOption option = OperateOption.create();
        option.setVariableValue("selectedRow", SerializationUtils.toJsonString(currentRow));
        // 调用父列表的场景菜单弹出操作
        final IFormView parentView = this.getView().getParentView();
        parentView.invokeOperation("showscenemenupopup", option);
        getView().sendFormAction(parentView);
    }


    /**
     * 移除除当前行以外的勾选数据
     */
    private void removeSelectRow(Object excludeBillId) {
        BillList billList = (BillList) this.getControl("billlistap");
        if (billList != null) {
            ListSelectedRowCollection rows = billList.getSelectedRows();
            Set<String> removeBillIds = new HashSet<>(rows.size());
            for (ListSelectedRow row : rows) {
                // Rows are matched on primary key value, and their primary keys are what
                // billList.removeSelectRow receives.
                if (!row.getPrimaryKeyValue().equals(excludeBillId)) {
                    removeBillIds.add(String.valueOf(row.getPrimaryKeyValue()));
                }
            }
            for (String id : removeBillIds) {
                billList.removeSelectRow(id);
            }
            billList.restoreSelection("");
        }
    }

    /**
     * 添加数据卡片过滤条件
     */
    private void addDataCardFilter(List<QFilter> qFilters) {
        IPageCache parentPageCache = getView().getParentView().getPageCache();
        // removeIf changes the caller's list itself, here the event's merged filters. The
        // serialized text is stored with putBigObject in the parent's page cache under
        // "list_datacardfilter".
        qFilters.removeIf(Objects::isNull);
        parentPageCache.putBigObject("list_datacardfilter", SceneCommonHelper.serializeQFilters(qFilters));
        getView().sendFormAction(getView().getParentView());
    }

}
