/*
 * Stand-in for the outside "v" utility library, which no registry serves: a small replacement
 * written from its callers in this project, with only the members they use.
 */
package v.common.helper;

public final class DateHelper {
    public static long curTime() {
        return System.currentTimeMillis();
    }
}
