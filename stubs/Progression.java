/**
 * Stand-in for the phone's billing service that sells the full game, which cannot be had here. It
 * always answers unpaid; only a test may set paid.
 */
public class Progression {
    static boolean paid = false;

    public static void init() {
    }

    public static boolean unlock(int item) {
        return paid;
    }
}
