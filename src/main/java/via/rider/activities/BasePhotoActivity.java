/*
 * Manages the user's avatar: picking, capturing, cropping, showing and removing it. Tapping the
 * avatar asks for storage and camera permissions and then opens a photo options dialog. Camera and
 * gallery results come back in onActivityResult, are cropped through MediaUtils, and end in
 * saveSelectedPhoto, which loads the file with Glide. In ProfileActivity that method also stores
 * the file path under the account id. selectedImageUri carries the image through these steps and
 * is saved in the instance state; loadAvatar saves it again when the activity is recreated.
 */
package via.rider.activities;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.mparticle.MParticle;

import java.util.HashMap;

import singapore.lta.R;

import via.rider.ViaRiderApplication;
import via.rider.components.CircleImageView;
import via.rider.components.MessageDialog;
import via.rider.components.SingleClickListener;
import via.rider.dialogs.PhotoDialog;
import via.rider.frontend.account.AccountSession;
import via.rider.model.IdLabelPair;
import via.rider.repository.UserPhotoRepository;
import via.rider.util.AnalyticsEvents;
import via.rider.util.AlertDialogs;
import via.rider.util.MediaUtils;
import via.rider.util.Optional;
import via.rider.util.PermissionsHelper;
import via.rider.util.UiHelper;
import via.rider.util.ViaLogger;

/**
 * Base photo activity.
 * 1. Provides the avatar view and corresponding onClick listener.
 * 2. Shows the options for uploading the photo.
 * 3. Performs the image cropping after selecting from the storage.
 * 4. Loads the corresponding avatar, depending on screen.
 */
public abstract class BasePhotoActivity extends BaseToolbarActivity {

    protected CircleImageView avatarView;

    /**
     * Holds the camera target, then the picked image, then the crop output; it is cleared after a
     * non-OK result or a removal.
     */
    protected Uri selectedImageUri; //current selected image uri
    /**
     * Reloaded each time the dialog opens, so the create or delete variant matches the current
     * photo state.
     */
    private String[] photoOptions;

    /**
     * Decides whether the saved-photo analytics action is "update" or "add".
     */
    private boolean hasPhoto; //flag indicating that user has photo specified currently
    private UserPhotoRepository userPhotoRepository;
    private MessageDialog permissionDialog;
    /**
     * Permission results reach it through onRequestPermissionsResult, which fires the callback set
     * in avatarClickListener.
     */
    private PermissionsHelper permissionRequester = new PermissionsHelper();


    private static final ViaLogger logger = ViaLogger.forClass(BasePhotoActivity.class);

    //starts the activities for picking, capturing or cropping the image
    private MediaUtils.ResultCallback2 imagePickerCallback = new MediaUtils.ResultCallback2() {
        // Shared by camera, gallery and crop launches; it sets the inherited started flag and then
        // starts the activity for a result.
        @Override
        public void launch(Intent intent, int code) {
            started = true;
            startActivityForResult(intent, code);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Default options until showPhotoOptions checks whether a photo exists.
        photoOptions = getResources().getStringArray(R.array.photo_options_create);
        userPhotoRepository = new UserPhotoRepository(this);
    }


    /**
     * Loads corresponding avatar, depending on screen.
     */
    protected void loadAvatar(Bundle savedInstanceState) {
        // Needs a layout containing ivAvatar, so subclasses call it after their content view is
        // set.
        avatarView = (CircleImageView) findViewById(R.id.ivAvatar);
        avatarView.setOnClickListener(avatarClickListener);
        // MIN_VALUE means no signed-in account; no stored photo is looked up then.
        long id = Long.MIN_VALUE;

            Optional<AccountSession> session = credentialsRepository.getCredentials();
            if (session.isPresent()) {
                id = session.get().getId();
            } else if (this instanceof ProfileActivity) {
                // Only ProfileActivity logs out when there is no session; other subclasses
                // continue without an id.
                UiHelper.logout(this);
            }
        // Restored state wins. A saved URI is saved again, which reloads the avatar. The stored
        // photo is loaded only on a fresh start in ProfileActivity.
        if (savedInstanceState != null) {
            String selected = savedInstanceState.getString("selected_image");
            if (selected != null) {
                selectedImageUri = Uri.parse(selected);
                saveSelectedPhoto();
            }
        } else if (id != Long.MIN_VALUE && this instanceof ProfileActivity) {
            IdLabelPair pair = userPhotoRepository.getUserPhotoById(id);
            if(pair!=null && !TextUtils.isEmpty(pair.getLabel())) {
                // The stored label is used as the image source. onResourceReady marks the avatar
                // as selected and returns false, so Glide still places the image; onException also
                // returns false, leaving error handling to Glide.
                Glide.with(ViaRiderApplication.getInstance()).load(pair.getLabel())
                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESULT)
                        .placeholder(R.drawable.ic_add_user_logo).crossFade().centerCrop().listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model,
                                     Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        logger.debug("APPIUM_TEST, set selected");
                        avatarView.setSelected(true);
                        onPhotoStateChanged(true);
                        return false;
                    }

                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        return false;
                    }
                })
                        .into(avatarView);
            }
        }
    }

    protected SingleClickListener avatarClickListener = new SingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            logger.info("onPhotoClick");
            // Asks for storage and camera permissions together with request code 10. If granted,
            // the options open. If either permission is permanently denied, a go-to-settings
            // dialog appears, and not again while one is showing. Any other denial does nothing.
            permissionRequester.requestPermissionsWithListener(BasePhotoActivity.this, 10, (granted) -> {
                if (granted == true) {
                    showPhotoOptions();
                } else if (permissionRequester.isPermanentlyDenied(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                        || permissionRequester.isPermanentlyDenied(new String[]{Manifest.permission.CAMERA})) {
                    if (permissionDialog == null || (permissionDialog != null && !permissionDialog.isShowing())) {
                        permissionDialog = PermissionsHelper.showGoToSettingsDialog(BasePhotoActivity.this
                                , getString(R.string.permission_photo_prompt)
                                , openSettings -> {
                                    logger.debug("Permissions: open permissions settings = " + openSettings);
                                    if (openSettings) {
                                        PermissionsHelper.openAppSettings(BasePhotoActivity.this);
                                    }
                                });

                    }

                }
            }, PermissionsHelper.concatArrays(PermissionsHelper.storagePermissions, PermissionsHelper.cameraPermissions));
        }
    };


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Forwarding to the helper is what fires the callback registered in avatarClickListener.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionRequester.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    protected void showPhotoOptions() {
        long id = Long.MIN_VALUE;
            Optional<AccountSession> session = credentialsRepository.getCredentials();
            if (session.isPresent()) {
                id = session.get().getId();
            }

        IdLabelPair pair = userPhotoRepository.getUserPhotoById(id);
        // A stored photo counts only in ProfileActivity with a non-empty label; otherwise only a
        // selected URI counts as having a photo.
        final boolean removeLogo = this instanceof ProfileActivity
                && pair!=null && !TextUtils.isEmpty(pair.getLabel());

            //if user has saved photo url or has already uploaded photo (file path)
            hasPhoto = removeLogo || selectedImageUri != null;

        if (hasPhoto) {
            photoOptions = getResources().getStringArray(R.array.photo_options_delete);
        } else {
            photoOptions = getResources().getStringArray(R.array.photo_options_create);
        }

        AlertDialogs.showPhotoOptions(this, new PhotoDialog.PhotoOptionListener() {
            @Override
            public void onTakeNewPhoto() {
                // The returned URI is where the camera writes. It is kept because the camera
                // result (code 11) crops selectedImageUri and does not read the returned intent.
                selectedImageUri = MediaUtils.startCamera(BasePhotoActivity.this,
                        selectedImageUri,
                        imagePickerCallback);
            }

            @Override
            public void onChooseFromExisting() {
                MediaUtils.startPickImage(BasePhotoActivity.this, imagePickerCallback);
            }

            @Override
            public void onDeletePhoto() {
                removePhoto();

                trackPhotoAction("remove");
            }
        }, photoOptions);
    }

    private void removePhoto() {
        // Clears the selection, deletes the stored record for the signed-in account in
        // ProfileActivity, resets the avatar drawable and reports no photo.
        selectedImageUri = null;
            if (this instanceof ProfileActivity && credentialsRepository.getCredentials().isPresent()) {
                long id = credentialsRepository.getCredentials().get().getId();
                userPhotoRepository.deletePhoto(id);
            }
        avatarView.setImageResource(R.drawable.ic_user_photo);
        onPhotoStateChanged(false);
    }

    private void trackPhotoAction(String action) {
        // Each event carries the subclass screen name and the action: add, update or remove.
        AnalyticsEvents.logEvent("setup_rider_image", MParticle.EventType.Transaction, new HashMap<String, String>() {{
                put("screen", getScreenName());
                put("action", action);
            }});
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored as a string under "selected_image", the key loadAvatar reads back.
        if (selectedImageUri != null) {
            outState.putString("selected_image", selectedImageUri.toString());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any non-OK result drops the URI, so a cancelled capture does not count as a photo next
        // time.
        if (resultCode != RESULT_OK) {
            selectedImageUri = null;
            return;
        }

        // Code 11 crops the camera output already in selectedImageUri. Code 10 crops the gallery
        // URI from the intent and is skipped when the intent has none. Code 6709 handles the crop
        // result. Other codes are ignored.
        switch (requestCode) {
            case 11:
                startImageCrop();
                break;
            case 10:
                if (data == null || data.getData() == null) {
                    break;
                }
                selectedImageUri = data.getData();
                startImageCrop();
                break;
            case 6709:
                handleCropResult(resultCode, data);
                break;
        }
    }

    private void startImageCrop() {
        // Nothing to crop without a URI.
        if (selectedImageUri == null) {
            return;
        }
            MediaUtils.startCrop(this, selectedImageUri, imagePickerCallback);
    }

    /**
     * Handle crop result, extract the selected image and save it.
     */
    private void handleCropResult(int resultCode, Intent result) {
        // An OK result replaces the URI with the cropped output; result code 404 shows the crop
        // error in a toast. saveSelectedPhoto runs in both cases.
        if (resultCode == RESULT_OK) {
            selectedImageUri = com.soundcloud.android.crop.Crop.getOutput(result);
        } else if (resultCode == 404) {
            Toast.makeText(this, com.soundcloud.android.crop.Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }

        saveSelectedPhoto();
    }


    /**
     * Save the selected (or cropped) image and show it.
     */
    public void saveSelectedPhoto() {

        // The URI is resolved to a file path; an empty path stops here, so nothing is tracked,
        // stored or displayed.
        String path = MediaUtils.getFilePath(this, selectedImageUri);
        if (TextUtils.isEmpty(path)) {
            return;
        }

        // Tracked before hasPhoto is set, so a first save reports "add" and later saves report
        // "update".
        trackPhotoAction(hasPhoto ? "update" : "add");

        long id = Long.MIN_VALUE;
            if (this instanceof ProfileActivity && credentialsRepository.getCredentials().isPresent()) {
                id = credentialsRepository.getCredentials().get().getId();
                // Stored under the account id only in ProfileActivity with a session; other
                // subclasses only display the photo.
                userPhotoRepository.add(new IdLabelPair(id, path));
            }

        Glide.with(ViaRiderApplication.getInstance())
                .load(path)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESULT)
                .placeholder(R.drawable.ic_add_user_logo)
                .error(R.drawable.ic_add_user_logo)
                .crossFade()
                .centerCrop()
                .into(avatarView);

        onPhotoStateChanged(true);

        // Set after display, so later saves report "update".
        hasPhoto = true;
    }

    /**
     * Override to modify the style of default or error photo depending on activity layout.
     *
     * @param hasPhoto flag indicating that activity has some photo
     */
    protected void onPhotoStateChanged(boolean hasPhoto) {
    }

    /**
     * Used as the "screen" value in photo analytics events.
     */
    protected abstract String getScreenName();
}
