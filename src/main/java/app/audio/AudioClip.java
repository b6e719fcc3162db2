/*
 * Wraps an Android MediaPlayer for one clip keyed by a ClipKey's owner, id and uri. The player may
 * stay null when creation fails; ensurePlayer retries it, and snapshot reads state only from a
 * live player.
 */
package app.audio;

import android.media.MediaPlayer;
import android.net.Uri;

import app.sync2.SyncService;
import app.token.Token;
import chat.media.MediaGate;

public class AudioClip {

	public MediaPlayer player;
	public Token key;
	public long id;
	public Uri uri;
	
	public AudioClip(ClipKey k){
		key = k.owner;
		id = k.id;
		uri = k.uri;
		// MediaPlayer.create returns null if the uri cannot be prepared, which leaves no player to
		// attach the listener to.
		player = MediaPlayer.create(SyncService.INSTANCE.context, uri);
		if (player!=null){
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
				@Override
				public void onCompletion(MediaPlayer mp){
					// Rewinding to zero makes the next start replay from the beginning.
					player.seekTo(0);
					MediaGate.setCurrent(null);
				}
			});
		}
		ensurePlayer();
	}
	
	//create the player if there is none yet
	public void ensurePlayer(){
		if (player == null){ 
			player = MediaPlayer.create(SyncService.INSTANCE.context, uri);
			if (player!=null)
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
					@Override
					public void onCompletion(MediaPlayer mp){
						player.seekTo(0);
						MediaGate.setCurrent(null);
					}
				});
		}
	}
	/**
	 * Returns null when no player can be created, so callers must check the result.
	 */
	public PlaybackSnapshot snapshot(){
		ensurePlayer();
		if (player!=null)
			return new PlaybackSnapshot(player);
		else
			return null;
	}
	
}
