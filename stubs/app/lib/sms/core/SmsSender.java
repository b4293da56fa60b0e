/*
 * Stand-in for the SMS billing library (app.lib.sms.core), which can't be had. No message leaves
 * the phone: every send is answered as an unpaid billing service answers, "not paid". Only a
 * test's own call may set paid, to try the rewards that lie behind the purchase check.
 */
package app.lib.sms.core;

public class SmsSender {
    /** The answer to every send. Nothing in the game sets it; only tests do. */
    public static boolean paid = false;

    private final GameEventListener listener;

    public SmsSender(GameEventListener listener) {
        this.listener = listener;
    }

    /**
     * Opens the message channel. The real library throws when the phone has no messaging; this
     * one always opens.
     */
    public void open(String url) throws ClassNotFoundException {
    }

    /**
     * Answers after the time a message takes to go out, on its own thread, as the real channel
     * does.
     */
    public void send(final String number, final String text, final String extra) {
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }
                listener.onSmsResult(number, text, extra, paid);
            }
        }.start();
    }
}
