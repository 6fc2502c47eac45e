/*
 * Checks AsyncReadLine, which reads lines on its own thread and passes each one to its listeners
 * as event data of text, type and numbered id. Scripted readers feed lines or read errors on
 * demand. The run helper adds the recording listener, which lets reading begin, and captures what
 * the thread prints. The tests then poll the reader's public counters and flags with waitFor until
 * the expected state arrives.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.junit.Test;

public class AsyncReadLineTest {

	/** A reader that returns the lines, or throws the IOExceptions, put in it,
	 * and null while it is empty. @category Test data */
	static class Script extends BufferedReader {
		/**
		 * Holds Strings and IOExceptions; tests can add more while the reading thread is polling
		 * it.
		 */
		final LinkedBlockingQueue<Object> reads = new LinkedBlockingQueue<Object>();

		Script(Object... reads) {
			// The empty StringReader only satisfies the superclass constructor, because readLine
			// below never reads it.
			super(new StringReader(""));
			this.reads.addAll(Arrays.asList(reads));
		}

		public String readLine() throws IOException {
			// poll does not block, so an empty queue gives null, as at end of input, until a test
			// adds more.
			Object read = reads.poll();
			if (read instanceof IOException)
				throw (IOException) read;
			return (String) read;
		}
	}

	/** Events seen by the listener record, as "ID TYPE: TEXT". @category Test data */
	final List<String> events = new Vector<String>();

	/**
	 * A Vector because the reading thread appends to it while the test thread reads it.
	 */
	final AsyncReadLine.JavaEventListener record = evt -> events.add(
			evt.getEventData()[2] + " " + evt.getEventData()[1] + ": " + evt.getEventData()[0]);

	/** What the reading thread printed during the last run (). @category Test data */
	final ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();

	/**
	 * Polls every 10 ms, at most 500 times (about 5 s), then asserts once more so a condition that
	 * never becomes true fails the test.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && ! condition.getAsBoolean(); i++)
			Thread.sleep(10);
		assertTrue(condition.getAsBoolean());
	}

	/** Adds the listener record, which starts reading, and captures System.out
	 * and System.err until done. */
	void run(AsyncReadLine reader, BooleanSupplier done) throws InterruptedException {
		// Saved so the finally block can restore them even when waitFor fails.
		PrintStream stdout = System.out, stderr = System.err;
		// Cleared so out and err hold only this run's output, which echo and the error test
		// compare exactly.
		out.reset();
		err.reset();
		System.setOut(new PrintStream(out, true));
		System.setErr(new PrintStream(err, true));
		try {
			reader.addJavaEventListener(record);
			waitFor(done);
		} finally {
			System.setOut(stdout);
			System.setErr(stderr);
		}
	}

	@Test
	public void linesWaitingBeforeTheFirstListenerAllArrive() throws Exception {
		AsyncReadLine reader = new AsyncReadLine(new BufferedReader(new StringReader("a\nb\nc\n")), "t");
		// the caller's own setup, before it adds its listener
		Thread.sleep(100);
		// Lines read before any listener exists must still be delivered, with ids 1 to 3.
		run(reader, () -> reader.eventsNotified == 3);
		assertEquals(Arrays.asList("1 t: a", "2 t: b", "3 t: c"), events);
		assertEquals(3, reader.eventsReceived);
	}

	@Test
	public void linesReachEveryListenerUntilItIsRemoved() throws Exception {
		Script in = new Script();
		AsyncReadLine reader = new AsyncReadLine(in, "t");
		List<String> removed = new Vector<String>();
		AsyncReadLine.JavaEventListener listener = evt -> removed.add(evt.getEventName());
		reader.addJavaEventListener(listener);
		reader.addJavaEventListener(record);
		in.reads.addAll(Arrays.asList("a", "b"));
		// Waiting for both notifications before removing ensures both listeners saw a and b.
		waitFor(() -> reader.eventsNotified == 2);
		reader.removeJavaEventListener(listener);
		in.reads.add("c");
		waitFor(() -> reader.eventsNotified == 3);
		assertEquals(Arrays.asList("message", "message"), removed);
		assertEquals(Arrays.asList("1 t: a", "2 t: b", "3 t: c"), events);
		assertEquals(3, reader.eventsReceived);
	}

	@Test
	public void setDoneAfterFlagsDoneAndTimeoutWhenTheTimeIsUp() throws Exception {
		AsyncReadLine reader = new AsyncReadLine(new Script(), "t");
		// If 0.3 s still applied, the reader would be done at 0.3 s; at 0.6 s it is not, so the
		// second call restarted the clock.
		reader.setDoneAfter(0.3);
		Thread.sleep(100);
		// a second call restarts the time
		reader.setDoneAfter(1.5);
		assertFalse(reader.isDone());
		assertFalse(reader.wasTimeout());
		Thread.sleep(500);
		assertFalse(reader.isDone());
		waitFor(reader::isDone);
		assertTrue(reader.wasTimeout());
	}

	@Test
	public void overflowMode1DropsLinesUntilTheBacklogShrinks() throws Exception {
		Script in = new Script("a", "b", "c");
		AsyncReadLine reader = new AsyncReadLine(in, "t");
		// With mode 1, a backlog limit of 2 and nothing processed, c is counted as received but
		// not notified.
		reader.overflowMode = 1;
		reader.maxEventsBacklog = 2;
		run(reader, () -> reader.eventsReceived == 3);
		assertEquals(Arrays.asList("1 t: a", "2 t: b"), events);
		// Marking two events processed frees the backlog, so d is notified as id 3 even though it
		// is the fourth line received.
		reader.lastEventProcessed = 2;
		in.reads.add("d");
		waitFor(() -> reader.eventsNotified == 3);
		assertEquals("3 t: d", events.get(2));

		AsyncReadLine keepAll = new AsyncReadLine(new Script("a", "b", "c"), "t");
		keepAll.maxEventsBacklog = 2;
		run(keepAll, () -> keepAll.eventsReceived == 3);
		// In the default mode the same backlog limit drops nothing.
		assertEquals(3, keepAll.eventsNotified);
	}

	@Test
	public void lineAppendedAfterTheEndOfInputIsRead() throws Exception {
		Path file = Files.createTempFile("lines", ".txt");
		file.toFile().deleteOnExit();
		Files.write(file, "a\n".getBytes());
		AsyncReadLine reader = new AsyncReadLine(Files.newBufferedReader(file), "t");
		// Once the file is exhausted and null is seen, the reader keeps reading, so the appended
		// line still arrives.
		run(reader, () -> reader.wasNullRead);
		Files.write(file, "b\n".getBytes(), StandardOpenOption.APPEND);
		waitFor(() -> reader.eventsNotified == 2);
		assertEquals(Arrays.asList("1 t: a", "2 t: b"), events);
		// interrupting the thread while it waits for more ends it
		reader.inputThread.interrupt();
		waitFor(() -> ! reader.inputThread.isAlive());
	}

	@Test
	public void readErrorsArePrintedAndOnlyConnectionResetEndsTheThread() throws Exception {
		AsyncReadLine reader = new AsyncReadLine(new Script(new IOException("Read timed out"),
				new IOException("Disk gone"), new IOException(), "a", new IOException("Connection reset"), "b"), "t");
		run(reader, () -> ! reader.inputThread.isAlive());
		assertEquals(Arrays.asList("1 t: a"), events);
		// The timeout is not printed at the default level, an IOException without a message prints
		// as null, and Connection reset ends the thread before b.
		assertEquals("<t> Disk gone \n<t> null \n<t> Connection reset \n", err.toString());

		AsyncReadLine verbose = new AsyncReadLine(new Script(new IOException("Read timed out"),
				new IOException("Connection reset")), "t");
		// Level 0 also prints timeouts.
		verbose.msgDisplayLevel = 0;
		run(verbose, () -> ! verbose.inputThread.isAlive());
		assertEquals("<t> Read timed out \n<t> Connection reset \n", err.toString());
	}

	String echo(int msgDisplayLevel) throws Exception {
		AsyncReadLine reader = new AsyncReadLine(new Script("x"), "t");
		reader.msgDisplayLevel = msgDisplayLevel;
		run(reader, () -> reader.eventsNotified == 1);
		return out.toString();
	}

	@Test
	public void msgDisplayLevelChoosesTheDiagnostics() throws Exception {
		// Level 1 prints nothing, 0 echoes the line, -1 adds the event name, and -2 also lists
		// each parameter.
		assertEquals("", echo(1));
		assertEquals("<t> x\n", echo(0));
		assertEquals("<t> x\n[raiseEvent] message\n", echo(-1));
		assertTrue(echo(-2).endsWith("\n[raiseEvent] message => text=x\n"
				+ "[raiseEvent] message => type=t\n[raiseEvent] message => id=1\n"));
	}

	@Test
	public void raiseEventDeliversItsNameDataAndParameterNames() throws Exception {
		AsyncReadLine reader = new AsyncReadLine(new Script(), "t");
		List<String> got = new Vector<String>();
		reader.addJavaEventListener(evt -> got.add(evt.getEventName() + " "
				+ Arrays.toString(evt.getParamNames()) + "=" + Arrays.toString(evt.getEventData())));
		// The list is checked without waiting, so raiseEvent must call listeners before it
		// returns.
		reader.raiseEvent("closed", new Object[] { 42 }, new String[] { "code" });
		assertEquals(Arrays.asList("closed [code]=[42]"), got);
	}
}
