package si.rensabex;

/**
 * Represents the result of an in-app billing operation. A result is composed of a response code and a
 * message (which is a description of the error, or a message accompanying a
 * successful operation).
 */
public class BillingResult {
	int mResponse;
	String mMessage;

	/**
	 * Takes the response code and an optional message.
	 */
	public BillingResult(int response, String message) {
		mResponse = response;
		if (message == null || message.trim().length() == 0) {
			mMessage = StoreHandler.getResponseDesc(response);
		} else {
			mMessage = message + " (response: " + StoreHandler.getResponseDesc(response) + ")";
		}
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isSuccess() {
		return mResponse == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + getMessage();
	}
}
