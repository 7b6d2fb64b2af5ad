package qrcode;

/**
 * A QR code could not be made from the text.
 */
public final class QrEncodeException extends Exception {

	public QrEncodeException(Throwable cause) {
		super(cause);
	}
}
