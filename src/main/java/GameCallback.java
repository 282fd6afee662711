/** Receives the purchase result from the billing SDK (true when paid). */
public interface GameCallback {
    void setSoundEnabled(boolean on);
}
