/*
 * Picks the socket factory for a connection from three optional, publicly set fields. For a secure
 * connection an SSLContext wins over an SSLSocketFactory, and with neither set the platform SSL
 * default is used; a plain connection uses socketFactory or the default SocketFactory.
 */
package app.net.ssl;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class SslSocketConfig {
   public SocketFactory socketFactory;
   public SSLSocketFactory sslSocketFactory;
   public SSLContext sslContext;

   public SocketFactory selectSocketFactory(boolean secure) {
      if (secure) {
         if (this.sslContext != null) {
            return this.sslContext.getSocketFactory();
         } else {
            return this.sslSocketFactory != null ? this.sslSocketFactory : SSLSocketFactory.getDefault();
         }
      } else {
         return this.socketFactory != null ? this.socketFactory : SocketFactory.getDefault();
      }
   }
}
