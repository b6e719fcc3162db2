/*
 * Google Play services task callback that only logs at info level that starting the retriever
 * failed.
 */
package app.onboarding;

import app.ui.AppLogger;

import com.google.android.gms.tasks.OnFailureListener;

public final class RetrieverFailureListener implements OnFailureListener {
    @Override
    public void onFailure(Exception e) {
        AppLogger.logInfo("Failed to start retriever");
    }
}
