// Stand-in for the host platform: string helpers under another package name; the same as kd.bos.dataentity.utils.StringUtils.
package kd.bos.fs.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
