/*
 * Plays realized MIDI players held in a fixed-size table on a low-priority worker thread. Callers
 * never start or stop a player directly: play, resume and setPaused only set volatile request
 * flags, and the thread polls them every 10 ms, handling a stop before a start. All state is
 * static, so instances share one table, one current player and one worker.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class MidiPlayer implements Runnable, PlayerListener
{
	private static Player[] players;
	private static Player currentPlayer;
	private static int currentIndex;
	
	private static int loopCount;
	
	public static boolean enabled;
	public static boolean paused;
	
	private static Thread thread;
	public static boolean running;
	
	private static volatile boolean playRequested;
	private static volatile boolean stopRequested;
	private static volatile boolean startRequested;
	
	private static volatile int requestedIndex;
	
	private MidiPlayer(){}
	
	public MidiPlayer(int trackCount)
	{
		players = new Player[trackCount];
		
		currentIndex = -1;
		loopCount = -1;
		enabled = true;
		paused = false;
		
		thread = new Thread(this);
		thread.setPriority(Thread.MIN_PRIORITY);
		// set before starting so the worker loop does not exit immediately
		running = true;
		thread.start();
		
		playRequested = stopRequested = startRequested = false;
	}
	
	/**
	 * If creating or realizing the player fails, the slot is left unchanged, so play later skips
	 * that null entry.
	 */
	public void loadPlayer(int index, byte[] data)
	{
		try
		{
			Player player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
			player.realize();
			
			players[index] = player;
		} catch(Exception e){}
	}
	
	public void run()
	{
		while(running)
		{
			if(playRequested)
			{
				// When a start is also queued, playRequested stays set, so the next pass starts
				// the new track after this stop.
				if(stopRequested)
				{
					this.stopPlayer();
					if(!startRequested) playRequested = false;
					stopRequested = false;
				}
				else if(startRequested)
				{
					if(requestedIndex < players.length)
					{
						// cleared before the start, so a request made while it starts is kept
						playRequested = false;
						startRequested = false;
						currentPlayer = players[requestedIndex];
						this.startPlayer();
					}
				}
			}
			Thread.yield();
			try
			{
				Thread.sleep(10);
			} catch(InterruptedException ie){}
		}
	}
	
	private void startPlayer()
	{
		if(currentPlayer != null && currentPlayer.getState() != Player.STARTED)
		{
			try
			{
				currentPlayer.prefetch();
				currentPlayer.setLoopCount(loopCount);
				currentPlayer.addPlayerListener(this);
				currentPlayer.start();
			} catch(Exception e) {currentPlayer = null;}
		}
	}
	
	public void resume()
	{
		if(enabled && currentPlayer != null && paused){playRequested = startRequested = true; paused = false;}
	}
	
	public void play(int index, int numLoops)
	{
		if(enabled && index < players.length && players[index] != null
			&& (players[index] != currentPlayer || currentPlayer.getState() != Player.STARTED))
		{
			// Switching tracks clears the pause and queues a stop first. Replaying the same track
			// that is not running only queues a start, so it continues from its current media
			// time.
			if(players[index] != currentPlayer){paused = false; stopRequested = true;}
			loopCount = numLoops;
			playRequested = startRequested = true;
			requestedIndex = index;
		}
	}
	
	public void setPaused(boolean value)
	{
		paused = value;
		playRequested = stopRequested = true;
	}
	
	public void stopPlayer()
	{
		if(currentPlayer == null) return;
		try
		{
			if(currentPlayer.getState() == Player.STARTED)
			{
				// While pausing, the listener and the media time are kept so that resume continues
				// where playback stopped. Otherwise the player is rewound and, below, released.
				if(!paused) currentPlayer.removePlayerListener(this);
				currentPlayer.stop();
				if(!paused) currentPlayer.setMediaTime(0);
			}
		} catch(Exception e){}
		if(!paused)
		{
			loopCount = 1;
			if(currentPlayer.getState() == Player.PREFETCHED) currentPlayer.deallocate();
			currentPlayer = null;
		}
	}
	
	public void playerUpdate(Player player, String event, Object eventData)
	{
		if(event.equals(PlayerListener.END_OF_MEDIA))
		{
			// Each end of media decrements loopCount and asks for a restart while the result stays
			// above 0. For example, numLoops 3 asks for restarts at 2 and 1 only, and -1 restarts
			// without end.
			if(loopCount == -1 || --loopCount > 0){playRequested = startRequested = true;}
		}
	}
}
