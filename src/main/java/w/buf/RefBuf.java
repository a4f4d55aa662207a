/*
 * Declares a reference-counted byte buffer that adds slicing, string reads in a chosen charset and
 * a maximum capacity to the generic buffer contract.
 */
package w.buf;

import java.nio.charset.Charset;

import v.RefCntable;
import v.common.buf.VBuf;

public interface RefBuf extends VBuf<Object>, RefCntable{

    RefBuf slice();

    String readStr(String charsetName);

    String readStr(Charset charset);

    String readStr(int index, String charsetName);

    String readStr(int index, Charset charset);

    int maxCapacity();
}
