import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Example caller: prints each line of standard input as "ID TYPE: TEXT" until
 * the number of seconds given as the first argument has passed.
 */
public class Echo {
	public static void main(String[] args) throws InterruptedException {
		AsyncReadLine reader = new AsyncReadLine(new BufferedReader(new InputStreamReader(System.in)), "stdin");
		reader.addJavaEventListener(evt -> System.out.println(
				evt.getEventData()[2] + " " + evt.getEventData()[1] + ": " + evt.getEventData()[0]));
		reader.setDoneAfter(Double.parseDouble(args[0]));
		while (! reader.isDone()) {
			Thread.sleep(100);
		}
		System.out.println("received " + reader.eventsReceived + ", notified " + reader.eventsNotified);
		// The reading thread never ends by itself.
		System.exit(0);
	}
}
