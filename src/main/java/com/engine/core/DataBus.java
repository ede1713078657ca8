/*
 * Keeps the last value published under each name and hands it to weakly held listeners. publish
 * stores the value and calls every listener still reachable, and addListener also replays the
 * stored value so late subscribers catch up. Slots are created on first use by either call and
 * never removed.
 */
package com.engine.core;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;

public class DataBus {
    public interface Listener {
        void onChanged(String name, Object data);
    }

    private static class Slot {
        Object value = null;
        LinkedList<WeakReference<Listener>> listeners = new LinkedList<WeakReference<Listener>>();
    }

    public static class Broadcaster {
        private HashMap<String, Slot> slots = new HashMap<String, Slot>();

        public void publish(String name, Object data) {
            final Slot slot = getSlot(name);
            slot.value = data;

            // Cleared references are skipped but stay in the list; size is read on each pass, so a
            // listener added to this name during the loop is called too.
            for (int i = 0; i < slot.listeners.size(); i++) {
                final Listener l = slot.listeners.get(i).get();
                if (l != null)
                    l.onChanged(name, slot.value);
            }
        }

        /**
         * Registers a weakly held listener for the name; a value already published reaches it at
         * once.
         */
        public void addListener(String name, Listener listener) {
            final Slot slot = getSlot(name);
            slot.listeners.add(new WeakReference<Listener>(listener));
            if (slot.value != null)
                listener.onChanged(name, slot.value);
        }

        private Slot getSlot(String name) {
            Slot slot = slots.get(name);
            if (slot == null) {
                slot = new Slot();
                slots.put(name, slot);
            }
            return slot;
        }
    }
}
