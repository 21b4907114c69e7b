/*
 * Implements the pipeline as a doubly linked list of named nodes between fixed head and tail
 * sentinels. Running the chain hands the first real handler a view, a ChainBase whose head is that
 * handler's node and whose tail is shared, so each handler continues the run by calling proceed on
 * its view and can edit the list around itself. Every edit locks the chain that built the tail and
 * checks names against its whole list, while lookups, iteration and proceed walk volatile links
 * without the lock. Lookups by name, type or instance scan from this chain's head, so a view sees
 * only the nodes after its own.
 */
package top.weldenix.chain;

import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;

import top.weldenix.func.Pair;

/**
 * 链表管道模型, head -> tail
 */
public class ChainBase implements Chain {

    /**
     * Names of the two sentinels; lookups start after the head and stop at the tail, so these
     * names are never matched.
     */
    private static final String HEAD_NAME = "_HEAD_";
    private static final String TAIL_NAME = "_TAIL_";

    /**
     * Head and tail are fixed for the life of the chain; an empty chain is head.next == tail.
     */
    private final Node head;
    private final Node tail;

    public ChainBase() {
        head = new Head(this);
        tail = new Tail(this);
        head.next = tail;
        tail.prev = head;
    }

    /**
     * Builds a view over existing nodes without new sentinels, so it shares the list and the
     * root's tail.
     */
    private ChainBase(Node head, Node tail) {
        this.head = head;
        this.tail = tail;
    }

    // --------------------------------------------------------------------------
    // --------------------------------/ override \-------------------------------
    // --------------------------------------------------------------------------

    @Override
    public final void proceed(Context ctx) {
        if (head.next == tail) { // no next, this is finish
            return;
        }

        // Each step gets a new view starting at the running node. With handlers A then B: A runs
        // with view(A, tail); its proceed finds B and runs it with view(B, tail); B's proceed
        // finds the tail and returns. A handler that never calls proceed ends the run there.
        head.next.handler.handle(ctx, new SubChain(head.next, tail));
    }

    @Nonnull
    @Override
    public final Chain origin() {
        // For a chain built by the public constructor this is itself; for a view it is the chain
        // that added the running handler, which may itself be a view.
        return head.chain;
    }

    @Override
    public final Iterator<Pair<String, Handler>> iterator() {
        // Walks the live links without the lock, so edits made during iteration can show up; the
        // sentinels are never yielded.
        return new Iterator<Pair<String, Handler>>() {
            private Node node = head;
            @Override
            public boolean hasNext() {
                return node.next != null && node.next != tail;
            }
            @Override
            public Pair<String, Handler> next() {
                node = node.next;
                return new Pair<>(node.name, node.handler);
            }
            @Override
            public void remove() {
                throw new UnsupportedOperationException("remove");
            }
        };
    }

    // ------------------------------------------------------------------
    // -----------------------------/ addFirst \---------------------------
    // ------------------------------------------------------------------

    @Override
    public final Chain addFirst(@Nonnull Handler handler) {
        return addFirst(null, handler);
    }

    @Override
    public final Chain addFirst(String name, @Nonnull Handler handler) {
        // The name check and the linking share the root chain's lock, which every view takes too,
        // so two threads cannot both take the same free name.
        synchronized (root()) {
            name = filterName(name, handler);
            Node node = new Node(this, name, handler);
            addFirst(node);
        }
        return this;
    }

    @Override
    public final Chain addFirst(@Nonnull Handler... handlers) {
        for (int i = handlers.length - 1; i >= 0; i--) {
            // Reverse order keeps the handlers in the given order at the front
            Handler handler = handlers[i];
            // Null entries are skipped rather than rejected, here and in the varargs addLast.
            if (handler == null)
                continue;
            addFirst(null, handler);
        }
        return this;
    }

    // ------------------------------------------------------------------
    // ------------------------------/ addLast \---------------------------
    // ------------------------------------------------------------------

    @Override
    public final Chain addLast(@Nonnull Handler handler) {
        return addLast(null, handler);
    }

    @Override
    public final Chain addLast(@Nonnull Handler... handlers) {
        for (Handler handler : handlers) {
            if (handler == null)
                continue;
            addLast(null, handler);
        }
        return this;
    }

    @Override
    public final Chain addLast(String name, @Nonnull Handler handler) {
        synchronized (root()) {
            name = filterName(name, handler);
            Node node = new Node(this, name, handler);
            addLast(node);
        }
        return this;
    }

    // ------------------------------------------------------------------
    // ----------------------------/ addBefore \--------------------------
    // ------------------------------------------------------------------

    @Override
    public final Chain addBefore(@Nonnull String originName, @Nonnull Handler handler) {
        // The target is found before the lock is taken, by a scan from this chain's head, so on a
        // view only nodes after the running one can be targets.
        addBefore(require(originName), null, handler);
        return this;
    }

    @Override
    public final Chain addBefore(@Nonnull Class<? extends Handler> type, @Nonnull Handler handler) {
        addBefore(require(type), null, handler);
        return this;
    }

    @Override
    public final Chain addBefore(@Nonnull String originName, String name, @Nonnull Handler handler) {
        addBefore(require(originName), name, handler);
        return this;
    }

    // ------------------------------------------------------------------
    // ----------------------------/ addAfter \---------------------------
    // ------------------------------------------------------------------

    @Override
    public final Chain addAfter(@Nonnull String originName, @Nonnull Handler handler) {
        addAfter(require(originName), null, handler);
        return this;
    }

    @Override
    public final Chain addAfter(@Nonnull Class<? extends Handler> type, @Nonnull Handler handler) {
        addAfter(require(type), null, handler);
        return this;
    }

    @Override
    public final Chain addAfter(@Nonnull String originName, String name, @Nonnull Handler handler) {
        addAfter(require(originName), name, handler);
        return this;
    }

    // ------------------------------------------------------------------
    // -----------------------------/ remove \----------------------------
    // ------------------------------------------------------------------

    @Override
    public final Chain remove(@Nonnull Handler handler) {
        // Matches by identity, not equals, and throws NoSuchElementException if the instance is
        // not after this chain's head.
        remove(require(handler));
        return this;
    }

    @Override
    public final Handler remove(@Nonnull String name) {
        return remove(require(name)).handler;
    }

    @Override
    public final Handler remove(@Nonnull Class<? extends Handler> type) {
        return remove(require(type)).handler;
    }

    @Override
    public final Handler removeFirst() {
        // An empty chain throws here, whereas first() returns null.
        if (head.next == tail) {
            throw new NoSuchElementException();
        }
        return remove(head.next).handler;
    }

    @Override
    public final Handler removeLast() {
        if (tail.prev == head) {
            throw new NoSuchElementException();
        }
        return remove(tail.prev).handler;
    }

    // ------------------------------------------------------------------
    // -----------------------------/ replace \---------------------------
    // ------------------------------------------------------------------

    @Override
    public final Chain replace(@Nonnull Handler originHandler, String name, @Nonnull Handler handler) {
        replace(require(originHandler), name, handler);
        return this;
    }

    @Override
    public final Handler replace(@Nonnull String originName, String name, @Nonnull Handler handler) {
        return replace(require(originName), name, handler);
    }

    @Override
    public final Handler replace(@Nonnull Class<? extends Handler> type, @Nonnull Handler handler) {
        return replace(require(type), null, handler);
    }

    @Override
    public final Handler replace(@Nonnull Class<? extends Handler> type, String name, @Nonnull Handler handler) {
        return replace(require(type), name, handler);
    }

    // ------------------------------------------------------------------
    // ------------------------------/ get \-----------------------------
    // ------------------------------------------------------------------

    @Override
    public final Handler first() {
        if (head.next == tail) {
            return null;
        }
        return head.next.handler;
    }

    @Override
    public final Handler last() {
        if (head == tail.prev) {
            return null;
        }
        return tail.prev.handler;
    }

    @Override
    public final Handler get(String name) {
        Node node = context(name);
        if (node == null) {
            return null;
        }
        return node.handler;
    }

    @Override
    public final Handler get(Class<? extends Handler> type) {
        Node node = context(type);
        if (node == null) {
            return null;
        }
        return node.handler;
    }

    // --------------------------------------------------------------------------
    // --------------------------------/ private \-------------------------------
    // --------------------------------------------------------------------------

    // -----------------------------------------------------/ add

    private void addFirst(Node node) {
        Node next = head.next;
        // Callers hold the root lock. The new node's own links are set before it becomes
        // reachable, so an unlocked walk along next never meets a node with a null next.
        node.prev = head;
        node.next = next;
        head.next = node;
        next.prev = node;
    }

    private void addLast(Node node) {
        Node prev = tail.prev;
        node.prev = prev;
        node.next = tail;
        prev.next = node;
        tail.prev = node;
    }

    /**
     * Synchronized on the root chain, the same lock the public add methods take.
     */
    private void addBefore(Node target, String name, Handler handler) {
        synchronized (root()) {
            name = filterName(name, handler);
            Node node = new Node(this, name, handler);
            addBefore(target, node);
        }
    }

    /**
     * Same order as addFirst: links on the new node first, then the neighbours are pointed at it.
     */
    private void addBefore(Node target, Node node) {
        node.prev = target.prev;
        node.next = target;
        target.prev.next = node;
        target.prev = node;
    }

    private void addAfter(Node target, String name, Handler handler) {
        synchronized (root()) {
            name = filterName(name, handler);
            Node node = new Node(this, name, handler);
            addAfter(target, node);
        }
    }

    private void addAfter(Node target, Node node) {
        node.prev = target;
        node.next = target.next;
        target.next.prev = node;
        target.next = node;
    }

    // -----------------------------------------------------/ replace

    private Handler replace(Node origin, String name, Handler handler) {
        assert origin != head && origin != tail;

        synchronized (root()) {
            if (name == null) {
                name = generateName(handler);
            }
            // Keeping the old name skips the duplicate check, which would otherwise find the
            // origin node itself and throw; replacing "auth" under the name "auth" is allowed.
            if (! origin.name.equals(name)) {
                checkNotDuplicate(name);
            }

            Node node = new Node(this, name, handler);
            replace(origin, node);
        }

        // Returns the replaced handler; the old node keeps its name and handler, only its links
        // change.
        return origin.handler;
    }

    private void replace(Node origin, Node node) {
        // replace context, my prev/next context keep the same
        Node prev = origin.prev;
        Node next = origin.next;

        node.prev = prev;
        node.next = next;
        prev.next = node;
        next.prev = node;

        // Both old links point to the new node, so a view or iterator still on the old node moves
        // on to the replacement. If handler A replaces itself with A2 and then calls proceed, its
        // view's head is the old A node, whose next is A2, so A2 runs next.
        origin.prev = node;
        origin.next = node;
    }

    // -----------------------------------------------------/ remove

    private Node remove(Node node) {
        assert node != head && node != tail;

        synchronized (root()) {
            Node prev = node.prev;
            Node next = node.next;

            // The removed node keeps its own links, so a view whose head is that node still
            // reaches its old next: if A removes itself and then calls proceed, B still runs.
            prev.next = next;
            next.prev = prev;
        }

        return node;
    }

    // -----------------------------------------------------/ context

    private Node context(@Nonnull String name) {
        // Linear scan from this chain's head; a null name matches nothing, since real nodes always
        // get a non-null name.
        for (Node node = head.next; node != tail; node = node.next) {
            if (node.name.equals(name)) {
                return node;
            }
        }
        return null;
    }

    private Node context(@Nonnull Handler handler) {
        for (Node node = head.next; node != tail; node = node.next) {
            if (node.handler == handler) {
                return node;
            }
        }
        return null;
    }

    private Node context(@Nonnull Class<? extends Handler> type) {
        for (Node node = head.next; node != tail; node = node.next) {
            // Matches the handler's class or any subclass of type, returning the first such
            // handler from the head.
            if (type.isAssignableFrom(node.handler.getClass())) {
                return node;
            }
        }
        return null;
    }

    /**
     * The throwing counterparts of context: the exception message is the name, the type name, or
     * the handler's class name.
     */
    private Node require(@Nonnull String name) {
        Node node = context(name);
        if (node == null) {
            throw new NoSuchElementException(name);
        } else {
            return node;
        }
    }

    private Node require(@Nonnull Class<? extends Handler> type) {
        Node node = context(type);
        if (node == null) {
            throw new NoSuchElementException(type.getName());
        } else {
            return node;
        }
    }

    private Node require(@Nonnull Handler handler) {
        Node node = context(handler);
        if (node == null) {
            throw new NoSuchElementException(handler.getClass().getName());
        } else {
            return node;
        }
    }

    // -----------------------------------------------------

    private String filterName(String name, Handler handler) {
        // Null asks for a generated name; an explicit one must be unused in the root chain or
        // IllegalArgumentException is thrown.
        if (name == null) {
            return generateName(handler);
        }
        checkNotDuplicate(name);
        return name;
    }

    private void checkNotDuplicate(String name) {
        // A view sees only the nodes after its own, so names are checked in the whole root chain.
        if (root().context(name) != null)
            throw new IllegalArgumentException("duplicate handler name: " + name);
    }

    private String generateName(Handler handler) {
        // Tries prefix#0, then #1, #2 and so on, taking the first free number in the root chain;
        // for a handler of class top.x.AuthHandler with AuthHandler#0 and AuthHandler#1 taken, the
        // result is AuthHandler#2. A gap is reused, so with only #1 taken, #0 is returned.
        String prefix = simpleClassName(handler.getClass()) + '#';
        String name = prefix + '0';

        if (root().context(name) != null) {
            int i = 1;
            for (;;) {
                name = prefix + i;
                if (root().context(name) == null)
                    break;
                i++;
            }
        }

        return name;
    }

    /**
     * The chain that made the tail. Every view shares it, and its lock and whole list guard names.
     */
    private ChainBase root() {
        // The cast holds because only the public constructor creates a Tail, passing itself, and
        // views reuse that Tail.
        return (ChainBase) tail.chain;
    }

    private static String simpleClassName(Class<?> type) {
    	// Uses getName, so a nested class keeps its outer part: top.x.Outer$Inner becomes
    	// Outer$Inner.
    	String className = type.getName();
        final int lastDotIdx = className.lastIndexOf('.');

        if (lastDotIdx > -1) {
        	return className.substring(lastDotIdx + 1);
        }

        return className;
    }

    // --------------------------------------------------------------------------
    // ---------------------------------/ 内部类 \--------------------------------
    // --------------------------------------------------------------------------

    private static class Node {
        /**
         * Volatile so walks that skip the lock, such as proceed, get and iteration, see links
         * written under it.
         */
        private volatile Node prev;
        private volatile Node next;
        /**
         * The chain that created the node; on the head sentinel this is what origin() returns, and
         * on the tail it identifies the root.
         */
        private final Chain chain;
        private final String name;
        /**
         * Null only on the two sentinels, which proceed never invokes and the lookups never
         * return.
         */
        private final Handler handler;

        Node(@Nonnull Chain chain, @Nonnull String name, Handler handler) {
            this.chain = chain;
            this.name = name;
            this.handler = handler;
        }
    }

    /*
     * 哨兵节点
     */

    /** head pointer */
    private static final class Head extends Node {
        Head(Chain chain) {
            super(chain, HEAD_NAME, null);
        }
    }

    /** tail pointer */
    private static final class Tail extends Node {
        Tail(Chain chain) {
            super(chain, TAIL_NAME, null);
        }
    }

    /**
     * A view, not a copy: edits through it change the shared list and are seen by the root and
     * every other view.
     */
    private static final class SubChain extends ChainBase {
        SubChain(ChainBase.Node head, ChainBase.Node tail) {
            super(head, tail);
        }
    }

}
