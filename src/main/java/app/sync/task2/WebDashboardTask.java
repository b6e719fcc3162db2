/*
 * Runs a dashboard web query and reports the outcome to the load tracker. launch looks up the
 * dashboard definition by name, builds the request from its URL text and field definitions, shows
 * a working dialog and enqueues a task. onResult either reads a poll token from the response or
 * registers the response as a table query, then broadcasts a refresh. onFailed broadcasts a
 * failure for the same activity.
 */
package app.sync.task2;

import app.contact.activity.ActionBarActivityBase;
import app.enterprise.EnterpriseFacet;
import app.enterprise.editor.DashboardEditor;
import app.form.field.FieldSpec;
import app.serialization.JsonObject;
import app.sync.model.TableBridge;
import app.sync.query.table.TableQueryFactory;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.AndroidUtils;
import app.ui.AppLogger;
import app.ui.util.ActivityLauncher;
import app.util.TextUtils2;

import com.lorvalix.R;
import com.weltatix.gson.GsonException;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class WebDashboardTask extends WebTask
{

	public final boolean pollMode;
	public final String formName;
	public final Token pollId;
	public final JsonObject params;
	public final String extra;
	public final long taskId2;

	// pollMode = true: the response carries a pollId; otherwise it is registered as a table query
	public WebDashboardTask(ActionBarActivityBase activity, String cacheKey, String formName, boolean pollMode, String extra,
							String content, Token pollId, JsonObject params, String elements)
	{
		super(activity, cacheKey, extra, content);
		this.formName = formName;
		this.pollMode = pollMode;
		// The activity id is kept so that onResult and onFailed can address their broadcasts to
		// it.
		this.taskId2 = activity.getActivityId();
		this.pollId = pollId;
		this.params = params;
		// The elements argument is stored in this field, while the extra argument goes to WebTask;
		// onResult passes this field to the table query registration.
		this.extra = elements;
	}

	@Override
	public void onFailed()
	{
		SyncService.INSTANCE.loadTracker.broadcastDashboardFailed(taskId2);
	}

	@Override
	public void onResult(JsonObject response)
	{
		Token pollId0 = null;
		try{
			if(this.pollMode){
				// A missing pollId leaves the token null and the refresh still goes out. In table
				// mode the token is always null.
				if(response.get("pollId") != null){
					pollId0 = Token.parseTokenOrNull(response.get("pollId").getAsString());
				}
			}
			else{
				TableQueryFactory.register(this.uuid, formName, response, this.pollId, this.params, this.extra);
			}
			SyncService.INSTANCE.loadTracker.broadcastDashboardRefresh(taskId2, pollId0, pollMode, -1, false, null);
		}
		catch(Exception e){
			AndroidUtils.showToast(R.string.str_nothing_to_see);
		}
	}

	public static void launch(ActionBarActivityBase activity, String formName, JsonObject dashQueryParams, JsonObject dashPollParams)
	{
		EnterpriseFacet facet = SyncService.INSTANCE.enterpriseCentral.getFacet();
		DashboardEditor structure = facet.facet.dashboardsByName.get(formName);
		String url = structure.url;
		// The dashboard's showForm flag becomes the task's pollMode.
		boolean forwardable = structure.showForm.enabled;
		url = ActivityLauncher.appendLink(facet.chat, null, url);
		// The linked URL is split on newlines. The first line is the query, and the remaining
		// lines are parsed by parseKeyValues into pairs of key and definition name.
		String[] parts = TextUtils2.tokenize(url, "\n");
		String query = parts[0];
		Map<String, FieldSpec> properties;
		if(parts.length <= 1){
			properties = Collections.emptyMap();
		}
		else{
			String[] subParts = new String[parts.length - 1];
			System.arraycopy(parts, 1, subParts, 0, subParts.length);
			Map<String, String> defMap = TextUtils2.parseKeyValues(subParts);
			properties = new LinkedHashMap<>(defMap.size());
			for(Map.Entry<String, String> entry : defMap.entrySet()){
				String key = entry.getKey().trim();
				String defName = entry.getValue();
				FieldSpec def = null;
				// A blank key, a null definition name or a name FieldSpec rejects is skipped
				// without notice. The LinkedHashMap keeps the line order.
				if(defName != null){
					try{
						def = new FieldSpec(defName);
					}
					catch(Exception e){
						def = null;
					}
				}
				if(key.length() > 0 && def != null){
					properties.put(key, def);
				}
			}
		}
		Token pollId = facet.getChatId();
		if(query != null){
			try{
				JsonObject props = new JsonObject();
				// The request properties map each key to the name of its FieldSpec.
				for(Map.Entry<String, FieldSpec> propDef : properties.entrySet()){
					props.put(propDef.getKey(), propDef.getValue().name);
				}
				TableBridge bridge = ActivityLauncher.jsonLogger;
				JsonObject content = bridge.buildRequestParams(null, null, query, props, null, dashQueryParams, dashPollParams);
				// A new random token serves as the task's cache key on each launch.
				String key = bridge.newRandomToken();
				activity.showWorkingDialog();
				SyncService.INSTANCE.downloadQueue.enqueue(new WebDashboardTask(activity, key, formName, forwardable, query, content.toString(), pollId, dashQueryParams, null));
			}
			catch(GsonException e){
				AppLogger.logError(e, GetWebDashbordTaskName);
			}
		}
	}

	public static final String GetWebDashbordTaskName = "TaskGetWebDashboard";
}
