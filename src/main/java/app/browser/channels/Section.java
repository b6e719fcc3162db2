/*
 * Named group of channels, bound as one row by SectionAdapter.
 */
package app.browser.channels;

import java.util.ArrayList;

public class Section
{
    public String title;
    public ArrayList<ChannelItem> channels;
}
