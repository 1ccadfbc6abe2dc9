/*
 * Checks that WeakPropertyChangeListener passes events on to the listener it wraps and that, once
 * nothing else holds that listener, it ends up removed from the bean.
 */
package se.pelrabex.mt.tools.beans;

import static org.junit.Assert.*;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class WeakPropertyChangeListenerTest {

    /** A bean with bound properties. */
    public static class Bean {
        /**
         * The support field is package-visible so the test can fire events and count registered
         * listeners directly.
         */
        final PropertyChangeSupport support = new PropertyChangeSupport(this);

        public void addPropertyChangeListener(PropertyChangeListener l) {
            support.addPropertyChangeListener(l);
        }

        public void removePropertyChangeListener(PropertyChangeListener l) {
            support.removePropertyChangeListener(l);
        }
    }

    @Test
    public void forwardsEventsAndRemovesItselfOnceCollected() throws Exception {
        Bean bean = new Bean();
        List<Object> seen = new ArrayList<>();
        PropertyChangeListener listener = e -> seen.add(e.getNewValue());
        bean.addPropertyChangeListener(new WeakPropertyChangeListener(listener, bean));
        bean.support.firePropertyChange("p", 1, 2);
        assertEquals(List.of(2), seen);

        listener = null;
        // System.gc is only a request, so the loop retries up to 100 times, 50 ms apart (about
        // five seconds), until the bean has no listeners.
        for (int i = 0; i < 100 && bean.support.getPropertyChangeListeners().length > 0; i++) {
            System.gc();
            Thread.sleep(50);
        }
        assertEquals(0, bean.support.getPropertyChangeListeners().length);
    }
}
