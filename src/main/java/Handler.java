/**
 * Interface with a no-argument reset call and an apply call that takes an int array.
 */
interface Handler {

    public void reset();

    public void apply(int[] arg);
}
