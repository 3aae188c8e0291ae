/*
 * Plays short audio clips in response to EventBus events. A UserAttentionEvent is mapped to a
 * ClientSetting whose stored value names a Sound constant, while a PlaySoundPathEvent supplies a
 * resource path directly. Both routes end in playSound, which loads the resource from the
 * classpath and starts a Clip that closes itself once it stops. Lookup and playback failures are
 * swallowed, so a missing or bad setting means silence rather than an exception.
 */
package au.com.bravitro.trademax.client.sound;

import au.com.bravitro.trademax.client.attention.UserAttentionEvent;
import au.com.bravitro.trademax.client.attention.UserAttentionType;
import au.com.bravitro.trademax.client.settings.ClientSetting;
import au.com.bravitro.trademax.client.settings.ClientSettings;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.net.URL;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

@Singleton
public class SoundManager {

	private final ClientSettings clientSettings;

	@Inject
	public SoundManager(EventBus eventBus,
	                    ClientSettings clientSettings) {
		super();
		this.clientSettings = clientSettings;
		// Registering in the constructor means the singleton starts receiving events as soon as it
		// is created; the bus finds the @Subscribe methods below.
		eventBus.register(this);
	}

	@Subscribe
	public void onUserAttentionEvent(UserAttentionEvent event) {
		Sound sound = getSound(event.getUserAttentionType());
		if (sound != null) {
			playSound(sound.getAudioPath());
		}
	}

	@Subscribe
	public void onPlaySoundPathEvent(PlaySoundPathEvent event) {
		String path = event.getPath();
		if (path != null) {
			playSound(path);
		}
	}

	public void setSound(Sound sound,
	                     UserAttentionType userAttentionType) {
		try {
			// Stores the constant name, e.g. PING as "PING", and null clears it; an unmapped type
			// gives a null setting whose name() call throws, and that exception is ignored.
			clientSettings.set(getClientSetting(userAttentionType), sound != null ? sound.name() : null);
		} catch (Exception e) {
			// ignore
		}
	}

	public Sound getSound(UserAttentionType userAttentionType) {
		try {
			// Any failure becomes null: no stored value (valueOf rejects null), a name that is not
			// a constant, or an unmapped type.
			return Sound.valueOf(clientSettings.get(getClientSetting(userAttentionType)));
		} catch (Exception e) {
			return null;
		}
	}

	public ClientSetting getClientSetting(UserAttentionType userAttentionType) {
		if (userAttentionType == null) {
			return null;
		}
		// Five types have a sound setting; every other type returns null, which getSound and
		// setSound turn into no sound.
		switch (userAttentionType) {
		case OPERATOR:
			return ClientSetting.OPERATOR_SOUND;
		case OPERATOR_WORKING_CLAIMED:
			return ClientSetting.OPERATOR_CLAIMED_SOUND;
		case OPERATOR_WORKING_CLAIMED_ALL:
			return ClientSetting.OPERATOR_CLAIMED_ALL_SOUND;
		case OPERATOR_WORKING_UNCLAIMED:
			return ClientSetting.OPERATOR_UNCLAIMED_SOUND;
		case AUTHORISER:
			return ClientSetting.AUTHORISER_SOUND;
		default:
			return null;

		}
	}

	private void playSound(String fileName) {
		try {
			// Resolves against the classpath root, so paths take the form "audio/Ping.aiff" with
			// no leading slash.
			URL url = SoundManager.class.getClassLoader().getResource(fileName);

			AudioInputStream audioInputStream = AudioSystem.getAudioInputStream(url);
			Clip clip = AudioSystem.getClip();
			clip.open(audioInputStream);
			clip.addLineListener(new LineListener() {
				@Override
				public void update(LineEvent event) {
					// Closing on STOP frees the line once playback ends; the listener removes
					// itself first so it runs once per clip.
					if (event.getType() == LineEvent.Type.STOP) {
						clip.removeLineListener(this);
						clip.close();
					}
				}
			});
			clip.start();
		} catch (LineUnavailableException | IOException | UnsupportedAudioFileException e) {
			// ignore
		}
	}

	/**
	 * Each constant pairs a display label with the classpath path of its AIFF file; the constant
	 * name is what gets persisted in settings.
	 */
	public enum Sound {
		SOUND_1("Beep 1", "audio/Sound1.aiff"),
		SOUND_2("Beep 2", "audio/Sound2.aiff"),
		SOUND_3("Beep 3", "audio/Sound3.aiff"),
		SOUND_4("Beep 4", "audio/Sound4.aiff"),
		BASSO("Basso", "audio/Basso.aiff"),
		BLOW("Blow", "audio/Blow.aiff"),
		BOTTLE("Bottle", "audio/Bottle.aiff"),
		FROG("Frog", "audio/Frog.aiff"),
		FUNK("Funk", "audio/Funk.aiff"),
		GLASS("Glass", "audio/Glass.aiff"),
		HERO("Hero", "audio/Hero.aiff"),
		MORSE("Morse", "audio/Morse.aiff"),
		PING("Ping", "audio/Ping.aiff"),
		POP("Pop", "audio/Pop.aiff"),
		PURR("Purr", "audio/Purr.aiff"),
		SUBMARINE("Submarine", "audio/Submarine.aiff"),
		TINK("Tink", "audio/Tink.aiff"),
		;

		private final String displayName;
		private final String audioPath;

		private Sound(String displayName,
		              String audioPath) {
			this.displayName = displayName;
			this.audioPath = audioPath;
		}

		public String getAudioPath() {
			return audioPath;
		}

		public String getDisplayName() {
			return displayName;
		}

	}
}
