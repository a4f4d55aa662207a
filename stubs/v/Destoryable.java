/*
 * Stand-in for the outside "v" utility library, which no registry serves: a small replacement
 * written from its callers in this project, with only the members they use.
 */
package v;

public interface Destoryable {
    void destory();
}
