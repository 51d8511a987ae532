/*
 * Runs one DrummerServerLite sketch for the whole class and drives it through synthetic mouse
 * presses at fixed points, Swing button clicks on its "Port Form" frame, and TCP clients on port
 * 6000. All tests share the static sketch, so the @After hook stops any running server and
 * reselects kit1 to give each test the same start. The sketch reacts on its own threads, so
 * helpers poll for conditions with a ten-second limit. hit reads the player's private filePath by
 * reflection to learn which sound file a message resolved to.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import processing.core.PApplet;

// Drives the running sketch as a user and a drum client would; run under a display (xvfb-run).
public class DrummerServerLiteTest {
	static final int PORT = 6000;
	static DrummerServerLite sketch;

	@BeforeClass
	public static void start() {
		sketch = new DrummerServerLite();
		PApplet.runSketch(new String[] { "DrummerServerLite" }, sketch);
		// Waiting for buttons and a few frames ensures setup has finished before any test presses
		// a cell.
		await(() -> sketch.buttons != null && sketch.frameCount > 2);
	}

	@After
	public void stopServerAndChooseKit1() {
		// The top cell toggles the server, so it is pressed only while running; pressing it
		// otherwise would open the port form.
		if (sketch.netw.isInitialized()) {
			press(300, 10);
			await(() -> !sketch.netw.isInitialized());
		}
		press(300, 100);
		await(() -> "kit1".equals(sketch.kit));
	}

	@Test
	public void startLoadsImagesAndDraws() {
		assertEquals(320, sketch.backgroundImg.width);
		assertEquals(192, sketch.backgroundImg.height);
		int frames = sketch.frameCount;
		// Fresh frames make the pixels below come from a full draw pass.
		await(() -> sketch.frameCount > frames + 2);
		assertEquals(sketch.color(255), sketch.get(100, 100));
		assertEquals(sketch.color(255), sketch.get(300, 10));
		assertEquals(sketch.color(30), sketch.get(300, 100));
		assertEquals(sketch.color(30), sketch.get(300, 170));
	}

	@Test
	public void topCellStartsAndStopsServer() throws Exception {
		startServer();
		new Socket("127.0.0.1", PORT).close();
		press(300, 10);
		await(() -> !sketch.netw.isInitialized());
		// A refused connection proves the listening socket was closed.
		try {
			new Socket("127.0.0.1", PORT).close();
			fail("server still listens");
		} catch (IOException refused) {
		}
	}

	@Test
	public void takenPortKeepsFormOpenAndCancelOrCloseHidesIt() throws Exception {
		// Holding the port makes OK fail, so the form must stay visible and the server
		// uninitialized.
		try (ServerSocket taken = new ServerSocket(PORT)) {
			press(300, 10);
			Frame form = await("Port Form");
			click(form, "OK");
			assertTrue(form.isVisible());
			assertFalse(sketch.netw.isInitialized());
			click(form, "Cancel");
			assertFalse(form.isVisible());
			press(300, 10);
			Frame closed = await("Port Form");
			closed.dispatchEvent(new WindowEvent(closed, WindowEvent.WINDOW_CLOSING));
			assertFalse(closed.isVisible());
		}
	}

	@Test
	public void hitPlaysInstrumentOfKitAndIgnoresOtherIds() throws Exception {
		startServer();
		assertTrue(hit("5;").endsWith("data/sound/kit1/snare1.wav"));
		// A non-numeric id and id 13 resolve to no file, yet in "13;5;" the 5 after the ignored id
		// still plays.
		assertNull(hit("x;"));
		assertNull(hit("13;"));
		assertTrue(hit("13;5;").endsWith("data/sound/kit1/snare1.wav"));
	}

	@Test
	public void kitCellsChooseKit() throws Exception {
		startServer();
		press(300, 150);
		await(() -> "kit2".equals(sketch.kit));
		assertTrue(hit("1;").endsWith("data/sound/kit2/bass1.wav"));
		// The kit2 cell at (300, 170) is expected to turn green once selected.
		await(() -> sketch.get(300, 170) == sketch.color(0, 255, 0));
		press(300, 100);
		await(() -> "kit1".equals(sketch.kit));
		assertTrue(hit("1;").endsWith("data/sound/kit1/bass1.wav"));
	}

	static void startServer() throws Exception {
		press(300, 10);
		click(await("Port Form"), "OK");
		assertTrue(sketch.netw.isInitialized());
	}

	// A click as the window gets it: the sketch handles it on its own thread.
	static void press(int x, int y) {
		sketch.dispatchEvent(new MouseEvent(sketch, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
				InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
	}

	// Sends one message and returns the file it resolved to, or null when it resolved to none.
	static String hit(String msg) throws Exception {
		Field filePath = sketch.player.getClass().getDeclaredField("filePath");
		filePath.setAccessible(true);
		// Clearing filePath first means a non-null value afterwards was set by this message, and
		// null after the one-second wait means none.
		filePath.set(sketch.player, null);
		try (Socket client = new Socket("127.0.0.1", PORT)) {
			OutputStream out = client.getOutputStream();
			out.write(msg.getBytes("UTF-8"));
			out.flush();
			long end = System.currentTimeMillis() + 1000;
			while (filePath.get(sketch.player) == null && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
		}
		return (String) filePath.get(sketch.player);
	}

	static Frame await(String title) {
		// A one-element array lets the lambda hand the frame back.
		Frame[] found = new Frame[1];
		await(() -> {
			for (Frame f : Frame.getFrames()) {
				// Only visible frames count, so a hidden form from an earlier test is skipped.
				if (title.equals(f.getTitle()) && f.isVisible()) {
					found[0] = f;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	static void click(Container c, String text) throws Exception {
		for (Component child : c.getComponents()) {
			if (child instanceof JButton && text.equals(((JButton) child).getText())) {
				// invokeAndWait runs doClick on the event thread and returns after its handlers
				// finish, so the caller's asserts see their effect.
				SwingUtilities.invokeAndWait(((JButton) child)::doClick);
				return;
			}
			if (child instanceof Container) {
				// Searches nested containers depth first.
				click((Container) child, text);
			}
		}
	}

	static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			// Fails the test once the deadline passes.
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
