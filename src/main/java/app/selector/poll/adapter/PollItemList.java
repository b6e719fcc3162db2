package app.selector.poll.adapter;

import app.poll.vote.PollState;
import app.poll.vote.PollStateView;
import app.token.Token;
import app.library.tree.ItemContainer;
import app.library.tree.ItemGroup;
import app.library.tree.ItemList;
import app.library.tree.SourceItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tree group with a single child slot that holds the list of polls, keyed by creator id.
 */
public class PollItemList extends ItemGroup
{
	public final List<PollStateView> items;
	public Map<Token, PollStateView> itemsById; //fast lookup of the polls by id

	public PollItemList(List<PollStateView> files)
	{
		super(new ItemContainer[1]);
		items = files;

		// A later poll with the same creator id replaces the earlier one in the map, while items
		// keeps both.
		itemsById = new LinkedHashMap<>( files.size() );

		for(PollStateView next : files)
		{
			PollState pollState = (PollState) next;
			itemsById.put( pollState.getCreatorId(), pollState );
		}
	}

	@Override
	public void refresh()
	{
		//use the polls to build the children, make it vanish if there is nothing to put in it
		if(items == null) return;

		List<SourceItem> treeNodes = new ArrayList<>( items.size() );

		for(PollStateView pollState : items)
			treeNodes.add( new SourceItem( ((PollState) pollState).getCreatorId() ) );

		ItemList pollList = new ItemList(treeNodes);

		// An empty list leaves the slot null so the group shows nothing.
		children[0] = (pollList.getCount() == 0)? null : pollList;
	}
}
