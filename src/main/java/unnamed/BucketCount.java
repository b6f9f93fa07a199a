package unnamed;

public final class BucketCount {
    public JsonPrimitive key;
    public int count;
}
