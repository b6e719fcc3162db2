/*
 * AsyncResult specialised to Integer values, adding no behaviour.
 */
package app.util.asyncresult;

public class IntegerAsyncResult extends AsyncResult<Integer> {
}
