/*
 * Describes a subscription plan's limits and feature flags. A plan is read either from a
 * positional list of strings or from a JSON object keyed by the FEATURE_ display names, and
 * toCustomGsonObj writes it back under the same keys. Plans are registered by name in a static map
 * whose static accessors are synchronized on the class. They can be looked up by name or facet
 * path, and listed as sorted names. Instances turn feature names into display text and status ids
 * into limits, and compare limits to tell whether another plan is an upgrade.
 */
package com.weltatix.model.enterprise;

import app.client.log.JsonLogger;
import app.ui.util.ActivityLauncher;
import app.serialization.JsonEntity;
import app.serialization.JsonObject;
import app.util.TextUtils2;
import app.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EnterprisePlan extends JsonEntity {
	
	/**
	 * Keyed by registered name, in first-insertion order; putting an existing name replaces its
	 * plan but keeps its position.
	 */
	public static Map<String, EnterprisePlan> planMap = new LinkedHashMap<>();
	
	public final String name;
	public final Boolean published;
	/**
	 * Kept as text, so getPlanNames compares prices as strings.
	 */
	public final String priceForPlan;
	public final int maxContactCount;
	public final int maxMulticastCount;
	public final int maxReportCount;
	public final int maxCatalogCount;
	public final int maxPostCount;
	public final int maxSetupRolesCount;
	public final int maxPostSchedulerCount;
	public final int maxJobSchedulerCount;
	public final int maxTranslationCount;
	
	public final boolean exportReports;
	public final boolean importPosts;
	public final boolean clientApi;
	public final int messageVolume;
	public final int messageRetention;
	public final int maxFollowersCount;
	public final int maxDashboardCount;

	/**
	 * Reads entries in a fixed order that differs from the field order: name, published, price,
	 * the three flags, then contacts, multicasts, catalogs, posts, reports, post schedulers, job
	 * schedulers, translations, roles, volume and retention. Those 17 are required, and fewer
	 * throws NoSuchElementException. A non-numeric count throws NumberFormatException, and entries
	 * after the 19th are ignored.
	 */
	public EnterprisePlan(List<String> planData) {
		Iterator<String> itr = planData.iterator();
		name = itr.next();
		Boolean published = null;
		try {
			// parseBoolean never throws; any text other than true, in any case, gives false, so
			// published stays null only when reading the entry fails.
			published = Boolean.parseBoolean(itr.next());
		} catch (Exception ex) {
			// Ignore; published stays null.
		}
		this.published = published;
		priceForPlan = itr.next();
		exportReports = Boolean.parseBoolean(itr.next());
		importPosts = Boolean.parseBoolean(itr.next());
		clientApi = Boolean.parseBoolean(itr.next());
		maxContactCount = Integer.parseInt(itr.next());
		maxMulticastCount = Integer.parseInt(itr.next());
		maxCatalogCount = Integer.parseInt(itr.next());
		maxPostCount = Integer.parseInt(itr.next());
		maxReportCount = Integer.parseInt(itr.next());
		maxPostSchedulerCount = Integer.parseInt(itr.next());
		maxJobSchedulerCount = Integer.parseInt(itr.next());
		maxTranslationCount = Integer.parseInt(itr.next());
		maxSetupRolesCount = Integer.parseInt(itr.next());
		messageVolume = Integer.parseInt(itr.next());
		messageRetention = Integer.parseInt(itr.next());
		// The last two entries are optional. With 17 entries, followers default to 100 and
		// dashboards to the report limit, e.g. reports 5 gives dashboards 5.
		maxFollowersCount = (itr.hasNext())? Integer.parseInt(itr.next()) : 100;
		maxDashboardCount = (itr.hasNext())?
			Integer.parseInt(itr.next()) : maxReportCount;
	}
	
	//--------------------------------------------------------------------------
	// FEATURE NAMES FOR UI SCREENS (FOR ENTERPRISE PLANS ONLY)
	//--------------------------------------------------------------------------
	
	public static final String FEATURE_Name = "Name";
	/**
	 * These display names are also the JSON keys read and written below and the switch labels in
	 * getFeature, so changing one changes the stored format.
	 */
	public static final String FEATURE_Published = "Published";
	public static final String FEATURE_Price = "per month (USD)";
	public static final String FEATURE_Contacts = "Contacts";
	public static final String FEATURE_Multicasts = "Multicasts";
	public static final String FEATURE_Catalogs = "Catalogs";
	public static final String FEATURE_Roles = "Roles";
	public static final String FEATURE_Posts = "Posts/Forms";
	public static final String FEATURE_Reports = "Reports";
	public static final String FEATURE_ExportReports = "Export reports";
	public static final String FEATURE_ImportPosts = "Import posts";
	public static final String FEATURE_ClientAPI = "Client API";
	public static final String FEATURE_PostSchedulers = "Post schedulers";
	public static final String FEATURE_JobSchedulers = "Job schedulers";
	/**
	 * Still written by toCustomGsonObj, and read by the JSON constructor as a fallback for the job
	 * scheduler limit.
	 */
	@Deprecated // JobSchedulers will replace it
	public static final String FEATURE_ReportSchedulers = "Report schedulers";
	public static final String FEATURE_LanguageTranslations = "Language translations";
	public static final String FEATURE_MessageVolume = "Send msgs/multicast/day";
	public static final String FEATURE_MessageRetention = "Retain msgs/multicast";
	public static final String FEATURE_Followers = "Followers/multicast";
	public static final String FEATURE_Dashboards = "Dashboards";
	
	// A null entry separates feature groups.
	public static List<String> getFeatureList() {
		// Builds a new list on each call, in screen order. Name, Published and the deprecated key
		// are not listed, and the four nulls split the entries into five groups.
		List<String> featureList = new ArrayList<String>();
		
		featureList.add(FEATURE_Price);
		featureList.add(FEATURE_Contacts);
		featureList.add(null);
		{
			featureList.add(FEATURE_Multicasts);
			featureList.add(FEATURE_Catalogs);
			featureList.add(FEATURE_Roles);
		}
		featureList.add(null);
		{
			featureList.add(FEATURE_Posts);
			featureList.add(FEATURE_Reports);
			featureList.add(FEATURE_Dashboards);
			featureList.add(FEATURE_ExportReports);
			featureList.add(FEATURE_ImportPosts);
			featureList.add(FEATURE_ClientAPI);
		}
		featureList.add(null);
		{
			featureList.add(FEATURE_PostSchedulers);
			featureList.add(FEATURE_JobSchedulers);
			featureList.add(FEATURE_LanguageTranslations);
		}
		featureList.add(null);
		{
			featureList.add(FEATURE_MessageVolume);
			featureList.add(FEATURE_MessageRetention);
			featureList.add(FEATURE_Followers);
		}
		
		return featureList;
	}
	
	/**
	 * The key does not have to equal plan.name; a repeated key replaces the stored plan.
	 */
	public static synchronized void putPlan(
		String planName, EnterprisePlan plan
	) {
		planMap.put(planName, plan);
	}
	
	public static synchronized EnterprisePlan getPlan(String name) {
		return planMap.get(name);
	}
	
	/**
	 * @param facetPath  &lt;prefix&gt;_&lt;name&gt;
	 */
	public static synchronized EnterprisePlan getPlanForFacet(String facetPath) {
		// The second part of the path split on "_" is the plan name, and an unknown name gives
		// null without logging. If splitting or indexing throws, as with fewer than two parts, the
		// error is logged with the path and null is returned.
		try {
			String[] split = TextUtils2.splitTrimmed(facetPath, "_");
			return planMap.get(split[1]);
		} catch (Exception ex) {
			((JsonLogger) ActivityLauncher.jsonLogger).logError(
				ex, "FacetPath = " + facetPath, new Object[0]
			);
			return null;
		}
	}
	
	/**
	 * Sorts a copy of the keys. The contact limit decides first, the multicast limit breaks ties,
	 * and the price text decides only when both limits are equal.
	 */
	public static synchronized List<String> getPlanNames() {
		List<String> planNameList = new ArrayList<>(planMap.size());
		planNameList.addAll(planMap.keySet());
		Collections.sort(planNameList, new Comparator<String>() {
			@Override
			public int compare(String n1, String n2) {
				EnterprisePlan e1 = planMap.get(n1);
				EnterprisePlan e2 = planMap.get(n2);
				int contactCountDiff = Utils.compareInts(
					e1.maxContactCount, e2.maxContactCount
				);
				int multicastCountDiff = Utils.compareInts(
					e1.maxMulticastCount, e2.maxMulticastCount
				);
				int priceDiff = Utils.compareStrings(
					e1.priceForPlan, e2.priceForPlan
				);
				
				int result = priceDiff;
				
				if (contactCountDiff != 0)
					result = contactCountDiff;
				else if (multicastCountDiff != 0)
					result = multicastCountDiff;
				
				return result;
			}
		});
		return planNameList;
	}
	
	/**
	 * Flags become Yes or No, counts become decimal text, and Published gives null when unset and
	 * otherwise true or false. The deprecated scheduler name reads the job scheduler limit. A null
	 * name throws NullPointerException from the switch, and an unknown one throws
	 * IllegalArgumentException.
	 */
	public String getFeature(String name) {
		switch (name) {
		case FEATURE_Name:
			return this.name;
			
		case FEATURE_Published:
			return (published == null)? null : String.valueOf(published);
			
		case FEATURE_ExportReports:
			return toYesNo(exportReports);
			
		case FEATURE_ImportPosts:
			return toYesNo(importPosts);
			
		case FEATURE_ClientAPI:
			return toYesNo(clientApi);
			
		case FEATURE_Price:
			return String.valueOf(priceForPlan);
			
		case FEATURE_Contacts:
			return String.valueOf(maxContactCount);
			
		case FEATURE_Multicasts:
			return String.valueOf(maxMulticastCount);
			
		case FEATURE_Catalogs:
			return String.valueOf(maxCatalogCount);
			
		case FEATURE_Posts:
			return String.valueOf(maxPostCount);
			
		case FEATURE_Reports:
			return String.valueOf(maxReportCount);
			
		case FEATURE_PostSchedulers:
			return String.valueOf(maxPostSchedulerCount);
			
		case FEATURE_ReportSchedulers: // Deprecated
		case FEATURE_JobSchedulers:
			return String.valueOf(maxJobSchedulerCount);
			
		case FEATURE_LanguageTranslations:
			return String.valueOf(maxTranslationCount);
			
		case FEATURE_Roles:
			return String.valueOf(maxSetupRolesCount);
			
		case FEATURE_MessageVolume:
			return String.valueOf(messageVolume);
			
		case FEATURE_MessageRetention:
			return String.valueOf(messageRetention);
			
		case FEATURE_Followers:
			return String.valueOf(maxFollowersCount);
			
		case FEATURE_Dashboards:
			return String.valueOf(maxDashboardCount);
		}

		throw new IllegalArgumentException("Feature = " + name);
	}
	
	/**
	 * Ids beginning with "Role", such as "Roles" or "Role admin", get the roles limit. The others
	 * must match exactly and case-sensitively, and catalogs are keyed by "Category". Any other id,
	 * such as one for followers or message volume, gets 0, and a null id throws
	 * NullPointerException.
	 */
	public int getMaxCount(String statusId) {
		if (statusId.startsWith("Role"))
			return maxSetupRolesCount;
		else if (statusId.equals("Contact"))
			return maxContactCount;
		else if (statusId.equals("Multicast"))
			return maxMulticastCount;
		else if (statusId.equals("Category"))
			return maxCatalogCount;
		else if (statusId.equals("Post"))
			return maxPostCount;
		else if (statusId.equals("Report"))
			return maxReportCount;
		else if (statusId.equals("Post scheduler"))
			return maxPostSchedulerCount;
		else if (statusId.equals("Job scheduler"))
			return maxJobSchedulerCount;
		else if (statusId.equals("Dashboard"))
			return maxDashboardCount;
		else if (statusId.equals("Language translations"))
			return maxTranslationCount;
		else
			return 0; // Other limits are not checked.
	}
	
	/**
	 * True only when the given plan is at least equal in every one of the ten compared limits, so
	 * an identical plan counts as an upgrade. Price, flags, message volume, retention and
	 * followers are not compared. E.g. 5 roles here against 3 in plan returns false at the first
	 * check.
	 */
	public boolean isUpgradePlan(EnterprisePlan plan) {
		if (plan.maxSetupRolesCount < this.maxSetupRolesCount)
			return false;
		
		if (plan.maxTranslationCount < this.maxTranslationCount)
			return false;
		
		if (plan.maxContactCount < this.maxContactCount)
			return false;
		
		if (plan.maxMulticastCount < this.maxMulticastCount)
			return false;
		
		if (plan.maxCatalogCount < this.maxCatalogCount)
			return false;
		
		if (plan.maxPostCount < this.maxPostCount)
			return false;
		
		if (plan.maxReportCount < this.maxReportCount)
			return false;
		
		if (plan.maxPostSchedulerCount < this.maxPostSchedulerCount)
			return false;
		
		if (plan.maxJobSchedulerCount < this.maxJobSchedulerCount)
			return false;
		
		if (plan.maxDashboardCount < this.maxDashboardCount)
			return false;
		
		return true;
	}
	
	//--------------------------------------------------------------------------
	// CUSTOM JSON ROUTINES
	//--------------------------------------------------------------------------
	
	public EnterprisePlan(JsonObject jsonPlan) {
		// Name, price, roles and the other counts without a default are read with get and taken as
		// present. The rest fall back: Published to null, the three flags to false, followers to
		// 100 and dashboards to the report limit.
		name = jsonPlan.get(FEATURE_Name).getAsString();
		published = (jsonPlan.has(FEATURE_Published))?
			Boolean.valueOf(jsonPlan.get(FEATURE_Published).getAsBoolean()) : null;
		exportReports = ((jsonPlan.has(FEATURE_ExportReports)) &&
			jsonPlan.get(FEATURE_ExportReports).getAsBoolean());
		importPosts = ((jsonPlan.has(FEATURE_ImportPosts)) &&
			jsonPlan.get(FEATURE_ImportPosts).getAsBoolean());
		clientApi = ((jsonPlan.has(FEATURE_ClientAPI)) &&
			jsonPlan.get(FEATURE_ClientAPI).getAsBoolean());
		
		priceForPlan = jsonPlan.get(FEATURE_Price).getAsString();
		maxContactCount = jsonPlan.get(FEATURE_Contacts).getAsInt();
		maxMulticastCount = jsonPlan.get(FEATURE_Multicasts).getAsInt();
		maxCatalogCount = jsonPlan.get(FEATURE_Catalogs).getAsInt();
		maxPostCount = jsonPlan.get(FEATURE_Posts).getAsInt();
		maxReportCount = jsonPlan.get(FEATURE_Reports).getAsInt();
		
		maxPostSchedulerCount = jsonPlan.get(
			FEATURE_PostSchedulers
		).getAsInt();
		// The deprecated key supplies the default for the new key, and 0 is used when neither is
		// set.
		maxJobSchedulerCount = jsonPlan.getInt(
			FEATURE_JobSchedulers, jsonPlan.getInt(FEATURE_ReportSchedulers, 0)
		);
		maxTranslationCount = jsonPlan.get(
			FEATURE_LanguageTranslations
		).getAsInt();
		
		maxSetupRolesCount = jsonPlan.get(FEATURE_Roles).getAsInt();
		messageVolume = jsonPlan.get(FEATURE_MessageVolume).getAsInt();
		messageRetention = jsonPlan.get(
			FEATURE_MessageRetention
		).getAsInt();
		maxFollowersCount = jsonPlan.getInt(FEATURE_Followers, 100);
		
		// Must come after maxReportCount is assigned, since that value is the default.
		maxDashboardCount = jsonPlan.getInt(FEATURE_Dashboards, maxReportCount);
	}
	
	/**
	 * Writes each field under the key the JSON constructor reads, so the output reads back to the
	 * same values. Published is omitted when null, and the job scheduler limit goes under both its
	 * new and deprecated keys.
	 */
	public JsonObject toCustomGsonObj() {
		JsonObject jsonPlan = new JsonObject();
		com.google.gson.JsonObject members = jsonPlan.json;
		jsonPlan.putString(FEATURE_Name, this.name);
		if (this.published != null)
			members.addProperty(FEATURE_Published, this.published);
		members.addProperty(FEATURE_ExportReports, Boolean.valueOf(this.exportReports));
		members.addProperty(FEATURE_ImportPosts, Boolean.valueOf(this.importPosts));
		members.addProperty(FEATURE_ClientAPI, Boolean.valueOf(this.clientApi));
		jsonPlan.putString(FEATURE_Price, this.priceForPlan);
		members.addProperty(FEATURE_Contacts, Integer.valueOf(this.maxContactCount));
		members.addProperty(FEATURE_Multicasts, Integer.valueOf(this.maxMulticastCount));
		members.addProperty(FEATURE_Catalogs, Integer.valueOf(this.maxCatalogCount));
		members.addProperty(FEATURE_Posts, Integer.valueOf(this.maxPostCount));
		members.addProperty(FEATURE_Reports, Integer.valueOf(this.maxReportCount));
		
		members.addProperty(FEATURE_PostSchedulers, Integer.valueOf(this.maxPostSchedulerCount));
		members.addProperty(FEATURE_ReportSchedulers, Integer.valueOf(this.maxJobSchedulerCount));
		members.addProperty(FEATURE_JobSchedulers, Integer.valueOf(this.maxJobSchedulerCount));
		members.addProperty(
			FEATURE_LanguageTranslations, Integer.valueOf(this.maxTranslationCount)
		);
		
		members.addProperty(FEATURE_Roles, Integer.valueOf(this.maxSetupRolesCount));
		members.addProperty(FEATURE_MessageVolume, Integer.valueOf(this.messageVolume));
		members.addProperty(FEATURE_MessageRetention, Integer.valueOf(this.messageRetention));
		members.addProperty(FEATURE_Followers, Integer.valueOf(this.maxFollowersCount));
		
		members.addProperty(FEATURE_Dashboards, Integer.valueOf(this.maxDashboardCount));
		
		return jsonPlan;
	}
	
	public static String toYesNo(boolean boolval) {
		return (boolval? "Yes" : "No");
	}
}
