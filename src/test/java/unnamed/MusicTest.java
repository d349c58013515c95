/*
 * Replaces a MidiPlayer's first player with a proxy whose prefetch blocks on a latch, then asks
 * for a pause while the worker is held there. The proxy's state reaches PREFETCHED only through
 * stop, so the test waits for that, and resume must then start the tune again.
 */
package unnamed;

import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;

import javax.microedition.media.Player;

import org.junit.Test;

/** MidiPlayer's worker thread and the requests the game's threads hand it. */
public class MusicTest {
	@Test
	public void aPauseAskedForWhileTheTuneIsStartingStopsItAndResumeStartsItAgain() throws Exception {
		CountDownLatch starting = new CountDownLatch(1), started = new CountDownLatch(1);
		int[] state = {Player.REALIZED};
		// a player that is slow to prefetch, as a real one may be
		Player slow = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class},
				(proxy, method, args) -> {
					if (method.getName().equals("prefetch")) {
						// Tells the test that the worker is inside prefetch, then holds it until
						// the test has asked for the pause.
						starting.countDown();
						started.await();
					} else if (method.getName().equals("start")) {
						state[0] = Player.STARTED;
					} else if (method.getName().equals("stop")) {
						state[0] = Player.PREFETCHED;
					}
					// Other methods do nothing; getState reports the state that start and stop
					// set.
					return method.getName().equals("getState") ? state[0] : null;
				});
		MidiPlayer music = new MidiPlayer(1);
		Host.players()[0] = slow;

		music.play(0, -1);
		starting.await();
		music.setPaused(true);
		started.countDown();
		Host.waitFor("the pause to stop the tune", () -> state[0] == Player.PREFETCHED);
		music.resume();
		Host.waitFor("the tune to start again", () -> state[0] == Player.STARTED);
	}
}
