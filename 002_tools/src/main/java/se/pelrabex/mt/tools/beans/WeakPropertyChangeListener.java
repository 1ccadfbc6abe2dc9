package se.pelrabex.mt.tools.beans;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * {@code WeakPropertyChangeListener} is a wrapper for the given
 * {@code PropertyChangeListener} that holds a weak reference to {@code PropertyChangeListener}
 * in order to enable the possibility for {@code PropertyChangeListener} to be
 * garbage collected.
 * 
 */
public class WeakPropertyChangeListener implements PropertyChangeListener {

    /**
     * The reference is registered with the shared queue. Once the wrapped listener is collected,
     * the queue thread calls cleanUp, and this wrapper unregisters itself from the bean.
     */
    private WeakReference weakListenerRef;
    private Object bean;
    
    /**
     * Creates a new instance of {@code WeakPropertyChangeListener}. The
     * given {@code PropertyChangeListener} will be referenced by a weak reference.
     * @param listener the listener to wrap. This listener can be garbage collected
     * when it's time. 
     * @param boundPropertiesBean the bean to which this listener 
     * is added as a property change listener. When the listener
     * is transparently garbage collected, the WeakPropertyChangeListener removes
     * itself as property listener from the given bean. All beans must support
     * "removePropertyChangeListener(l)"-like methods all get more robust by using this method.
     */
    public WeakPropertyChangeListener(PropertyChangeListener listener, Object boundPropertiesBean) {
        // The helper keeps this wrapper strongly reachable but the listener only weakly, so
        // cleanUp can still reach removeWeakListener.
        weakListenerRef = new ListenerRefHelper(listener, this);
        bean = boundPropertiesBean;        
    }
    
    /** 
     * Available only for implementing PropertyChangeListener - do not use directly. Calling this
     * method directly has undefined effects.
     * @param evt 
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        PropertyChangeListener listener = (PropertyChangeListener) weakListenerRef.get();
        // The listener may already be collected before the queue thread has handled it. In that
        // case the event is dropped and the wrapper removes itself right away.
        if (listener == null) {
            removeWeakListener();
        } else {
            listener.propertyChange(evt);
        }
    }

    /**
     * Returns the referenced listener. This ref may be null
     * if the real listener has been garbage collected.
     * @return the referenced listener.
     */
    public PropertyChangeListener get() {
        return (PropertyChangeListener) weakListenerRef.get();
    }
    
    /**
     * Does the opposite of "addPropertyChangeListener(this)".
     */
    private void removeWeakListener() {
        try {
            // Only a public removePropertyChangeListener(PropertyChangeListener) is found. A bean
            // without one, or a null bean, just gets logged.
            Method remove = bean.getClass().getMethod("removePropertyChangeListener", new Class[]{PropertyChangeListener.class});
            remove.invoke(bean, this);
        } catch (Exception ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Not supporting property listeners correctly", ex);
        }
    }
    
    private class ListenerRefHelper extends WeakReference<PropertyChangeListener> implements Cleanable {
        WeakPropertyChangeListener listener;
        
        public ListenerRefHelper(PropertyChangeListener ref, WeakPropertyChangeListener owner) {
            super(ref, WeakPropertyChangeQueue.getInstance());
            this.listener = owner;
        }

        @Override
        public void cleanUp() {
            listener.removeWeakListener();
            // Cleared so the reference object no longer holds the wrapper.
            listener = null;
        }
    }

}
