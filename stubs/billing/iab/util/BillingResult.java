// Stand-in for the in-app billing helper's result: a response code and its message.
package billing.iab.util;

public final class BillingResult {
	public static final int OK = 0;
	public static final int ITEM_UNAVAILABLE = 4;
	/** The store declined the payment. */
	public static final int PAYMENT_DECLINED = -1003;
	private final int response;
	private final String message;

	public BillingResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public boolean isSuccess() {
		return response == OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "BillingResult: " + message + " (response: " + response + ")";
	}
}
