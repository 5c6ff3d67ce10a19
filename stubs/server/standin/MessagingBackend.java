/* Stand-in for the messaging backend and its AMQP 0-9-1 broker (not the product's code). */
package standin;

final class MessagingBackend {

    private MessagingBackend() {
    }

    static int start(State state) {
        return -1;
    }
}
