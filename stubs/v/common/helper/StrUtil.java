/*
 * Stand-in for the outside "v" utility library, which no registry serves: a small replacement
 * written from its callers in this project, with only the members they use.
 */
package v.common.helper;

import java.util.ArrayList;
import java.util.List;

public final class StrUtil {
    /**
     * The pieces between the separators, empty ones kept: "a,,b," gives "a", "", "b" and "".
     */
    public static String[] spilt(String str, char separator) {
        List<String> pieces = new ArrayList<String>();
        int start = 0, pos;
        while ((pos = str.indexOf(separator, start)) != -1) {
            pieces.add(str.substring(start, pos));
            start = pos + 1;
        }
        pieces.add(str.substring(start));
        return pieces.toArray(new String[pieces.size()]);
    }
}
