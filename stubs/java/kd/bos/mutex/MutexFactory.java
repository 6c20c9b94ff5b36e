// Stand-in for the host platform: hands out the data mutex.
package kd.bos.mutex;

public class MutexFactory {
    public static DataMutex createDataMutex() {
        return new DataMutex();
    }
}
