/*
 * Wraps one message string behind a getter and a setter.
 */
package prirario.main.model;

public class admin_wave {

    String message;


    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
