package top.weldenix.spi;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ServiceLoader;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import top.weldenix.func.Consumer;
import top.weldenix.func.Supplier;

/**
 * 服务接口实现加载工具类。
 */
public abstract class Loader {

	/**
	 * One shared matcher that accepts every provider. It holds no state, so all calls can reuse
	 * it.
	 */
	private static final MatcherAll MATCHER_ALL = new MatcherAll();

	/**
	 * 加载接口仅且只有一个实现。
	 * 
	 * @param type 接口类型。
	 * @return 接口唯一实现实例。
	 */
	@Nonnull
	@SuppressWarnings("unchecked")
	public static <T> T just(@Nonnull Class<T> type) {
		// The cast goes through Matcher<?> because Matcher<Object> cannot be cast to Matcher<T>
		// directly. It works because match ignores its argument.
		return just(type, (Matcher<T>) (Matcher<?>) MATCHER_ALL);
	}

	/**
	 * 加载接口仅且只有一个匹配的实现。
	 * 
	 * @param type 接口类型。
	 * @param matcher 匹配器。
	 * @return 接口实现实例。
	 */
	@Nonnull
	public static <T> T just(@Nonnull Class<T> type, @Nonnull Matcher<T> matcher) {
		// Every matching provider is instantiated, because the count is needed to check
		// uniqueness.
		List<T> objs = findAll(type, matcher);
		if(objs.isEmpty()) {
			throw new IllegalStateException("Service not found: " + type.getName());
		}
		// Several matches are an error rather than a choice. Which provider would win depends on
		// discovery order.
		if(objs.size() > 1) {
			throw new IllegalStateException(
					"More than one service found: " + type.getName() + "[" + objs.size() + "]");
		}
		return objs.get(0);
	}

	/**
	 * 加载第一个匹配的接口实现。
	 * 
	 * @param type 接口类型。
	 * @return 接口实现实例，未找到时返回 null。
	 */
	@Nullable
	@SuppressWarnings("unchecked")
	public static <T> T first(@Nonnull Class<T> type) {
		return first(type, (Matcher<T>) (Matcher<?>) MATCHER_ALL);
	}

	/**
	 * 加载第一个匹配且通过过滤的接口实现。
	 * 
	 * @param type 接口类型。
	 * @param matcher 匹配器。
	 * @return 接口实现实例，未找到时返回 null。
	 */
	@Nullable
	public static <T> T first(@Nonnull Class<T> type, @Nonnull Matcher<T> matcher) {
		// Iteration stops at the first match, so later providers are never instantiated.
		Iterator<T> it = iterator(type);
		while(it.hasNext()) {
			T next = it.next();
			if(matcher.match(next)) {
				return next;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public static <T> T firstOr(@Nonnull Class<T> type, @Nonnull Supplier<T> supplier) {
		return firstOr(type, (Matcher<T>) (Matcher<?>) MATCHER_ALL, supplier);
	}

	/**
	 * The supplier runs only when no provider matches, and its result is returned as is.
	 */
	public static <T> T firstOr(@Nonnull Class<T> type, @Nonnull Matcher<T> matcher, @Nonnull Supplier<T> supplier) {
		Iterator<T> it = iterator(type);
		while(it.hasNext()) {
			T next = it.next();
			if(matcher.match(next)) {
				return next;
			}
		}
		// 没有匹配的实现时由 supplier 提供
		return supplier.get();
	}

	/**
	 * 加载所有接口实现。
	 * 
	 * @param type 接口类型。
	 * @return 接口实现实例列表。
	 */
	@Nonnull
	@SuppressWarnings("unchecked")
	public static <T> List<T> findAll(@Nonnull Class<T> type) {
		return findAll(type, (Matcher<T>) (Matcher<?>) MATCHER_ALL);
	}

	/**
	 * 加载所有匹配且通过过滤的接口实现。
	 * 
	 * @param type 接口类型。
	 * @param matcher 匹配器。
	 * @return 接口实现实例列表。
	 */
	@Nonnull
	public static <T> List<T> findAll(@Nonnull Class<T> type, @Nonnull Matcher<T> matcher) {
		// The list keeps the order in which providers are discovered.
		List<T> result = new LinkedList<>();
		forEach(type, matcher, result::add);
		return result;
	}

	/**
	 * 遍历所有接口实现。
	 * 
	 * @param type  接口类型。
	 * @param action 遍历动作。
	 */
	@SuppressWarnings("unchecked")
	public static <T> void forEach(@Nonnull Class<T> type, @Nonnull Consumer<T> action) {
		forEach(type, (Matcher<T>) (Matcher<?>) MATCHER_ALL, action);
	}

	/**
	 * 遍历所有匹配且通过过滤的接口实现。
	 * 
	 * @param type  接口类型。
	 * @param matcher 匹配器。
	 * @param action  遍历动作。
	 */
	public static <T> void forEach(@Nonnull Class<T> type, @Nonnull Matcher<T> matcher, @Nonnull Consumer<T> action) {
		Iterator<T> it = iterator(type);
		while(it.hasNext()) {
			T next = it.next();
			if(matcher.match(next)) {
				action.accept(next);
			}
		}
	}

	private static <T> Iterator<T> iterator(@Nonnull Class<T> type) {
		// A new ServiceLoader is created on each call, so nothing is cached and providers are
		// instantiated again every time.
		return ServiceLoader.load(type).iterator();
	}

	private static class MatcherAll implements Matcher<Object> {
		@Override
		public boolean match(Object obj) {
			return true;
		}
	}
}
