/*
 * Stand-in for the outside "v" utility library, which no registry serves: a small replacement
 * written from its callers in this project, with only the members they use.
 */
package v;

import java.nio.charset.Charset;

public final class VContext {
    public static final int CORE_NUM = Runtime.getRuntime().availableProcessors();
    public static final int CORE_NUM_DOUBLE = CORE_NUM << 1;
    public static final Charset UTF_8 = Charset.forName("UTF-8");
}
