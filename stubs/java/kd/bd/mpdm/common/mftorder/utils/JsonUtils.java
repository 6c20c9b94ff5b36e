// Replacement for the outside master-data module's JSON helper: a JSON array as a list.
package kd.bd.mpdm.common.mftorder.utils;

import java.util.List;

import com.alibaba.fastjson.JSON;

public class JsonUtils {
    @SuppressWarnings("unchecked")
    public static <T> List<T> jsonToList(String json) {
        return (List<T>) JSON.parseArray(json);
    }
}
