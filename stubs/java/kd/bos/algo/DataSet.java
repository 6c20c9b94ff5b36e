// Stand-in for the host platform: a forward-only set of rows; copy() gives an independent one.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    RowMeta getRowMeta();

    DataSet copy();

    GroupbyDataSet groupBy(String[] fields);

    JoinDataSet leftJoin(DataSet other);

    @Override
    void close();
}
