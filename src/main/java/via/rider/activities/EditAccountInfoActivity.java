/*
 * Lets a signed-in rider edit one section of their profile (name, phone or email), picked by the
 * edit type in the launching intent. Once the change is saved, it returns RESULT_OK with any
 * server message or announcement. onCreate fills every field from the passed ProfileUpdateRequest
 * and shows only the section for the edit type. A shared text watcher keeps the action button
 * disabled until something really changed. On submit, name and email edits go straight to
 * UpdateProfileRequest. Phone edits are first checked with CheckNewPhoneValid and may detour
 * through SMS verification in EnterVerificationCodeActivity, whose OK result also finishes this
 * screen. The chosen Country is kept as the tag of the phone-code view and read back wherever a
 * phone number is built.
 */
package via.rider.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.mparticle.MParticle;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;

import singapore.lta.R;

import via.rider.ViaRiderApplication;
import via.rider.listeners.VisibilityListener;
import via.rider.components.CustomEditText;
import via.rider.components.CustomTextView;
import via.rider.components.ObservableTextWatcher;
import via.rider.components.TextWatcherDispatch;
import via.rider.config.Country;
import via.rider.share.RemoteConfigs;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.profile.ContactInfo;
import via.rider.frontend.profile.PersonName;
import via.rider.frontend.profile.PhoneDetails;
import via.rider.frontend.account2.ProfileUpdateRequest;
import via.rider.frontend.verification.VerificationState;
import via.rider.frontend.verification.ContactMethod;
import via.rider.frontend.error.APIError;
import via.rider.frontend.error.AuthError;
import via.rider.frontend.error.PhoneVerificationGeneralError;
import via.rider.frontend.error.SuspiciousEmail;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.request.StartVerificationRequest;
import via.rider.frontend.request.UpdateProfileRequest;
import via.rider.frontend.request.CheckNewPhoneValid;
import via.rider.frontend.response.AccountResponse;
import via.rider.frontend.response.RiderProfileUpdate;
import via.rider.model.ProfileMode;
import via.rider.repository.LoginEmailRepository;
import via.rider.util.AnalyticsEvents;
import via.rider.util.DeviceInfo;
import via.rider.util.AlertDialogs;
import via.rider.util.PhoneNumberWatcher;
import via.rider.util.KeyboardUtils;
import via.rider.util.NetworkUtils;
import via.rider.util.Optional;
import via.rider.util.PermissionsHelper;
import via.rider.util.CountryUtils;
import via.rider.util.ProfileUtils;
import via.rider.util.UiHelper;
import via.rider.util.TextHelper;
import via.rider.util.PhoneMaskWatcher;
import via.rider.util.ViaLogger;

public class EditAccountInfoActivity extends BaseToolbarActivity
{
	private static final ViaLogger LOG = ViaLogger.forClass(EditAccountInfoActivity.class);

	/**
	 * Which profile section is edited; each constant carries the string resource used as the
	 * screen title, and it is Serializable so it can travel as an intent extra.
	 */
	public enum EditType implements Serializable
	{
		NAME(R.string.profile_edit_name),
		PHONE(R.string.profile_edit_phone),
		EMAIL(R.string.profile_edit_email);

		int titleResId;

		EditType(int resId)
		{
			titleResId = resId;
		}

		public int getTitleResId()
		{
			return titleResId;
		}
	}

	private View firstNameLayout, lastNameLayout, phoneNumberLayout, emailLayout;
	private CustomTextView titleView, actionButton;
	private CustomTextView editPhoneHeader;
	private CustomTextView firstNameLabel, lastNameLabel, phoneNumberLabel, emailLabel;
	private CustomEditText firstNameInput, lastNameInput;

	private View countryCodeLayout;
	private CustomTextView countryPhoneCode;
	private ImageView countryFlag;
	private CustomEditText phoneInput;

	private CustomEditText emailInput;
	private View progressLayout;
	private CustomTextView emailNotification;

	private PermissionsHelper permissionsHelper = new PermissionsHelper();
	/**
	 * Profile as it was when the screen opened. It is the baseline the text watcher compares
	 * against and the source of every value that is not being edited. It is replaced by the
	 * server's profile after a successful update.
	 */
	private ProfileUpdateRequest riderProfile;
	/**
	 * Stays NAME when the intent carries no edit-type extra.
	 */
	private EditType editType = EditType.NAME;

	/**
	 * Formatting watchers for the phone field; setCountry keeps at most one of them attached,
	 * chosen by the selected country's flag.
	 */
	private PhoneMaskWatcher usPhoneWatcher;
	private PhoneNumberWatcher israelPhoneWatcher;

	/**
	 * Sent with the contact on every update; it becomes true only after the rider answers yes to a
	 * suspicious-email warning, and the retried update then carries that confirmation.
	 */
	private boolean confirmSuspiciousEmail = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Both extras are optional; without the profile extra riderProfile stays null, and the
		// prefill block below and the watcher's enable check are skipped.
		if(getIntent().hasExtra("via.rider.activities.EditAccountActivity.EXTRA_EDIT_TYPE"))
		{
			editType = (EditType) getIntent().getSerializableExtra("via.rider.activities.EditAccountActivity.EXTRA_EDIT_TYPE");
		}

		if(getIntent().hasExtra("via.rider.activities.EditAccountActivity.EXTRA_RIDER_PROFILE"))
		{
			riderProfile = (ProfileUpdateRequest) getIntent().getSerializableExtra("via.rider.activities.EditAccountActivity.EXTRA_RIDER_PROFILE");
		}

		firstNameLayout = findViewById(R.id.firstName);
		lastNameLayout = findViewById(R.id.lastName);
		phoneNumberLayout = findViewById(R.id.phoneNumber);
		emailLayout = findViewById(R.id.email);

		editPhoneHeader = findViewById(R.id.tvEditPhoneHeaderText);
		firstNameLabel = findViewById(R.id.tvLabelFirstName);
		lastNameLabel = findViewById(R.id.tvLabelLastName);
		phoneNumberLabel = findViewById(R.id.tvLabelPhoneNumber);
		emailLabel = findViewById(R.id.tvLabelEmail);
		firstNameInput = findViewById(R.id.first_name);
		lastNameInput = findViewById(R.id.last_name);
		countryCodeLayout = findViewById(R.id.llCountryCode);

		countryPhoneCode = findViewById(R.id.country_phone_code);
		countryFlag = findViewById(R.id.ivCountryCode);
		phoneInput = findViewById(R.id.cell_phone);
		emailInput = findViewById(R.id.etEmail);

		progressLayout = findViewById(R.id.progress_layout);
		actionButton = findViewById(R.id.btnAction);
		titleView = findViewById(R.id.tvTitle);

		usPhoneWatcher = new PhoneMaskWatcher(phoneInput);
		israelPhoneWatcher = new PhoneNumberWatcher(phoneInput);

		if(actionButton != null)
		{
			// Hides the keyboard and stops with a connection dialog when offline. An empty phone
			// field is refused for every edit type. The dialog callbacks re-enable the button.
			actionButton.setOnClickListener(view ->
			{
						KeyboardUtils.hideKeyboard(this, firstNameInput);
						if(!NetworkUtils.isNetworkConnected(this))
						{
							AlertDialogs.showConnectionErrorDialog(this, (dialog, which) -> actionButton.setEnabled(true));
							return;
						}

						if(TextUtils.isEmpty(phoneInput.getText()))
						{
							AlertDialogs.showMessageDialog(this, getString(R.string.phone_verification_error), (dialog, which) ->
							{
										actionButton.setEnabled(true);
										phoneInput.requestFocus();

										KeyboardUtils.showKeyboard(this);
							});
						}
						else
						{
							submitChanges();
						}
					}
			);
		}

		titleView.setText(getString(editType.getTitleResId()));

		if(riderProfile != null)
		{
			PersonName name = riderProfile.getName();
			firstNameInput.setText(name.getFirstName());
			lastNameInput.setText(name.getLastName());

			ContactInfo contact = riderProfile.getContact();
			if(!phoneInput.getText().toString().equals(contact.getPhone()))
			{
				phoneInput.setText(contact.getPhone());
			}

			// Installs the formatting watcher for the profile's country. It also stores that
			// Country as the code view's tag, which buildPhoneDetails, formatPhoneNumber and
			// onSelectCountryCode read back.
			setCountry(CountryUtils.findCountryByIso(this, contact.getPhoneDetails().getISOCountyCode()));

			emailInput.setText(riderProfile.getContact().getEmail());

			// Stays disabled until the text watcher sees a difference from the baseline just
			// loaded.
			actionButton.setEnabled(false);
		}

		countryCodeLayout.setOnClickListener(view -> onSelectCountryCode());

		// Attached after the prefill above, so loading the initial values does not trigger the
		// change check. The country code text is watched too, so picking another country counts as
		// an edit.
		for(TextView et : Arrays.asList(firstNameInput, lastNameInput, phoneInput, countryPhoneCode, emailInput))
		{
			et.addTextChangedListener(textWatcher);
		}

		firstNameInput.setOnFocusChangeListener((view, hasFocus) -> updateLabels());
		lastNameInput.setOnFocusChangeListener((view, hasFocus) -> updateLabels());
		phoneInput.setOnFocusChangeListener((View view, boolean hasFocus) ->
		{
					if(hasFocus)
					{
						// Posted to the view's queue so the cursor move runs after the current
						// focus handling has finished.
						phoneInput.post(() -> phoneInput.setSelection(phoneInput.getText().length()));
					}
					updateLabels();
		});
		emailInput.setOnFocusChangeListener((view, hasFocus) -> updateLabels());

		emailNotification = findViewById(R.id.tvEmailNotification);
		emailNotification.setVisibility(View.GONE);

		// Shows only the section for the edit type and puts the cursor at the end of its input.
		switch(editType)
		{
			case NAME:
				firstNameLayout.setVisibility(View.VISIBLE);
				lastNameLayout.setVisibility(View.VISIBLE);
				phoneNumberLayout.setVisibility(View.GONE);
				editPhoneHeader.setVisibility(View.GONE);
				emailLayout.setVisibility(View.GONE);
				firstNameInput.setSelection(firstNameInput.getText().length());
				break;
			case PHONE:
				firstNameLayout.setVisibility(View.GONE);
				lastNameLayout.setVisibility(View.GONE);
				phoneNumberLayout.setVisibility(View.VISIBLE);
				editPhoneHeader.setVisibility(View.VISIBLE);
				emailLayout.setVisibility(View.GONE);
				phoneInput.setSelection(phoneInput.getText().length());
				break;
			case EMAIL:
				firstNameLayout.setVisibility(View.GONE);
				lastNameLayout.setVisibility(View.GONE);
				phoneNumberLayout.setVisibility(View.GONE);
				editPhoneHeader.setVisibility(View.GONE);
				emailLayout.setVisibility(View.VISIBLE);
				emailInput.setSelection(emailInput.getText().length());

				// The notice is shown only when the shared account reports the email verification
				// state as VERIFIED. A missing account or verification state hides it.
				AccountResponse accountResponse = ViaRiderApplication.getInstance().getSharedState().getAccount();
				if(accountResponse != null
							&& accountResponse.getRiderAccount().getEmailVerificationState() != null
							&& VerificationState.VERIFIED.equals(accountResponse.getRiderAccount().getEmailVerificationState().getState()))
				{
					emailNotification.setVisibility(View.VISIBLE);
				}
				else
				{
					emailNotification.setVisibility(View.GONE);
				}
				break;
		}

		// The footer image is toggled by a remote profile config flag.
		findViewById(R.id.ivBottom).setVisibility(RemoteConfigs.ProfileConfig.showFooterImage() ? View.VISIBLE : View.GONE);
	}

	@Override
	public int getAppsFlyerId()
	{
		// Returns this screen's layout resource id.
		return R.layout.edit_account_activity;
	}

	@Override
	public int getToolbarResId()
	{
		return R.id.toolbar_edit_account;
	}
	
	@Override
	protected int getNavigationIconRes()
	{
		return R.drawable.ic_keyboard_arrow_left_white_24dp;
	}

	// a field's label is shown while the field has text or focus, its hint only while it has no focus
	private void updateLabels()
	{
		// INVISIBLE rather than GONE keeps each label's space, so the form does not shift when a
		// label appears.
		firstNameLabel.setVisibility((firstNameInput.getText().length() > 0 || firstNameInput.hasFocus()) ? View.VISIBLE : View.INVISIBLE);
		lastNameLabel.setVisibility((lastNameInput.getText().length() > 0 || lastNameInput.hasFocus()) ? View.VISIBLE : View.INVISIBLE);
		phoneNumberLabel.setVisibility((phoneInput.getText().length() > 0 || phoneInput.hasFocus()) ? View.VISIBLE : View.INVISIBLE);
		emailLabel.setVisibility((emailInput.getText().length() > 0 || emailInput.hasFocus()) ? View.VISIBLE : View.INVISIBLE);
		firstNameInput.setHint(firstNameInput.hasFocus() ? "" : getString(R.string.prompt_first_name));
		lastNameInput.setHint(lastNameInput.hasFocus() ? "" : getString(R.string.prompt_last_name));
		phoneInput.setHint(phoneInput.hasFocus() ? "" : getString(R.string.profile_phone_number));
		emailInput.setHint(emailInput.hasFocus() ? "" : getString(R.string.prompt_email));
	}

	/**
	 * Phone edits must pass server validation, and possibly SMS verification, before the profile
	 * is saved; other edit types save directly.
	 */
	private void submitChanges()
	{
		if(EditType.PHONE.equals(editType))
		{
			validatePhoneNumber(buildPhoneDetails());
		}
		else
		{
			updateProfile();
		}
	}

	private void updateProfile()
	{
		progressLayout.setVisibility(View.VISIBLE);
		// Progress is shown first; both listeners hide it again, whatever the outcome.
		new UpdateProfileRequest(getCredentials(), getCityId(), buildUpdatedProfile(), getRegionInfoProvider(), new UpdateProfileResponseListener(), new UpdateProfileErrorListener()).send();
	}

	private PhoneDetails buildPhoneDetails()
	{
		// The tag is the Country last passed to setCountry.
		Country tag = (Country) countryPhoneCode.getTag();

		// The country's phone code and the typed text are joined with no separator before
		// formatting, so a code such as "+1" and input "5551234" become "+15551234".
		return new PhoneDetails(tag.getIso(), CountryUtils.formatPhoneNumber(tag.getPhoneCode() + phoneInput.getText().toString()), tag.getPhoneCode());
	}

	/**
	 * Parses the typed text with libphonenumber, using the selected country's ISO code as the
	 * default region, then renders it in the given format. An unparseable number yields an empty
	 * string instead of an exception.
	 */
	private String formatPhoneNumber(PhoneNumberUtil.PhoneNumberFormat format)
	{
		Country tag = (Country) countryPhoneCode.getTag();
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		String phone;
		try
		{
			phone = phoneUtil.format(phoneUtil.parse(phoneInput.getText().toString(), tag.getIso()), format);
		}
		catch(NumberParseException e)
		{
			e.printStackTrace();
			phone = "";
		}

		return phone;
	}

	/**
	 * Keeps the rider's existing email-subscription flag from the baseline profile and attaches
	 * the current suspicious-email confirmation.
	 */
	protected ContactInfo createContact(String email, String phone, PhoneDetails phoneDetails)
	{
		return new ContactInfo(email, phone, phoneDetails, riderProfile.getContact().isSubscribeEmail(), confirmSuspiciousEmail);
	}

	/**
	 * Caps the phone input at 20 characters and swaps formatting watchers by flag resource. Each
	 * watcher is removed before being added, so repeated country changes never attach it twice.
	 * For any other flag, neither watcher remains.
	 */
	private void setCountry(Country country)
	{
		phoneInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
		if(country.getFlagResId() == R.mipmap.us_flag)
		{
			phoneInput.removeTextChangedListener(usPhoneWatcher);
			phoneInput.addTextChangedListener(usPhoneWatcher);
		}
		else
		{
			phoneInput.removeTextChangedListener(usPhoneWatcher);
		}

		if(country.getFlagResId() == R.mipmap.il_flag)
		{
			phoneInput.removeTextChangedListener(israelPhoneWatcher);
			phoneInput.addTextChangedListener(israelPhoneWatcher);
		}
		else
		{
			phoneInput.removeTextChangedListener(israelPhoneWatcher);
		}

		// Setting the code text fires the shared watcher, which compares it with the baseline
		// country code for phone edits.
		countryPhoneCode.setText(country.getPhoneCode());
		countryPhoneCode.setTag(country);
		countryFlag.setImageResource(country.getFlagResId());
	}

	/**
	 * Opens the country picker seeded with the current country; request code 2 is handled in
	 * onActivityResult.
	 */
	protected void onSelectCountryCode()
	{
		LOG.info("onSelectCountryCode");
		Intent i = new Intent(this, CountrySearchActivity.class);
		i.putExtra("original.country.extra", (Country) countryPhoneCode.getTag());

		startActivityForResultWithSlide(i, 2);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		LOG.debug("onActivityResult()");
		// Only OK results are handled; a cancelled picker or verification leaves this screen
		// unchanged.
		if(resultCode == RESULT_OK)
		{
			switch(requestCode)
			{
				case 2:
					LOG.info("Country code is selected");
					Country country = (Country) data.getSerializableExtra("result.selected.country.extra");
					// A null country keeps the current selection; otherwise focus moves to the
					// phone field before the new country is applied.
					if(country != null)
					{
						phoneInput.requestFocus();
						setCountry(country);
					}
					break;
				// Request code 376 comes from the verification screen; its result intent is passed
				// unchanged to this screen's caller, and this screen closes.
				case 376:
					setResult(RESULT_OK, data);
					finish();
					break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * If personas cannot be switched, it returns the trimmed email input. Otherwise it returns the
	 * email stored in the shared account's profile, ignoring the input, or null when any link in
	 * that chain is missing.
	 */
	public String getEmail()
	{
		AccountResponse account = ViaRiderApplication.getInstance().getSharedState().getAccount();
		if(!ProfileUtils.canSwitchPersonas())
		{
			return emailInput.getText().toString().trim();
		}
		else if(account != null
						&& account.getRiderAccount() != null
						&& account.getRiderAccount().getRiderProfile() != null
						&& account.getRiderAccount().getRiderProfile().getContact() != null)
		{
			return account.getRiderAccount().getRiderProfile().getContact().getEmail();
		}
		return null;
	}

	/**
	 * Without stored credentials the rider is logged out. Otherwise the server checks the number
	 * in NATIONAL format. On success the progress layout stays visible while either SMS
	 * verification or the profile save continues. On error it is hidden and the error is shown.
	 */
	private void validatePhoneNumber(PhoneDetails phoneDetails)
	{
		Optional credentials = credentialsRepository.getCredentials();
		if(credentials.isPresent())
		{
			if(NetworkUtils.isNetworkConnected(this))
			{
				progressLayout.setVisibility(View.VISIBLE);
				new CheckNewPhoneValid(
						(AccountSession) credentials.get(),
						getCityId(),
						getRegionInfoProvider(),
						formatPhoneNumber(PhoneNumberUtil.PhoneNumberFormat.NATIONAL),
						phoneDetails,
						response ->
						{
									LOG.debug("SMSVerification: new phone number is valid");

									if(!TextUtils.isEmpty(response.getMessage()))
									{
										LOG.debug("SMSVerification: optional message is not empty: " + response.getMessage());
									}

									if(response.isShouldVerifyPhone())
									{
										requestVerificationCode(phoneDetails);
									}
									else
									{
										updateProfile();
									}
						},
						error ->
						{
									LOG.debug("SMSVerification: new phone number is not valid");

									progressLayout.setVisibility(View.GONE);

									showErrorDialog(error, null);
						}
				).send();
			}
			else
			{
				// Offline here only shows the dialog; no progress layout was shown yet.
				AlertDialogs.showConnectionErrorDialog(this, null);
			}
		}
		else
		{
			UiHelper.logout(this);
		}
	}

	private void requestVerificationCode(PhoneDetails phoneDetails)
	{
		// With fake verification enabled, no SMS is requested and the code screen opens at once.
		if(locationService.isFakeVerificationEnabled())
		{
			LOG.debug("SMSVerification: fake verification mechanism");

			startVerificationCodeActivity(phoneDetails);
		}
		else
		{
			// Requests an SMS code for the E.164 number. The code screen opens only when the
			// response reports success; otherwise the progress layout is simply hidden.
			new StartVerificationRequest(
					credentialsRepository.getCredentials().orElse(null),
					phoneDetails.getE164Format(),
					phoneDetails.getCountyPhoneCode(),
					ContactMethod.SMS,
					getCityId(),
					getRegionInfoProvider(),
					response ->
					{
								LOG.debug("SMSVerification: verification code requested");

								progressLayout.setVisibility(View.GONE);

								if(response.isSuccess())
								{
									// report analytics for the SMS verification code request
									AnalyticsEvents.logEvent("request_sms_verification_code", MParticle.EventType.Other, new HashMap<String, String>()
									{{
										put("triggered_by_rider", "False");
										put("verification_type", "sms");
										put("verification_origin", "edit_phone");
									}});

									startVerificationCodeActivity(phoneDetails);
								}
					},
					error ->
					{
								LOG.debug("SMSVerification: request verification code error");

								progressLayout.setVisibility(View.GONE);

								// This error subtype gets a dedicated dialog after a
								// storage-permission request; every other error uses the generic
								// error dialog.
								if(error instanceof PhoneVerificationGeneralError)
								{
									showPhoneVerificationError(credentialsRepository.getCredentials().orElse(null), phoneDetails, error);
								}
								else
								{
									showErrorDialog(error, null);
								}
					}
			).send();
		}
	}

	private void showPhoneVerificationError(AccountSession credentials, PhoneDetails phoneDetails, APIError error)
	{
		// Asks for storage permissions with request code 2, answered through
		// onRequestPermissionsResult, and builds the dialog inside the callback. The callback's
		// continueRequest is handed to the dialog.
		permissionsHelper.requestPermissionsWithListener(this, 2, continueRequest ->
		{
			// Lets the dialog show and hide this screen's progress layout.
			VisibilityListener listener = new VisibilityListener()
			{
				@Override
				public void onShow()
				{
					progressLayout.setVisibility(View.VISIBLE);
				}

				@Override
				public void onHide()
				{
					progressLayout.setVisibility(View.GONE);
				}
			};

			// The message is filled with the Base64 encoding of the account id, or of the
			// localized unknown text when there are no credentials, then the E.164 number, app
			// version, device name and city id.
			AlertDialogs.showPhoneVerificationError(
					this,
					getString(R.string.verify_phone_email_edit,
							TextHelper.base64Encode(credentials != null ? credentials.getId() : (Object) getString(R.string.unknown)),
							phoneDetails.getE164Format(),
							DeviceInfo.getAppVersion(this),
							DeviceInfo.getDeviceName(this),
							getCityId()
					),
					(PhoneVerificationGeneralError) error,
					listener,
					(dialogInterface, which) ->
					{
					},
					continueRequest
			);
		}, PermissionsHelper.storagePermissions);
	}

	/**
	 * Hands the verification screen the new phone details, a profile built from the current
	 * fields, and the EDIT_PROFILE flow. Its OK result under request code 376 finishes this
	 * screen.
	 */
	private void startVerificationCodeActivity(PhoneDetails phoneDetails)
	{
		Intent i = new Intent(this, EnterVerificationCodeActivity.class);
		i.putExtra("via.rider.activities.CreditCardActivity.PHONE_DETAILS_INFO", phoneDetails);
		i.putExtra("via.rider.activities.EnterVerificationCodeActivity.EXTRA_UPDATED_RIDER_INFO", buildUpdatedProfile());
		i.putExtra("via.rider.activities.EnterVerificationCodeActivity.EXTRA_VERIFICATION_FLOW", ProfileMode.EDIT_PROFILE);

		startActivityForResultWithSlide(i, 376);
	}

	/**
	 * Takes only the edited section from the inputs and everything else from the baseline. For
	 * example, a PHONE edit keeps the name and email from riderProfile. It uses the NATIONAL
	 * formatting of the input as the phone and buildPhoneDetails for the details.
	 */
	private ProfileUpdateRequest buildUpdatedProfile()
	{
		String firstName = editType == EditType.NAME ? firstNameInput.getText().toString() : riderProfile.getName().getFirstName();
		String lastName = editType == EditType.NAME ? lastNameInput.getText().toString() : riderProfile.getName().getLastName();
		String email = (editType == EditType.EMAIL) ? getEmail() : riderProfile.getContact().getEmail();
		String phone = (editType == EditType.PHONE) ? formatPhoneNumber(PhoneNumberUtil.PhoneNumberFormat.NATIONAL) : riderProfile.getContact().getPhone();
		PhoneDetails phoneDetails = (editType == EditType.PHONE) ? buildPhoneDetails() : riderProfile.getContact().getPhoneDetails();

		return new ProfileUpdateRequest(new PersonName(firstName, lastName, null), createContact(email, phone, phoneDetails), null, null);
	}

	/**
	 * Shared by all watched fields. After every change it decides whether the action button may be
	 * used and refreshes labels and hints.
	 */
	private ObservableTextWatcher textWatcher = new ObservableTextWatcher()
	{
		@Override
		public void afterTextChanged(Editable editable)
		{
			if(riderProfile != null)
			{
				// The button is enabled only when a field of the current edit type differs from
				// the baseline and all required fields are non-blank. Required means both names,
				// the phone, and also the email unless personas can be switched. For a NAME edit,
				// changing "Ann" to "Anna" enables it, but a blank last name keeps it disabled
				// even with a changed first name.
				boolean bInfoUpdated = ((!riderProfile.getName().getFirstName().equals(firstNameInput.getText().toString()) && editType == EditType.NAME)
						|| (!riderProfile.getName().getLastName().equals(lastNameInput.getText().toString()) && editType == EditType.NAME)
						|| (!riderProfile.getContact().getPhone().equals(phoneInput.getText().toString()) && editType == EditType.PHONE)
						|| (!riderProfile.getContact().getPhoneDetails().getCountyPhoneCode().equals(countryPhoneCode.getText().toString()) && editType == EditType.PHONE)
						|| (!ProfileUtils.canSwitchPersonas() && !riderProfile.getContact().getEmail().equals(emailInput.getText().toString()) && editType == EditType.EMAIL)
					) && firstNameInput.getText().toString().trim().length() > 0 && lastNameInput.getText().toString().trim().length() > 0
					&& phoneInput.getText().toString().trim().length() > 0
					&& (ProfileUtils.canSwitchPersonas() || (!ProfileUtils.canSwitchPersonas() && emailInput.getText().toString().trim().length() > 0));

				actionButton.setEnabled(bInfoUpdated);
			}
			updateLabels();
		}

		@Override
		public void beforeTextChanged(CharSequence sequence, int start, int count, int after)
		{
			// The other two callbacks pass this watcher and their arguments on to
			// TextWatcherDispatch.
			TextWatcherDispatch.beforeTextChanged(this, sequence, start, count, after);
		}

		@Override
		public void onTextChanged(CharSequence sequence, int start, int before, int count)
		{
			TextWatcherDispatch.onTextChanged(this, sequence, start, before, count);
		}
	};


	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Forwards the result to the helper so a pending permission callback, such as the one in
		// showPhoneVerificationError, can go on.
		permissionsHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
	}

	/**
	 * Handles failed profile updates, always hiding the progress layout first.
	 */
	private class UpdateProfileErrorListener implements ErrorListener
	{
		@Override
		public void onErrorResponse(APIError error)
		{
			progressLayout.setVisibility(View.GONE);
			try
			{
				// Rethrowing lets the catch clauses dispatch on the error's runtime type:
				// SuspiciousEmail first, then AuthError, and the final APIError clause takes any
				// other error.
				throw error;
			}
			catch(SuspiciousEmail e)
			{
				LOG.debug("SUSPICIOUS_EMAIL_CHECK, error = " + e.getMessage());

				// Yes retries the same update with the confirmation flag set, which createContact
				// sends with the contact. No clears the flag and returns focus and the keyboard to
				// the email field.
				AlertDialogs.showTitledDialog(EditAccountInfoActivity.this, error.getMessage(),
						getString(R.string.yes), (di, which) ->
						{
									actionButton.setEnabled(true);
									confirmSuspiciousEmail = true;

									updateProfile();
						},
						getString(R.string.no_edit), (di, which) ->
						{
									actionButton.setEnabled(true);
									confirmSuspiciousEmail = false;

									emailInput.requestFocus();
									KeyboardUtils.showKeyboard(EditAccountInfoActivity.this);
						}, false);
			}
			catch(AuthError e)
			{
				// An authorization failure is logged as a logout reason and signs the rider out.
				AnalyticsEvents.logLogout("auth_error", "/account/rider/profile/update");
				actionButton.setEnabled(true);

				UiHelper.logout(EditAccountInfoActivity.this);
			}
			catch(APIError e)
			{
				// Other errors show the server error dialog and re-enable the button when it is
				// dismissed.
				showErrorDialog(error, (dialog, which) -> actionButton.setEnabled(true));
			}
		}
	}

	private class UpdateProfileResponseListener implements ResponseListener
	{
		@Override
		public void onResponse(Object response)
		{
			onProfileUpdated((RiderProfileUpdate) response);
		}

		/**
		 * Replaces the baseline with the server's profile and saves its email as the remembered
		 * login email. It runs the tracking and user-info updates, one of them gated by a remote
		 * config flag. It then returns RESULT_OK, adding the message and announcement extras only
		 * when present.
		 */
		public void onProfileUpdated(RiderProfileUpdate response)
		{
			riderProfile = response.getRiderProfile();

			new LoginEmailRepository(EditAccountInfoActivity.this).save(riderProfile.getContact().getEmail());

			trackMParticleUser(response.getRiderProfile());
			if(RemoteConfigs.FrameworkConfig.isLeanplumEnabled())
			{
				trackLeanplumUser(response.getRiderProfile());
			}
			onOptionSelected(response.getRiderProfile());
			updateUserInfo(response.getRiderProfile());

			progressLayout.setVisibility(View.GONE);

			Intent intent = new Intent();
			if(!TextUtils.isEmpty(response.getMessage()))
			{
				intent.putExtra("via.rider.activities.EditAccountActivity.EXTRA_MESSAGE", response.getMessage());
			}

			if(response.getAnnouncement() != null)
			{
				intent.putExtra("via.rider.activities.EditAccountActivity.EXTRA_ANNOUNCEMENT", response.getAnnouncement());
			}

			setResult(RESULT_OK, intent);
			finish();
		}
	}
}
