/*
 * Cancel-button handler for the proxy dialog; it only cancels the dialog and leaves the stored
 * proxy unchanged.
 */
package app.updater.settings.items;

import android.content.DialogInterface;

public class ProxyCancelListener implements DialogInterface.OnClickListener {

	public ProxyCancelListener(ProxyItem owner) {

	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
