/*
 * Builds a two-step handler chain and runs it once, then shows that entries written to a disk
 * cache can be read again after the cache is closed and reopened on the same directory. Each
 * try-with-resources block closes its cache before the next one opens.
 */
import java.io.File;
import java.nio.file.Files;

import top.weldenix.cache.DiskLruCache;
import top.weldenix.chain.Chain;
import top.weldenix.chain.ChainBase;

public class Example {
    public static void main(String[] args) throws Exception {
        Chain chain = new ChainBase()
                .addLast("greet", (ctx, next) -> {
                    ctx.setResponse("Hello, " + ctx.getRequest());
                    next.proceed(ctx);
                })
                .addLast("shout", (ctx, next) -> ctx.setResponse(ctx.<String>getResponse() + "!"));
        // The response starts as an empty string, which greet then overwrites.
        Chain.Context ctx = new Chain.Context("world", "");
        chain.proceed(ctx);
        System.out.println("chain response: " + ctx.getResponse());

        File dir = Files.createTempDirectory("example-cache").toFile();
        try (DiskLruCache cache = DiskLruCache.builder().root(dir).build()) {
            cache.put("a", "1");
            cache.put("b", "2");
        }
        // The first cache is already closed at this point, so this second instance reads from the
        // same directory it left behind.
        try (DiskLruCache cache = DiskLruCache.builder().root(dir).build()) {
            System.out.println("reopened cache: " + cache.snapshot());
        }
    }
}
