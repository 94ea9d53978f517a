/*
 * Keeps one media Player per sound resource. Each is built in the constructor from
 * /sound/<i>.<ext>, with the format picked by GameTables.soundFormats[i], and is realized and
 * prefetched up front. Only the player at currentIndex is acted on by play, stop and setMediaTime,
 * and select() stops and rewinds the old one before switching. This object listens to every
 * player: end of media decrements pendingLoops, sets finished, rewinds the current player and
 * clears GameCanvas.firstRun. Most exceptions are ignored.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener 
{
	private Player[] players;
	private InputStream stream;
	private VolumeControl[] volumes;
	private int currentIndex;
	private String fileExtension;
	private String mimeSubtype;
	private int count;
	public int pendingLoops;
	public boolean finished;

	public SoundPlayer(int count)
	{
		// An exception ends the loop, so later slots keep null players and null volume controls.
		try
		{
			this.pendingLoops = 0;
			this.finished = true;
			this.count = count;
			this.currentIndex = 0;

			this.players = new Player[count];
			this.volumes = new VolumeControl[count];

			for (int i = 0; i < count; i++)
			{

				setFormat(GameTables.soundFormats[i]);

				this.stream = getClass().getResourceAsStream("/sound/" + i + "." + this.fileExtension);

				this.players[i] = Manager.createPlayer(this.stream, "audio/" + this.mimeSubtype);
				this.players[i].addPlayerListener(this);

				if (this.players[i].getState() == Player.UNREALIZED)
				{
					this.players[i].realize();
				}

				if (this.players[i].getState() == Player.REALIZED)
				{
					this.players[i].prefetch();
				}



				// The control can be null; the volume and mute loops skip null entries.
				this.volumes[i] = ((VolumeControl)this.players[i].getControl("VolumeControl"));
			}

			this.stream = null;
			System.gc();
		}
		catch (Exception e) {
		}
	}

	public void playerUpdate(Player player, String event, Object eventData)
	{
		// The event string is compared by reference with the PlayerListener constant.
		if (event == END_OF_MEDIA)
		{
			if (this.pendingLoops > 0)
			{
				this.pendingLoops -=1;
			}

			this.finished = true;
			// This rewinds the player at currentIndex, not necessarily the one that raised the
			// event.
			setMediaTime(0L);
			if (GameCanvas.firstRun) {
				GameCanvas.firstRun = false;
			}
		}
	}

	public void select(int index)
	{
		// An out-of-range index keeps the current selection and only logs a message.
		if ((index >= 0) && (index < this.players.length)) {
			if ((this.currentIndex >= 0) && (this.currentIndex < this.players.length)) {
				stopAndRewind();
			}
			this.currentIndex = index;
		} else {
			System.out.println("soundOpen Error!");
		}
	}

	public void play(int loops)
	{
		try {
			if (this.players[this.currentIndex].getState() == Player.UNREALIZED)
			{
				this.players[this.currentIndex].realize();
			}

			if (this.players[this.currentIndex].getState() == Player.REALIZED)
			{
				this.players[this.currentIndex].prefetch();
			}

			// The loop count is set only when positive, so a zero or negative value keeps the
			// count set earlier; the menu's play(100) asks for 100 loops.
			if (loops > 0)
			{
				this.players[this.currentIndex].setLoopCount(loops);
			}

			this.players[this.currentIndex].start();
		}
		catch (Exception e) {
		}
	}



	public void stop()
	{
		try {
			if (this.players[this.currentIndex] == null) return;
			if (this.players[this.currentIndex].getState() == Player.STARTED)
			{
				this.players[this.currentIndex].stop();
			}
		}
		catch (Exception e)
		{
		}
	}




	public void stopAndRewind()
	{
		try
		{
			if (this.players[this.currentIndex] == null) return;
			// Only a started player is stopped and rewound; a player that is not started keeps its
			// media time.
			if (this.players[this.currentIndex].getState() == Player.STARTED)
			{
				this.players[this.currentIndex].stop();
				this.players[this.currentIndex].setMediaTime(0L);
			}
		}
		catch (Exception e) {
		}
	}

	public void setVolume(int level) {
		try {
			for (int i = 0; i < this.count; i++) {
				if (this.volumes[i] == null) continue;
				// The level is scaled by 10, so 0 to 10 spans VolumeControl's 0 to 100.
				this.volumes[i].setLevel(level * 10);
			}
		}
		catch (Exception e) {
		}
	}

	public void setMute(boolean mute)
	{
		try {
			for (int i = 0; i < this.count; i++) {
				if (this.volumes[i] == null) continue;
				this.volumes[i].setMute(mute);
			}

		}
		catch (Exception e)
		{
			System.out.println("setMute error!!");
		}
	}

	public void close() {
		for (int i = 0; i < this.players.length; i++)
		{
			this.players[i].close();
			this.players[i] = null;
		}
		this.stream = null;
		System.gc();
	}

	public void setMediaTime(long time)
	{
		try {
			this.players[this.currentIndex].setMediaTime(time);
		} catch (Exception e) {
		}
	}

	/**
	 * Codes 0, 1 and 2 select amr, midi and x-wav; any other code keeps the previous extension and
	 * type.
	 */
	private void setFormat(int format) {
		if (format == 0) {
			this.fileExtension = "amr";
			this.mimeSubtype = "amr";
		}
		else if (format == 1) {
			this.fileExtension = "mid";
			this.mimeSubtype = "midi";
		}
		else if (format == 2) {
			this.fileExtension = "wav";
			this.mimeSubtype = "x-wav";
		}
	}
}
