/*
 * Shared pieces of the scene pages: entry rows, asynchronous client callbacks, QFilters kept as
 * text in page caches, org permissions and field values turned into filter values.
 */
package kd.mmc.mps.common.helper;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class SceneCommonHelper {
    /** 查询权限项 */
    private static final String PERM_ITEM_VIEW = "47150e89000000ac";

    /** 重建分录，使其恰好有 count 行（子分录在父分录当前行下） */
    public static void initEntryRow(IDataModel model, String entryKey, int count) {
        // Existing rows are always removed first. A count of 0 or less leaves the entry empty,
        // because the batch create is skipped.
        model.deleteEntryData(entryKey);
        if (count > 0) {
            model.batchCreateNewEntryRow(entryKey, count);
        }
    }

    /** 客户端异步回调：稍后以 name 触发插件的 clientCallBack */
    public static void addAsyncClientCallback(IFormView view, String name, int delay) {
        view.addClientCallBack(name, delay);
    }

    public static QFilter parseQFilter(String json) {
        // Blank text gives null rather than a filter, matching serializeQFilter, which turns null
        // into null.
        return StringUtils.isBlank(json) ? null : QFilter.fromSerializedString(json);
    }

    public static List<QFilter> parseQFilters(String json) {
        List<QFilter> filters = new ArrayList<>();
        if (StringUtils.isNotBlank(json)) {
            // The text must be a JSON array of strings, each a filter serialized the way
            // serializeQFilters writes it. Blank text gives an empty list, never null.
            for (String text : JSON.parseArray(json, String.class)) {
                filters.add(QFilter.fromSerializedString(text));
            }
        }
        return filters;
    }

    public static String serializeQFilter(QFilter filter) {
        return filter == null ? null : filter.toSerializedString();
    }

    public static String serializeQFilters(List<QFilter> filters) {
        // The list and its elements must be non-null, because each element is serialized without a
        // check.
        List<String> texts = new ArrayList<>();
        for (QFilter filter : filters) {
            texts.add(filter.toSerializedString());
        }
        return JSON.toJSONString(texts);
    }

    /** 当前用户有查询权限的组织 */
    public static HasPermOrgResult getPermOrgResult(String entityNumber) {
        // Asks for the orgs on which the current request user holds the view permission item,
        // within app "mps" and the given entity.
        return PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "mps", entityNumber, PERM_ITEM_VIEW);
    }

    public static HasPermOrgResult getPermOrgResult(MainEntityType entityType) {
        return getPermOrgResult(entityType.getName());
    }

    /** 控件值转为过滤值：基础资料取主键，多选基础资料取各项主键，空值得空列表 */
    public static List<Object> convertCtrlValueToFilterValue(Object fieldValue) {
        List<Object> values = new ArrayList<>();
        if (fieldValue instanceof DynamicObjectCollection) {
            for (DynamicObject item : (DynamicObjectCollection) fieldValue) {
                // Rows of a multi-select base-data value carry the referenced object in
                // fbasedataid. Other collections use the row itself. A row whose reference is not
                // a DynamicObject, such as an empty selection, adds nothing.
                Object ref = item.getDynamicObjectType().getProperty("fbasedataid") != null ? item.get("fbasedataid") : item;
                if (ref instanceof DynamicObject) {
                    values.add(((DynamicObject) ref).getPkValue());
                }
            }
        } else if (fieldValue instanceof DynamicObject) {
            values.add(((DynamicObject) fieldValue).getPkValue());
        } else if (StringUtils.isNotBlank(fieldValue)) {
            values.add(fieldValue);
        }
        return values;
    }

    /** 列表或布局表单对应的实体标识 */
    public static String getPCLayoutEntityNumber(String formNumber) {
        // A blank form number comes back unchanged, so null stays null and empty stays empty.
        if (StringUtils.isBlank(formNumber)) {
            return formNumber;
        }
        return EntityMetadataCache.getDataEntityType(formNumber).getName();
    }

    public static String getFieldDisplayName(MainEntityType entityType, String fieldKey) {
        IDataEntityProperty property = entityType.findProperty(fieldKey);
        // Falls back to the key itself when the entity has no such field, so the caller always
        // gets some caption.
        return property == null ? fieldKey : property.getDisplayName().getLocaleValue();
    }
}
