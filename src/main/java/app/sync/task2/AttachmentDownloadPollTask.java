/*
 * Downloads the parts of a poll as one attachment batch, across more than one call to doWork.
 * While subPolls is null, doWork only posts a ProfileLoader built around this task to the sync
 * service. Once subPolls has been set, a later call runs the base download, and its saveFile hook
 * adds each part to the downloader. The poll key is kept as a parsed token and serves as the file
 * key.
 */
package app.sync.task2;

import app.form.content.ContentPart;
import app.media.PayloadItem;
import app.sync.model.SyncConstants;
import app.sync2.SyncService;
import app.task.core.TaskKey;
import app.token.Token;
import app.ui.util.ActivityLauncher;

import java.util.List;

public class AttachmentDownloadPollTask extends AttachmentDownloadBase
{
	public final Token pollId;
	public boolean verbose = false;
	public List<ContentPart> subPolls;

	public AttachmentDownloadPollTask(Token messageId, long taskId, PayloadItem parts, boolean forward, boolean verbose)
	{
		super(messageId, taskId, forward, new TaskKey("AttachmentDownloadPoll", parts.getKey()));
		// parseTokenOrNull can give null for a key that does not parse, and getFileKey then
		// returns the text "null" through String.valueOf.
		this.pollId = Token.parseTokenOrNull(parts.getKey());
		this.verbose = verbose;
	}

	@Override
	public void doWork()
	{
		// A null list means the parts are not loaded yet, so the loader is posted instead of
		// downloading. An empty list is not null, so the base download runs and saveFile adds
		// nothing.
		if(subPolls == null){
			SyncService.postNormal("TaskAttachmentDownloadPoll.loadPollAndSubPollsFromPollCentral", new ProfileLoader(this));
		}
		else{
		    super.doWork();
        }
	}

	@Override
	public void saveFile()
	{
		// Each part of the poll is added to the download on its own; saveFile assumes subPolls was
		// filled before the base download ran. Audio-like parts are downloaded as temp files.
		for(ContentPart content : subPolls){
			String type = SyncConstants.typeName(content.tag);
			boolean temp = SyncConstants.isAudioLike(content.tag);
			downloader.addFile(type, ActivityLauncher.getSharedFile(content, this.verbose), temp, content.timestamp);
		}
	}

	@Override
	public String getFileKey()
	{
		return String.valueOf(this.pollId);
	}

	@Override
	public String getTaskName()
	{
		return TaskName;
	}

	public static final String TaskName = "TaskAttachmentDownloadPoll";

	@Override
	public byte getMediaType()
	{
		return 40;
	}
}
