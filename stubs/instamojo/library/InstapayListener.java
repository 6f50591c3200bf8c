// Stand-in for the payment SDK's listener: see InstamojoPay.
package instamojo.library;

public interface InstapayListener {
    void onSuccess(String response);

    void onFailure(int code, String reason);
}
