// Stand-in for the host platform: a join in progress; finish() gives the joined rows.
package kd.bos.algo;

public interface JoinDataSet {
    JoinDataSet on(String leftField, String rightField);

    JoinDataSet select(String[] leftFields, String[] rightFields);

    DataSet finish();
}
