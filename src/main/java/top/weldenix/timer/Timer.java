package top.weldenix.timer;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * stop returns the timeouts still pending, so callers can handle unfinished jobs.
 */
public interface Timer {

	/**
	 * 增加一个定时任务
	 * 
	 * @param task 定时任务
	 * @param delay 延迟
	 * @param unit 延迟单位
	 * @return 定时任务放置句柄
	 */
	@Nonnull
	Timeout newJob(@Nonnull TimerTask task, long delay, @Nonnull TimeUnit unit);

	/**
	 * 停止定时器
	 * 
	 * @return 停止时仍未执行完成的定时任务集合
	 */
	@Nonnull
	Set<Timeout> stop();
}
