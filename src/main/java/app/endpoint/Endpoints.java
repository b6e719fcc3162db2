package app.endpoint;

import app.android.AndroidPlatform;
import app.ui.util.ActivityLauncher;
import app.util.Hash;

import java.util.Random;

/** Interface to all app endpoints */
public class Endpoints {
	//region FIELDS
	//Host name
	public static String hostOverride;
	/**
	 * Read during class initialization, so hostOverride only takes effect if set before this class
	 * is first loaded.
	 */
	public static final String host = hostOverride==null ? "beta.platform.example" : hostOverride;
	
	//Indicates if we are in beta
	public static final boolean beta = host.startsWith("beta");
	
	//Realtime port
	public static final int port = beta && !new Random().nextBoolean() ? 8885 : 8882;
	
	//Local auth types
	public static final String authType = beta ? "thirdParty" : "none";
	
	//Main server endpoint
	public static final EndpointRef portalEndpoint = new EndpointRef(new HostPort(host, 8881, authType));
	
	//Socket host endpoint
	public static final EndpointRef socketEndpoint = new EndpointRef(new HostPort(host, port, authType));
	
	//File host endpoint
	public static final EndpointRef fileEndpoint = new EndpointRef(new HostPort(host, 8883, authType));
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
		// The chat shard is fixed for the process, chosen when chatServer was built.
		return chatServer.endpoint;
	}
	
	//Gets the connection to the login channel
	public static EndpointRef getLoginEndpoint() {
		((AndroidPlatform)ActivityLauncher.platform).ensureReady();
		return loginServer.endpoint;
	}
	
	//Gets the proper endpoint for a path
	public static EndpointRef endpointFor(String path, String fileId, boolean profile) {
		((AndroidPlatform)ActivityLauncher.platform).ensureReady();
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
