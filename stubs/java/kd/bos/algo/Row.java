// Stand-in for the host platform: one row of a DataSet.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {
    Object get(String field);

    Object get(int index);

    String getString(String field);

    String getString(int index);

    Long getLong(int index);

    Long getLong(String field);

    Integer getInteger(String field);

    BigDecimal getBigDecimal(String field);

    Date getDate(String field);

    Boolean getBoolean(String field);
}
