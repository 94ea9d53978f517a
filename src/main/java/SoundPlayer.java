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

				setFormat(GameTables.onesArray[i]);

				this.stream = getClass().getResourceAsStream("/sound/" + i + "." + this.fileExtension);

				this.players[i] = Manager.createPlayer(this.stream, "audio/" + this.mimeSubtype);
				this.players[i].addPlayerListener(this);

				if (this.players[i].getState() == 100)
				{
					this.players[i].realize();
				}

				if (this.players[i].getState() == 200)
				{
					this.players[i].prefetch();
				}



				this.volumes[i] = ((VolumeControl)this.players[i].getControl("VolumeControl"));
			}

			this.stream = null;
			System.gc();
		}
		catch (Exception localException) {
		}
	}

	public void playerUpdate(Player paramPlayer, String paramString, Object paramObject)
	{
		if (paramString == "endOfMedia")
		{
			if (this.pendingLoops > 0)
			{
				this.pendingLoops -=1;
			}

			this.finished = true;
			setMediaTime2(0L);
			if (GameCanvas.firstRun) {
				GameCanvas.firstRun = false;
			}
		}
	}

	public void select(int paramInt)
	{
		if ((paramInt >= 0) && (paramInt < this.players.length)) {
			if ((this.currentIndex >= 0) && (this.currentIndex < this.players.length)) {
				stopAndRewind();
			}
			this.currentIndex = paramInt;
		} else {
			System.out.println("soundOpen Error!");
		}
	}

	public void play(int paramInt)
	{
		try {
			if (this.players[this.currentIndex].getState() == 100)
			{
				this.players[this.currentIndex].realize();
			}

			if (this.players[this.currentIndex].getState() == 200)
			{
				this.players[this.currentIndex].prefetch();
			}

			if (paramInt > 0)
			{
				this.players[this.currentIndex].setLoopCount(paramInt);
			}

			this.players[this.currentIndex].start();
		}
		catch (Exception localException) {
		}
	}



	public void stop2()
	{
		try {
			if (this.players[this.currentIndex] == null) return;
			if (this.players[this.currentIndex].getState() == 400)
			{
				this.players[this.currentIndex].stop();
			}
		}
		catch (Exception localException)
		{
		}
	}




	public void stopAndRewind()
	{
		try
		{
			if (this.players[this.currentIndex] == null) return;
			if (this.players[this.currentIndex].getState() == 400)
			{
				this.players[this.currentIndex].stop();
				this.players[this.currentIndex].setMediaTime(0L);
			}
		}
		catch (Exception localException) {
		}
	}

	public void setVolume(int paramInt) {
		try {
			for (int i = 0; i < this.count; i++) {
				if (this.volumes[i] == null) continue;
				this.volumes[i].setLevel(paramInt * 10);
			}
		}
		catch (Exception localException) {
		}
	}

	public void setMute2(boolean paramBoolean)
	{
		try {
			for (int i = 0; i < this.count; i++) {
				if (this.volumes[i] == null) continue;
				this.volumes[i].setMute(paramBoolean);
			}

		}
		catch (Exception localException)
		{
			System.out.println("setMute error!!");
		}
	}

	public void close2() {
		for (int i = 0; i < this.players.length; i++)
		{
			this.players[i].close();
			this.players[i] = null;
		}
		this.stream = null;
		System.gc();
	}

	public void setMediaTime2(long paramLong)
	{
		try {
			this.players[this.currentIndex].setMediaTime(paramLong);
		} catch (Exception localException) {
		}
	}

	private void setFormat(int paramInt) {
		if (paramInt == 0) {
			this.fileExtension = "amr";
			this.mimeSubtype = "amr";
		}
		else if (paramInt == 1) {
			this.fileExtension = "mid";
			this.mimeSubtype = "midi";
		}
		else if (paramInt == 2) {
			this.fileExtension = "wav";
			this.mimeSubtype = "x-wav";
		}
	}
}
