/*
 * Declares the v1/deleteAccount call and adds no request fields or response handling beyond its
 * base class.
 */
package app.sync.request;

public class DeleteAccountRequest extends Rpc {

    public DeleteAccountRequest(long id) {
        super(id, "v1/deleteAccount", "v1/deleteAccount");
    }
}
