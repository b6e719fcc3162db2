package app.grid.snapshot;

import app.serialization.JsonObject;
import app.util.StringInterner;

/**
 * A table read from the "webTableResult" a web service sent.
 */
public class DeltaGridSnapshot extends GridSnapshot {

    public DeltaGridSnapshot(StringInterner interner, JsonObject json) {
        super(interner);
        readFrom(json);
    }
}
