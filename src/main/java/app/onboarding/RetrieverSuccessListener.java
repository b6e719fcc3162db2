/*
 * Google Play services task callback that only logs at info level that the retriever started.
 */
package app.onboarding;

import app.ui.AppLogger;

import com.google.android.gms.tasks.OnSuccessListener;

public final class RetrieverSuccessListener implements OnSuccessListener<Void> {
    @Override
    public void onSuccess(Void aVoid) {
        AppLogger.logInfo("Successfully started retriever");
    }
}
