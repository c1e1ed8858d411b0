/*
 * Builds a payment request whose card number, CVV and expiry fields are encrypted with Braintree
 * client-side encryption, and adds card scanning through card.io. requestCardScan asks for camera
 * permissions through a PermissionsHelper and launches the scanner once they are granted.
 * onActivityResult then hands the scanned card to the onCardScanned hook. Subclasses supply the
 * encryption key and override onCardScanned. onRequestPermissionsResult has to keep forwarding to
 * the helper, or the permission callback never runs.
 */
package via.rider.activities;

import android.content.Intent;
import android.support.annotation.NonNull;

import com.braintreegateway.encryption.BraintreeEncryptionException;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import singapore.lta.R;

import via.rider.card.CardNumber;
import via.rider.card.ExpiryDate;
import via.rider.frontend.card.CardDetails;
import via.rider.frontend.card.ViewableCardDetails;
import via.rider.frontend.card.EncryptedCardDetails;
import via.rider.frontend.payment.CreditCardType;
import via.rider.frontend.profile.PersonName;
import via.rider.util.KeyboardUtils;
import via.rider.util.PermissionsHelper;

public abstract class CardScanActivity extends BraintreePaymentActivity {

  /**
   * Shared by requestCardScan and onRequestPermissionsResult: the listener registered by the first
   * only runs when the second forwards the result to this same helper instance.
   */
  private PermissionsHelper permissionHelper = new PermissionsHelper();

  /**
   * Wraps the raw number and expiry strings in CardNumber and ExpiryDate before encrypting them; a
   * BraintreeEncryptionException from any one field aborts the whole request.
   */
  protected CardDetails buildPaymentRequest(PersonName name, String cardNumber, String cvv, String expireDate,
      String zipCode, Long paymentToken, boolean saveCard, boolean isCreditCardFound, CreditCardType creditCardType,
      boolean isCardValidate, String nonce) throws BraintreeEncryptionException {
    return encryptPaymentRequest(name, new CardNumber(cardNumber), cvv, new ExpiryDate(expireDate),
        zipCode, paymentToken, saveCard, isCreditCardFound, creditCardType, isCardValidate, nonce);
  }

  private CardDetails encryptPaymentRequest(PersonName name, CardNumber cardNumber, String cvv,
      ExpiryDate expiryDate, String zipCode, Long paymentToken, boolean saveCard,
      boolean isCreditCardFound, CreditCardType creditCardType, boolean isCardValidate, String nonce)
      throws BraintreeEncryptionException {

    // A new encryptor is built on every call from the subclass key, so a changed key takes effect
    // on the next request.
    com.braintreegateway.encryption.Braintree braintreeEncryption =
        new com.braintreegateway.encryption.Braintree(getEncryptionKey());

    // Only the number, CVV, expiry month and expiry year are encrypted, in that argument order;
    // the name, zip code and last four digits travel unencrypted in ViewableCardDetails.
    EncryptedCardDetails encryptedCardDetails = new EncryptedCardDetails(braintreeEncryption.encrypt(cardNumber.getNumber()),
        braintreeEncryption.encrypt(cvv), braintreeEncryption.encrypt(expiryDate.getMonth()),
        braintreeEncryption.encrypt(expiryDate.getYear()));

    ViewableCardDetails creditCard = new ViewableCardDetails(name, zipCode, cardNumber.getLastFour(), paymentToken, saveCard,
        isCreditCardFound, creditCardType, isCardValidate, nonce);

    return new CardDetails(encryptedCardDetails, creditCard);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
      @NonNull int[] grantResults) {
    // Super runs first so the activity's own handling precedes the helper, which then delivers the
    // result to the callback passed to requestPermissions.
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    permissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
  }

  /**
   * Matched in onActivityResult to recognise the result coming back from card.io.
   */
  private static final int REQUEST_CODE_CARD_IO = 3;

  protected abstract String getEncryptionKey();

  protected void requestCardScan() {
    // Requests the camera permissions under their own request code; the lambda runs once the
    // helper receives the result.
    permissionHelper.requestPermissionsWithListener(this, 8, permissionsGranted -> {
          if (permissionsGranted) {
            KeyboardUtils.hideKeyboard(CardScanActivity.this);
            Intent scanIntent = new Intent(CardScanActivity.this, CardIOActivity.class);
            // These extras ask card.io to skip manual entry and the confirmation screen, to scan
            // the expiry date as well, and to hide its logo.
            scanIntent.putExtra("io.card.payment.suppressManual", true);
            scanIntent.putExtra("io.card.payment.scanExpiry", true);
            scanIntent.putExtra("io.card.payment.suppressConfirmation", true);
            scanIntent.putExtra("io.card.payment.hideLogo", true);
            scanIntent.putExtra("io.card.payment.intentSenderIsPayPal", false);

            startActivityForResultWithSlide(scanIntent, REQUEST_CODE_CARD_IO);
          } else if (permissionHelper.isPermanentlyDenied(PermissionsHelper.cameraPermissions)) {
            PermissionsHelper.showGoToSettingsDialog(this, getString(R.string.permission_camera_prompt), resultOK -> {
                  if (resultOK) {
                    PermissionsHelper.openAppSettings(this);
                  }
                }
            );
          }
        },
        PermissionsHelper.cameraPermissions);
  }


  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // The result code is not checked: any card.io result carrying the scan extra is passed to
    // onCardScanned, and super still runs for every request.
    if (requestCode == REQUEST_CODE_CARD_IO &&
        intent != null && intent.hasExtra("io.card.payment.scanResult")) {

      CreditCard scanResult = intent.getParcelableExtra("io.card.payment.scanResult");
      onCardScanned(scanResult);
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  /**
   * Empty default; subclasses override it to use the scanned card.
   */
  protected void onCardScanned(CreditCard scanResult) {

  }

}
