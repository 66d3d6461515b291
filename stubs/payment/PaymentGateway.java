/*
 * Stands in for the billing service that takes the customer's payment. It takes no money and
 * answers UNPAID: charge(...) returns false unless a test has called setPaidForTests(true).
 * Nothing in the app sets it.
 */
package payment;

public class PaymentGateway {

    private static boolean paidForTests = false;

    /** Only tests call this. */
    public static void setPaidForTests(boolean paid) {
        paidForTests = paid;
    }

    /** Returns true when the amount was paid. */
    public static boolean charge(double amount, String currencyCode) {
        return paidForTests;
    }
}
