/*
 * Base activity for the app's screens, building a themed layout in code from colors and sizes in
 * the "theme.json" asset. onCreate loads preferences and tokens. page(title) then resolves the
 * theme and builds a top bar, a scrolling content column and a bottom navigation row. Helpers such
 * as text, field, button, toggle and option append controls to that column, so they work only
 * after page has run. Lifecycle hooks forward to AppLock, and activity results that arrive while
 * the lock is needed are parked in pendingResult until deliverPending runs them.
 */
package org.zennero.pilot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Scanner;
import java.util.function.Consumer;

import org.json.JSONObject;

abstract class Page extends Activity {
 SharedPreferences settings;
 JSONObject tokens;
 boolean light;
 /**
  * Color and size tokens stay zero until page fills them for the current theme.
  */
 int paper, card, raised, ink, muted, accent, onAccent, line;
 int radius, space, touch;
 LinearLayout content, nav, bar;
 TextView note;
 AppLock appLock;
 /**
  * Holds only the latest deferred result; a second one arriving before delivery replaces the
  * first.
  */
 Runnable pendingResult;
 boolean visible;

 @Override protected void onStart() { super.onStart(); visible = true; appLock.start(); }
 @Override protected void onResume() { super.onResume(); appLock.guard(); }
 @Override protected void onUserLeaveHint() { appLock.leave(); super.onUserLeaveHint(); }
 @Override protected void onStop() { visible = false; appLock.stop(); super.onStop(); }
 @Override protected void onDestroy() { appLock.destroy(); super.onDestroy(); }
 /**
  * The field is cleared before running so the result is delivered exactly once, even if the
  * callback re-enters.
  */
 void deliverPending() { if (pendingResult != null) { Runnable r = pendingResult; pendingResult = null; r.run(); } }
 abstract void activityResult(int requestCode, int resultCode, Intent data);

 /**
  * Final so subclasses receive results only through activityResult, deferred while AppLock reports
  * it is needed.
  */
 @Override protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
  super.onActivityResult(requestCode, resultCode, data);
  if (appLock.needed()) pendingResult = () -> activityResult(requestCode, resultCode, data);
  else activityResult(requestCode, resultCode, data);
 }

 /**
  * Preferences are read and the theme resolved before super.onCreate so setTheme takes effect
  * before any window content is created.
  */
 @Override protected void onCreate(Bundle state) {
  settings = getSharedPreferences("settings", MODE_PRIVATE);
  resolveTheme();
  setTheme(light ? android.R.style.Theme_Material_Light_NoActionBar : android.R.style.Theme_Material_NoActionBar);
  super.onCreate(state);
  appLock = new AppLock(this);
  // FLAG_SECURE keeps every screen out of screenshots and non-secure displays.
  getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
  // The "\\A" delimiter makes next return the whole asset as one token. A missing, empty or
  // invalid file ends in IllegalStateException.
  try (InputStream in = getAssets().open("theme.json");
   Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) { tokens = new JSONObject(scanner.next()); }
  catch (Exception e) { throw new IllegalStateException("Missing design tokens", e); }
 }

 String themeChoice() {
  // When "appearance" is unset, the older boolean "light" decides between Light and Dark.
  return settings.getString("appearance", settings.getBoolean("light", false) ? "Light" : "Dark");
 }

 void resolveTheme() {
  // && binds tighter than ||, so "Light" is always light, "System" follows the night-mode bit, and
  // any other value is dark.
  light = "Light".equals(themeChoice()) || "System".equals(themeChoice()) &&
   (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
    == Configuration.UI_MODE_NIGHT_NO;
 }

 /**
  * Converts density-independent pixels to pixels, e.g. 24 at density 2.75 gives round(66.0) = 66.
  */
 int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
 /**
  * A missing key yields an empty string, which parseColor rejects with an exception.
  */
 int color(JSONObject object, String key) { return Color.parseColor(object.optString(key)); }

 GradientDrawable shape(int fill, int cornerDp) {
  GradientDrawable drawable = new GradientDrawable();
  drawable.setColor(fill);
  drawable.setCornerRadius(dp(cornerDp));
  return drawable;
 }

 Drawable ripple(int fill, int cornerDp) {
  // The ripple uses the accent color with its alpha replaced by 0x33, e.g. 0xFF3366CC becomes
  // 0x333366CC. The opaque white mask keeps the ripple inside the rounded corners.
  return new RippleDrawable(ColorStateList.valueOf(accent & 0xffffff | 0x33000000), shape(fill, cornerDp), shape(Color.WHITE, cornerDp));
 }

 TextView label(String value, int sp, int color) {
  TextView view = new TextView(this);
  view.setText(value);
  view.setTextSize(sp);
  view.setTextColor(color);
  view.setGravity(Gravity.CENTER_VERTICAL);
  view.setIncludeFontPadding(false);
  return view;
 }

 void strong(TextView view) { view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); }

 LinearLayout column() {
  LinearLayout layout = new LinearLayout(this);
  layout.setOrientation(LinearLayout.VERTICAL);
  return layout;
 }

 LinearLayout row() { LinearLayout layout = new LinearLayout(this); layout.setGravity(Gravity.CENTER_VERTICAL); return layout; }

 void add(LinearLayout parent, View child, int topDp) {
  LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
  params.topMargin = dp(topDp);
  parent.addView(child, params);
 }

 void pad(View view, int horizontalDp, int verticalDp) { view.setPadding(dp(horizontalDp), dp(verticalDp), dp(horizontalDp), dp(verticalDp)); }

 void page(String title) {
  // The theme is resolved again so a page rebuilt after a system night-mode change picks up the
  // new colors.
  resolveTheme();
  JSONObject colors = tokens.optJSONObject(light ? "light" : "dark");
  paper = color(colors, "background"); card = color(colors, "surface"); raised = color(colors, "raised");
  ink = color(colors, "text"); muted = color(colors, "secondary"); accent = color(colors, "accent");
  onAccent = color(colors, "onAccent"); line = color(colors, "line"); radius = tokens.optInt("radius");
  space = tokens.optInt("space"); touch = tokens.optInt("touch");
  // A transparent status bar with LAYOUT_FULLSCREEN draws under the system bars. The insets
  // listener below pads the root so the bar and navigation stay clear of them.
  getWindow().setStatusBarColor(Color.TRANSPARENT);
  getWindow().setNavigationBarColor(paper);
  getWindow().getDecorView().setSystemUiVisibility((light ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0) | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
  LinearLayout root = column();
  root.setBackgroundColor(paper);
  root.setOnApplyWindowInsetsListener((view, insets) -> {
   view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
   // Insets are consumed so child views do not pad a second time.
   return insets.consumeSystemWindowInsets();
  });
  bar = row(); pad(bar, 20, 4); root.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52)));
  TextView brand = label("District Signal", 19, ink); strong(brand);
  // The drawable is looked up by name at runtime; if it is missing, the id is zero and getDrawable
  // fails.
  Drawable mark = getDrawable(getResources().getIdentifier("zennero", "drawable", getPackageName()));
  mark.setBounds(0, 0, dp(24), dp(24)); brand.setCompoundDrawables(mark, null, null, null); brand.setCompoundDrawablePadding(dp(8));
  bar.addView(brand, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
  ScrollView scroll = new ScrollView(this); scroll.setFillViewport(false); scroll.setClipToPadding(false);
  // A zero height with weight 1 lets the scroll area take all space between the top bar and the
  // navigation row.
  root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1)); content = column(); content.setPadding(dp(20), dp(4), dp(20), dp(24)); scroll.addView(content);
  // requestApplyInsets after setContentView makes sure the padding listener runs for the new root.
  nav = row(); nav.setBackgroundColor(card); root.addView(nav); setContentView(root); root.requestApplyInsets();
  // The heading and note are the first children of content, so the note sits under the title and
  // stays hidden until say shows it.
  TextView heading = text(title, 31); strong(heading); heading.setLetterSpacing(-.035f); heading.setAccessibilityHeading(true); note = text("", 15); note.setTextColor(accent); note.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); note.setVisibility(View.GONE);
 }

 TextView text(String value, int sp) {
  // Sizes up to 15 use the muted color and larger ones use ink, e.g. 31 gives ink and 15 gives
  // muted.
  TextView view = label(value, sp, sp <= 15 ? muted : ink); add(content, view, space); return view;
 }

 void say(String message) { note.setVisibility(View.VISIBLE); note.setText(message); }

 EditText field(String hint, boolean multiline) {
  EditText edit = new EditText(this); edit.setTextColor(ink); edit.setHintTextColor(muted); edit.setHint(hint);
  edit.setSingleLine(!multiline); edit.setTextSize(16); edit.setMinHeight(dp(touch));
  edit.setBackground(shape(card, 10)); pad(edit, 14, 12); edit.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
  add(content, edit, 8); return edit;
 }

 Button control(String value, Runnable action, boolean primary) {
  Button button = new Button(this); button.setText(value); button.setTextColor(primary ? onAccent : ink);
  button.setAllCaps(false); button.setTextSize(15); button.setLetterSpacing(0); button.setMinHeight(dp(touch));
  // Removing the state list animator drops the default button elevation.
  button.setStateListAnimator(null); button.setBackground(ripple(primary ? accent : card, 10)); button.setOnClickListener(v -> action.run()); return button;
 }

 Button button(String value, Runnable action) { Button button = control(value, action, false); add(content, button, 8); return button; }
 Button primary(String value, Runnable action) { Button button = control(value, action, true); add(content, button, 8); return button; }

 void navigation(String current, Consumer<String> go) {
  // Home and Profile always appear. Observations needs both "observations" and "nav.Observations"
  // true, and the other tabs need their "nav." key. For example, "observations" false hides the
  // tab whatever its nav key says.
  for (String item : new String[]{"Home", "Messages", "Create", "Observations", "Profile"}) {
   if (item.equals("Observations") && !settings.getBoolean("observations", true)) continue;
   if (item.equals("Home") || item.equals("Profile") || settings.getBoolean("nav." + item, true)) {
   boolean active = current.equals(item);
   TextView tab = label(item, 11, active ? accent : muted); tab.setGravity(Gravity.CENTER); tab.setMinHeight(dp(60));
   tab.setSelected(active); tab.setFocusable(true); pad(tab, 0, 6);
   Glyph glyph = new Glyph(item, active ? accent : muted); glyph.setBounds(0, 0, dp(22), dp(22));
   tab.setCompoundDrawables(null, glyph, null, null); tab.setCompoundDrawablePadding(dp(3));
   // Equal weights give every visible tab the same share of the row width.
   tab.setBackground(ripple(card, 8)); tab.setOnClickListener(v -> go.accept(item)); nav.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
  }} }
 void alert(String message) { new AlertDialog.Builder(this).setMessage(message).setPositiveButton("OK", null).show(); }
 /**
  * Falls back to the class simple name when the exception has no message.
  */
 String problem(Exception e) { return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage(); }
 /**
  * The button shows the stored value, e.g. title "Limit", value 64 and suffix " KiB" show "Limit ·
  * 64 KiB". The empty click action is replaced by a picker that saves the chosen value and
  * relabels the button.
  */
 void option(String title, String key, int[] values, int fallback, String suffix) {
  Button button = button(title + " · " + settings.getInt(key, fallback) + suffix, () -> {});
  String[] labels = new String[values.length]; for (int i = 0; i < values.length; i++) labels[i] = values[i] + suffix;
  button.setOnClickListener(v -> new AlertDialog.Builder(this).setTitle(title).setItems(labels, (d, which) -> { settings.edit().putInt(key, values[which]).apply(); button.setText(title + " · " + labels[which]); }).show());
 }

 void toggle(String value, String key, boolean fallback, Runnable action) {
  Switch control = new Switch(this); control.setText(value); control.setTextColor(ink); control.setMinHeight(dp(touch));
  control.setChecked(settings.getBoolean(key, fallback));
  control.setThumbTintList(new ColorStateList(new int[][]{
   new int[]{android.R.attr.state_checked}, new int[0]}, new int[]{accent, muted}));
  add(content, control, 4);
  // The listener is attached after setChecked, so showing the stored state neither saves it again
  // nor runs action.
  control.setOnCheckedChangeListener((view, checked) -> { settings.edit().putBoolean(key, checked).apply(); action.run(); });
 }
}
