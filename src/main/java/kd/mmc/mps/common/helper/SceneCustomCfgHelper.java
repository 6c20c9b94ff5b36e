/*
 * A user's own scene workbench configuration of an app (mps_scenecustomcfg, enabled, by belongapp
 * and creator): navigation items (naventry) with their tabs (tabentry), and the data cards of each
 * scene page (datacardentry, by datacardbelongform).
 */
package kd.mmc.mps.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class SceneCustomCfgHelper {
    private static final String ENTITY = "mps_scenecustomcfg";
    private static final String DEFAULT_NAV_ICON = "scene";

    public static boolean hasConfig(String appId, long userId) {
        // Uses the same three filters as loadCfg: app, creator and enabled.
        return QueryServiceHelper.exists(ENTITY, filters(appId, userId));
    }

    /** 导航配置行，没有配置时返回null */
    public static DynamicObjectCollection loadNavCfgs(String appId, long userId) {
        DynamicObject cfg = loadCfg(appId, userId);
        return cfg == null ? null : cfg.getDynamicObjectCollection("naventry");
    }

    /** 导航图标的字体样式 */
    public static String getNavIconFontClass(String navIcon) {
        // A blank icon gives "iconfont icon-scene", and "gantt" gives "iconfont icon-gantt".
        return "iconfont icon-" + (StringUtils.isBlank(navIcon) ? DEFAULT_NAV_ICON : navIcon);
    }

    /** 某个导航的标签配置行；navId 为0时返回全部导航行（各自带 tabentry） */
    public static DynamicObjectCollection loadTabCfgs(String appId, long userId, long navId) {
        DynamicObjectCollection navs = loadNavCfgs(appId, userId);
        // With navId 0 the result is the navigation rows themselves, not tabs, so the caller must
        // read tabentry from each row. Null means the user has no enabled configuration.
        if (navs == null || navId == 0L) {
            return navs;
        }
        for (DynamicObject nav : navs) {
            if (nav.getLong("id") == navId) {
                return nav.getDynamicObjectCollection("tabentry");
            }
        }
        // An unknown navId gives null rather than an empty collection, unlike loadDataCardCfgs,
        // which always returns a list.
        return null;
    }

    /** 某个场景页面的数据卡配置行 */
    public static List<DynamicObject> loadDataCardCfgs(String appId, long userId, String bizFormId) {
        List<DynamicObject> cards = new ArrayList<>();
        DynamicObject cfg = loadCfg(appId, userId);
        if (cfg != null) {
            for (DynamicObject card : cfg.getDynamicObjectCollection("datacardentry")) {
                // bizFormId must not be null. Putting it on the left still accepts cards whose
                // form is unset, which simply never match.
                if (bizFormId.equals(card.getString("datacardbelongform.number"))) {
                    cards.add(card);
                }
            }
        }
        return cards;
    }

    private static DynamicObject loadCfg(String appId, long userId) {
        // naventry.tabentry is loaded along with the navigation rows so that loadTabCfgs can read
        // the nested tabs without a second query.
        return BusinessDataServiceHelper.loadSingle(ENTITY, "id,naventry,naventry.tabentry,datacardentry", filters(appId, userId));
    }

    private static QFilter[] filters(String appId, long userId) {
        // Only the enabled configuration created by this user for this app counts, so one user's
        // settings never show for another.
        return new QFilter[]{new QFilter("belongapp.number", "=", appId), new QFilter("creator.id", "=", userId), new QFilter("enable", "=", "1")};
    }
}
