/*
 * Hosts the video list and the drawer-selected screens in one container, keeping the toolbar
 * title, options menu and floating button in step with whichever fragment is showing. The video
 * fragment is added as the base layer without a back-stack entry. Each drawer choice pops any
 * existing entry before pushing its own screen, and the back-key handler treats a count of zero as
 * the home list and one as another screen. The search view filters the video fragment, and options
 * items go to the video or private fragment. A back press that nothing else consumes goes through
 * the rate dialog before the process ends.
 */
package com.talrotra.videoplayer.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Process;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.umeng.analytics.MobclickAgent;
import com.talrotra.videoplayer.R;

import fragment.PrivateFragment;
import fragment.SdCardFragment;
import fragment.StreamFragment;
import fragment.VideoFragment;
import util.ActionHelper;
import util.PermissionCallback;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
	/**
	 * True while the search action view is expanded; the expand and collapse listeners set it so
	 * updateMenu knows to collapse the search first.
	 */
	private boolean searchActive;
	private Toolbar toolbar;
	private FloatingActionButton fab;
	/**
	 * Captured in onCreateOptionsMenu; it is null until then, so updateMenu does nothing before
	 * the menu exists.
	 */
	private Menu menu;
	/**
	 * The home list, kept for the activity's life; every method that forwards to it skips the call
	 * while it is null.
	 */
	private VideoFragment videoFragment;
	private FragmentManager fragmentManager;
	/**
	 * One-shot listener fired by onActivityResult for request code 2001 with RESULT_OK, then
	 * cleared.
	 */
	private PermissionCallback permissionCallback=null;

	public MainActivity() {
		searchActive = false;
	}
	/**
	 * Finishes the activity and then terminates the process outright instead of leaving it cached.
	 */
	private void exitApp() {
		finish();
		System.exit(0);
		Process.killProcess(Process.myPid());
	}

	/**
	 * 首次加载，初始化VideoFragment
	 */
	private void showVideoFragment() {
		// Created lazily on the first call and reused afterwards.
		if (videoFragment == null) {
			videoFragment = new VideoFragment();
		}
		// Added rather than replaced and kept off the back stack, so it is the base layer that
		// popping other screens reveals again.
		switchFragment(videoFragment, "VIDEO", false);
	}
	/**
	 * 加载视频
	 */
	private void loadVideos() {
		if (videoFragment != null) {
			videoFragment.loadVideos();
		}
	}

	/**
	 * 切换Fragment
	 * @param fragment  切换的Fragment
	 * @param tag	  Fragment标签
	 * @param addBack	是否加入回退栈
	 */
	private void switchFragment(Fragment fragment, String tag, boolean addBack)  {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		// Back-stacked screens replace the container content, so popping one restores the video
		// fragment; the other path adds on top instead.
		if (addBack) {
			transaction.replace(R.id.container, fragment, tag);
			transaction.addToBackStack(tag);
		}else{
			transaction.add(R.id.container, fragment, tag);
		}

		// The title is chosen by tag; any other tag, such as VIDEO, shows the app name.
		if (tag.equals("PRIVATE")) {
			toolbar.setTitle(R.string.nav_private);
		} else if (tag.equals("STREAM")) {
			toolbar.setTitle(R.string.nav_stream);
		} else if (tag.equals("SDCARD")) {
			toolbar.setTitle(R.string.nav_sdcard);
		} else {
			toolbar.setTitle(R.string.app_name);
		}
		transaction.commit();
	}

	private void confirmExit() {
		exitApp();
	}

	private void filterVideos(String query) {
		if (videoFragment != null) {
			videoFragment.filter(query);
		}
	}
	public void pauseVideos() {
		if (videoFragment != null) {
			videoFragment.pauseVideos();
		}
	}
	public void resumeVideos() {
		if (videoFragment != null) {
			videoFragment.resumeVideos();
		}
	}

	//请求码2001成功返回后回调
	public void setPermissionCallback(PermissionCallback cb){
		permissionCallback = cb;
	}

	/**
	 * 更新Menu,切换Fragment时调用
	 * @param menuIndex  菜单索引，0全部隐藏，1搜索，2全选，3删除与Scramble。
	 * @param initMenu 是否启用工具栏菜单
	 */
	public void updateMenu(int menuIndex, boolean initMenu) {
		// Collapse an open search first; the collapse listener then clears the filter with an
		// empty query.
		if(searchActive){
			toolbar.collapseActionView();
		}
		if (menu != null) {
			// Every item is hidden first, so each call starts from a blank menu and only the items
			// for menuIndex come back; with initMenu false, or an index outside 0 to 3, all stay
			// hidden.
			menu.findItem(R.id.menu_search).setVisible(false);
			menu.findItem(R.id.menu_delete).setVisible(false);
			menu.findItem(R.id.menu_select_all).setVisible(false);
			menu.findItem(R.id.menu_scramble).setVisible(false);

			if (!initMenu) {
				return;
			}

			switch (menuIndex) {
				case 0:
					break;
				case 1:
					menu.findItem(R.id.menu_search).setVisible(true);
					break;
				case 2:
					menu.findItem(R.id.menu_select_all).setVisible(true);
					break;
				case 3:
					menu.findItem(R.id.menu_delete).setVisible(true);
					menu.findItem(R.id.menu_scramble).setVisible(true);
					break;
			}
		}
	}

	/**
	 * fab是否可显示
	 */
	public void setFabVisible(boolean showing) {
		if (videoFragment != null) {
			if (showing) {
				// Showing needs the button hidden, the video list out of select mode and no other
				// screen on the back stack; hiding only needs it shown.
				if ((!fab.isShown()) && (!videoFragment.isSelectMode()) && (fragmentManager.getBackStackEntryCount()==0)) {
					fab.show();
				}
			} else if (fab.isShown()) {
				fab.hide();
			}
		}
	}

	/**
	 * 侧边栏Menu点击事件
	 */
	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.nav_android_phone:
				// Pop the current drawer screen, if any, so the new one replaces it rather than
				// stacking on it; for the phone item this alone returns to the video list.
				if(fragmentManager.getBackStackEntryCount()>0) {
					fragmentManager.popBackStack();
				}
				fab.show();
				toolbar.setTitle(R.string.app_name);
				updateMenu(0, true);
				break;
			case R.id.nav_private:
				if(fragmentManager.getBackStackEntryCount()>0) {
					fragmentManager.popBackStack();
				}
				switchFragment(new PrivateFragment(), "PRIVATE", true);
				fab.hide();
				updateMenu(3, true);
				break;
			case R.id.nav_sdcard:
				if(fragmentManager.getBackStackEntryCount()>0) {
					fragmentManager.popBackStack();
				}
				switchFragment(new SdCardFragment(), "SDCARD", true);
				fab.hide();
				updateMenu(0, true);
				break;
			case R.id.nav_stream:
				if(fragmentManager.getBackStackEntryCount()>0) {
					fragmentManager.popBackStack();
				}
				switchFragment(new StreamFragment(), "STREAM", true);
				fab.hide();
				updateMenu(0, true);
				break;
			case R.id.nav_share:
				ActionHelper.shareApp(this);
				break;
			case R.id.nav_rate:
				RateDialog.show(this, null);
				break;
		}
		((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,@Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful results are routed, so a cancelled 2001 request leaves the callback
		// registered.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 2001:
					if(permissionCallback!=null){
						permissionCallback.onResult(true);
						permissionCallback=null;
					}
					break;
				default:
					break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Set a Toolbar to replace the ActionBar.
		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// switchFragment sets titles on the Toolbar directly, so the action bar's own title is
		// turned off.
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		fab = findViewById(R.id.fab);

		// Hidden at start; it is shown later through setFabVisible or a return to the video list.
		fab.hide();
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the button reloads the video list.
				loadVideos();
			}
		});

		DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawerLayout.setDrawerListener(toggle);
		// Matches the toggle icon to the drawer's current open or closed state.
		toggle.syncState();

		NavigationView view = findViewById(R.id.nav_view);
		view.setNavigationItemSelectedListener(this);
		// Runs before fragmentManager is assigned, and switchFragment uses
		// getSupportFragmentManager itself, so it does not depend on that field.
		showVideoFragment();

		fragmentManager = getSupportFragmentManager();
		// Request code 100 is answered in onRequestPermissionsResult, which loads videos once granted.
		if ((ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		getMenuInflater().inflate(R.menu.menu_main, menu);

		// Starts with every item hidden; later updateMenu calls reveal the items a screen needs.
		updateMenu(0, true);

		MenuItem menuItem = menu.findItem(R.id.menu_search);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuItem);
		if (searchView != null) {
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				public boolean onQueryTextSubmit(String query) {
					filterVideos(query);
					// Returning false leaves SearchView's default submit handling in place.
					return false;
				}

				public boolean onQueryTextChange(String newText) {
					// Typing alone does not filter; only a submitted query does.
					return false;
				}
			});
			MenuItemCompat.setOnActionExpandListener(menuItem, new MenuItemCompat.OnActionExpandListener() {
				public boolean onMenuItemActionCollapse(MenuItem item) {
					searchActive = false;
					// Collapsing clears the filter so the full list returns.
					filterVideos("");
					return true;
				}

				public boolean onMenuItemActionExpand(MenuItem item) {
					searchActive = true;
					return true;
				}
			});
		}

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode ==  KeyEvent.KEYCODE_BACK) {
			DrawerLayout drawer =  findViewById(R.id.drawer_layout);
			if (drawer.isDrawerOpen(GravityCompat.START)) {

				drawer.closeDrawer(GravityCompat.START);
			} else {
				// With no back-stack entry the video list gets first chance to consume the press.
				if (getSupportFragmentManager().getBackStackEntryCount() ==  0 ) {
					if (videoFragment != null && videoFragment.handleBack()) {
						return true;
					}
				}else if(fragmentManager.getBackStackEntryCount() ==  1){
					// With one entry the SD card screen may consume the press; otherwise the entry
					// is popped and the home title, button and menu are restored.
					if(fragmentManager.findFragmentByTag("SDCARD")!=null && ((SdCardFragment)fragmentManager.findFragmentByTag("SDCARD")).handleBack()){
						return true;
					}else{
						fragmentManager.popBackStack();
						toolbar.setTitle(R.string.app_name);
						fab.show();
						updateMenu(0, true);
						return true;
					}
				}
				// Reached when the video list did not consume the press at zero entries, or when
				// two or more entries exist; the app exits only if already rated or the dialog is
				// closed, while confirming leaves it running.
				RateDialog.showOnExit(this, new RateDialog.RateCallback() {
					@Override
					public void onAlreadyRated() {
						confirmExit();
					}
					@Override
					public void onClosed() {
						confirmExit();
					}
					@Override
					public void onConfirmed() {
					}
				});
			}
			// Back is always consumed here, so the default finish never runs.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			case R.id.menu_delete:
				// Delete acts only when the private screen is attached.
				if (fragmentManager.findFragmentByTag("PRIVATE") != null) {
					((PrivateFragment)fragmentManager.findFragmentByTag("PRIVATE")).deleteSelected();
				}
				break;
			case R.id.menu_scramble:
				Snackbar.make(fab, R.string.label_not_impl, Snackbar.LENGTH_LONG)
						.setAction("Action", null)
						.show();
				break;
			case R.id.menu_select_all:
				if (videoFragment != null) {
					videoFragment.selectAll();
				}
				break;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	public void onPause() {
		super.onPause();
		// Reports the pause to MobclickAgent, matching the onResume call below.
		MobclickAgent.onPause(this);
	}

	/**
	 * 权限申请回调
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {

		switch (requestCode) {
			// Check if permission is granted
			case 100: {
				// Permission was granted
				if ((grantResults != null)
						&& (grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					loadVideos();
				} else {
					// Permission was denied
					Toast.makeText(this,
							"Read SdCard Denied",
							Toast.LENGTH_SHORT).show();
					return;
				}
			}
			break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Videos resume each time the activity returns to the foreground.
		resumeVideos();
	}
}
