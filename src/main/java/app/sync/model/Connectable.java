/*
 * Contract for objects that report whether they are connected and accept a TextBuilder listener.
 */
package app.sync.model;

import app.util.TextBuilder;

public interface Connectable {
   boolean isConnected();

   void addListener(TextBuilder listener);
}
