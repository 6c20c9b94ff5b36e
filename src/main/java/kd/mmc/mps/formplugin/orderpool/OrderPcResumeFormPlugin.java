/*
 * Lets a change-history form step backwards and forwards through the cross bills of one batch. On
 * creation, initNavigation reads the opened bill's batch and keeps only members with a change
 * record whose currentchangenumber is not 0. It stores their ids and the current position in the
 * page cache as strings. The toolbar buttons call navigate, which reads that cache and loads the
 * neighbour's change record into the model and custom parameters; updateButtonStates then enables
 * or disables the arrows. The cache is the only state carried between requests, so navigate and
 * updateButtonStates rely on initNavigation having written it.
 */
package kd.mmc.mps.formplugin.orderpool;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 变更履历表单插件 - 支持在同批次交叉单的变更履历之间上一条 / 下一条切换
 */
public class OrderPcResumeFormPlugin extends AbstractFormPlugin {

    private static final String KEY_PREV = "bar_prev";
    private static final String KEY_NEXT = "bar_next";
    /** 当前正在查看的交叉单id */
    private static final String PARAM_XBILLID = "xbillid";
    // 页面缓存键：同批次所有交叉单ID 与 当前索引
    private static final String CACHE_XBILL_IDS = "xBillIds";
    private static final String CACHE_CURRENT_IDX = "currentIdx";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initNavigation();
    }

    /**
     * 初始化同批次导航列表
     */
    private void initNavigation() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The id may arrive as a Long or as another type such as text. A missing parameter leaves
        // the cache empty, so both buttons then do nothing.
        Long currentXBillId = toLong(customParams.get(PARAM_XBILLID));
        if (currentXBillId == null) {
            // 没有交叉单id时不初始化导航
            return;
        }

        // 1. 从 mps_xorderpoolmodel 读取 batchxbillid
        DynamicObject xbill = BusinessDataServiceHelper.loadSingleFromCache(
                "mps_xorderpoolmodel", "batchxbillid",
                new QFilter[]{new QFilter("id", "=", currentXBillId)});
        if (xbill == null) {
            return;
        }
        // A bill outside any batch reads 0 here; it shows its own record with nothing to step to.
        Long batchXBillId = xbill.getLong("batchxbillid");
        if (batchXBillId == null || batchXBillId == 0L) {
            loadResumeData(currentXBillId);
            return;
        }

        // 2. 查询同批次所有 mps_xorderpoolmodel（按 id 升序）
        DynamicObject[] allXBills = BusinessDataServiceHelper.load(
                "mps_xorderpoolmodel", "id",
                new QFilter[]{new QFilter("batchxbillid", "=", batchXBillId)},
                "id asc");
        if (allXBills == null || allXBills.length == 0) {
            return;
        }

        // 3. 筛选：必须在 msbd_changeresume 中有 currentchangenumber != 0 的记录
        List<Long> xBillIds = new ArrayList<>(allXBills.length);
        int currentIdx = -1;
        for (int i = 0; i < allXBills.length; i++) {
            Long id = (Long) allXBills[i].getPkValue();
            // This makes one change-record lookup per batch member. Loading ordered by id asc
            // means the cached list, and so previous/next, follows ascending id.
            if (hasChangeResume(id)) {
                xBillIds.add(id);
                if (id.equals(currentXBillId)) {
                    currentIdx = xBillIds.size() - 1;
                }
            }
        }

        // 4. 没有符合条件的交叉单时不初始化导航
        if (xBillIds.isEmpty()) {
            return;
        }
        // If the opened bill itself has no qualifying change record, the index falls back to 0,
        // the first qualifying bill, whose record is then shown.
        if (currentIdx < 0) {
            currentIdx = 0;
        }

        // 5. 缓存导航信息
        this.getPageCache().put(CACHE_XBILL_IDS, joinIds(xBillIds));
        // The page cache holds strings, so the list is stored as comma-joined ids and the index as
        // decimal text, read back by parseIds and getIntCache.
        this.getPageCache().put(CACHE_CURRENT_IDX, String.valueOf(currentIdx));

        // 6. 同步初始数据到对象模型
        loadResumeData(xBillIds.get(currentIdx));

        // 7. 更新按钮状态
        updateButtonStates();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (KEY_PREV.equals(itemKey)) {
            navigate(-1);
        } else if (KEY_NEXT.equals(itemKey)) {
            navigate(1);
        }
    }

    /**
     * 切换到同批次的上一条或下一条
     */
    private void navigate(int delta) {
        List<Long> xBillIds = parseIds(getPageCache().get(CACHE_XBILL_IDS));
        int currentIdx = getIntCache(CACHE_CURRENT_IDX, 0);
        if (xBillIds.isEmpty()) {
            return;
        }
        // For cached ids 101,105,107 at index 1, next gives index 2 and id 107. Pressing next
        // again gives 3, which is out of range, so nothing changes.
        int newIdx = currentIdx + delta;
        if (newIdx < 0 || newIdx >= xBillIds.size()) {
            return;
        }
        Long newXBillId = xBillIds.get(newIdx);

        // 查询目标交叉单的变更履历
        DynamicObject resume = BusinessDataServiceHelper.loadSingleFromCache(
                "msbd_changeresume",
                "srcbillno,currentchangenumber,srcbillid",
                new QFilter[]{
                        new QFilter("xbillid", "=", newXBillId),
                        new QFilter("currentchangenumber", "!=", 0)
                });
        // The index is advanced only after the target's change record is found, so a failed lookup
        // leaves position, model and buttons untouched.
        if (resume == null) {
            return;
        }

        // 更新缓存索引
        getPageCache().put(CACHE_CURRENT_IDX, String.valueOf(newIdx));

        // 同步更新自定义参数与对象模型，并刷新视图
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Custom parameters are updated along with the model so that later reads of xbillid,
        // srcbillid or srcbillno from the show parameter match the bill now displayed.
        customParams.put(PARAM_XBILLID, newXBillId);
        customParams.put("srcbillid", resume.get("srcbillid"));
        customParams.put("srcbillno", resume.get("srcbillno"));
        this.getModel().setValue("srcbillno", resume.get("srcbillno"));
        this.getModel().setValue("currentchangenumber", resume.get("currentchangenumber"));
        this.getView().updateView();

        updateButtonStates();
    }

    /**
     * 更新按钮状态：首条禁用上一条，末条禁用下一条
     */
    private void updateButtonStates() {
        List<Long> xBillIds = parseIds(getPageCache().get(CACHE_XBILL_IDS));
        int currentIdx = getIntCache(CACHE_CURRENT_IDX, 0);
        if (xBillIds.isEmpty()) {
            return;
        }
        // With three ids, index 0 disables previous, index 2 disables next and index 1 enables
        // both; a single id disables both.
        this.getView().setEnable(currentIdx > 0, KEY_PREV);
        this.getView().setEnable(currentIdx < xBillIds.size() - 1, KEY_NEXT);
    }

    /**
     * 加载变更履历数据（srcbillno / currentchangenumber）
     */
    private void loadResumeData(Long xbillId) {
        // Unlike navigate, this sets only the model fields, and a missing record leaves them as
        // created.
        DynamicObject resume = BusinessDataServiceHelper.loadSingleFromCache(
                "msbd_changeresume",
                "srcbillno,currentchangenumber,srcbillid",
                new QFilter[]{
                        new QFilter("xbillid", "=", xbillId),
                        new QFilter("currentchangenumber", "!=", 0)
                });
        if (resume == null) {
            return;
        }
        this.getModel().setValue("srcbillno", resume.get("srcbillno"));
        this.getModel().setValue("currentchangenumber", resume.get("currentchangenumber"));
    }

    /**
     * 检查交叉单是否有 currentchangenumber != 0 的变更履历
     */
    private boolean hasChangeResume(Long xbillId) {
        // Only whether a match exists matters, so just the id field is loaded.
        DynamicObject resume = BusinessDataServiceHelper.loadSingleFromCache(
                "msbd_changeresume",
                "id",
                new QFilter[]{
                        new QFilter("xbillid", "=", xbillId),
                        new QFilter("currentchangenumber", "!=", 0)
                });
        return resume != null;
    }

    // ==================== 工具方法 ====================

    private static String joinIds(List<Long> ids) {
        // Produces the form parseIds reads back: [101, 105] becomes 101,105, and an empty list
        // gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (Long id : ids) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(id);
        }
        return sb.toString();
    }

    private static List<Long> parseIds(String str) {
        if (str == null || str.isEmpty()) {
            return new ArrayList<>(0);
        }
        String[] parts = str.split(",");
        List<Long> ids = new ArrayList<>(parts.length);
        for (String s : parts) {
            // A part that is not a number after trimming throws NumberFormatException.
            ids.add(Long.valueOf(s.trim()));
        }
        return ids;
    }

    private int getIntCache(String key, int defaultValue) {
        String value = getPageCache().get(key);
        if (value == null || value.isEmpty()) {
            return defaultValue;
        }
        return Integer.parseInt(value);
    }

    private static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Long) {
            return (Long) value;
        }
        // Any non-Long value goes through its text form, so Integer 42 and text 42 both give 42L.
        // Non-numeric text throws NumberFormatException.
        return Long.valueOf(value.toString());
    }
}
