package app.exception;

import java.io.IOException;

/**
 * 【BusException】
 * 异常类
 * 
 */
public final class BusException extends IOException {

	/**
	 * Subclasses IOException, so it is a checked exception and callers must catch or declare it.
	 */
	private static final long serialVersionUID = 1L;

    /**
     * 构造方法
     *
     * @param message exception message
     */
    public BusException(String message) {
        super(message);
    }

}
