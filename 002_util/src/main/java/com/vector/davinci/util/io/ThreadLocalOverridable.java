package com.vector.davinci.util.io;

import java.util.Optional;

/**
 * Represents a context that can be overridden for a thread and be reliably reset to its previously set value.
 */
public class ThreadLocalOverridable<T> {
	/**
	 * Each thread sees only its own value, so a context set in one thread never shows up in
	 * another.
	 */
	private final ThreadLocal<T> currentContext = new ThreadLocal<>();

	/**
	 * Return the context that has been previously set via {@link #provideContextForCurrentThread(Object)}.
	 * 
	 * @return the context set for the current thread or {@code Optional.empty()} if no context has been set
	 */
	public Optional<T> getCurrentContext() {
		return Optional.ofNullable(currentContext.get());
	}

	/**
	 * Return the context that has been previously set via {@link #provideContextForCurrentThread(Object)} or a default.
	 * 
	 * @param defaultContext
	 * 
	 * @return the context set for the current thread or, if no context is set, the {@code defaultContext}
	 */
	public T getCurrentContext(T defaultContext) {
		return getCurrentContext().orElse(defaultContext);
	}

	/**
	 * <p>
	 * Provide a context to be used by the current thread during an operation. Use try-with-resources on the result of this method:
	 * </p>
	 * 
	 * <pre>
	 * ThreadLocalOverridable&lt;T&gt; ctx;
	 * 
	 * try (ISafeAutoCloseable cs = ctx.provideContextForCurrentThread(context)) {
	 * 	// ...
	 * }
	 * </pre>
	 * 
	 * <p>
	 * The try-with-resources statement will make sure the context after the block is reset to its state before the block.
	 * </p>
	 * 
	 * @return an instance of {@link ISafeAutoCloseable} that will reset the context for the current thread to its previous state
	 */
	public ISafeAutoCloseable provideContextForCurrentThread(T context) {
		// Captured before the set so that close restores the enclosing value. Nested blocks unwind
		// in reverse, and closing the outermost block sets null, which reads as Optional.empty().
		final T outerContext = getCurrentContext(null);
		currentContext.set(context);

		// Each close sets the captured value again, so closing out of order restores whatever that
		// handle captured.
		return () -> currentContext.set(outerContext);
	}
}
