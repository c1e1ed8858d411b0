/*
 * Drives the expense-code entry view. The constructor loads stored codes into an activity-scoped
 * view model and wires the keyboard, done-button and text listeners; each keystroke reloads the
 * view model with the typed text and subscribes the adapter to its codes again. When a ride
 * proposal is booked, onBooked records the requirement level and copies the prompt's texts and
 * colors onto the view, and isExpenseCodeRequired later reads that level. A done click with both a
 * code and a note stores the code and posts the pair on the event bus.
 */
package via.rider.presenter;

import android.arch.lifecycle.ViewModelProviders;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;

import via.rider.ViaRiderApplication;
import via.rider.activities.RiderBaseActivity;
import via.rider.adapters.ExpenseCodeAdapter;
import via.rider.components.ObservableTextWatcher;
import via.rider.components.map.ExpenseCodeMandatoryView;
import via.rider.eventbus.event.ExpenseCodeDoneEvent;
import via.rider.frontend.dto.CodeEntryPrompt;
import via.rider.frontend.dto.RequirementLevel;
import via.rider.frontend.error.APIError;
import via.rider.frontend.response.RideProposalResponse;
import via.rider.listeners.api.BookingResultListener;
import via.rider.model.ExpenseCodeViewModel;
import via.rider.model.RouteEndpoints;
import via.rider.repository.ExpenseCodesRepository;
import via.rider.repository.ViaRiderDatabaseManager;
import via.rider.util.KeyboardVisibilityObserver;
import via.rider.util.ViaLogger;

/**
 * Manages Expense Code View
 */
public class ExpenseCodePresenter extends BasePresenter<ExpenseCodeMandatoryView> implements BookingResultListener {
    private static final ViaLogger logger = ViaLogger.forClass(ExpenseCodePresenter.class);
    protected RiderBaseActivity activity;
    private ExpenseCodeViewModel viewModel;
    private ExpenseCodesRepository repository;
    private ExpenseCodeAdapter adapter;
    private RequirementLevel expenseCodeType;
    private CodeEntryPrompt expenseCodeDetails;

    public ExpenseCodePresenter(RiderBaseActivity riderBaseActivity, ExpenseCodeMandatoryView expenseCodeView) {
        super(expenseCodeView);

        this.activity = riderBaseActivity;
        repository = new ExpenseCodesRepository();
        // ViewModelProviders scopes the view model to the activity, so presenters created for the
        // same activity receive the same instance.
        viewModel = ViewModelProviders.of(activity).get(ExpenseCodeViewModel.class);
        viewModel.load(ViaRiderDatabaseManager.getInstance().getDatabase().getExpenseCodeDao(), "");
        adapter = new ExpenseCodeAdapter();

        bindListeners();
    }

    /*
    * Binds the keyboard, done button and code input listeners
    * */
    private void bindListeners() {
        // Every keyboard show or hide is forwarded to the view for as long as this listener stays
        // registered on the activity.
        KeyboardVisibilityObserver.addKeyboardListener(activity, (isVisible, keyboardHeight) -> getView().onKeyboardChanged(isVisible));
        getView().setExpenseCodeDoneButtonClickListener(view -> {
            String selectedExpenseCode = getView().getSelectedExpenseCode();
            String expenseNoteValue = getView().getExpenseNote();
            // Both the code and the note must be non-empty, otherwise the click does nothing; the
            // code is saved to the repository before the done event is posted.
            if (!TextUtils.isEmpty(selectedExpenseCode) && !TextUtils.isEmpty(expenseNoteValue)) {
                repository.insertOrReplaceExpenseCode(selectedExpenseCode);
                ViaRiderApplication.getInstance().getEventBus().post(new ExpenseCodeDoneEvent(selectedExpenseCode, expenseNoteValue));
            }
        });

        getView().setOnCodeChangeListener(new ObservableTextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString();
                // The whole current text, not just the change, is used as the filter, and
                // observeCodes then subscribes the adapter to the view model's codes again.
                viewModel.reload(activity, ViaRiderDatabaseManager.getInstance().getDatabase().getExpenseCodeDao(), text);
                observeCodes();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after each edit so the done button's state follows the current input.
                getView().updateDoneButton();
            }
        });
    }

    @Override
    public void onBooked(RideProposalResponse result) {
        // The requirement level is stored even when the details are null; in that case the view
        // keeps the texts and colors it already had.
        expenseCodeType = result.getExpenseCodeType();
        expenseCodeDetails = result.getExpenseCodeDetails();
        if (expenseCodeDetails!=null) {
            getView().setExpenseCodeMessage(expenseCodeDetails.getTitle());
            getView().setExpenseCodeHint(expenseCodeDetails.getCodeHint());
            getView().setExpenseCodeDetailsHint(expenseCodeDetails.getNoteHint());
            getView().setExpenseCodeButtonText(expenseCodeDetails.getButtonText());
            getView().setTitleBackgroundColor(expenseCodeDetails.getBackgroundColor());
            getView().setIconColor(expenseCodeDetails.getIconColor());
        }

    }

    /**
     * Called when the ride proposal fails
     *
     * @param error The error {@link APIError}
     */
    @Override
    public void onBookError(APIError error) {
        logger.debug("onProposalError: " + error.getMessage());
    }

    /**
     * Shows recent codes
     *
     * @param endpoints Endpoints that recent codes are to be displayed {@link RouteEndpoints}
     */
    public void showRecentCodes(RouteEndpoints endpoints) {
        // The view is reset first; the adapter's click listener then writes the chosen code's name
        // into the input.
        restoreInitialState();
        observeCodes();
        if (adapter != null) {
            adapter.setListener(place -> {
                getView().setExpenseCode(place.getExpenseCodeName());
            });

            getView().setAdapter(adapter);
            getView().setRecentCode(endpoints);
        }
        getView().setVisibility(View.VISIBLE);
    }

    private void observeCodes() {
        if (viewModel != null && adapter != null) {
            // The activity is the lifecycle owner, so LiveData delivers lists to the adapter only
            // while the activity is started and drops the observer when it is destroyed.
            viewModel.expenseCodes.observe(activity, adapter::submitList);
        }
    }

    public int getViewHeight() {
        return getView().getViewHeight();
    }

    @Override
    public void detach() {
        // The base detach runs first, then the view is put back into its initial state.
        super.detach();
        restoreInitialState();
    }

    public boolean isCodeInputFocused() {
        return getView().isInputVisible();
    }

    public boolean isCodeEntryEnabled() {
        return getView().isInputHidden();
    }

    public void clearCodeSelection() {
        getView().hideKeyboard();
    }

    public String getSelectedExpenseCode() {
        return getView().getSelectedExpenseCode();
    }

    public String getExpenseNote() {
        return getView().getExpenseNote();
    }

    public void restoreInitialState() {
        getView().restoreInitialState();
    }

    public boolean isExpenseCodeRequired() {
        // MANDATORY and OPTIONAL both count as required; any other level, or a null level before
        // onBooked has run, returns false.
        if (RequirementLevel.MANDATORY.equals(expenseCodeType) || RequirementLevel.OPTIONAL.equals(expenseCodeType)) {
            return true;
        } else {
            return false;
        }
    }
}
