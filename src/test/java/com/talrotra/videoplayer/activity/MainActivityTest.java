/*
 * Drives the whole app through Robolectric: each test builds MainActivity, creates files under the
 * emulated external storage, acts through the toolbar, drawer, list and dialogs, and checks
 * titles, menu items, the fab, rows, the player and started intents. The helpers share one
 * controller and activity, and most steps are followed by idle so posted work on the main looper
 * runs before the next assertion. startGranted stands for the user granting storage, which is what
 * lets the list load. exitStatus lets a test see the app ask to exit without ending the test JVM.
 */
package com.talrotra.videoplayer.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;
import com.talrotra.videoplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.security.Permission;

import fragment.VideoFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Replaced by every start(), so a test that starts twice checks only the newer activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private void start() {
        // setup runs the activity through create, start and resume, so it is on screen when this
        // returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Robolectric's paused main looper holds posted tasks until idle runs them.
        idle();
    }

    /** Starts the app, then grants the storage permission it asks for. */
    private void startGranted() {
        start();
        // Granted before the result is delivered, so any later permission check by the app sees
        // it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Request code 100 is the one the activity asks with, as the first test checks; 0 is
        // PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(100, new String[0], new int[]{0});
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File file(String path) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        // Parent folders are made first so paths such as "movies/Clip.MKV" work.
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    private View screen() {
        // The container holds the current screen's view, so list() and player() follow whichever
        // screen is shown.
        return activity.findViewById(R.id.container);
    }

    private ListView list() {
        return screen().findViewById(R.id.list);
    }

    private Toolbar toolbar() {
        return activity.findViewById(R.id.toolbar);
    }

    private boolean shows(int item) {
        return toolbar().getMenu().findItem(item).isVisible();
    }

    private boolean fabShown() {
        return activity.findViewById(R.id.fab).getVisibility() == View.VISIBLE;
    }

    private void drawer(int item) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    private void back() {
        // Back goes through onKeyDown, following the activity's own key handling.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** Checks that the list screen shows, with its title, fab and search. */
    private void assertList() {
        assertEquals("Video Player", toolbar().getTitle());
        assertTrue(fabShown() && shows(R.id.menu_search));
        // The fragment in the container must be the list itself, not only a screen with the same
        // title.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof VideoFragment);
    }

    private ShadowVideoView player() {
        return shadowOf((VideoView) screen().findViewById(R.id.video_view));
    }

    @Test
    public void startShowsListAndAsksForStorage() {
        start();
        assertEquals("Video Player", toolbar().getTitle());
        // The fab stays hidden until videos load, which needs the permission.
        assertFalse(fabShown());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof VideoFragment);
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Pausing and resuming before anything was played must pass without touching the player.
        controller.pause().resume();
    }

    @Test
    public void permissionAnswerLoadsOrToasts() throws Exception {
        file("a.mp4");
        startGranted();
        // One video file gives one row.
        assertEquals(1, list().getCount());
        start();
        // A second activity gets a denied answer, -1 being PERMISSION_DENIED, which it reports as
        // a toast.
        activity.onRequestPermissionsResult(100, new String[0], new int[]{-1});
        assertEquals("Read SdCard Denied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listSkipsHiddenAndReloadsOnFab() throws Exception {
        file(".hidden/secret.mp4");
        file("notes.txt");
        startGranted();
        // Both files are left out, the first by its dot folder and the second by its ending, so
        // the empty view shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_empty).getVisibility());
        file("movies/Clip.MKV");
        // The file made after loading appears only because the fab reloads; its uppercase ending
        // still counts as video.
        activity.findViewById(R.id.fab).performClick();
        assertEquals(1, list().getCount());
        assertEquals("Clip.MKV", list().getItemAtPosition(0));
    }

    @Test
    public void searchFiltersAndCollapseShowsAll() throws Exception {
        file("Holiday.mp4");
        file("work.avi");
        startGranted();
        toolbar().getMenu().findItem(R.id.menu_search).expandActionView();
        ((SearchView) toolbar().getMenu().findItem(R.id.menu_search).getActionView()).setQuery("HOLI", true);
        assertEquals(1, list().getCount());
        // Collapsing the search restores both rows.
        toolbar().collapseActionView();
        assertEquals(2, list().getCount());
    }

    @Test
    public void selectModeStartsSelectsAllAndLeavesOnBack() throws Exception {
        file("a.mp4");
        file("b.mp4");
        startGranted();
        // Called directly with a null row view; the listener uses only the position.
        list().getOnItemLongClickListener().onItemLongClick(list(), null, 0, 0);
        idle();
        assertTrue(shows(R.id.menu_select_all));
        assertFalse(fabShown());
        shadowOf(activity).clickMenuItem(R.id.menu_select_all);
        assertEquals(2, list().getCheckedItemCount());
        back();
        assertEquals(0, list().getCheckedItemCount());
        assertList();
        // This back only left select mode; back on the plain list opens the rate dialog, as
        // backOnListAsksToRateThenExits shows.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void tapPlaysAndActivityPausesAndResumes() throws Exception {
        File video = file("a.mp4");
        startGranted();
        // Tapping the only row plays its file by path.
        shadowOf(list()).performItemClick(0);
        assertEquals(video.getPath(), player().getVideoPath());
        // chosen is now set, so the activity's pause and resume reach the player.
        activity.pauseVideos();
        assertEquals(ShadowVideoView.PAUSE, player().getCurrentVideoState());
        activity.resumeVideos();
        assertEquals(ShadowVideoView.START, player().getCurrentVideoState());
    }

    @Test
    public void drawerScreensAndBackToList() {
        startGranted();
        drawer(R.id.nav_private);
        assertEquals("Private", toolbar().getTitle());
        assertTrue(shows(R.id.menu_delete) && shows(R.id.menu_scramble));
        drawer(R.id.nav_sdcard);
        assertEquals("SD card", toolbar().getTitle());
        assertFalse(fabShown() || shows(R.id.menu_search) || shows(R.id.menu_delete));
        // The phone item returns straight to the list screen.
        drawer(R.id.nav_android_phone);
        assertList();
        drawer(R.id.nav_stream);
        assertEquals("Stream", toolbar().getTitle());
        // Back from a drawer screen pops it and shows the list again.
        back();
        assertList();
    }

    @Test
    public void privateDeletesCheckedAndScrambleIsNotImplemented() throws Exception {
        File kept = file(".private/kept.mp4");
        File gone = file(".private/gone.mp4");
        startGranted();
        drawer(R.id.nav_private);
        assertEquals(2, list().getCount());
        // listFiles order is not fixed, so the row named gone.mp4 is found by its text.
        list().setItemChecked(list().getItemAtPosition(0).equals("gone.mp4") ? 0 : 1, true);
        shadowOf(activity).clickMenuItem(R.id.menu_delete);
        assertTrue(kept.exists() && !gone.exists());
        // After deletion the list is rebuilt from the folder, leaving one row.
        assertEquals(1, list().getCount());
        shadowOf(activity).clickMenuItem(R.id.menu_scramble);
        idle();
        TextView snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Not implemented yet", snackbar.getText().toString());
    }

    @Test
    public void sdCardOpensFoldersAndBackGoesUp() throws Exception {
        file("films/inner.mp4");
        startGranted();
        drawer(R.id.nav_sdcard);
        // The only entry is the films folder, so tapping row 0 opens it.
        shadowOf(list()).performItemClick(0);
        assertEquals("inner.mp4", list().getItemAtPosition(0));
        // The first back goes up to the root folder, the second leaves the SD card screen.
        back();
        assertEquals("films", list().getItemAtPosition(0));
        back();
        assertList();
    }

    @Test
    public void streamPlaysTypedAddress() {
        // Streaming needs no storage permission, so a plain start is enough.
        start();
        drawer(R.id.nav_stream);
        ((EditText) screen().findViewById(R.id.edit_url)).setText("http://localhost/live.m3u8");
        screen().findViewById(R.id.btn_play).performClick();
        assertEquals("http://localhost/live.m3u8", player().getVideoURIString());
        assertEquals(ShadowVideoView.START, player().getCurrentVideoState());
    }

    @Test
    public void shareStartsChooserWithStoreLink() {
        start();
        drawer(R.id.nav_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser carries the send intent as EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=com.talrotra.videoplayer"));
    }

    @Test
    public void rateOkStoresAndOpensStoreCloseDismisses() {
        start();
        drawer(R.id.nav_rate);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Close only dismisses the dialog.
        dialog.findViewById(R.id.btn_close).performClick();
        assertFalse(dialog.isShowing());
        drawer(R.id.nav_rate);
        // Confirm stores "on" under "clickscore", opens the store page and dismisses the dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        assertEquals("on", RateDialog.getPreferences(activity).getString("clickscore", null));
        assertEquals("market://details?id=com.talrotra.videoplayer", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void rateTextFallsBackFromCountryToLanguageToEnglish() {
        // Each case pairs resource qualifiers with the expected title; the Italian case expects
        // the default English text.
        String[][] cases = {{"zh-rCN", "给我们评分"}, {"zh-rTW", "給我們評分"}, {"it", "Rate Us"}};
        for (String[] locale : cases) {
            // Qualifiers are set before start so the new activity loads resources for that locale.
            RuntimeEnvironment.setQualifiers(locale[0]);
            start();
            drawer(R.id.nav_rate);
            TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title);
            assertEquals(locale[1], title.getText().toString());
        }
    }

    @Test
    public void backOnListAsksToRateThenExits() {
        start();
        // With no stored answer, back on the list opens the rate dialog.
        back();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Closing the dialog asks to exit with status 0.
        assertEquals(0, exitStatus(() -> dialog.findViewById(R.id.btn_close).performClick()));
        RateDialog.getPreferences(activity).edit().putString("clickscore", "on").commit();
        // reset forgets the earlier dialog, so the null check covers only the second back.
        ShadowDialog.reset();
        // With "clickscore" stored, back exits at once without a dialog.
        assertEquals(0, exitStatus(this::back));
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** Runs the action with System.exit refused: the status it asked for, or -1. */
    private static int exitStatus(Runnable action) {
        // An array so the anonymous class can write the status; -1 stays when exit was never
        // asked.
        final int[] status = {-1};
        System.setSecurityManager(new SecurityManager() {
            // Left empty so every other permission check passes, including removing this manager
            // in finally.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                // Throwing keeps System.exit from ending the JVM; the exception is caught below.
                throw new SecurityException();
            }
        });
        try {
            action.run();
        } catch (SecurityException expected) {
        } finally {
            // Removed in finally so later tests run without it.
            System.setSecurityManager(null);
        }
        return status[0];
    }

    @Test
    public void permissionCallbackFiresOnceForRequest2001() {
        start();
        final int[] calls = {0};
        // A granted call adds 1 and a denied one adds 100, so the total tells the calls apart.
        activity.setPermissionCallback(granted -> calls[0] += granted ? 1 : 100);
        activity.onActivityResult(2001, Activity.RESULT_CANCELED, null);
        activity.onActivityResult(2001, Activity.RESULT_OK, null);
        activity.onActivityResult(2001, Activity.RESULT_OK, null);
        // A total of 1 means one granted call and no denied one: any denied call would add 100, a
        // second granted call would give 2.
        assertEquals(1, calls[0]);
    }
}
