/*
 * Event carrying a classpath resource path for SoundManager to play.
 */
package au.com.bravitro.trademax.client.sound;

public class PlaySoundPathEvent {

	private final String path;

	public PlaySoundPathEvent(String path) {
		super();
		this.path = path;
	}

	public String getPath() {
		return path;
	}

}
