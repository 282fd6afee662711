import javax.microedition.lcdui.Graphics;

/**
 * Ordered list of GameObject references in its own growable array. An object may sit in several
 * Actors at once, so the PoolNode links are never touched.
 */
public class Actor {
    private GameObject[] items;
    private int size;
    /**
     * Index of the element the next call to next() returns.
     */
    private int cursor;
    /**
     * Scratch copy used by update, kept to avoid an allocation per frame.
     */
    private GameObject[] snapshot;

    /**
     * The capacity is only the initial size; the array grows as needed.
     */
    public Actor(int capacity) {
        this.items = new GameObject[capacity];
    }

    /**
     * Adds the object and returns its index at registration.
     */
    public short register(GameObject obj) {
        add(obj);
        return (short) (this.size - 1);
    }

    public void unregister(GameObject obj) {
        remove(obj);
    }

    /**
     * Same as unregister; GameObject.reset(true) calls it, so it must not reset the object.
     */
    public void release(GameObject obj) {
        remove(obj);
    }

    /**
     * Resets every object with the given flag, last first, then empties the list. With true each
     * object also removes itself through unregister or release.
     */
    public void reset(boolean removeFromPool) {
        for (int i = this.size - 1; i >= 0; i--) {
            if (i < this.size) {
                this.items[i].reset(removeFromPool);
            }
        }
        clear();
    }

    public int count() {
        return this.size;
    }

    public int size() {
        return this.size;
    }

    public void rewind() {
        this.cursor = 0;
    }

    /**
     * Returns null after the last element.
     */
    public GameObject next() {
        if (this.cursor < this.size) {
            return this.items[this.cursor++];
        }
        return null;
    }

    public GameObject first() {
        rewind();
        return next();
    }

    public void add(GameObject obj) {
        if (this.size == this.items.length) {
            GameObject[] grown = new GameObject[this.size * 2 + 1];
            System.arraycopy(this.items, 0, grown, 0, this.size);
            this.items = grown;
        }
        this.items[this.size++] = obj;
    }

    /**
     * Keeps the order of the others; a rewind/next walk in progress does not skip an element.
     */
    public void remove(GameObject obj) {
        int index = indexOf(obj);
        if (index == -1) {
            return;
        }
        this.size--;
        System.arraycopy(this.items, index + 1, this.items, index, this.size - index);
        this.items[this.size] = null;
        if (index < this.cursor) {
            this.cursor--;
        }
    }

    public void clear() {
        for (int i = 0; i < this.size; i++) {
            this.items[i] = null;
        }
        this.size = 0;
        this.cursor = 0;
    }

    /**
     * Walks a copy of the list, so an element may remove itself or others, and may rewind this
     * list, during its update. An element removed before its turn is skipped; one added during
     * the walk waits for the next call.
     */
    public void update(long elapsed) {
        int n = this.size;
        if (this.snapshot == null || this.snapshot.length < n) {
            this.snapshot = new GameObject[this.items.length];
        }
        System.arraycopy(this.items, 0, this.snapshot, 0, n);
        for (int i = 0; i < n; i++) {
            GameObject obj = this.snapshot[i];
            this.snapshot[i] = null;
            if (indexOf(obj) != -1) {
                obj.update(elapsed);
            }
        }
    }

    public void render(Graphics g) {
        for (int i = 0; i < this.size; i++) {
            this.items[i].render(g);
        }
    }

    private int indexOf(GameObject obj) {
        for (int i = 0; i < this.size; i++) {
            if (this.items[i] == obj) {
                return i;
            }
        }
        return -1;
    }
}
