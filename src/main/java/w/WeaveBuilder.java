/*
 * Configures the acceptor, connector, bind host and ports, error handler and per-name set configs,
 * then builds and opens the framework in one call.
 */
package w;

import w.handler.WeaveErrorHandler;
import w.medium.WeaveAcceptor;
import w.medium.WeaveConnector;

public interface WeaveBuilder {
    void setAcceptor(WeaveAcceptor acceptor);

    void setConnector(WeaveConnector connector);

    void setBindHost(String host);

    void setBindPorts(int... bindPort);

    void addBindPorts(int... bindPort);

    boolean hasBindPorts();

    void setErrorHandler(WeaveErrorHandler errorHandler);

    WessionSetConfig createSetConfig(byte name);

    WeaveFramework buildAndOpen();

}
