/*
 * Holds two fixed maps from type number to channel name, each read through a small wrapper around
 * one number. An unmapped type gives a null channel, and a missing channel gives -2.
 */
package com.dh.platform.types;

import java.util.HashMap;
import java.util.Map;

/**
 * The numbers of login and pay types and the channel that serves each.
 */
public class ChannelTypes {

    public static class LoginType {
        /**
         * Is static and filled once; only type 6 has a channel.
         */
        private static final Map<Integer, String> CHANNELS = new HashMap<Integer, String>();

        static {
            CHANNELS.put(6, "esoul");
        }

        /**
         * The no-argument constructor leaves -2, which has no channel, so getChannel returns null.
         */
        private int type = -2;

        public LoginType() {
        }

        public LoginType(int type) {
            this.type = type;
        }

        /** The channel of this type, or null when it has none. */
        public String getChannel() {
            return CHANNELS.get(type);
        }

        /** The type whose channel is channel, or -2 when there is none. */
        public int getTypeByChannel(String channel) {
            // Ignores this instance's type; it is a reverse lookup over the whole map. Example:
            // "esoul" gives 6, and any other name, or null, gives -2.
            for (Map.Entry<Integer, String> entry : CHANNELS.entrySet()) {
                if (entry.getValue().equals(channel)) {
                    return entry.getKey();
                }
            }
            return -2;
        }
    }

    public static class PayType {
        /**
         * Types 1 and 2 map to the same channel, so getChannel cannot tell them apart; any other
         * type gives null.
         */
        private static final Map<Integer, String> CHANNELS = new HashMap<Integer, String>();

        static {
            // both served by the billing stand-in of stubs/
            CHANNELS.put(1, "billing");
            CHANNELS.put(2, "billing");
        }

        private final int type;

        public PayType(int type) {
            this.type = type;
        }

        /** The channel of this type, or null when it has none. */
        public String getChannel() {
            return CHANNELS.get(type);
        }
    }
}
