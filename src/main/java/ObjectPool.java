/**
 * Holds reusable PoolNode objects in a circular doubly linked list starting at head. The
 * constructor rings the prototype onto itself and inserts tableSize fresh copies before it. take
 * detaches head.prev, and give links a node back in before head.
 */
public class ObjectPool {
    private PoolNode head;

    private int size;

    private int mode;

    private ObjectPool() {
    }

    public ObjectPool(PoolNode prototype, int tableSize, int mode) {
        this.head = prototype;
        this.head.next = this.head;
        this.head.prev = this.head;
        for (int i = 0; i < tableSize; i++) {
            PoolNode item = prototype.createPrototype();
            item.insertBefore(prototype);
        }
        this.size = tableSize;
        this.mode = mode;
    }

    public PoolNode take() {
        if (this.head != null) {
            PoolNode obj;
            // Only head remains, so it is handed out and the pool is left empty; take then returns
            // null until give is called.
            if (this.head.equals(this.head.prev)) {
                obj = this.head;
                this.head = null;
            } else {
                obj = this.head.prev;
                obj.remove();
            }
            return obj;
        }
        return null;
    }

    public void give(PoolNode val) {
        if (this.head != null) {
            val.insertBefore(this.head);
        } else {
            this.head = val;
            this.head.prev = this.head;
            this.head.next = this.head;
        }
    }
}
