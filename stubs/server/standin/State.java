/* Stand-in server state (not the product's code): everything the stand-in knows, kept in memory. */
package standin;

public final class State {
}
