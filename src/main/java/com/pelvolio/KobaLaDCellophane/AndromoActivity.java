/*
 * Base screen whose onCreate fixes the setup order for subclasses: the connection checker, then
 * the subclass's content layout, then its title, and the ad layout only when isAdSupported is
 * overridden to return true. onPostCreate runs after the subclass's own onCreate; it reads the
 * toolbar_theme style and passes that style's colour to applyToolbarColors.
 */
package com.pelvolio.KobaLaDCellophane;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: sets the content and the title, colours the controls after the
 * toolbar theme and shows the ad layout where ads are supported.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ConnectionChecker.init(getApplicationContext());
		setContentLayout();
		setTitle(getActivityTitle());
		if (isAdSupported()) {
			refreshAdLayout();
		}
	}

	/**
	 * The toolbar colours go on once the screen's own onCreate has laid out its views.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		int styleId = ThemeUtils.getThemeStyle(this, R.attr.toolbar_theme);
		// A theme with no toolbar_theme style resolves to 0, which becomes -1 so the screen keeps
		// its own toolbar colour; the second argument is always -1 here.
		applyToolbarColors(styleId != 0 ? ThemeUtils.getThemeColor(this, styleId) : -1, -1);
	}

	protected abstract void setContentLayout();

	protected abstract String getActivityTitle();

	public abstract String[] getActivityClasses();

	/**
	 * Colours the screen after the toolbar: bgColor is the toolbar's colour and themeColor the one
	 * drawn on it; -1 leaves either to the screen.
	 */
	protected void applyToolbarColors(int bgColor, int themeColor) {
	}

	protected boolean isAdSupported() {
		return false;
	}

	public void refreshAdLayout() {
	}

	protected boolean createCommonOptionsMenu(MenuInflater inflater, Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
}
