/*
 * Downloads one document to the local path held in the task key, but only when that file does not
 * already exist. It can show a toast with the outcome, and it always removes itself from the queue
 * when doWork ends.
 */
package app.sync.task2;

import app.endpoint.Endpoints;
import app.endpoint.HostPort;
import app.sync.transfer.FileDownloader;
import app.task.core.NetworkTask;
import app.task.core.Task;
import app.task.core.TaskKey;
import app.task.core.TaskPriority;
import app.ui.AndroidUtils;

import com.lorvalix.R;

import java.io.File;

public class DocumentDownloadTask extends Task implements NetworkTask
{
	public boolean showResult = false;
	public String folderName = null;

	public DocumentDownloadTask(File file, boolean showResult)
	{
		super(TaskPriority.HIGH, new TaskKey("TaskDocumentDownload", file));
		this.showResult = showResult;
	}

	@Override
	public void doWork()
	{
		// folderName is public and may be set before the task runs; left null, it becomes the
		// document folder.
		if(folderName == null){
			folderName = "document";
		}
		File outputFile = key.getFile();
		if(!outputFile.exists()){
			String fileName = outputFile.getName();
			HostPort hostPort = Endpoints.endpointFor(folderName, fileName, true).endpoint;
			// The remote path is folder/name, for example document/report.pdf, fetched from the
			// endpoint chosen for that folder and name. Only the exact status string "success"
			// counts as done.
			boolean result = "success".equals(new FileDownloader(folderName + "/" + fileName, outputFile, folderName, fileName, -1, null).fetch(hostPort.host, hostPort.port));
			if(result){
				if(showResult){
					AndroidUtils.showToast(R.string.str_download_completed);
				}
			} else{
				if(showResult){
					AndroidUtils.showToast(R.string.str_download_failed);
				}
			}
		}
		removeFromQueue();
	}
	
	@Override
	public String getTaskName()
	{
		return TaskName;
	}

	public static final String TaskName = "TaskDocumentDownload";

}
