/*
 * Deletes each given path and logs through AppLogger when an existing file cannot be removed; when
 * the first file was absent or removed, the same path with "~temp" appended is deleted as well.
 */
package app.sync2;

import app.util.StringUtils;
import app.ui.AppLogger;

import java.io.File;

public final class DeleteFilesTask implements Runnable {
    public final String[] paths;

    public DeleteFilesTask(String[] paths) {
        this.paths = paths;
    }

    @Override
    public void run() {
        for (String path : this.paths) {
            File file = new File(path);
            // A missing file is not treated as an error here: exists() short-circuits and the else
            // branch runs instead.
            if (file.exists() && !file.delete()) {
                AppLogger.logErrorWithMessage("Could not delete file, %s", file.getPath(), new Object[0]);
            } else if (new File(StringUtils.concat(path, "~temp")).delete()) {
                AppLogger.logErrorWithMessage("Could not delete file, %s", file.getPath(), new Object[0]);
            }
        }
    }
}
