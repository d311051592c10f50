package gateway;

/**
 * Stand-in for the payment gateway (billing), which can't be had here: every payment it is handed
 * stays unpaid. Only a test's own call to payNextWith makes the next one pay, with that payment id.
 */
public class PaymentGateway {
    public interface PaymentCallback {
        void onPaid(String paymentId);

        void onUnpaid(String reason);
    }

    private static String nextPaymentId;

    public static synchronized void payNextWith(String paymentId) {
        nextPaymentId = paymentId;
    }

    public static synchronized void pay(String amount, PaymentCallback callback) {
        String paymentId = nextPaymentId;
        nextPaymentId = null;
        if (paymentId == null) {
            callback.onUnpaid("The payment of " + amount + " was not made");
        } else {
            callback.onPaid(paymentId);
        }
    }
}
