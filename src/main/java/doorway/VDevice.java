/*
 * Holds the connection flag that both IMIClient and IMISocket set and clear.
 */
package doorway;

public class VDevice{
    public boolean connected;
}
