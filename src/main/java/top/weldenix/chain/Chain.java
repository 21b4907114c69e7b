/*
 * Declares an editable, ordered pipeline of named Handler objects and the Context passed through
 * it. Handlers can be inserted, removed, replaced and looked up by position, name, type or
 * instance, and iteration yields name/handler pairs. proceed hands a Context to the first
 * remaining handler, which continues the run by calling proceed on the Chain it is given. Context
 * keeps the request and response as attributes of ContextBase, which it extends.
 */
package top.weldenix.chain;

import javax.annotation.Nonnull;

import top.weldenix.ctx.ContextBase;
import top.weldenix.func.Pair;

/**
 * 流程处理只有一个方向
 *
 * 处理器链 / 管道
 *
 * P.S: There is no expectation that the caller, who owns this chain, will be blocked,
 * it is not recommended to handle heavyweight tasks in a handler.
 */
public interface Chain extends Iterable<Pair<String, Handler>> {

    /**
     * 把上下文传递给剩余的处理器做后续处理
     */
    void proceed(Context ctx);

    /**
     * 获取最原始的 Chain
     */
    @Nonnull
    Chain origin();

    // ------------------------------------------------------------------
    // -----------------------------/ addFirst \---------------------------
    // ------------------------------------------------------------------

    Chain addFirst(@Nonnull Handler handler);

    /**
     * A null name makes ChainBase generate one; a given name already used anywhere in the chain is
     * rejected with IllegalArgumentException.
     */
    Chain addFirst(String name, @Nonnull Handler handler);

    /**
     * Each non-null handler gets a generated name, and the array's order is kept.
     */
    Chain addFirst(@Nonnull Handler... handlers);

    // ------------------------------------------------------------------
    // ------------------------------/ addLast \---------------------------
    // ------------------------------------------------------------------

    Chain addLast(@Nonnull Handler handler);

    Chain addLast(String name, @Nonnull Handler handler);

    Chain addLast(@Nonnull Handler... handlers);

    // ------------------------------------------------------------------
    // ----------------------------/ addBefore \--------------------------
    // ------------------------------------------------------------------

    Chain addBefore(@Nonnull String originName, @Nonnull Handler handler);

    /**
     * Type forms target the first handler from the front whose class is the type or a subtype;
     * ChainBase throws NoSuchElementException when none matches.
     */
    Chain addBefore(@Nonnull Class<? extends Handler> type, @Nonnull Handler handler);

    Chain addBefore(@Nonnull String originName, String name, @Nonnull Handler handler);

    // ------------------------------------------------------------------
    // ----------------------------/ addAfter \---------------------------
    // ------------------------------------------------------------------

    Chain addAfter(@Nonnull String originName, @Nonnull Handler handler);

    Chain addAfter(@Nonnull Class<? extends Handler> type, @Nonnull Handler handler);

    Chain addAfter(@Nonnull String originName, String name, @Nonnull Handler handler);

    // ------------------------------------------------------------------
    // -----------------------------/ remove \----------------------------
    // ------------------------------------------------------------------

    Chain remove(@Nonnull Handler handler);

    /**
     * Name and type forms return the removed handler; the Handler form matches by identity and
     * returns the chain.
     */
    Handler remove(@Nonnull String name);

    Handler remove(@Nonnull Class<? extends Handler> type);

    /**
     * Throws NoSuchElementException on an empty chain, while first() and last() return null.
     */
    Handler removeFirst();

    Handler removeLast();

    // ------------------------------------------------------------------
    // -----------------------------/ replace \---------------------------
    // ------------------------------------------------------------------

    Chain replace(@Nonnull Handler originHandler, String name, @Nonnull Handler handler);

    /**
     * Returns the replaced handler; a null name is generated, and reusing the old name is allowed.
     */
    Handler replace(@Nonnull String originName, String name, @Nonnull Handler handler);

    Handler replace(@Nonnull Class<? extends Handler> type, @Nonnull Handler handler);

    Handler replace(@Nonnull Class<? extends Handler> type, String name, @Nonnull Handler handler);

    // ------------------------------------------------------------------
    // ------------------------------/ get \-----------------------------
    // ------------------------------------------------------------------

    Handler first();

    Handler last();

    /**
     * Returns null when no handler has this name, unlike remove and replace, which throw.
     */
    Handler get(String name);

    Handler get(Class<? extends Handler> type);



    /** Context carrying the request/response passed through the chain */
    class Context extends ContextBase {

        /**
         * Request and response are stored as ordinary attributes under these two keys, not in
         * fields.
         */
        private static final Object S_REQ_KEY = "S#REQ", S_RSP_KEY = "S#RSP";

        public Context(Object request, Object response) {
            this(false, request, response);
        }

        public Context(boolean threadsafe, Object request, Object response) {
            super(threadsafe);
            setRequest(request);
            setResponse(response);
        }

        /**
         * The return type is inferred from the caller's assignment.
         */
        public <T> T getRequest() {
            return getAttr(S_REQ_KEY);
        }

        public void setRequest(Object request) {
            setAttr(S_REQ_KEY, request);
        }

        public <T> T getResponse() {
            return getAttr(S_RSP_KEY);
        }

        public void setResponse(Object response) {
            setAttr(S_RSP_KEY, response);
        }

    }

}
