/*
 * Declares a source that hands out a list of objects through items().
 */
package app.model;

import java.util.List;

public interface ItemSource {
   List<Object> items();
}
