/*
 * Uploads a document attached to a chat message and reports progress through
 * broadcastVoteDocumentUploadStatus. It sends a start status, then either success with the caption
 * or failure. A progress record keyed by the message path is created when work starts and removed
 * in the overridden removeFromQueue, which doWork calls on every path. A failed upload deletes the
 * local file.
 */
package app.sync.task2;

import app.form.state.CellPath;
import app.sync.transfer.FileUploader;
import app.sync2.SyncService;
import app.task.core.NetworkTask;
import app.task.core.Task;
import app.task.core.TaskKey;
import app.task.core.TaskPriority;
import app.ui.AndroidUtils;
import app.util.FileUtils;
import app.util.StringUtils;

import com.lorvalix.R;

import java.io.File;

public class DocumentUploadTask extends Task implements NetworkTask
{
	public long messageId;
	public File file;
	public String caption;
	public CellPath chatMessage;

	public DocumentUploadTask(long messageId, File file, String caption, CellPath chatMessage)
	{
		// The task key and the progress record both use the message path string.
		super(TaskPriority.IMMEDIATE, new TaskKey("TaskDocumentUpload", chatMessage.toString()));
		this.messageId = messageId;
		this.file = file;
		this.caption = caption;
		this.chatMessage = chatMessage;
	}

	@Override
	public void removeFromQueue()
	{
		SyncService.INSTANCE.progressRegistry.remove(chatMessage.toString());
		super.removeFromQueue();
	}

	@Override
	public void doWork()
	{
		SyncService.INSTANCE.progressRegistry.getOrCreate(chatMessage.toString());
		if(file != null){
			SyncService.INSTANCE.loadTracker.broadcastVoteDocumentUploadStatus(messageId, (byte) 0, chatMessage, null);
			String fileName = file.getName();
			String folderName = "document";
			// The server path joins folder and file name, for example document/scan.pdf.
			String relativeFileName = StringUtils.concat(folderName, "/", fileName);
			String result = new FileUploader(relativeFileName, file, folderName, fileName, 0, null).upload();
			if(result.equals("success")){
				SyncService.INSTANCE.loadTracker.broadcastVoteDocumentUploadStatus(messageId, (byte) 1, chatMessage, caption);
			}
			else{
				SyncService.INSTANCE.loadTracker.broadcastVoteDocumentUploadStatus(messageId, (byte) 2, chatMessage, null);
				AndroidUtils.showToast(R.string.str_service_not_reachable_please_try_later);
				// On failure the user is told the service is unreachable, and the local file is
				// deleted.
				FileUtils.deleteFile(file);
			}
		}
		else{
			// A null file is reported as failed without any upload attempt.
			SyncService.INSTANCE.loadTracker.broadcastVoteDocumentUploadStatus(messageId, (byte) 2, chatMessage, null);
		}
		removeFromQueue();
	}

	@Override
	public String getTaskName()
	{
		return TaskName;
	}

	public static final String TaskName = "TaskDocumentUpload";
}
