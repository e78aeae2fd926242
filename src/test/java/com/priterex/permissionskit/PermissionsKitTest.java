/*
 * Robolectric tests that drive PermissionsKit through a real activity and check what it does. Each
 * test seeds granted permissions and the saved "asked before" flags, calls request, and then idles
 * the main looper so that posted work has run. It then inspects the started intents, the
 * activity's fragments, the latest alert dialog and the statuses caught by the listener. setUp
 * builds a fresh activity and kit for every test. The helpers have to run in order (seed, then
 * request, then click), because the dialog only exists after the idle.
 */
package com.priterex.permissionskit;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionsKitTest {
    /**
     * Passed as the purpose text; the dialog tests assert it comes back as the dialog message.
     */
    private static final String PURPOSE = "Needed to take photos";
    /**
     * Extra key from which the tests read the manifest strings carried by the system
     * permission-request intent.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";

    private ActivityController<Activity> controller;
    private Activity activity;
    private PermissionsKit kit;
    private PermissionStatus[] reported;
    /**
     * Keeps only the last reported statuses, so null means the kit never called back.
     */
    private final IPermissionRequestListener listener = (permissions, statuses) -> reported = statuses;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        kit = new PermissionsKit(activity);
    }

    /**
     * Idling after request lets the kit's posted fragment work and any dialog appear before the
     * test asserts.
     */
    private void request(boolean showSettings, Permission... permissions) {
        kit.request(permissions, PURPOSE, showSettings, listener);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the same preference flag PermissionUtility reads and fixes the rationale answer. The
     * flag paired with false is what the tests treat as permanently denied; paired with true, as
     * asked and refused before.
     */
    private void askedBefore(String permission, boolean rationale) {
        PermissionUtility.setPermissionsAsRequested(activity, permission);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, rationale);
    }

    private List<Fragment> fragments() {
        return activity.getFragmentManager().getFragments();
    }

    /**
     * Returns the clicked dialog so callers can still check its message and button text after the
     * click.
     */
    private AlertDialog click(int button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void getStatusIsAuthorizedOnlyForGrantedPermissions() {
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);

        assertEquals(PermissionStatus.Authorized, kit.getStatus(Permission.Camera));
        assertEquals(PermissionStatus.Denied, kit.getStatus(Permission.Microphone));
    }

    @Test
    public void requestOfGrantedPermissionsReportsAuthorizedAtOnce() {
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);

        // reported is checked before any idle, so an all-granted request must call back
        // synchronously. The null entry is also expected back as Authorized.
        kit.request(new Permission[]{Permission.Camera, null}, PURPOSE, false, listener);

        assertArrayEquals(new PermissionStatus[]{PermissionStatus.Authorized, PermissionStatus.Authorized}, reported);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragments().isEmpty());
    }

    @Test
    public void firstRequestAsksTheSystemAndReportsItsAnswerInOrder() {
        request(false, Permission.Camera, Permission.Microphone);

        IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        // Names must keep the order of the requested permissions.
        assertArrayEquals(new String[]{CAMERA, RECORD_AUDIO}, asked.intent.getStringArrayExtra(NAMES));
        // The flag is already saved once the system has been asked, before any answer arrives.
        assertTrue(PermissionUtility.isPermissionsRequestedEarlier(activity, RECORD_AUDIO));
        PermissionRequestFragment fragment = (PermissionRequestFragment) fragments().get(0);

        // The answer covers only CAMERA, so Microphone, which got no result, is expected as
        // Unknown.
        fragment.onRequestPermissionsResult(asked.requestCode, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();

        assertArrayEquals(new PermissionStatus[]{PermissionStatus.Authorized, PermissionStatus.Unknown}, reported);
        assertTrue(fragments().isEmpty());
    }

    @Test
    public void requestRebuiltWithTheActivityEndsWithoutItsData() {
        request(false, Permission.Camera);

        // Recreating the activity rebuilds the fragment without its request data, and it is
        // expected to remove itself.
        activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(fragments().isEmpty());
    }

    @Test
    public void grantedPermissionAskedBeforeNeedsNoPurposeDialog() {
        askedBefore(CAMERA, false);
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        request(true, Permission.Camera, Permission.Microphone);

        // A granted permission with rationale false brings up no dialog. Both permissions, the
        // granted one included, still go to the system.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertArrayEquals(new String[]{CAMERA, RECORD_AUDIO}, shadowOf(activity).getNextStartedActivityForResult().intent.getStringArrayExtra(NAMES));
    }

    @Test
    public void answerWithAnotherRequestCodeReachesNoListenerButEndsTheRequest() {
        request(false, Permission.Camera);
        PermissionRequestFragment fragment = (PermissionRequestFragment) fragments().get(0);

        // 112 is assumed to differ from the kit's own request code. The answer must then reach no
        // listener, yet the fragment is still removed.
        fragment.onRequestPermissionsResult(112, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(reported);
        assertTrue(fragments().isEmpty());
    }

    @Test
    public void repeatedRequestShowsThePurposeAndOkAsksTheSystem() {
        askedBefore(CAMERA, true);
        request(true, Permission.Camera);
        // Nothing is sent to the system until the purpose dialog is confirmed.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        AlertDialog dialog = click(AlertDialog.BUTTON_POSITIVE);

        assertEquals(PURPOSE, shadowOf(dialog).getMessage().toString());
        assertEquals("Ok", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertArrayEquals(new String[]{CAMERA}, shadowOf(activity).getNextStartedActivityForResult().intent.getStringArrayExtra(NAMES));
    }

    @Test
    public void cancelReportsCurrentStatusesWithoutAskingTheSystem() {
        askedBefore(CAMERA, true);
        request(false, Permission.Camera);

        click(AlertDialog.BUTTON_NEGATIVE);

        // Denied because Camera was never granted in this test.
        assertArrayEquals(new PermissionStatus[]{PermissionStatus.Denied}, reported);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(fragments().isEmpty());
    }

    @Test
    public void backDismissalReportsLikeCancel() {
        askedBefore(CAMERA, true);
        request(false, Permission.Camera);

        // cancel() stands for dismissal with the back button.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();

        assertArrayEquals(new PermissionStatus[]{PermissionStatus.Denied}, reported);
        assertTrue(fragments().isEmpty());
    }

    @Test
    public void cancelWithoutListenerEndsTheRequest() {
        askedBefore(CAMERA, true);
        // A null listener must not stop the cleanup after Cancel.
        kit.request(new Permission[]{Permission.Camera}, PURPOSE, false, null);
        shadowOf(Looper.getMainLooper()).idle();

        click(AlertDialog.BUTTON_NEGATIVE);

        assertTrue(fragments().isEmpty());
    }

    @Test
    public void permanentlyDeniedPermissionOffersTheAppSettings() {
        askedBefore(CAMERA, true);
        askedBefore(RECORD_AUDIO, false);
        // Camera is granted but Microphone looks permanently denied. With showSettings true, that
        // one permission should switch the dialog to a Settings button.
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        request(true, Permission.Camera, Permission.Microphone);

        AlertDialog dialog = click(AlertDialog.BUTTON_POSITIVE);

        assertEquals("Settings", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Settings opens the app-details screen for this package, and the current statuses are
        // reported without asking the system.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        assertArrayEquals(new PermissionStatus[]{PermissionStatus.Authorized, PermissionStatus.Denied}, reported);
        assertTrue(fragments().isEmpty());
    }

    @Test
    public void permanentlyDeniedPermissionWithoutSettingsAllowedOffersOk() {
        // With showSettings false, the same permanently denied state offers Ok, and Ok still asks
        // the system.
        askedBefore(CAMERA, false);
        request(false, Permission.Camera);

        AlertDialog dialog = click(AlertDialog.BUTTON_POSITIVE);

        assertEquals("Ok", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertArrayEquals(new String[]{CAMERA}, shadowOf(activity).getNextStartedActivityForResult().intent.getStringArrayExtra(NAMES));
    }
}
