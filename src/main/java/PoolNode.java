/**
 * Base for pooled objects that are linked into a circular list through prev and next; subclasses
 * implement createPrototype so ObjectPool can fill itself with fresh instances.
 */
public abstract class PoolNode {
    public PoolNode prev;
    public PoolNode next;
    /**
     * Set before the constructor increments the count, so the first node created gets 0.
     */
    public int serial = instanceCount;
    private static int instanceCount = 0;

    public PoolNode() {
        instanceCount++;
    }

	public void insertBefore(PoolNode target) {
        this.next = target;
        this.prev = target.prev;
        target.prev.next = this;
        target.prev = this;
    }

	public void remove() {
        PoolNode before = this.prev;
        PoolNode after = this.next;
        next.prev = before;
        prev.next = after;
        this.prev = null;
        this.next = null;
    }

	public abstract PoolNode createPrototype();
}
