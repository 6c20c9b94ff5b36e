// Stand-in for the host platform: collection helpers under another package name; the same as kd.bos.util.CollectionUtils.
package kd.bos.orm.util;

public class CollectionUtils extends kd.bos.util.CollectionUtils {
}
