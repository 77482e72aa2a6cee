/*
 * Holds the data of one local notification in a plain mutable value object. The nested static
 * class carries the ticker text, title and content, a sound id, trigger and repeat times, two ids
 * and a repeat flag kept as text. The constructor sets all of them once, and public fields stay
 * open for reading and changing.
 */
package org.cocos2dx.lua;

/**
 * Messages the game passes to the Android side.
 */
public class MessageHandler {

    /** A local notification: what it shows, when it fires and where it is saved. */
    public static class NotificationMessage {
        public String tickerText;
        public int soundID;
        public String title;
        public String content;
        public long triggerTime;
        public long repeatTime;
        public int notifiID;
        public String isRepeatStr;
        public int preferencesID;

        /**
         * Copies each argument into the field of the same name without checks, so nulls and any
         * numbers pass through unchanged.
         */
        public NotificationMessage(String tickerText, int soundID, String title, String content,
                                   long triggerTime, long repeatTime, int notifiID,
                                   String isRepeatStr, int preferencesID) {
            this.tickerText = tickerText;
            this.soundID = soundID;
            this.title = title;
            this.content = content;
            this.triggerTime = triggerTime;
            this.repeatTime = repeatTime;
            this.notifiID = notifiID;
            this.isRepeatStr = isRepeatStr;
            this.preferencesID = preferencesID;
        }
    }
}
