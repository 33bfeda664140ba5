package com;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import unnamed.GameConfig;
import unnamed.MainCanvas;
import unnamed.MainCanvas2;
import unnamed.RecordStoreHelper;

/**
 * The MIDlet: reads the settings, shows the splash, then hands over to MainCanvas2. Also sends
 * the billing SMS.
 */
public class MyMidlet extends MIDlet {

    public static MyMidlet instance;
    /** Body of the next SMS. */
    public static String message;
    /** A send result is available. */
    public static boolean sendFinished;
    /** true = the last send failed, false = delivered. */
    public static boolean sendFailed;
    /** true while an SMS is being sent. */
    public static boolean sending;
    public static boolean isFirstGame;

    private MainCanvas splash;
    private MainCanvas2 main;

    protected void startApp() {
        // startApp runs again when the MIDlet resumes after pauseApp. A set instance means the
        // settings and splash are already done, so only the main canvas is shown again, and
        // nothing is shown while the splash is still running.
        if (instance != null) {
            if (main != null)
                Display.getDisplay(this).setCurrent(main);
            return;
        }
        instance = this;
        GameConfig.parseConfig("/res/config.txt");
        // 读取短接文字
        GameConfig.loadExtraText("/res/extra.txt");
        RecordStoreHelper.initStore();
        splash = new MainCanvas(this, 0, 0, 0);
        splash.start2();
    }

    protected void pauseApp() {
        if (main != null)
            main.pause();
    }

    protected void destroyApp(boolean unconditional) {
        if (main != null && main.pauseHandler != null)
            main.pauseHandler.close();
    }

    public void endSplash() {
        splash = null;
    }

    public void startMain() {
        main = new MainCanvas2();
        Display.getDisplay(this).setCurrent(main);
    }

    public static void exit() {
        // notifyDestroyed does not call destroyApp, so exit stops and closes pauseHandler itself.
        // Clearing it keeps it from being used after it is closed.
        MainCanvas2 canvas = instance.main;
        if (canvas != null && canvas.pauseHandler != null) {
            canvas.pauseHandler.stop();
            canvas.pauseHandler.close();
            canvas.pauseHandler = null;
        }
        instance.notifyDestroyed();
    }

    /**
     * Sends message to GameConfig.smsPhoneNum on its own thread and returns at once. sendFailed
     * tells the result when sendFinished is set.
     */
    public static void sendMsg() {
        // This is set on the caller's thread before the send thread starts, so a poll made right
        // after sendMsg returns already sees true.
        sending = true;
        new Thread() {
            public void run() {
                boolean success = false;
                MessageConnection connection = null;
                try {
                    connection = (MessageConnection) Connector.open("sms://" + GameConfig.smsPhoneNum);
                    TextMessage sms = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
                    sms.setPayloadText(message);
                    connection.send(sms);
                    success = true;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // A failure to close is ignored so it cannot change the outcome already held
                    // in success.
                    try {
                        if (connection != null)
                            connection.close();
                    } catch (Exception e) {
                    }
                }
                // sendFailed is written before sendFinished, so a reader who sees sendFinished
                // then reads this send's result.
                sendFailed = !success;
                sendFinished = true;
                sending = false;
            }
        }.start();
    }
}
