/*
 * Stand-in for the SMS billing library (app.lib.sms.core), which can't be had. It holds only the
 * callback that the game implements; SmsSender answers through it.
 */
package app.lib.sms.core;

public interface GameEventListener {
    /**
     * The answer to one sent billing message.
     */
    void onSmsResult(String number, String text, String extra, boolean success);
}
