/*
 * Clears the phone selector when run: it removes every chip from the host's selector container and
 * hides the scroll view around it. The host is fixed at construction.
 */
package app.selector.phone;

import android.view.View;

import com.lorvalix.view.selector.phone.SelectorPhoneNumbers;

public class PhoneNumbersClearTask implements Runnable
{
	public final SelectorPhoneNumbers phoneNumbers ;
	public PhoneNumbersClearTask(SelectorPhoneNumbers hostActivity)
	{
		phoneNumbers = hostActivity;
	}

	//clears the chip container and hides the selection count
	@Override
	public void run()
	{
		phoneNumbers.selectorContainer.removeAllViews();
		phoneNumbers.selectorScrollView.setVisibility(View.GONE);
	}
}
