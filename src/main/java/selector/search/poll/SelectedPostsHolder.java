/*
 * Holds one static list of selected poll state views for the whole process.
 */
package selector.search.poll;

import app.poll.vote.PollStateView;

import java.util.ArrayList;
import java.util.List;

public class SelectedPostsHolder {
	public static List<PollStateView> selectedPosts = new ArrayList<>();
}
