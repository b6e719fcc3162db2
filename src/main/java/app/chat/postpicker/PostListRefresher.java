/*
 * Recomputes the visible posts with filterPosts and passes them to setPosts, which replaces null
 * with an empty list and refreshes the RecyclerView.
 */
package app.chat.postpicker;

import java.util.List;

import app.image.BitmapFrameMarker;

// Reloads the filtered post list into the adapter.
public class PostListRefresher implements Runnable
{
    public final PostSelectAdapter adapter;

    public PostListRefresher( PostSelectAdapter adapter )
    {
        this.adapter = adapter;
    }

    @Override
    public void run()
    {
        List<BitmapFrameMarker> list = adapter.filterPosts();
        adapter.setPosts( list );
    }
}
