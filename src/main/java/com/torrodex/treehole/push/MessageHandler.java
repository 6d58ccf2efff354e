/*
 * Process-wide fan-out for order-renewal events: listeners register on the lazily created
 * singleton, and handleOrderRenew calls each one in registration order. A listener stays
 * referenced until removeListener is called.
 */
package com.torrodex.treehole.push;

import java.util.ArrayList;

public class MessageHandler {

    public static interface MessageListener {
        public void onOrderRenew();
    }

    private static MessageHandler sHandler;

    /**
     * Duplicates are kept, so a listener added twice is called twice; remove drops only the first
     * match.
     */
    private final ArrayList<MessageListener> mListenerList = new ArrayList<>();

    public static MessageHandler getInstance() {
        if (sHandler == null) {
            sHandler = new MessageHandler();
        }
        return sHandler;
    }

    private MessageHandler() {
    }

    public void registerListener(MessageListener listener) {
        mListenerList.add(listener);
    }

    public void removeListener(MessageListener listener) {
        mListenerList.remove(listener);
    }

    /**
     * Iterates the live list, so a listener must not register or remove during this call.
     */
    public void handleOrderRenew() {
        for (MessageListener listener : mListenerList) {
            listener.onOrderRenew();
        }
    }
}
