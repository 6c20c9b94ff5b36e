// Stand-in for the host platform: a date editor with an optional range.
package kd.bos.form.field;

import java.util.Date;

public class DateTimeEdit extends FieldEdit {
    public void setMinDate(Date min) {
        client("mindate", min);
    }
}
