package top.weldenix.spi;

/**
 * The matcher receives an already instantiated provider, and true keeps it.
 */
public interface Matcher<T> {

	/**
	 * 匹配过滤。
	 * 
	 * @param obj 待过滤的实例对象。
	 * @return 返回 true 表示匹配通过。
	 */
	boolean match(T obj);
}
