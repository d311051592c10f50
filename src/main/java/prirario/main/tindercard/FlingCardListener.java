/*
 * Only holds one nested callback type. ActionDownInterface has a single method that takes no
 * arguments, so an implementation is given no card or position and must rely on its own state.
 */
package prirario.main.tindercard;

/**
 * The top card's touch handling is the served library's com.lorentzos.flingswipe.FlingCardListener,
 * which SwipeFlingAdapterView hands out; this holds the callback a screen offers for a card's
 * action down.
 */
public class FlingCardListener {
    public interface ActionDownInterface {
        void onActionDownPerform();
    }
}
