/*
 * Receives system errors raised while a session is handled; NULL prints the stack trace of the
 * error and then of each nested cause.
 */
package w.handler;

import w.Wession;

public interface WeaveErrorHandler {

    WeaveErrorHandler NULL = new WeaveErrorHandler() {

        @Override
        public void onSysError(Wession session, Throwable e) {
            while (e != null){
                e.printStackTrace();
                e = e.getCause();
            }
        }
    };

    void onSysError(Wession session, Throwable e);
}
