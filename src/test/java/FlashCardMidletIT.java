/*
 * Runs the built MIDlet jar in headless MicroEmulator and plays the user through its screens,
 * checking titles, list entries and stored record stores. Before the class, a FlashDeckServer stub
 * is started on a free port and HTTP is routed through a localhost proxy. Before each test,
 * http.proxyPort is pointed back at that stub and the MIDlet is relaunched, then the test waits
 * for the main list. The helpers pick, command and change all go through dispatch, which runs the
 * command on the emulator's event thread and waits for it. A test may call serve, which points the
 * proxy port at its own server for the rest of that test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.ui.CommandUI;

/** Runs the built MIDlet jar in MicroEmulator, headless, and acts as the user. */
public class FlashCardMidletIT {

  /**
   * Kept so that startMidlet can reset http.proxyPort to the stub after a test's serve call has
   * moved it elsewhere.
   */
  private static int stubPort;

  @BeforeClass
  public static void startStub() throws IOException {
    stubPort = freePort();
    FlashDeckServer.main(new String[] {"" + stubPort});
    // With the proxy host set to localhost, the MIDlet's requests reach a local server whatever
    // host they name; startMidlet sets the port.
    System.setProperty("http.proxyHost", "localhost");
  }

  @Before
  public void startMidlet() throws Exception {
    System.setProperty("http.proxyPort", "" + stubPort);
    Headless.main(new String[] {"--quiet", System.getProperty("midlet.jar")});
    // StudyME is the title of the main list.
    await("StudyME");
  }

  @Test
  public void startShowsMainList() {
    assertEquals(Arrays.asList("Study", "Download", "Delete", "Options", "About", "Quit"), entries());
  }

  @Test
  public void studyWithoutStackShowsDemoStack() throws Exception {
    pick("Study");
    assertEquals("Question", current().getTitle());
    String question = text();
    command("Next");
    assertEquals("Answer", current().getTitle());
    command("Next");
    assertEquals("Question", current().getTitle());
    assertNotEquals(question, text());
    command("Back");
    assertEquals("StudyME", current().getTitle());
  }

  @Test
  public void optionsStepThroughTheirValuesAndAreStored() throws Exception {
    pick("Options");
    assertEquals(Arrays.asList("Stack=", "Direction=Forward", "Order=Random", "Keys=Simple"), entries());
    // Direction toggles between two values, and Order cycles through three and back to Random.
    assertEquals("Direction=Reverse", change(1));
    assertEquals("Direction=Forward", change(1));
    assertEquals("Order=Sequential", change(2));
    assertEquals("Order=Alphabetical", change(2));
    assertEquals("Order=Random", change(2));
    assertEquals("Keys=Advanced", change(3));
    assertEquals("Keys=Simple", change(3));
    // These two changes leave Direction=Reverse and Keys=Advanced, while Order stays at Random
    // after its full cycle, so a fresh Options can be checked against the stored values.
    change(1);
    change(3);
    Options stored = new Options(new String[] {"STACK", "DIRECTION", "ORDER", "UI-MODE"});
    stored.loadOptions();
    assertEquals("Reverse", stored.getOption("DIRECTION"));
    assertEquals("Random", stored.getOption("ORDER"));
    assertEquals("Advanced", stored.getOption("UI-MODE"));
  }

  @Test
  public void optionsKeepOneRecordEach() throws Exception {
    String[] names = {"STACK", "DIRECTION"};
    Options options = new Options(names);
    options.setOption("STACK", "a=b");
    options.setOption("DIRECTION", "Forward");
    options.setOption("DIRECTION", "Reverse");
    // The store is opened without create, so this throws if no options were stored; after three
    // setOption calls it holds two records, so the second DIRECTION write replaced the first.
    RecordStore store = RecordStore.openRecordStore("$OPTS$", false);
    assertEquals(2, store.getNumRecords());
    store.closeRecordStore();
    Options stored = new Options(names);
    stored.loadOptions();
    assertEquals("a=b", stored.getOption("STACK"));
    assertEquals("Reverse", stored.getOption("DIRECTION"));
  }

  @Test
  public void studyFollowsOptions() throws Exception {
    pick("Options");
    // Sets Reverse, Alphabetical and Advanced; the test then expects study to open on the Answer
    // side and to offer a Prev command.
    change(1);
    change(2);
    change(2);
    change(3);
    command("Back");
    pick("Study");
    assertEquals("Answer", current().getTitle());
    assertEquals("Yes.  Thousands.", text());
    command("Next");
    assertEquals("Are there existing cards I can use?", text());
    command("Next");
    assertEquals("Yes, on your computer at www.flashdeck.example", text());
    command("Prev");
    assertEquals("Are there existing cards I can use?", text());
    command("Prev");
    assertEquals("Yes.  Thousands.", text());
  }

  @Test
  public void aboutShowsVersion() throws Exception {
    pick("About");
    assertTrue(current() instanceof Form);
    assertTrue(text().contains("Version: 1.0.0"));
  }

  @Test
  public void quitDestroysTheMidlet() throws Exception {
    pick("Quit");
    // Quit hands control back to the emulator's Launcher; the relaunch then checks the Quit
    // command as well as the Quit list entry.
    assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    startMidlet();
    command("Quit");
    assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
  }

  @Test
  public void deleteWithoutStackKeepsMainList() throws Exception {
    // With no stored stack, Delete must leave the very same screen object on display.
    Displayable mainList = current();
    pick("Delete");
    assertEquals(mainList, current());
  }

  @Test
  public void downloadStudiesAndStoresTheStack() throws Exception {
    download("1");
    await("Country");
    // The downloaded stack is stored in a record store named after it, and the Stack option then
    // names it.
    assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("Capitals"));
    command("Back");
    pick("Options");
    assertEquals("Stack=Capitals", entries().get(0));
  }

  @Test
  public void downloadErrors() throws Exception {
    // An empty id leaves the Download form showing; id 9 has no stub file, so the stub answers
    // 404. About then still shows that error message.
    download("");
    assertEquals("Download", current().getTitle());
    ((TextField) ((Form) current()).get(0)).setString("9");
    command("OK");
    assertEquals("Error", current().getTitle());
    assertTrue(text().contains("Unable to access flashdeck.example."));
    command("Back");
    pick("About");
    assertEquals("StudyME", current().getTitle());
    assertTrue(text().contains("Unable to access flashdeck.example."));
  }

  @Test
  public void stopWhileDownloadingReturnsToMainList() throws Exception {
    CountDownLatch hold = new CountDownLatch(1);
    // The head declares one card and one flap but stops before the flap name, so the download
    // stalls until hold is released.
    serve(stack("Held", "", "1", "1"), hold, stack("Flap", "Text"));
    download("5");
    Gauge gauge = (Gauge) ((Form) current()).get(0);
    assertEquals("Downloading", gauge.getLabel());
    // Polls for up to about 5 s until the gauge reaches 4, the number of items in the head.
    for (int i = 0; i < 100 && gauge.getValue() < 4; i++) {
      Thread.sleep(50);
    }
    command("Stop");
    // Releases the server only after Stop, and the sleep gives the download thread time to finish;
    // About must then show no exception text.
    hold.countDown();
    Thread.sleep(500);
    assertEquals("StudyME", current().getTitle());
    pick("About");
    assertFalse(text().contains("Exception"));
  }

  @Test
  public void downloadRejectsBadStacks() throws Exception {
    // The replies are a stack named like the options store, one with zero cards, one with zero
    // flaps, and one cut to 23 bytes, which ends inside the last item. errors holds the expected
    // message for each reply, by index.
    byte[][] replies = {
      stack("$OPTS$", "", "1", "1", "Flap", "Text"),
      stack("NoCards", "", "0", "1", "Flap"),
      stack("NoFlaps", "", "1", "0"),
      Arrays.copyOf(stack("Cut", "", "1", "1", "Flap", "Text"), 23),
    };
    String[] errors = {"Invalid stack: $OPTS$", "Failed to load stack NoCards", "Failed to load stack NoFlaps", "Err: nullS=4 5"};
    for (int i = 0; i < replies.length; i++) {
      // A null hold with an empty tail sends each reply in full at once; each pass starts a new
      // server and moves the proxy port to it.
      serve(replies[i], null, new byte[0]);
      download("5");
      await("Error");
      assertTrue(text(), text().contains(errors[i]));
      command("Back");
    }
  }

  @Test
  public void studyChosenStoredStack() throws Exception {
    // After two downloads the Stack option names the latest one, and change(0) moves it between
    // the stored stacks.
    downloaded("1", "Country");
    downloaded("2", "Infinitive");
    pick("Options");
    assertEquals("Stack=Spanish Verbs", entries().get(0));
    assertEquals("Stack=Capitals", change(0));
    command("Back");
    pick("Study");
    await("Country");
    command("Back");
    pick("Options");
    assertEquals("Stack=Spanish Verbs", change(0));
    command("Back");
    pick("Study");
    await("Infinitive");
  }

  @Test
  public void deleteStoredStack() throws Exception {
    // Deleting also clears the Stack option, so Study falls back to the built-in Question screen.
    downloaded("1", "Country");
    pick("Delete");
    assertEquals("Delete Data", current().getTitle());
    command("No");
    assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("Capitals"));
    pick("Delete");
    command("Yes");
    assertEquals("StudyME", current().getTitle());
    assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("Capitals"));
    pick("Options");
    assertEquals("Stack=", entries().get(0));
    command("Back");
    pick("Study");
    assertEquals("Question", current().getTitle());
  }

  private static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  private static Displayable current() {
    return display().getCurrent();
  }

  /** Waits until the screen titled title is shown. */
  private static Displayable await(String title) throws InterruptedException {
    // Polls 100 times at 50 ms, about 5 s, and the screen may still be null before the first one
    // appears; a timeout fails on the title assertion.
    for (int i = 0; i < 100 && (current() == null || !title.equals(current().getTitle())); i++) {
      Thread.sleep(50);
    }
    assertEquals(title, current().getTitle());
    return current();
  }

  /** Runs the command on the emulator's event thread, then waits for the screens it shows. */
  private static void dispatch(Command command) throws InterruptedException {
    DisplayAccess access = display();
    // The screen is taken before queuing, so the command goes to the screen that showed it.
    Displayable screen = access.getCurrent();
    CountDownLatch done = new CountDownLatch(1);
    access.getDisplay().callSerially(() -> {
      access.commandAction(command, screen);
      // Queued only after commandAction returns, so the latch fires after anything the command
      // itself queued with callSerially; work on other threads, such as downloads, is left to
      // await.
      display().getDisplay().callSerially(done::countDown);
    });
    // The test fails if the event thread does not finish within 5 s.
    assertTrue(done.await(5, TimeUnit.SECONDS));
  }

  private static void command(String label) throws InterruptedException {
    // Searches the current screen's command UIs by label and dispatches the first match.
    for (Object ui : display().getCurrentUI().getCommandsUI()) {
      Command command = ((CommandUI) ui).getCommand();
      if (command.getLabel().equals(label)) {
        dispatch(command);
        return;
      }
    }
    throw new AssertionError("no command " + label + " on " + current().getTitle());
  }

  private static void pick(String entry) throws InterruptedException {
    ((List) current()).setSelectedIndex(entries().indexOf(entry), true);
    // Dispatching SELECT_COMMAND acts as a press on the entry just selected.
    dispatch(List.SELECT_COMMAND);
  }

  /** Changes the option at index on the Options list and returns its new entry. */
  private static String change(int index) throws InterruptedException {
    ((List) current()).setSelectedIndex(index, true);
    command("Change");
    // Reads the entry from whatever list is current after Change.
    return entries().get(index);
  }

  private static void download(String id) throws InterruptedException {
    pick("Download");
    ((TextField) ((Form) current()).get(0)).setString(id);
    command("OK");
  }

  /** Downloads the stack, waits for its first flap and goes back to the main list. */
  private static void downloaded(String id, String firstFlap) throws InterruptedException {
    download(id);
    await(firstFlap);
    command("Back");
  }

  private static java.util.List<String> entries() {
    // The cast fails if the current screen is not a List.
    List list = (List) current();
    java.util.List<String> entries = new ArrayList<>();
    for (int i = 0; i < list.size(); i++) {
      entries.add(list.getString(i));
    }
    return entries;
  }

  private static String text() {
    // Reads the first item of the current Form, trimmed of surrounding whitespace.
    return ((StringItem) ((Form) current()).get(0)).getText().trim();
  }

  /**
   * Writes each item with writeUTF (a 2-byte length, then its bytes), the same layout the stub
   * server sends.
   */
  private static byte[] stack(String... items) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    for (String item : items) {
      out.writeUTF(item);
    }
    return bytes.toByteArray();
  }

  /** Serves head, then, once hold is released, tail, and points the MIDlet's requests at it. */
  private static void serve(byte[] head, CountDownLatch hold, byte[] tail) throws IOException {
    // Each call binds a new server on a free port; nothing here stops it.
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", freePort()), 0);
    server.createContext("/", exchange -> {
      // A length of 0 makes the response chunked, so the head can be flushed and read before the
      // tail is written.
      exchange.sendResponseHeaders(200, 0);
      OutputStream body = exchange.getResponseBody();
      body.write(head);
      body.flush();
      try {
        if (hold != null) {
          // Blocks this handler thread, keeping the response open, until the test counts the latch
          // down.
          hold.await();
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      body.write(tail);
      exchange.close();
    });
    server.start();
    // The proxy port stays on this server until the next startMidlet.
    System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
  }

  private static int freePort() throws IOException {
    // Binding port 0 gets a free ephemeral port; the socket closes before the caller binds that
    // port itself.
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }
}
