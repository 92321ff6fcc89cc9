/*
 * Three integer priority levels: none (0), low (1) and high (2).
 */
package unnamed;

public class LoadPriority {

    public static int PRIORITY_NONE = 0;

    public static int PRIORITY_LOW = 1;

    public static int PRIORITY_HIGH = 2;

}
