package app.endpoint;

import app.android.AndroidPlatform;
import app.ui.util.ActivityLauncher;
import app.util.Hash;

/** Interface to all app endpoints */
public class Endpoints {
	//region FIELDS
	/**
	 * The server setting, "host:port", read once from the system property "lorvalix.endpoint"
	 * when this class is first loaded (the app's start sets it before anything reaches the
	 * endpoints). When it is given, the portal, login and media calls go to http://host:port,
	 * the chat socket to ws://host:port+1, and the sharded hosts below are not used.
	 */
	public static final String setting = System.getProperty("lorvalix.endpoint");

	//Host name
	public static String hostOverride = setting == null ? null : setting.substring(0, setting.lastIndexOf(':'));
	/**
	 * Read during class initialization, so hostOverride only takes effect if set before this class
	 * is first loaded.
	 */
	public static final String host = hostOverride==null ? "beta.platform.example" : hostOverride;

	//Portal port; the realtime and file ports follow it
	public static final int basePort = setting == null ? 8881 : Integer.parseInt(setting.substring(setting.lastIndexOf(':') + 1));
	
	//Indicates if we are in beta
	public static final boolean beta = host.startsWith("beta");
	
	//Realtime port
	public static final int port = basePort + 1;
	
	//Local auth types
	public static final String authType = beta ? "thirdParty" : "none";
	
	//Main server endpoint
	public static final EndpointRef portalEndpoint = new EndpointRef(new HostPort(host, basePort, authType));
	
	//Socket host endpoint
	public static final EndpointRef socketEndpoint = new EndpointRef(new HostPort(host, port, authType));
	
	//File host endpoint
	public static final EndpointRef fileEndpoint = new EndpointRef(new HostPort(host, basePort + 2, authType));
	//endregion
	
	//region SHARDING
	//Default Login server
	public static final ServerSpec loginServer = new ServerSpec("login", ".platform.example", 443, 8, "thirdParty");
	
	//Default Chat server
	public static final ServerSpec chatServer = new ServerSpec("chat", ".platform.example", 443, 32, "thirdParty");
	
	//Default Media server
	public static final ServerSpec mediaServer = new ServerSpec("media", ".content.example", 443, 64, "thirdParty");
	
	//Gets the connection to the chat channel
	public static EndpointRef getChatEndpoint() {
		((AndroidPlatform)ActivityLauncher.platform).ensureReady();
		if (hostOverride != null) return socketEndpoint;
		// The chat shard is fixed for the process, chosen when chatServer was built.
		return chatServer.endpoint;
	}
	
	//Gets the connection to the login channel
	public static EndpointRef getLoginEndpoint() {
		((AndroidPlatform)ActivityLauncher.platform).ensureReady();
		if (hostOverride != null) return portalEndpoint;
		return loginServer.endpoint;
	}
	
	//Gets the proper endpoint for a path
	public static EndpointRef endpointFor(String path, String fileId, boolean profile) {
		((AndroidPlatform)ActivityLauncher.platform).ensureReady();
		if (hostOverride != null) return fileEndpoint;
		// Sticker and icon paths always use the fixed media shard, ignoring fileId.
		if (path.startsWith("sticker") || path.startsWith("icons")) return mediaServer.endpoint;
		// Profile and thumbnail paths go to the fixed shard only when profile is true; otherwise
		// they fall through to fileId hashing.
		if (profile && (path.startsWith("profile") || path.startsWith("thumbnail"))) return mediaServer.endpoint;
		// Every etl path hashes the same input, so all of them land on one constant shard.
		if (path.startsWith("etl")) return mediaServer.endpointFor(Math.abs(Hash.of("", 25)) % mediaServer.shardCount);
		// Same fileId always maps to the same shard; abs keeps the modulo result non-negative
		// except for Integer.MIN_VALUE.
		int j = Math.abs(Hash.of(fileId, 25));
		return mediaServer.endpointFor(j % mediaServer.shardCount);
	}
	//endregion
}
