/*
 * Exception carrying a list of error lines together with a summary message.
 */
package mirevel.exception;

import com.google.common.base.Joiner;

import java.util.List;

/**
 * 多个错误
 */
public class ErrorsException extends Exception {

    private final List<String> errors;

    public ErrorsException(String message, List<String> errors) {
        super(message);
        this.errors = errors;
    }

    public String formatErrors() {
        // Example: message "fail" with errors [a, b] gives "fail\na\nb".
        return getMessage() + "\n" + Joiner.on('\n').join(errors);
    }
}
