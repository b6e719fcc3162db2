/*
 * SSL socket factory that wraps the default TLS context's factory. On every socket it creates, it
 * limits the enabled protocols to whichever of TLSv1, TLSv1.1 and TLSv1.2 the platform supports.
 * Each createSocket overload forwards to the delegate and passes the result through
 * applyProtocols. The protocol list is worked out once, from the first SSLSocket seen, and cached
 * in a static field shared by all instances. getInstance lazily builds one shared factory.
 */
package app.net.io;

import app.util.ArrayUtils;
import app.util.Utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TlsSocketFactory extends SSLSocketFactory {
    public SSLSocketFactory delegate;
    public static TlsSocketFactory instance;
    /**
     * Null until the first SSLSocket passes through loadSupportedProtocols; afterwards every
     * socket gets this same array.
     */
    public static volatile String[] enabledProtocols;

    public TlsSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers, trust managers and random source make the context use the installed
        // defaults.
        context.init(null, null, null);
        delegate = context.getSocketFactory();
    }

    public static TlsSocketFactory getInstance() throws KeyManagementException , NoSuchAlgorithmException {
        if (instance == null) {
            synchronized(TlsSocketFactory.class) {
                // Checked again under the class lock so that threads racing past the first check
                // build only one factory.
                if (instance == null) {
                    instance = new TlsSocketFactory();
                }
            }
        }

        return instance;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        Socket socket = delegate.createSocket(s, host, port, autoClose);
        return applyProtocols(socket);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        Socket socket = delegate.createSocket(host, port);
        return applyProtocols(socket);
    }

    @Override
    public Socket createSocket(String host, int port,
                               InetAddress localHost, int localPort) throws IOException {
        Socket socket = delegate.createSocket(host, port, localHost, localPort);
        return applyProtocols(socket);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        Socket socket = delegate.createSocket(host, port);
        return applyProtocols(socket);
    }

    @Override
    public Socket createSocket(InetAddress address, int port,
                               InetAddress localAddress, int localPort) throws IOException {
        Socket socket = delegate.createSocket(address, port, localAddress, localPort);
        return applyProtocols(socket);
    }

    @Override
    public Socket createSocket() throws IOException {
        // Even this unconnected socket, if it is an SSLSocket, gets the protocol list before the
        // caller connects it.
        Socket socket = delegate.createSocket();
        return applyProtocols(socket);
    }

    public final Socket applyProtocols(Socket socket) {
        // Null and non-SSL sockets are returned unchanged.
        if (socket != null && (socket instanceof SSLSocket)) {
            SSLSocket ss = (SSLSocket)socket;
            loadSupportedProtocols(ss);
            // Runs after loadSupportedProtocols, which fills the static list on the first call.
            ss.setEnabledProtocols(enabledProtocols);
        }
        return socket;
    }

    public final void loadSupportedProtocols(SSLSocket socket) {
        if (enabledProtocols == null) {
            synchronized(TlsSocketFactory.class) {
                // Another thread may have filled the list while this one waited for the lock.
                if (enabledProtocols != null) {
                    return;
                }
                String[] result = null;
                String[] protocols = socket.getSupportedProtocols();
                String[] toEnable = new String[] {"TLSv1", "TLSv1.1", "TLSv1.2" };
                // The result follows the order of toEnable, not of the socket's list: supported
                // {TLSv1.2, TLSv1} gives {TLSv1, TLSv1.2}. Matching ignores case, and the appended
                // name uses the toEnable spelling.
                for (String protocol : toEnable) {
                    for (String supported : protocols) {
                        if (Utils.compareStringsIgnoreCase(protocol, supported) == 0) {
                            if(result == null) {
                                result = new String[]{ };
                            }
                            result = ArrayUtils.appendObject(result, protocol);
                            break;
                        }
                    }
                }
                // Stays null when none of the three names is supported.
                enabledProtocols = result;
            }
        }
    }
}
