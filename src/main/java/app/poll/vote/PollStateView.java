package app.poll.vote;

import app.form.logic.Marker;
import app.model.ItemSource;

/**
 * An item source that also exposes the poll's record marker.
 */
public interface PollStateView extends ItemSource {

    Marker getRecord();
}
