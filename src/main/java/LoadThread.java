/*
 * Performs a stack load off the UI thread: reads the stream, saves it when asked, then opens the
 * study screen, reporting errors only while still the midlet's current load thread, so a stopped
 * load stays silent.
 */
import java.io.InputStream;

class LoadThread extends Thread {

    private final InputStream inputStream;
    private final boolean store;
    private final FlashCardMidlet midlet;

    LoadThread(FlashCardMidlet midlet, InputStream is, boolean store) {
        this.midlet = midlet;
        this.inputStream = is;
        this.store = store;
    }

    public void run() {
        try {
            midlet.loadStack(inputStream);
            if (store) {
                midlet.storeStack();
            }
            midlet.showStudyForm();
        } catch (Throwable t) {
            // if FlashCardMidlet.loadThread is now null, then we were canceled, ignore
            if (FlashCardMidlet.loadThread == this) {
                midlet.handleException(t);
            }
        }
    }
}
