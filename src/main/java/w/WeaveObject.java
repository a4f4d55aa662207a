/*
 * A marker type that ties Weave types into the VObject hierarchy.
 */
package w;

import v.VObject;

public interface WeaveObject extends VObject {
}
