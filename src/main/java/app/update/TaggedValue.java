package app.update;

/**
 * A value with a flag: a resolver answer (the address list, flag = taken from the cache) or a
 * probe result (the probed origin, flag = healthy).
 */
public final class TaggedValue {
    public final Object value;
    public final boolean flag;

    public TaggedValue(Object value, boolean flag) {
        this.value = value;
        this.flag = flag;
    }
}
