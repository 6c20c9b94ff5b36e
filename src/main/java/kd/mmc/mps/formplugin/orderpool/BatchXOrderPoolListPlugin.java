/*
 * When the list is opened with a warnFilterIds custom parameter, a JSON array of ids, the list
 * shows only those bills and drops its default filters. Without the parameter, the standard
 * filtering is left alone.
 */
package kd.mmc.mps.formplugin.orderpool;

import com.alibaba.fastjson.JSON;

import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

/**
 * 批量X单池列表插件：传入 warnFilterIds 时以其替换列表的默认过滤条件
 */
public class BatchXOrderPoolListPlugin extends AbstractListPlugin {

    private static final Log logger = LogFactory.getLog(BatchXOrderPoolListPlugin.class);

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        // 获取前端传递过来的 warnFilterIds ID 列表参数
        String idsJson = (String) getView().getFormShowParameter().getCustomParam("warnFilterIds");
        if (idsJson == null || idsJson.isEmpty()) {
            return;
        }

        // E.g. "[3,5]" yields ids 3 and 5 and the filter id in (3,5), while an empty array changes
        // nothing.
        List<Long> ids = JSON.parseArray(idsJson, Long.class);
        if (ids != null && !ids.isEmpty()) {
            // 1. 清空预设的所有默认过滤条件
            e.getQFilters().clear();
            // 2. 按 ID 过滤
            e.addCustomQFilter(new QFilter("id", "in", ids));
            logger.info("[BatchXOrderPoolList] 已清空标准过滤并应用今日关注 ID 过滤, count={}", ids.size());
        }
    }


}
