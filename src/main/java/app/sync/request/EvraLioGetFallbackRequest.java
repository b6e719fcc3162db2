/*
 * Fetches poll art on behalf of a PollGetRequest that found neither inline art nor a locally
 * stored copy. The loaded definition and metadata are then forwarded to that request.
 */
package app.sync.request;

import app.form.logic.Marker;
import app.form.logic.Tagged;
import app.token.Token;

public class EvraLioGetFallbackRequest extends EvraLioGetRequest {

    public PollGetRequest pollGetRequest;

    public EvraLioGetFallbackRequest(Token evraLioId, PollGetRequest pollGetRequest, Token ownerId) {
        super(RpcManager.allocateId(), evraLioId, ownerId);
        this.pollGetRequest = pollGetRequest;
    }

    @Override
    public void onEvraLioLoaded(Marker templateDefinition, Tagged metaPackage) {
        // The super call comes first, so the load tracker broadcasts still go out. onPollLoaded
        // then receives the same values, including nulls when nothing was found.
        super.onEvraLioLoaded(templateDefinition, metaPackage);
        pollGetRequest.onPollLoaded(templateDefinition, metaPackage);
    }
}
