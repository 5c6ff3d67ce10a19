/* Stand-in for the account server's HTTP routes (not the product's code). */
package standin;

final class HttpRoutes {

    private HttpRoutes() {
    }

    static int start(State state, int port) {
        return -1;
    }
}
