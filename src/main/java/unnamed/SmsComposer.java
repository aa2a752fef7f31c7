/*
 * Collects an SMS body and recipient through up to two TextBox screens, then sends the message on
 * a background thread. open checks the recipient, builds only the screens still needed and shows
 * the first. OK stores the input and moves forward, and Back moves back. Stepping past the last
 * screen starts sending; stepping before the first cancels. run sends over a message connection,
 * closes it, resets and reports to the UiManager owner on a separate thread; active is true from
 * open until reset.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsComposer implements CommandListener, Runnable {

    /**
     * Initial text of the number and message boxes; null leaves them empty.
     */
    public String defaultNumber = null;
    public String defaultMessage = null;
    public String messagePrompt = "Enter message:";
    public String numberPrompt = "Enter number:";
    public String okLabel = "OK";
    public String backLabel = "Back";
    private Display display;
    private Displayable returnScreen;
    private TextBox messageBox;
    private TextBox numberBox;
    private Command backCommand;
    private Command okCommand;
    private UiManager owner;
    public String recipient;
    private String body;
    /**
     * Index into screens: equal to their count means send, below zero means cancel.
     */
    public byte step = 0;
    public Vector screens;
    private Thread sendThread;
    public boolean active;

    public SmsComposer(Display display, Displayable returnScreen) {
        this.display = display;
        this.returnScreen = returnScreen;
    }

    /**
     * Throws IllegalArgumentException for a recipient with anything other than an optional leading
     * '+' and digits; a null recipient adds the number screen. The commands are rebuilt on each
     * call from the current labels.
     */
    public final void open(String recipient, String message, UiManager owner) {
        if (recipient != null && !isValidNumber(recipient)) {
            throw new IllegalArgumentException("Illegal phone number");
        }

        screens = new Vector();
        // Each use starts at the first screen; a composer is kept and used again.
        step = 0;
        backCommand = new Command(backLabel, Command.BACK, 2);
        okCommand = new Command(okLabel, Command.OK, 1);
        this.owner = owner;
        body = message;

        if (body == null || body.length() == 0) {
            // The implementation may grant a smaller maximum size than requested.
            messageBox = new TextBox(messagePrompt, defaultMessage, 65535, TextField.ANY);
            messageBox.addCommand(backCommand);
            messageBox.addCommand(okCommand);
            messageBox.setCommandListener(this);
            screens.addElement(messageBox);
        } else {
            messageBox = null;
        }

        this.recipient = recipient;

        if (this.recipient == null) {
            numberBox = new TextBox(numberPrompt, defaultNumber, 256, TextField.PHONENUMBER);
            numberBox.addCommand(backCommand);
            numberBox.addCommand(okCommand);
            numberBox.setCommandListener(this);
            screens.addElement(numberBox);
        } else {
            numberBox = null;
        }

        // With both message and recipient given the screen list is empty, so step 0 sends at once;
        // active is set first, so the send thread's reset clears it.
        active = true;
        showStep();
    }

    /**
     * Back from the first screen takes step to -1, which cancels. OK with empty input keeps the
     * current screen. Exceptions are only printed.
     */
    public final void commandAction(Command command, Displayable displayable) {
        try {
            if (command == backCommand) {
                step--;
                showStep();
                return;
            }

            if (command == okCommand) {
                if (displayable == messageBox) {
                    body = messageBox.getString();

                    // An empty message keeps the message screen open.
                    if (body == null || body.length() == 0) {
                        return;
                    }
                } else if (displayable == numberBox) {
                    String number = numberBox.getString();

                    if (number == null || number.length() == 0) {
                        return;
                    }

                    recipient = number;
                }

                step++;
                showStep();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Shows the current input screen, sends once past the last one, cancels before the first.
    private void showStep() {
        // Example: with both screens, step 0 shows the message box, 1 the number box, and 2 starts
        // sending.
        if (step >= 0 && step < screens.size()) {
            display.setCurrent((Displayable)screens.elementAt(step));
            return;
        }

        if (step == screens.size()) {
            // The send thread reads recipient and body from this instance, and the return screen
            // is shown while it runs.
            sendThread = new Thread(this);
            sendThread.start();
            display.setCurrent(returnScreen);
            return;
        }

        reset();
        display.setCurrent(returnScreen);
    }

    /**
     * Opens the connection for writing and addresses each message separately. The connection is
     * closed whether or not sending fails, then the composer is reset and the owner gets result 2
     * on success or 1 with the error.
     */
    public final void run() {
        MessageConnection conn = null;
        Throwable error = null;

        try {
            String addressPrefix = "sms://:50001";
            MessageConnection messageConn = (MessageConnection)Connector.open(addressPrefix, Connector.WRITE);
            conn = messageConn;
            TextMessage msg = (TextMessage)messageConn.newMessage("text");
            msg.setAddress("sms://" + recipient);
            msg.setPayloadText(body);
            notifyResult((byte)0, null);
            System.out.println("sending sms to: <" + recipient + ">, msg:<" + body + ">");
            conn.send(msg);
        }
        catch (Throwable t) {
            error = t;
            t.printStackTrace();
        }

        if (conn != null) {
            try {
                conn.close();
            } catch (Throwable t) {
            }
        }

        reset();
        sendThread = null;

        if (error == null) {
            notifyResult((byte)2, error);
        } else {
            notifyResult((byte)1, error);
        }
    }

    /**
     * True for "+4412" and "5551234", false for "" and "12-34".
     */
    private static boolean isValidNumber(String number) {
        char[] chars = number.toCharArray();

        if (chars.length == 0) {
            return false;
        }

        int i = 0;

        if (chars[0] == '+') {
            ++i;
        }

        while (i < chars.length) {

            if (!Character.isDigit(chars[i])) {
                return false;
            }

            ++i;
        }

        return true;
    }

    /**
     * Drops the screens and commands and clears active; runs on cancel and after each send
     * attempt.
     */
    private void reset() {

        messageBox = null;
        numberBox = null;
        backCommand = null;
        okCommand = null;

        if (screens != null) {
            screens.removeAllElements();
            screens = null;
        }

        active = false;
    }

    /**
     * Reports on a new thread after a yield, so the owner is not called on the sender's thread;
     * nothing happens without an owner. Result 1 passes the error to onSmsResult, 2 calls
     * onSmsSent, and 0 does nothing.
     */
    private void notifyResult(final byte result, final Throwable error) {
        final SmsComposer self = this;

        if (owner == null) {
            return;
        }

        Thread t = new Thread( new Runnable () {

            public final void run() {
                MiscUtils.yieldThread();

                switch (result) {
                    case 0:
                        break;
                    case 1:
                        owner.onSmsResult(self, error);
                        break;
                    case 2:
                        owner.onSmsSent();
                    default:
                }
            }
        });

        t.start();
    }
}
