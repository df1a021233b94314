/*
 * Holds one process-wide mutable switch that starts as false.
 */
package pushx;

public final class GlobalFlags {
    public static boolean enabled = false;
}
