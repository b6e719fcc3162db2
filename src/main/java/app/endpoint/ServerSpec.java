package app.endpoint;

import app.util.StringUtils;
import app.util.Hash;

import java.util.Random;

/** Collection of shards for a portal */
public class ServerSpec {
	public EndpointRef endpoint;
	public String host;
	public String domain;
	public int port;
	public int shardCount;
	public String mode;

	//region CONSTRUCTION
	//Creates a new instance of this collection
	public ServerSpec(String host, String domain, int port, int shardCount, String mode) {
		this.host = host;
		this.domain = domain;
		this.port = port;
		this.shardCount = shardCount;
		this.mode = mode;
		// Picks one shard uniformly in [0, shardCount); shardCount must be positive or nextInt
		// throws.
		int r = new Random().nextInt(shardCount);
		// Each instance fixes one random shard at construction; later calls to the endpoint field
		// return that same shard.
		this.endpoint = endpointFor(r);
	}
	//endregion

	//region REFERENCING
	//Resolve a new, specific endpoint of this collection

	//A new reference for the endpoint
	public final EndpointRef endpointFor(int shard) {
		// Shard number is encoded into the host label, then the domain is appended, e.g. host
		// "chat" plus encoded shard plus ".platform.example".
		String host = StringUtils.concat(this.host + Hash.encode(shard), domain);
		int overridePort = port;
		HostPort endpoint = new HostPort(host, overridePort, mode);
		return new EndpointRef(endpoint);
	}
	//endregion
}
