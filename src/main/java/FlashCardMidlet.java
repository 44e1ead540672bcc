/*
 * Runs a flashcard study application on a MIDP device, driven from a main menu list that leads to
 * study, download, delete, options and about screens. A stack comes from an application property,
 * a record store or an HTTP stream, and each source goes through showLoadProgressForm, which
 * starts a LoadThread that calls loadStack, optionally storeStack, then showStudyForm. Study state
 * (current card and flap, display counters, average display times) lives in instance fields that
 * startStack resets and next and previous advance. Settings persist through an Options object, and
 * getCurrentChoice falls back to the first available choice when a setting is empty.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class FlashCardMidlet extends MIDlet {
    private static final String ABOUT_LABEL = "About";
    private static final String STUDY_LABEL = "Study";
    private static final String DOWNLOAD_LABEL = "Download";
    private static final String DOWNLOADING_LABEL = "Downloading";
    private static final String LOAD_LABEL = "Load";
    private static final String LOADING_LABEL = "Loading";
    private static final String DELETE_DATA_LABEL = "Delete";
    private static final String OPTIONS_LABEL = "Options";
    private static final String QUIT_LABEL = "Quit";
    private static final String APP_TITLE = "StudyME";
    private static final String SELECT_LABEL = "Select";
    private static final String OK_LABEL = "OK";
    private static final String BACK_LABEL = "Back";
    private static final String PREV_LABEL = "Prev";
    private static final String STACK_ID_PROMPT = "Stack ID:";
    private static final String STOP_LABEL = "Stop";
    private static final String NEXT_LABEL = "Next";
    private static final String CHANGE_LABEL = "Change";
    private static final String YES_LABEL = "Yes";
    private static final String NO_LABEL = "No";

    /**
     * Commands are shared single instances, and the listeners below compare them by identity (c ==
     * prevCommand), so each screen must add these exact objects.
     */
    private static final Command nextCommand = new Command(NEXT_LABEL, Command.OK, 1);
    private static final Command okCommand = new Command(OK_LABEL, Command.OK, 1);
    private static final Command selectCommand = new Command(SELECT_LABEL, Command.ITEM, 1);
    private static final Command backCommand = new Command(BACK_LABEL, Command.BACK, 2);
    private static final Command prevCommand = new Command(PREV_LABEL, Command.BACK, 3);
    private static final Command quitCommand = new Command(QUIT_LABEL, Command.EXIT, 4);
    private static final Command stopCommand = new Command(STOP_LABEL, Command.STOP, 1);
    private static final Command changeCommand = new Command(CHANGE_LABEL, Command.SCREEN, 1);
    private static final Command yesCommand = new Command(YES_LABEL, Command.OK, 1);
    private static final Command noCommand = new Command(NO_LABEL, Command.BACK, 1);

    /**
     * One gauge is reused by every load; showLoadProgressForm resets its label, value and maximum
     * before each load, and loadStack widens the maximum once the counts are known.
     */
    private static final Gauge loadGauge = new Gauge("", false, 100, 0);
    private static StringItem dataStringItem = null;

    private static final StringItem messageStringItem = new StringItem("", "");

    private static Form loadProgressForm = null;

    private static List mainList = null;
    /**
     * Holds the index of the last menu row chosen, or -1 before any choice, so setCurrentDisplay
     * can highlight it again when the menu returns.
     */
    private static int mainListSelection = -1;
    private static Form studyForm = null;
    private static Form messageForm = null;

    /**
     * The load thread currently running; the Stop command sets this to null, and LoadThread then
     * recognises itself as cancelled and reports no error.
     */
    static Thread loadThread = null;
    private static StudyStack studyStack = null;

    /**
     * Average milliseconds each card stayed on screen, indexed by card and sized numCards in
     * startStack.
     */
    private long[] avgDisplayTime;
    /**
     * For each card, the value cardsDisplayed had when it was last shown; 0 means never shown,
     * which getHardestCard treats as highest priority.
     */
    private int[] lastDisplayed;
    private int cardsDisplayed;
    private String[] curCardData;
    private int curCard;
    private int curFlap;
    private int numCards;
    private int numFlaps;
    /**
     * Direction of flap travel: 1 walks flaps from first to last, -1 from last to first.
     */
    private int order = 1;
    private boolean sequential = false;
    private boolean alphabetical = false;
    private String[] flaps;
    /**
     * Volatile because stopDownload writes it on the UI thread while readItem reads it on the load
     * thread.
     */
    private volatile boolean interruptLoad = false;

    private boolean firstStart = true;
    private int prevDisplayCard = -1;
    private long prevDisplayStartTime;

    private static final String STACK_NAME = "STACK";
    private static final String DISPLAY_DIRECTION = "DIRECTION";
    private static final String UI_MODE = "UI-MODE";
    private static final String CARD_ORDER = "ORDER";
    /**
     * The order of this array is the row order of the options list, and showOptionForm maps a
     * selected row index back to a name through it.
     */
    private static final String[] optionNames = {
        STACK_NAME, DISPLAY_DIRECTION, 
        CARD_ORDER, UI_MODE };
    private final Options options;

    private static final int MAX_TRACED_EXCEPTIONS = 3;
    /**
     * Keeps the first three error messages for the About screen; the constructor fills it with
     * empty strings so the About text never shows null.
     */
    private static final String[] prevExceptions = new String[MAX_TRACED_EXCEPTIONS];
    private int numTracedExceptions = 0;

    private final static String SIMPLE = "Simple";
    private final static String ADVANCED = "Advanced";
    private final static String FORWARD = "Forward";
    private final static String REVERSE = "Reverse";
    private final static String RANDOM_ORDER = "Random";
    private final static String SEQ_ORDER = "Sequential";
    private final static String ALPHA_ORDER = "Alphabetical";


    /**
     * Loads saved options at startup; a failure is reported through handleException and
     * construction still completes.
     */
    public FlashCardMidlet() {
        for (int i = 0; i < MAX_TRACED_EXCEPTIONS; i++) {
            prevExceptions[i] = "";
        }
        options = new Options(optionNames);
        try {
            options.loadOptions();
        } catch (Throwable t) {
            handleException(t);
        }
    }

    /**
     * When the chosen stack differs from the loaded one, readStack starts an asynchronous load
     * whose thread later calls showStudyForm, so showForm is cleared to avoid opening the study
     * screen twice. If the stack is already loaded, no stack is chosen or reading failed, the form
     * opens now, with the demo stack substituted when nothing usable is loaded.
     */
    private void loadChosenStack() {
        boolean showForm = true;
        try {
            String stackName = getCurrentChoice(STACK_NAME);
            if (stackName != null && stackName.length() > 0) {
                // only load if not already loaded:
                if (studyStack == null || !studyStack.getName().equals(stackName)) {
                    readStack(stackName);
                    showForm = false;
                }
            }
        } catch (Throwable t) {
            handleException(t);
        }
        if (showForm && (studyStack == null || studyStack.getNumCards() == 0)) {
            createDemoStack();
        }
        if (showForm) {
            showStudyForm();
        }
    }

    /**
     * Resets all per-session study state for the loaded stack. curFlap starts at order * numFlaps
     * so the first next() lands out of range and triggers a card change: forward with 2 flaps
     * gives curFlap 2, next makes it 3, validFlap resets it to 0 and a card is picked; reverse
     * gives -2, then -3, which validFlap turns into flap 1, so the last flap is shown first.
     */
    private void startStack() {
        String stackOrder = getCurrentChoice(CARD_ORDER);
        sequential = stackOrder.equals(SEQ_ORDER);
        alphabetical = stackOrder.equals(ALPHA_ORDER);
        // Alphabetical order shuffles too; its walk follows word order and uses card indexes only
        // to break ties between equal words.
        if (!sequential) {
            studyStack.shuffle();
        }
        numCards = studyStack.getNumCards();
        flaps = studyStack.getFlaps();
        numFlaps = flaps.length;
        avgDisplayTime = new long[numCards];
        lastDisplayed = new int[numCards];
        prevDisplayCard = -1;
        cardsDisplayed = 0;
        curCard = -1;
        curCardData = null;
        order = getCurrentChoice(DISPLAY_DIRECTION).equals(FORWARD) ? 1 : -1;
        curFlap = order * numFlaps;
        next();
    }

    /**
     * Advances one flap in the current direction; wrapping past either end moves on to another
     * card before showing.
     */
    private void next() {
        curFlap += order;
        if (!validFlap()) {
            nextCard();
        }
        showCurCard();
    }

    /**
     * Steps one flap against the current direction; wrapping past either end returns to the
     * previously shown card.
     */
    private void previous() {
        curFlap -= order;
        if (!validFlap()) {
            prevCard();
        }
        showCurCard();
    }

    /**
     * Wraps curFlap back into range and reports whether it was already valid: falling below 0
     * moves to the last flap and passing the end moves to the first, which for reverse order is
     * exactly where the next card should start.
     */
    private boolean validFlap() {
        if (curFlap < 0) {
            curFlap = numFlaps - 1;
            return false;
        }
        if (curFlap >= numFlaps) {
            curFlap = 0;
            return false;
        }
        return true;
    }

    /**
     * Picks the next card according to the order mode and stamps it with the new display count;
     * with no cards nothing changes and curCardData stays null. Sequential mode wraps by modulo:
     * starting from curCard -1 it shows 0, and with 3 cards card 2 is followed by card 0.
     */
    private void nextCard() {
        if (numCards > 0) {
            int newCard;
            if (sequential) {
                newCard = (curCard + 1) % numCards;
            } else if (alphabetical) {
                newCard = getNextAlphaCard(0);
                // No card sorts after the current word, so the current card is cleared and the
                // search restarts from the empty word, beginning the alphabet again.
                if (newCard < 0) {
                    curCardData = null;
                    curCard = -1;
                    newCard = getNextAlphaCard(0);
                }
            } else {
                newCard = getHardestCard();
            }
            curCard = newCard;
            curCardData = studyStack.getCardData(curCard);
            // cardsDisplayed counts every card shown and serves as a history position that
            // prevCard walks back through.
            cardsDisplayed++;
            lastDisplayed[curCard] = cardsDisplayed;
        }
    }

    /**
     * Returns the card whose word at flapIndex is the smallest one that sorts after the current
     * word, or equals it at a higher index, so duplicate words are visited in index order; -1
     * means the current card is last. Example: words "b", "a", "b" with current card 0 selects
     * card 2, since "a" sorts before "b". String.compareTo compares UTF-16 code units, so
     * uppercase sorts before lowercase.
     */
    private int getNextAlphaCard(int flapIndex) {
        int nextCard = -1;
        String nextWord = "";
        String curWord;
        // With no current card the search starts from the empty word and curCard -1, so every card
        // qualifies and the smallest word wins.
        if (curCardData != null && curCardData.length > flapIndex) {
            curWord = curCardData[flapIndex];
        } else {
            curWord = "";
        }
        for (int i = 0; i < numCards; i++) {
            String nextW = studyStack.getCardData(i)[flapIndex];
            int cmp = nextW.compareTo(curWord);
            if (cmp > 0 || (cmp == 0 && i > curCard)) {
                if (nextCard < 0 || nextW.compareTo(nextWord) < 0) {
                    nextCard = i;
                    nextWord = nextW;
                }
            }
        }
        return nextCard;
    }

    /**
     * Any card never shown is returned first, lowest index first. Otherwise the card with the
     * largest average display time wins, among cards last shown more than five displays ago: with
     * cardsDisplayed 10, a card last shown at 4 qualifies and one shown at 5 does not.
     */
    private int getHardestCard() {
        int hardestCard = -1;
        long hardestTime = 0;
        for (int i = 0; i < numCards; i++) {
            if (lastDisplayed[i] == 0) {
                hardestCard = i;
                break;
            }
            if (avgDisplayTime[i] > hardestTime
                    && lastDisplayed[i] < (cardsDisplayed - 5)) {
                hardestCard = i;
                hardestTime = avgDisplayTime[i];
            }
        }
        // No eligible card: up to five random picks try to avoid the current and recently shown
        // cards, and after five misses the last pick is used anyway.
        if (hardestCard < 0) {
            for (int i = 0; i < 5; i++) {
                hardestCard = StudyStack.getRandom(numCards);
                int lastDisplayCard = lastDisplayed[hardestCard];
                if (hardestCard != curCard
                        && lastDisplayCard < (cardsDisplayed - 5)) {
                    break;
                }
            }
        }
        return hardestCard;
    }

    /**
     * Applies the remembered menu selection both before and after switching screens; for any
     * screen other than the main list it only switches.
     */
    private void setCurrentDisplay(Displayable screen) {
        syncMainListSelection(screen);
        Display.getDisplay(this).setCurrent(screen);
        syncMainListSelection(screen);
    }

    private void syncMainListSelection(Displayable screen) {
        if (screen == mainList && mainListSelection >= 0) {
            mainList.setSelectedIndex(mainListSelection, true);
        }
    }

    /**
     * Steps back through history by lowering cardsDisplayed and finding the card stamped with that
     * count. Example: A shown at 1, B at 2, A again at 3 leaves A=3 and B=2, so going back from 3
     * finds B at 2, and going back again finds nothing at 1. When no card matches or the count
     * reaches 0, nextCard picks a new card and raises the count again.
     */
    private void prevCard() {
        cardsDisplayed--;
        if (cardsDisplayed > 0) {
            for (int i = 0; i < numCards; i++) {
                if (lastDisplayed[i] == cardsDisplayed) {
                    curCard = i;
                    curCardData = studyStack.getCardData(curCard);
                    return;
                }
            }
        }
        nextCard();
    }

    /**
     * Shows the current flap and, only when the card has changed, folds the time spent on the
     * previous card into its average. The elapsed time is capped at 10 seconds and weighted one
     * third new, two thirds old: a previous average of 3000 and elapsed 6000 gives (6000 + 6000) /
     * 3 = 4000.
     */
    private void showCurCard() {
        // An empty stack leaves curCardData null, and there is nothing to show.
        if (curCardData == null) {
            return;
        }
        studyForm.setTitle(flaps[curFlap]);
        dataStringItem.setText(curCardData[curFlap]);
        if (prevDisplayCard != curCard) {
            long now = (new Date()).getTime();
            if (prevDisplayCard >= 0) {
                long elapsed = now - prevDisplayStartTime;
                if (elapsed > 10000) {
                    elapsed = 10000;
                }
                long prevAvg = avgDisplayTime[prevDisplayCard];
                // A zero average counts as no history, so the first measured time is taken as is.
                if (prevAvg > 0) {
                    avgDisplayTime[prevDisplayCard] = (elapsed + 2 * prevAvg) / 3;
                } else {
                    avgDisplayTime[prevDisplayCard] = elapsed;
                }
            }
            prevDisplayCard = curCard;
            prevDisplayStartTime = now;
        }
    }

    /**
     * Prints the trace and shows an error screen; only the first three messages are kept for the
     * About screen, and later ones are counted but not stored.
     */
    final void handleException(Throwable t) {
        String errMsg = getErrorMessage(t);
        t.printStackTrace();
        showMessage("Error", errMsg);

        numTracedExceptions++;
        if (numTracedExceptions <= MAX_TRACED_EXCEPTIONS) {
            prevExceptions[numTracedExceptions - 1] = errMsg;
        }
    }

    /**
     * Appends the exception class name to the message; a null message becomes empty, so the result
     * then begins with a space.
     */
    private static String getErrorMessage(Throwable t) {
        String errorMessage = t.getMessage();
        if (errorMessage == null) {
            errorMessage = "";
        }
        return  errorMessage + " " + t.getClass().getName();
    }

    /**
     * The message form is built once and reused, with its title and text replaced on each call;
     * Back always returns to the main menu.
     */
    private void showMessage(String title, String message) {
        if (messageForm == null) {
            messageForm = new Form(title);
            messageForm.append(messageStringItem);
            messageForm.addCommand(backCommand);
            messageForm.setCommandListener(new CommandListener() {

                public void commandAction(Command c, Displayable s) {
                    if (c.getCommandType() == Command.BACK) {
                        setCurrentDisplay(mainList);
                    }
                }
            });
        }
        messageForm.setTitle(title);
        messageStringItem.setText("\n" + message);
        setCurrentDisplay(messageForm);
    }

    /**
     * Rebuilds the study screen on every call, adding the Prev command only in the Advanced key
     * mode. The form and dataStringItem must exist before startStack, because startStack calls
     * next, which writes into both through showCurCard.
     */
    final void showStudyForm() {
        studyForm = new Form(STUDY_LABEL);
        dataStringItem = new StringItem("", "");

        studyForm.append(dataStringItem);
        studyForm.addCommand(nextCommand);
        boolean advanced = getCurrentChoice(UI_MODE).equals(ADVANCED);
        if (advanced) {
            studyForm.addCommand(prevCommand);
        }
        studyForm.addCommand(backCommand);

        studyForm.setCommandListener(new CommandListener() {

            public void commandAction(Command c, Displayable s) {
                if (c == prevCommand) {
                    previous();
                } else if (c == nextCommand) {
                    next();
                } else if (c.getCommandType() == Command.BACK) {
                    showMainForm();
                }
            }
        });
        setCurrentDisplay(studyForm);
        startStack();
    }

    /**
     * The menu is built once; the implicit list's own select command and the Select command both
     * lead to mainListAction, and errors from either become an error screen.
     */
    private void showMainForm() {
        if (mainList == null) {
            mainList = new List(APP_TITLE, List.IMPLICIT);
            mainList.append(STUDY_LABEL, null);
            mainList.append(DOWNLOAD_LABEL, null);
            mainList.append(DELETE_DATA_LABEL, null);
            mainList.append(OPTIONS_LABEL, null);
            mainList.append(ABOUT_LABEL, null);
            mainList.append(QUIT_LABEL, null);
            mainList.addCommand(quitCommand);
            mainList.addCommand(selectCommand);
            mainList.setCommandListener(new CommandListener() {

                public void commandAction(Command command, Displayable curScreen) {
                    try {
                        if (command == List.SELECT_COMMAND || command == selectCommand) {
                            mainListAction();
                        } else if (command == quitCommand) {
                            exit();
                        }
                    } catch (Exception aE) {
                        handleException(aE);
                    }
                }
            });
        }
        setCurrentDisplay(mainList);
    }

    private void exit() throws MIDletStateChangeException {
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Dispatches on the text of the selected row, so each branch must use the same label constant
     * that showMainForm appended.
     */
    private void mainListAction() throws MIDletStateChangeException {
        mainListSelection = mainList.getSelectedIndex();
        String cmd = mainList.getString(mainListSelection);
        if (cmd.equals(STUDY_LABEL)) {
            loadChosenStack();
        } else if (cmd.equals(DOWNLOAD_LABEL)) {
            showDownloadForm();
        } else if (cmd.equals(DELETE_DATA_LABEL)) {
            showDeleteStackForm();
        } else if (cmd.equals(OPTIONS_LABEL)) {
            showOptionForm(0);
        } else if (cmd.equals(ABOUT_LABEL)) {
            // The About text shows the MIDlet-Version property and the recorded error messages,
            // which are blank lines while fewer than three errors have occurred.
            String version = getAppProperty("MIDlet-Version");
            showMessage(APP_TITLE, "Version: " + version + " \n"
                    + "Copyright Sam Sample \n"
                    + "www.flashdeck.example \n"
                    + "\n1 \u4eca\u65e5\u306f" // japanese
                    + "\n2 \u0644\u0627\u0645\u0620" // arabic
                    + "\n3 \u0561\u0580\u0565\u057e\u052c" //armenian
                    + "\n4 \u05dc\u05d5\u05dd\u0520" //hebrew
                    + "----\n" 
                    + prevExceptions[0] + "\n" 
                    + prevExceptions[1] + "\n" 
                    + prevExceptions[2] + "\n"
                    );
        } else if (cmd.equals(QUIT_LABEL)) {
            exit();
        }
    }

    /**
     * Any failure to open the connection is rethrown as an Exception whose message includes the
     * cause, which handleException shows as is.
     */
    private InputStream getDownloadStream(int studyStackId) throws Exception {
        String url = "http://www.flashdeck.example/servlet/dataStream?" + "studyStackId=" + studyStackId;
        InputStream is = null;
        try {
            is = Connector.openInputStream(url);
        } catch (Throwable t) {
            throw new Exception("Unable to access flashdeck.example.\n"
                    + "Please try again later.\n"
                    + getErrorMessage(t));
        }
        if (is == null) {
            throw new Exception("Unable to open " + url);
        }
        return is;
    }

    /**
     * Builds a fresh form each time; OK with an empty field does nothing, otherwise the ID is
     * parsed, the HTTP stream opened and the load started with save set, so a downloaded stack is
     * kept in a record store.
     */
    private void showDownloadForm() {
        Form downloadForm = new Form(DOWNLOAD_LABEL);
        final TextField stackIdField = new TextField(STACK_ID_PROMPT, "", 6, TextField.NUMERIC);
        downloadForm.append(stackIdField);
        downloadForm.addCommand(okCommand);
        downloadForm.addCommand(backCommand);
        downloadForm.setCommandListener(new CommandListener() {

            public void commandAction(Command c, Displayable s) {
                InputStream is = null;
                try {
                    if (c == okCommand) {
                        String data = stackIdField.getString();
                        if (data.length() > 0) {
                            // The NUMERIC constraint and six-character limit keep the text within
                            // int range, so parseInt fails only on odd input such as a lone minus
                            // sign.
                            int id = Integer.parseInt(data);
                            is = getDownloadStream(id);
                            showLoadProgressForm(is, DOWNLOAD_LABEL, DOWNLOADING_LABEL, true);
                        }
                    } else if (c.getCommandType() == Command.BACK) {
                        showMainForm();
                    }
                } catch (Throwable t) {
                    handleException(t);
                }
            }
        });
        setCurrentDisplay(downloadForm);
    }

    /**
     * Returns right after starting the background load; on success LoadThread opens the study
     * screen. Stop sets the interrupt flag and clears loadThread, so the thread gives up at its
     * next item without reporting an error.
     */
    private void showLoadProgressForm(InputStream is, String title, String message, boolean save) {
        loadGauge.setLabel(message);
        loadGauge.setValue(0);
        loadGauge.setMaxValue(100);
        if (loadProgressForm == null) {
            loadProgressForm = new Form(title);
            loadProgressForm.append(loadGauge);
            loadProgressForm.addCommand(stopCommand);
            loadProgressForm.setCommandListener(new CommandListener() {

                public void commandAction(Command cmd, Displayable s) {
                    if (cmd == stopCommand) {
                        stopDownload();
                        loadThread = null;
                        showMainForm();
                    }
                }
            });
        }
        loadProgressForm.setTitle(title);
        System.out.println("showing loadProgressForm");
        setCurrentDisplay(loadProgressForm);
        try {
            runDownloadStack(is, save);
        } catch (Throwable t) {
            handleException(t);
        }
    }

    /**
     * Lists the names from the DemoStackNames property first, then every record store except the
     * options store. The property is read with the same item format as stack data: a count, then
     * that many names.
     */
    private String[] getStoredStackNames() {
        String[] stores = RecordStore.listRecordStores();
        if (stores == null) {
            return new String[0];
        }
        int numStores = stores.length;
        for (int i = 0; i < stores.length; i++) {
            // The options store is counted out here and skipped in the copy loop below, so the two
            // passes agree.
            if (stores[i].equals(Options.RECORD_STORE_NAME)) numStores--;
        }
        DataInputStream dataInputStream = null;
        String demoNames = getAppProperty("DemoStackNames");
        int numDemos = 0;
        if (demoNames != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(demoNames.getBytes());
            dataInputStream = new DataInputStream(bais);
            try {
                numDemos = readInt(dataInputStream);
                numStores += numDemos;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Sized for the demo names plus the stack stores.
        String[] result = new String[numStores];
        int count = 0;
        for (int i = 0; i < numDemos; i++) {
            String name;
            try {
                name = readItem(dataInputStream);
                result[count++] = name;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        for (int i = 0; i < stores.length; i++) {
            String name = stores[i];
            if (!name.equals(Options.RECORD_STORE_NAME)) {
                result[count++] = name;
            }
        }
        return result;
    }

    /**
     * Acts on the currently chosen stack and does nothing when none is chosen. Yes deletes its
     * record store, drops the loaded stack and clears the stack option, so getCurrentChoice falls
     * back to the first available name.
     */
    private void showDeleteStackForm() {
        final String stackName = getCurrentChoice(STACK_NAME);
        if (stackName == null || stackName.length() == 0) {
            return;
        }
        Form deleteForm = new Form("Delete Data");
        deleteForm.addCommand(noCommand);
        deleteForm.addCommand(yesCommand);
        try {
            String message = "Do you wish to delete the '" + stackName + "'"
                    + " data from your phone?";
            deleteForm.append(message);
        } catch (Throwable t) {
            handleException(t);
        }
        deleteForm.setCommandListener(new CommandListener() {

            public void commandAction(Command c, Displayable s) {
                if (c == noCommand) {
                    showMainForm();
                } else if (c == yesCommand) {
                    deleteStack(stackName);
                    studyStack = null;
                    try {
                        options.setOption(STACK_NAME, "");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    showMainForm();
                }
            }
        });
        setCurrentDisplay(deleteForm);
    }

    /**
     * Select or Change cycles the selected option to its next value, saves it and updates that row
     * in place, staying on this screen. Any other command, and any error after it is reported,
     * falls through to the main menu.
     */
    private void showOptionForm(int selectedIndex) {
        final List optionList = new List(OPTIONS_LABEL, List.IMPLICIT);
        optionList.setCommandListener(new CommandListener() {

            public void commandAction(Command cmd, Displayable cur) {
                try {
                    if (cmd == List.SELECT_COMMAND || cmd == changeCommand) {
                        int curSelected = optionList.getSelectedIndex();
                        if (curSelected >= 0) {
                            String optionName = optionNames[curSelected];
                            String newValue = getNextChoice(optionName);
                            options.setOption(optionName, newValue);
                            optionList.set(curSelected, getOptionDisplay(optionName), null);
                        }
                        return;
                    }
                } catch (Exception me) {
                    handleException(me);
                }
                showMainForm();
            }
        });
        optionList.addCommand(changeCommand);
        optionList.addCommand(backCommand);
        for (int i = 0; i < optionNames.length; i++) {
            optionList.append(getOptionDisplay(optionNames[i]), null);
        }
        optionList.setSelectedIndex(selectedIndex, true);
        setCurrentDisplay(optionList);
    }

    /**
     * The first entry of each array is the default that getCurrentChoice uses when nothing is
     * saved.
     */
    private static final String[] forwardReverse = {FORWARD, REVERSE};
    private static final String[] simpleAdvanced = {SIMPLE, ADVANCED};
    private static final String[] cardOrderChoices = {RANDOM_ORDER, SEQ_ORDER, ALPHA_ORDER};

    /**
     * Builds a row label such as "Direction=Forward" from a short name and the current value.
     */
    private String getOptionDisplay(String optionName) {
        String result = optionName;
        if (optionName.equals(STACK_NAME)) {
            result = "Stack";
        } else if (optionName.equals(DISPLAY_DIRECTION)) {
            result = "Direction";
        } else if (optionName.equals(UI_MODE)) {
            result = "Keys";
        } else if (optionName.equals(CARD_ORDER)) {
            result = "Order";
        }

        String value = getCurrentChoice(optionName);
        result += "=" + value;
        return result;
    }

    /**
     * Stack choices are recomputed from storage on each call, so new downloads and deletions show
     * up at once; an unknown option name gives null.
     */
    private String[] getOptionChoices(String optionName) {
        if (optionName.equals(STACK_NAME)) {
            return getStoredStackNames();
        }
        if (optionName.equals(DISPLAY_DIRECTION)) {
            return forwardReverse;
        }
        if (optionName.equals(UI_MODE)) {
            return simpleAdvanced;
        }
        if (optionName.equals(CARD_ORDER)) {
            return cardOrderChoices;
        }
        return null;
    }

    /**
     * Returns the value after the current one, wrapping to the first when the current value is
     * last or not in the list: Random, Sequential, Alphabetical, then Random again. An empty
     * choice list keeps the current value.
     */
    private String getNextChoice(String optionName) {
        String[] choices = getOptionChoices(optionName);
        String currentChoice = getCurrentChoice(optionName);
        if (choices.length == 0) {
            return currentChoice;
        }
        for (int ci = 0; ci < choices.length - 1; ci++) {
            if (currentChoice.equals(choices[ci])) {
                return choices[ci + 1];
            }
        }
        return choices[0];
    }

    /**
     * Returns the saved value, else the first choice, else an empty string when no choices exist.
     */
    private String getCurrentChoice(String optionName) {
        String currentChoice = options.getOption(optionName);
        if (currentChoice == null || currentChoice.length() == 0) {
            String[] choices = getOptionChoices(optionName);
            if (choices.length == 0) {
                currentChoice = "";
            } else {
                currentChoice = choices[0];
            }
        }
        return currentChoice;
    }

    /**
     * A store that does not exist is ignored silently; other failures are reported.
     */
    private void deleteStack(String stackName) {
        try {
            RecordStore.deleteRecordStore(stackName);
        } catch (RecordStoreNotFoundException rnf) {
            return;
        } catch (Throwable t) {
            handleException(t);
        }
    }

    /**
     * An application property named after the stack takes precedence and is decoded with that
     * stack's own encoding property, or DemoStackEncoding when it has none. Otherwise the stack is
     * read from the record store of that name. Both paths load in the background with save off,
     * since the data is already stored.
     */
    private void readStack(String stackName) throws Exception {
        studyStack = new StudyStack(stackName);
        String stackData = getAppProperty(stackName);
        if (stackData != null) {
            String encoding = getAppProperty(stackName + "Encoding");
            if (encoding == null) {
                encoding = getAppProperty("DemoStackEncoding");
            }
            showLoadProgressForm(new ByteArrayInputStream(stackData.getBytes(encoding)), LOAD_LABEL, LOADING_LABEL, false);
            return;
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(stackName, false);
            // storeStack writes the whole stack as a single record, so the first enumerated record
            // holds all of it.
            RecordEnumeration recEnum = store.enumerateRecords(null, null, false);
            byte[] record = recEnum.nextRecord();
            recEnum.destroy();
            // nextRecord returns a copy of the record bytes, so the load thread can still read
            // them after the finally block closes the store.
            showLoadProgressForm(new ByteArrayInputStream(record), LOAD_LABEL, LOADING_LABEL, false);
        } finally {
            if (store != null) {
                store.closeRecordStore();
            }
        }
    }

    /**
     * startApp runs again after each pause; firstStart keeps the visible screen from being reset
     * to the menu on resume.
     */
    protected void startApp() throws MIDletStateChangeException {
        if (firstStart) {
            showMainForm();
            firstStart = false;
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    /**
     * The thread is stored in the static field before it starts, so its identity check in
     * LoadThread matches from the first moment.
     */
    private void runDownloadStack(InputStream is, boolean save) {
        loadThread = new LoadThread(this, is, save);
        loadThread.start();
    }

    /**
     * Replaces any existing store of the same name (a failed delete, for example of a store that
     * does not exist, is only printed) and writes the stack as one record. Items follow the order
     * loadStack reads: name, description, card count and flap count as decimal strings, flap
     * names, then every card's flaps.
     */
    final void storeStack() throws RecordStoreNotOpenException, RecordStoreFullException, RecordStoreException, IOException {
        RecordStore stackStore = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(baos);
        String stackName = studyStack.getName();
        try {
            try {
                RecordStore.deleteRecordStore(stackName);
            } catch (RecordStoreException rse) {
                rse.printStackTrace();
            }
            stackStore = RecordStore.openRecordStore(stackName, true);

            writeItem(dataOutputStream, stackName);
            writeItem(dataOutputStream, studyStack.getDescription());

            int numCards = studyStack.getNumCards();
            writeItem(dataOutputStream, Integer.toString(numCards));

            String[] flaps = studyStack.getFlaps();
            writeItem(dataOutputStream, Integer.toString(flaps.length));
            for (int i = 0; i < flaps.length; i++) {
                writeItem(dataOutputStream, flaps[i]);
            }
            for (int cardNum = 0; cardNum < numCards; cardNum++) {
                String[] cardData = studyStack.getCardData(cardNum);
                for (int flapNum = 0; flapNum < cardData.length; flapNum++) {
                    writeItem(dataOutputStream, cardData[flapNum]);
                }
            }
            stackStore.addRecord(baos.toByteArray(), 0, baos.size());
        } finally {
            if (dataOutputStream != null) {
                dataOutputStream.close();
            }
            if (stackStore != null) {
                stackStore.closeRecordStore();
            }
        }
    }

    private void stopDownload() {
        interruptLoad = true;
    }

    /**
     * Reads a stack stream in the format storeStack writes and replaces studyStack with it. The
     * gauge maximum is four header items plus the flap names plus every card flap: 10 cards with 2
     * flaps give 4 + 2 + 20 = 26. step and itemsRead go into the error message to show how far
     * reading got.
     */
    final void loadStack(InputStream is) throws Exception {
        int step = 0;
        int itemsRead = 0;
        interruptLoad = false;
        BufferedInputStream bufferedInputStream = new BufferedInputStream(is);
        if (bufferedInputStream == null) {
            throw new Exception("null bufferedInputStream");
        }
        step++;
        DataInputStream dataInputStream = new DataInputStream(bufferedInputStream);
        if (dataInputStream == null) {
            throw new Exception("null dataInputStream");
        }
        step++;
        try {
            String stackName = readItem(dataInputStream);
            itemsRead++;

            // A stack named like the options store is refused, so loading one can never overwrite
            // the saved options.
            if (stackName.equals(Options.RECORD_STORE_NAME)) {
                throw new Exception("Invalid stack: " + stackName);
            }

            String description = readItem(dataInputStream);
            itemsRead++;

            int numCards = readInt(dataInputStream);
            itemsRead++;

            int numFlaps = readInt(dataInputStream);
            itemsRead++;

            // readInt turns a non-numeric count into 0, so corrupt counts also end up here.
            if (numCards <= 0 || numFlaps <= 0) {
                throw new Exception("Failed to load stack " + stackName);
            }
            step++;
            String[] flaps = new String[numFlaps];
            loadGauge.setMaxValue(4 + numFlaps + numCards * numFlaps);
            step++;
            loadGauge.setValue(itemsRead);

            for (int i = 0; i < numFlaps; i++) {
                flaps[i] = readItem(dataInputStream);
                itemsRead++;
                loadGauge.setValue(itemsRead);
            }
            studyStack = new StudyStack(stackName, description, flaps, numCards);
            for (int cardNum = 0; cardNum < numCards; cardNum++) {
                String[] cardData = new String[numFlaps];
                for (int flapNum = 0; flapNum < numFlaps; flapNum++) {
                    cardData[flapNum] = readItem(dataInputStream);
                    itemsRead++;
                    loadGauge.setValue(itemsRead);
                }
                studyStack.addCardData(cardData);
            }
            // The stack just loaded becomes the chosen stack, which lets loadChosenStack recognise
            // it later without reloading.
            options.setOption(STACK_NAME, stackName);
        } catch (Throwable t) {
            // After running out of memory the partly built stack is dropped so it can be
            // reclaimed; any failure, including a Stop, is rethrown as a plain Exception.
            if (t instanceof OutOfMemoryError) {
                studyStack = null;
            }
            throw new Exception("Err: " + t.getMessage() + "S=" + step + " " + itemsRead);
        } finally {
            dataInputStream.close();
        }
    }

    /**
     * A value that is not a decimal integer reads as 0 instead of failing.
     */
    private int readInt(DataInputStream dataInputStream) throws IOException, InterruptedException {
        String value = readItem(dataInputStream);
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ne) {
            return 0;
        }
    }

    /**
     * writeUTF writes a two-byte length and modified UTF-8, so a single item cannot exceed 65535
     * encoded bytes.
     */
    private void writeItem(DataOutputStream dataOutputStream, String data) throws IOException {
        dataOutputStream.writeUTF(data);
    }

    /**
     * The interrupt flag is checked only between items, so a Stop takes effect at the next item
     * boundary and does not end a read that is already blocked.
     */
    private String readItem(DataInputStream dataInputStream) throws IOException, InterruptedException {
        if (interruptLoad) {
            throw new InterruptedException();
        }
        return dataInputStream.readUTF();
    }

    /**
     * Tries the DemoStack property first, loading it on the calling thread instead of the load
     * thread; when that property or its encoding is missing, or the load fails, a built-in
     * nine-card question and answer stack is used and shuffled.
     */
    private void createDemoStack() {
        studyStack = null;
        try {
            String stackData = getAppProperty("DemoStack");
            String encoding = getAppProperty("DemoStackEncoding");
            if (stackData != null && encoding != null) {
                loadStack(new ByteArrayInputStream(stackData.getBytes(encoding)));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (studyStack == null) {
            studyStack = new StudyStack("Demo", "", new String[]{"Question", "Answer"}, 10);
            studyStack.addCardData(new String[]{"What's 13 times 13?", "169"});
            studyStack.addCardData(new String[]{"What's StudyME?", "A flashcard viewer program for J2ME devices."});
            studyStack.addCardData(new String[]{"Can I create my own cards?", "Yes, on your computer at www.flashdeck.example"});
            studyStack.addCardData(new String[]{"Are there existing cards I can use?", "Yes.  Thousands."});
            studyStack.addCardData(new String[]{"What's StudyStack?", "A website to help students memorize stuff."});
            studyStack.addCardData(new String[]{"Capital of Florida?", "Tallahassee"});
            studyStack.addCardData(new String[]{"Can I use StudyME without StudyStack?", 
                "Yes.  StudyME lets you study data from StudyStack when you are away from your computer."});
            studyStack.addCardData(new String[]{"How many pints in a quart?", "two"});
            studyStack.addCardData(new String[]{"\u00bfQu\u00e9 necesitas hacer?", "What do you need to do?"});
            studyStack.shuffle();
        }
    }
}
