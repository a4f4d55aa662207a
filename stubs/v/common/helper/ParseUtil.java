/*
 * Stand-in for the outside "v" utility library, which no registry serves: a small replacement
 * written from its callers in this project, with only the members they use.
 */
package v.common.helper;

public final class ParseUtil {
    /**
     * The string as a String, a Boolean ("true" or "false") or a boxed number (through its
     * valueOf(String)); def when the string is null or does not parse.
     */
    public static <T> T parse(String str, Class<T> cls, T def) {
        if (str == null) {
            return def;
        }
        try {
            if (cls == Boolean.class) {
                if (!"true".equalsIgnoreCase(str) && !"false".equalsIgnoreCase(str)) {
                    return def;
                }
                return cls.cast(Boolean.valueOf(str));
            }
            if (cls == String.class) {
                return cls.cast(str);
            }
            return cls.cast(cls.getMethod("valueOf", String.class).invoke(null, str));
        } catch (Exception e) {
            return def;
        }
    }
}
