// Stand-in for the host platform: a grouping in progress; finish() gives the grouped rows.
package kd.bos.algo;

public interface GroupbyDataSet {
    GroupbyDataSet sum(String field);

    GroupbyDataSet min(String field);

    DataSet finish();
}
