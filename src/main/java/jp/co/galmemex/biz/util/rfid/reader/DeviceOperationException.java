/*
 * Unchecked exception for a failed reader operation, so reader methods throw it without declaring
 * it.
 */
package jp.co.galmemex.biz.util.rfid.reader;

/**
 * A reader operation failed or was refused; the message is one of the ERR texts.
 */
public class DeviceOperationException extends RuntimeException {
    public DeviceOperationException(String message) {
        super(message);
    }
}
