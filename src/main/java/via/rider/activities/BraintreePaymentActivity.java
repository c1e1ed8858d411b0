/*
 * Gives payment screens a shared Braintree workflow. It fetches a client token with the stored
 * account credentials and builds a BraintreeFragment from it. It then checks Google Pay readiness,
 * starts a Google Pay or PayPal request, or loads the payment methods the server offers. Each step
 * reports through a callback, so calls nest in order: credentials, then token, then fragment, then
 * the payment call. The fragment and the single paymentNonceHolder are shared state: each payment
 * request installs its NonceListener on the holder before starting, and each accepted token
 * replaces the fragment.
 */
package via.rider.activities;

import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.DataCollector;
import com.braintreepayments.api.GooglePayment;
import com.braintreepayments.api.PayPal;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeResponseListener;
import com.braintreepayments.api.models.GooglePaymentCardNonce;
import com.braintreepayments.api.models.GooglePaymentRequest;
import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PayPalRequest;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.google.android.gms.wallet.TransactionInfo;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import via.rider.components.payment.braintree.BraintreeListener;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.payment3.PaymentMethod;
import via.rider.frontend.payment3.PaymentMethodOption;
import via.rider.frontend.payment3.PaymentMethodType;
import via.rider.frontend.request.GetAvailablePaymentMethods;
import via.rider.frontend.request.GetNoncePaymentToken;
import via.rider.listeners.ListListener;
import via.rider.listeners.ValueListener;
import via.rider.listeners.api.NonceListener;
import via.rider.util.Optional;
import via.rider.util.ProfileUtils;
import via.rider.util.UiHelper;
import via.rider.util.ViaLogger;

/**
 * 	Base {@link Activity} for the Braintree payment methods.
 */
public abstract class BraintreePaymentActivity extends BaseToolbarActivity {

	private static final ViaLogger LOG = ViaLogger.forClass(BraintreePaymentActivity.class);

	/**
	 * Upper bound for the Google Pay readiness check; if isReadyToPay has not answered within 5000
	 * ms, the timeout error path reports false.
	 */
	private static final Long    TIMEOUT_MS = 5000L;

	/**
	 * Subscription for the filtered payment method list, disposed in onDestroy so its result is
	 * not delivered to a destroyed screen.
	 */
	@Nullable
	private Disposable   paymentMethodsDisposable;

	/**
	 * Subscription for the latest Google Pay readiness check; each new check overwrites it.
	 */
	@Nullable
	private Disposable   readinessDisposable;

	/**
	 * Null until a client token is accepted by initBraintree, and set back to null when a token is
	 * rejected; every payment call passes it straight to the Braintree API.
	 */
	@Nullable
	private BraintreeFragment   braintreeFragment;

	/**
	 * One listener object is registered on the fragment; payment requests swap its inner
	 * NonceListener instead of registering new listeners.
	 */
	@NonNull
	private final BraintreeListener  paymentNonceHolder = new BraintreeListener();

	@Override
	@CallSuper
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LOG.debug("Braintree: onCreate()");
	}

	@Override
	@CallSuper
	protected void onDestroy(){
		LOG.debug("Braintree: onDestroy()");
		super.onDestroy();
		// Disposing both Rx chains stops readiness, timeout and list results from reaching the
		// listeners of a screen that is gone.
		if (readinessDisposable != null) {
			readinessDisposable.dispose();
			readinessDisposable = null;
		}
		if (paymentMethodsDisposable != null) {
			paymentMethodsDisposable.dispose();
			paymentMethodsDisposable = null;
		}
		// The holder is cleared and detached only when a fragment was created; without a fragment
		// there is nothing to detach from.
		if (braintreeFragment != null) {
			paymentNonceHolder.clearListener();
			braintreeFragment.removeListener(paymentNonceHolder);
		}
	}

	/**
	 * Runs the whole Google Pay path: the token and readiness checks come first, and only a true
	 * result starts the payment request. Any other outcome reaches the listener as
	 * onNonceError(null, null), with no exception and no code.
	 */
	protected final void checkAndRequestGooglePayment(@Nullable  final String priceTxt,
												@NonNull final String currencyCode,
												final int priceType,
												final boolean collectDeviceData,
												@NonNull final NonceListener<GooglePaymentCardNonce> listener) {
		ensureGooglePayReady(isReady -> {
			if (isReady != null && isReady) {
				requestGooglePaymentNonce(priceTxt,
										  currencyCode,
										  priceType,
										  collectDeviceData,
										  listener);
			} else {
				listener.onNonceError(null, null);
			}
		});
	}

	/**
	 * True only when the active persona has a payment method whose type equals methodType; false
	 * when there is no active method.
	 */
	private boolean onOptionSelected(@NonNull  final PaymentMethodType methodType) {
		boolean selected = false;
		PaymentMethod defaultMethod = ProfileUtils.getActivePersonaPaymentMethod();
		if (defaultMethod != null) {
			selected = methodType.equals(defaultMethod.getPaymentMethod());
		}
		LOG.debug("Braintree: isPaymentMethodSetAsDefault(" + methodType.name() +
						   ") = " + selected);
		return selected;
	}

	protected final boolean isGooglePayDefault() {
		return onOptionSelected(PaymentMethodType.GOOGLE_PAY);
	}

	/**
	 * Readiness needs a valid token first because isReadyToPay queries the fragment built from it.
	 * logoutIfNot is true here, so with no stored credentials the user is logged out and
	 * valueListener is never called.
	 */
	protected final void ensureGooglePayReady(@NonNull final ValueListener<Boolean> valueListener) {
		checkClientTokenValid(isTokenValid -> {
			if (isTokenValid != null && isTokenValid) {
				checkReadyToPayWithGoogle(valueListener);
			} else {
				valueListener.onValue(false);
			}
		}, true);
	}

	/**
	 * Fetches a fresh token and rebuilds the fragment when the token is non-empty; the listener
	 * gets true only if both steps succeed. An empty or null token, a failed request and a
	 * rejected token all give false.
	 */
	protected final void checkClientTokenValid(@NonNull final ValueListener<Boolean> listener, final boolean logoutIfNot) {
		requestClientToken(token -> {
				boolean isValid = false;
				if(!TextUtils.isEmpty(token)) {
					isValid = initBraintree(token);
				}
				listener.onValue(isValid);
		}, logoutIfNot);
	}

	/**
	 * Server errors and empty tokens are both turned into null, so checkClientTokenValid has only
	 * one failure case to test.
	 */
	private void requestClientToken(@NonNull final ValueListener<String> tokenListener,
									final boolean logoutIfNot) {
		withAuthCredentials(credentials ->
			new GetNoncePaymentToken(credentials,
															getCityId(),
															getRegionInfoProvider(),
															response -> {
																if (response != null && !TextUtils.isEmpty(response.getClientToken())) {
																	LOG.debug("Braintree: token received");
																	tokenListener.onValue(response.getClientToken());
																} else {
																	LOG.debug("Braintree: an empty token received");
																	tokenListener.onValue(null);
																}
															},
															error -> {
																LOG.debug("Braintree: error receiving token");
																tokenListener.onValue(null);
															})
				.send(),
				logoutIfNot);
	}

	/**
	 *  Init the braintree fragment with the client token.
	 */
	private boolean initBraintree(@NonNull final String clientToken) {
		// newInstance throws InvalidArgumentException for a token it cannot use; the field is then
		// cleared so no older fragment stays in use.
		try {
			braintreeFragment = BraintreeFragment.newInstance(this, clientToken);
			// The holder is registered on each new fragment, so that fragment's nonce results
			// reach whichever listener is currently set.
			braintreeFragment.addListener(paymentNonceHolder);

			return true;
		} catch (InvalidArgumentException e) {
			LOG.errorWithThrowable("Braintree: Error initializing braintree fragment: ", e);
			braintreeFragment = null;
			return false;
		}
	}

	private void checkReadyToPayWithGoogle(@NonNull final ValueListener<Boolean> valueListener) {
		// Wraps the callback-based isReadyToPay in an Observable so that TIMEOUT_MS can bound it;
		// the emitter yields one value and completes.
		readinessDisposable = Observable.create((ObservableEmitter<Boolean> emitter) -> {
			GooglePayment.isReadyToPay(braintreeFragment, isReady -> {
				LOG.debug("Braintree: isReadyToPayWithGoogle() = " + isReady +
								   " , IS_DEBUG = false");
				emitter.onNext(isReady);
				emitter.onComplete();
			});
		}).timeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
		  .subscribeOn(Schedulers.trampoline())
		  .observeOn(AndroidSchedulers.mainThread())
		  .subscribe((final Boolean isReady) -> {
		  					// observeOn delivers the result on the Android main thread, so the
		  					// listener can touch views.
		  					if (valueListener != null) {
		  						valueListener.onValue(isReady);
							}
					}, (final Throwable throwable) -> {
								// A timeout or any other error in the chain is reported as false
								// rather than passed on, so callers only ever see a Boolean.
								if (valueListener != null) {
									valueListener.onValue(false);
								}
					});
	}

	/**
	 * 	 Creates a PayPal request and starts it with the braintree fragment.
	 * @param listener - listener for the nonce event
	 */
	protected final void requestPayPalNonce(final String price,
											final boolean collectDeviceData,
											@NonNull final NonceListener<PayPalAccountNonce> listener) {
		LOG.debug("Braintree: requestPayPalNonce()");
		// When no valid token can be obtained, the PayPal flow stops at once with
		// onNonceError(null, null).
		checkClientTokenValid(aBoolean -> {
			if (aBoolean == null || !aBoolean) {
				listener.onNonceError(null, null);
				return;
			}
			// The price text is passed as the billing agreement description, and no shipping
			// address is requested.
			PayPalRequest paypalRequest = new PayPalRequest()
					.shippingAddressRequired(false)
					.billingAgreementDescription(price);
			// PayPal nonces always go through device data collection before they reach the
			// listener.
			setNonceListener(listener, true);
			PayPal.requestBillingAgreement(braintreeFragment, paypalRequest);
		}, collectDeviceData);
	}

	/**
	 * 	Requests Google pay with the passed data.
	 * @param priceTxt - a string directly sent to Braintree
	 * @param priceType - price type
	 * @param listener - Nonce listener
	 */
	protected final void requestGooglePaymentNonce(@Nullable final String priceTxt,
												   @NonNull final String currencyCode,
												   final int priceType,
												   final boolean collectDeviceData,
												   @NonNull final NonceListener<GooglePaymentCardNonce> listener) {
		// Does not check the token or readiness itself, so braintreeFragment must already be set,
		// as checkAndRequestGooglePayment ensures.
		GooglePaymentRequest paymentRequest = buildPaymentRequest(priceTxt,
																   currencyCode,
																   priceType,
																   collectDeviceData);
		requestPayment(paymentRequest, listener);
	}

	private GooglePaymentRequest buildPaymentRequest(@Nullable final String priceTxt,
													 @NonNull final String currencyCode,
													 final int priceType,
													 final boolean collectDeviceData) {
		LOG.debug("Braintree: preparePaymentRequest(); price = " + priceTxt +
				" currency = " + currencyCode + " price type " + priceType);
		// priceType is passed unchanged as the Google Pay total price status. Example: priceTxt
		// "12.50" with "SGD" sets a total price, while null or "" leaves the total unset and sends
		// only the status and currency.
		TransactionInfo.Builder transactionBuilder = TransactionInfo.newBuilder()
				.setTotalPriceStatus(priceType)
				.setCurrencyCode(currencyCode);
		if (!TextUtils.isEmpty(priceTxt)) {
			transactionBuilder.setTotalPrice(priceTxt);
		}

		// Here collectDeviceData sets emailRequired on the request. Device data is not gathered
		// for Google Pay, because requestPayment installs the listener with collection off.
		return new GooglePaymentRequest().emailRequired(collectDeviceData)
										 .transactionInfo(transactionBuilder.build());
	}

	private void requestPayment(@NonNull final GooglePaymentRequest paymentRequest,
								@NonNull final NonceListener<GooglePaymentCardNonce> listener) {
		LOG.debug("Braintree: requestPayment(); price = " + paymentRequest.getTransactionInfo().getTotalPrice() +
							   " currency = " + paymentRequest.getTransactionInfo().getCurrencyCode() + " price type " +
								paymentRequest.getTransactionInfo().getTotalPriceStatus());
		try {
			// The listener is installed before the request starts so that the result has somewhere
			// to go. An exception from either call goes to the listener with a null error code.
			setNonceListener(listener, false);
			GooglePayment.requestPayment(braintreeFragment, paymentRequest);
		} catch (Exception e) {
			LOG.errorWithThrowable("Braintree: error: ", e);
			listener.onNonceError(e, null);
		}
	}

	/**
	 * With collection on, the holder gets a wrapper. On a nonce it first runs DataCollector, then
	 * passes the nonce, cast to the caller's type, along with the collected data. The deviceData
	 * argument the holder receives is ignored, and errors pass straight through.
	 */
	private <NonceType extends PaymentMethodNonce> void setNonceListener(@NonNull final NonceListener<NonceType> nonceListener,
																		 final boolean collectDeviceData) {
		LOG.debug("Braintree: setNonceListener(), collectDeviceData = " + collectDeviceData);
		if (collectDeviceData) {
			paymentNonceHolder.setListener(new NonceListener<PaymentMethodNonce>() {
				@Override
				public void onNonce(@NonNull final PaymentMethodNonce nonce,
									final String deviceData) {
					collectDeviceData(braintreeDeviceData ->
											  nonceListener.onNonce((NonceType) nonce, braintreeDeviceData));
				}

				@Override
				public void onNonceError(@Nullable final Exception exception,
										 @Nullable final Integer errorCode) {
					nonceListener.onNonceError(exception, errorCode);
				}
			});
		} else {
			paymentNonceHolder.setListener(nonceListener);
		}
	}

	private void collectDeviceData(@NonNull final BraintreeResponseListener<String> callback) {
		DataCollector.collectDeviceData(braintreeFragment, callback);
	}
	
	/**
	 * When credentials are missing, the outcome depends on logoutIfNot: either the user is logged
	 * out and the listener is never called, or the listener is called with null.
	 */
	private void withAuthCredentials(@NonNull final ValueListener<AccountSession> valueListener,
									 final boolean logoutIfNot) {
		Optional<AccountSession> credentials = credentialsRepository.getCredentials();
		if (credentials.isPresent()) {
			valueListener.onValue(credentials.orElse(null));
		} else {
			LOG.debug("Braintree: auth credentials not found");
			if (logoutIfNot) {
				UiHelper.logout(BraintreePaymentActivity.this);
			} else {
				valueListener.onValue(null);
			}
		}
	}

	/**
	 * Loads the server's payment method options and reports a filtered list. It reports null when
	 * the server sends none or the request fails, and the credit card fallback when the filter
	 * chain errors.
	 */
	protected final void fetchAvailablePaymentMethods(@NonNull final ListListener<PaymentMethodOption> metaDataListener,
													  final boolean logoutIfNot) {
		withAuthCredentials(credentials -> new GetAvailablePaymentMethods(credentials,
																		   getCityId(),
																		   getRegionInfoProvider(),
																		   response -> {
					LOG.debug("Braintree: get available payment methods response");

					final List<PaymentMethodOption> containedPMInfoList = response.getAvailablePaymentMethodsDetails();
					if (containedPMInfoList == null || containedPMInfoList.isEmpty()) {
						LOG.debug("Braintree: no methods available");
						metaDataListener.onItemsLoaded(null);
					} else {
						// Null entries are removed from the response list in place before it is
						// streamed.
						containedPMInfoList.removeAll(Collections.singleton(null));
						// flatMap merges the inner Observables, so the Google Pay item, which
						// waits on network checks, may arrive after later items;
						// intersectPaymentMethods restores the server order. Example: server
						// [CREDIT_CARD, GOOGLE_PAY, PAYPAL] may be collected as [CREDIT_CARD,
						// PAYPAL, GOOGLE_PAY], and the intersection gives back [CREDIT_CARD,
						// GOOGLE_PAY, PAYPAL].
						paymentMethodsDisposable = Observable.fromIterable(response.getAvailablePaymentMethodsDetails())
					    // filter them
						   .filter((final PaymentMethodOption d) -> d.getPaymentMethodType() != null)
						   .flatMap((final PaymentMethodOption details) -> {
							   if (details.getPaymentMethodType() != null) {
								   switch (details.getPaymentMethodType()) {
									   case PAYPAL:
										   // keep paypal always
										   return Observable.just(details);
									   case CASH:
									   case OPAL_PAY:
									   case VOUCHER:
										   // keep it only if not attached yet, otherwise skip it
										   return Observable.create((final ObservableEmitter<PaymentMethodOption> e) -> {
											   if (!ProfileUtils.hasPaymentMethodOfType(details.getPaymentMethodType())) {
												   e.onNext(details);
											   }
											   e.onComplete();
										   });
									   case GOOGLE_PAY:
										   return Observable.create((ObservableEmitter<PaymentMethodOption> e) -> {
											   // only if the method has not been attached yet
											   if (!ProfileUtils.hasPaymentMethodOfType(PaymentMethodType.GOOGLE_PAY)) {
												   // check if the device is GPay ready
												   checkClientTokenValid(aBoolean -> {
													   if (aBoolean != null && aBoolean) {
														   checkReadyToPayWithGoogle(readyToPay -> {
																   if (readyToPay != null && readyToPay) {
																	   e.onNext(details);
																   }
																   e.onComplete();
														   });
													   } else {
														   e.onComplete();
													   }
												   }, logoutIfNot);
											   } else {
												   // just skip it
												   e.onComplete();
											   }
										   });
									   default:
										   // just keep the other methods
										   return Observable.just(details);
								   }
							   } else {
								   // skip PMs with empty or null payment type
								   return Observable.empty();
							   }
						   })
						   .toList()
						.subscribe(nullablePms -> metaDataListener.onItemsLoaded(
								intersectPaymentMethods(response.getAvailablePaymentMethodsDetails(),
														nullablePms)), (t) -> {
									// Any error in the filter chain falls back to a
									// credit-card-only list, provided the server offered a credit
									// card.
									metaDataListener.onItemsLoaded(
										getFallbackPaymentMethods(response.getAvailablePaymentMethodsDetails()));
								});
					}
				}, error -> {
									// A request error reports null, just like an empty server
									// list.
									LOG.error("Braintree: get available payment methods error:  "
													   + error.getFrontendError());
									metaDataListener.onItemsLoaded(null);
				}).send(),
				logoutIfNot);
	}

	@NonNull
	private List<PaymentMethodOption> getFallbackPaymentMethods(@Nullable final List<PaymentMethodOption> availablePaymentMethods) {
		LOG.debug("Braintree: something went wrong. getFallbackPaymentMethods()");
		final String title = ProfileUtils.getPaymentMethodDisplayName(PaymentMethodType.CREDIT_CARD);
		final PaymentMethodOption ccMethod = new PaymentMethodOption(PaymentMethodType.CREDIT_CARD, title);
		if (containsPaymentMethod(ccMethod, availablePaymentMethods)) {
			return Collections.singletonList(new PaymentMethodOption(PaymentMethodType.CREDIT_CARD, title));
		}

		return Collections.emptyList();
	}

	/**
	 * blockingGet runs over an in-memory list and returns at once; the result is false for a null
	 * or empty list.
	 */
	private boolean containsPaymentMethod(@NonNull final PaymentMethodOption method,
										   @Nullable final List<PaymentMethodOption> availablePmtMethods) {
		boolean isContained = false;
		if (availablePmtMethods != null && !availablePmtMethods.isEmpty()) {
			isContained = !(Boolean) Observable.fromIterable(availablePmtMethods)
			      .filter((final PaymentMethodOption d) -> d.getPaymentMethodType() != null)
			      .filter(PaymentMethodEqualsPredicate.of(method))
			      .isEmpty()
			      .blockingGet();
		}

		return isContained;
	}
	
	@Nullable
	private List<PaymentMethodOption> intersectPaymentMethods(@Nullable final List<PaymentMethodOption> paymentMethodMap,
															  @Nullable final List<PaymentMethodOption> availablePmtMethods) {
		List<PaymentMethodOption> result = null;
		if (paymentMethodMap != null && !paymentMethodMap.isEmpty() &&
				    availablePmtMethods != null && !availablePmtMethods.isEmpty()) {
			result = (List) Observable.fromIterable(paymentMethodMap)
			                                   .filter((final PaymentMethodOption d) -> d.getPaymentMethodType() != null)
											   .filter(PaymentMethodInListPredicate.containedIn(availablePmtMethods))
			                                   .toList()
							                   .blockingGet();
		}

		return result;
	}
}
