/*
 * Uploads one cached attachment for pending chat messages, then updates those messages and hands
 * them to the send path. doWork first makes sure the private copy of the file exists, copying it
 * from the profile store or the typed cache. It then either finishes at once, uploads through a
 * ResumableUploader that reports back through onProgress, or drops the messages when the file
 * cannot be obtained. Status updates and queue removal are posted to the sync service. cancel,
 * removeFromQueue, endTask and cleanup share the cancelled flags and the transfer record, and
 * cleanup releases the record and takes the task off the queue.
 */
package app.sync.task2;

import app.chat.store.EventBuffer;
import app.presence.state.ProgressRecord;
import app.storage.MediaFileStore;
import app.sync.model.SyncConstants;
import app.sync.transfer.ResumableUploader;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.task.core.NetworkTask;
import app.task.core.Task;
import app.task.core.TaskKey;
import app.task.core.TaskPriority;
import app.ui.AndroidUtils;
import app.util.FileUtils;

import com.lorvalix.R;

import java.io.File;

public class AttachmentUploadTask extends Task implements ResumableUploader.ProgressListener, NetworkTask
{
	public volatile ProgressRecord transfer;
	public final EventBuffer.PendingJids conversation;
	public final String fileName;
	public final byte attachmentType;
	public final File localFile;
	/**
	 * Set only by drop, so that cleanup does not overwrite the status drop has already given the
	 * messages.
	 */
	public volatile boolean cancelled2 = false;
	public volatile boolean completed = false;
	public volatile ResumableUploader uploader;

	public AttachmentUploadTask(EventBuffer.PendingJids messageItems, byte attachmentType, String fileName)
	{
		// A null file name is replaced by a random id in the task key, so the key never holds
		// null.
		super(TaskPriority.NORMAL, new TaskKey("AttachmentUpload", fileName == null? AndroidUtils.generateRandomId() : fileName));
		this.conversation = messageItems;
		this.attachmentType = attachmentType;
		this.fileName = fileName;
		this.localFile = SyncService.INSTANCE.attachmentCache.privateTypedFile(attachmentType, fileName);
	}

	@Override
	public void cancel()
	{
		if(!cancelled){
			cancelled = true;
			// The volatile uploader is read once into a local, because doWork assigns it on
			// another thread.
			ResumableUploader uploader = this.uploader;
			if(uploader != null){
				uploader.cancel();
			}
		}
		removeFromQueue();
	}

	@Override
	public void removeFromQueue()
	{
		// Before cancellation, cleanup runs directly with keepTransfer true, so message status is
		// left alone. After cancellation, cleanup is posted through endTask with keepTransfer
		// false, which changes the status unless the upload completed or was dropped.
		if(!cancelled){
			cleanup(true);
		}
		else{
			SyncService.postNormal("TaskAttachmentUpload.endTask", new Runnable()
			{
				@Override
				public void run()
				{
					endTask(AttachmentUploadTask.this, false);
				}
			});
		}
	}

	public void doWork()
	{
		if(localFile != null){
			File parentFile = localFile.getParentFile();
			if(!parentFile.exists()){
				parentFile.mkdirs();
			}
			// Only a missing private copy is rebuilt. Type 38 is copied from the profile file
			// store and every other type from the typed cache. A missing source or a failed copy
			// drops the messages.
			if(!localFile.exists()){
				boolean failed;
				MediaFileStore store = SyncService.INSTANCE.attachmentCache;
				if(this.attachmentType == 38){
					File file = store.profileFile(fileName);
					if(!file.exists()){
						failed = true;
					}
					else{
						failed = !FileUtils.copyFile(file, localFile);
					}
				}
				else{
					File file = store.typedCacheFile(this.attachmentType, this.fileName);
					if(!file.exists()){
						failed = true;
					}
					else{
						failed = !FileUtils.copyFile(file, localFile);
					}
				}
				if(failed){
					drop();
					return;
				}
			}
		}
		else{
			// Without a private file path there is nothing to upload, so the messages go straight
			// to sending.
			sendMessage();
			return;
		}
		// When removeUnsupported returns false, the task leaves the queue without uploading.
		if(!conversation.removeUnsupported()){
			removeFromQueue();
		}
		else if(attachmentType == 39){
			this.completed = true;
			sendMessage();
		}
		else{
			this.uploader = new ResumableUploader(this);
			uploader.addFile(SyncConstants.typeName(attachmentType), localFile);
			// The progress record is keyed by file name and linked to this task, and the
			// conversation is published before the upload starts.
			this.transfer = SyncService.INSTANCE.progressRegistry.getOrCreate(fileName);
			transfer.setTask(this);
			conversation.publish();
			// A cancel that arrived before uploader was assigned found it null, so the cancel is
			// repeated here before uploadAll runs.
			if(cancelled) uploader.cancel();
			// uploadAll returns a status string: "success" sends, "dropped" goes through drop, and
			// any other value removes the task.
			switch(uploader.uploadAll()){
				case "success": {
					this.completed = true;
					sendMessage();
					break;
				}
				case "dropped": {
					drop();
					break;
				}
				default: {
					removeFromQueue();
				}
			}
		}
	}

	/**
	 * Shows the large-file toast on the main thread, then posts to the sync service the status
	 * change for both message states, followed by queue removal.
	 */
	public final void drop()
	{
		this.cancelled2 = true;
		Runnable toast = new Runnable()
		{
			@Override
			public void run()
			{
				AndroidUtils.showToast(R.string.str_cannot_send_large_file);
			}
		};
		AndroidUtils.mainHandler.post(toast);
		Runnable remove = new Runnable()
		{
			@Override
			public void run()
			{
				conversation.updateAll((byte) 1, (byte) 3);
				conversation.updateAll((byte) 2, (byte) 3);
				removeFromQueue();
			}
		};
		SyncService.postNormal("TaskAttachmentUpload.doDrop", remove);
	}

	/**
	 * Posts the status change for both message states, a retry of unsent messages and queue
	 * removal as one step, so sending starts only after the status is updated.
	 */
	public final void sendMessage()
	{
		Runnable update = new Runnable()
		{
			@Override
			public void run()
			{
				conversation.updateAll((byte) 1, (byte) 4);
				conversation.updateAll((byte) 2, (byte) 4);
				SyncCentral.sendUnsentMessages();
				removeFromQueue();
			}
		};
		SyncService.postNormal("TaskAttachmentUpload.doSendMessage", update);
	}

	@Override
	public void onProgress(int progress)
	{
		ProgressRecord transfer = this.transfer;
		if(transfer != null){
			// The conversation is republished only when setProgress returns true, so repeated
			// values do not trigger a publish.
			if(transfer.setProgress(Integer.valueOf(progress))){
				conversation.publish();
			}
		}
	}

	/**
	 * Detaches and unregisters the progress record, removes the task from the base queue, then
	 * retries unsent messages and republishes. The null check on the record means a second call
	 * leaves the registry alone.
	 */
	public final void cleanup(boolean keepTransfer)
	{
		if(!this.completed && !cancelled2 && !keepTransfer){
			conversation.updateAll((byte) 1, (byte) 2);
		}
		ProgressRecord transfer = this.transfer;
		if(transfer != null){
			transfer.setTask(null);
			SyncService.INSTANCE.progressRegistry.remove(this.fileName);
			this.transfer = null;
		}
		super.removeFromQueue();
		SyncCentral.sendUnsentMessages();
		conversation.publish();
	}
	
	@Override
	public String getTaskName()
	{
		return TaskName;
	}

	public static void endTask(AttachmentUploadTask task, boolean cancelled)
	{
		task.cleanup(cancelled);
	}

	public static final String TaskName = "TaskAttachmentUpload";
}
