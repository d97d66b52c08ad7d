/*
 * Callback for an operation that ends with either a response string or an error.
 */
package gov.welbelio.nls.dtb.Interfaces;

public interface ResponseListener {
    void onResponce(String response);

    void onError();
}
