package app.channel2;

/**
 * Carries a numeric API error code next to the message text.
 */
public class InvokeException extends RuntimeException{

    private int code;

    public InvokeException(int apiCode , String msg) {
        // The code is copied into the message so it also shows in logged stack traces.
        super("InvokeException code "+apiCode+ " errorMsg "+msg);
        code = apiCode;
    }

    public int getErrorCode() {
        return code;
    }
}
