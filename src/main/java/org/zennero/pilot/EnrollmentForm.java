/*
 * Builds the enrollment screen on a Main page, in a basic form (display name, optional username,
 * invitation code) or an advanced one (local code or signed invitation, plus a friend request
 * button). start validates input, locks the controls and runs the identity call on a background
 * thread; results come back through the ui handler and apply only if generation still equals the
 * value captured at start. A 12-second timeout and close both raise generation, so a late result
 * is dropped. explain turns failures into messages.
 */
package org.zennero.pilot;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.text.InputFilter;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

final class EnrollmentForm {
	private final Main page;
	private final Handler ui;
	private final boolean advanced;
	private final EditText input, name;
	private final EditText username;
	private final Button join, friend;
	private final ProgressBar progress;
	/**
	 * Raised by start, the timeout and close; a background result runs only if it still equals the
	 * attempt number it captured.
	 */
	private int generation;
	private boolean busy;
	/**
	 * Bumping generation first makes a result that arrives after the timeout a no-op, and the
	 * fields keep their text for a retry.
	 */
	private final Runnable timeout = () -> {
		generation++;
		finishBusy();
		show("The connection timed out. Your information is still here. "
				+ "Check your connection and try again.");
	};

	EnrollmentForm(Main page, boolean advanced) {
		this.page = page;
		this.advanced = advanced;
		ui = page.ui;
		page.text(advanced ? "Use a local invitation, a signed invitation "
			+ "or a membership file."
			: "Choose a nickname to show friends. You can use a made-up name.", 16);
		name = advanced ? null : page.field("Your display name", false);
		if (name != null) {
			name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(48)});
			name.setText(page.settings.getString("profileName", ""));
		}
		username = advanced ? null : page.field(
				"Username (optional · one can be assigned)", false);
		input = page.field(advanced ? "Local code or signed invitation"
			: "Invitation code or link", false);
		input.setInputType(android.text.InputType.TYPE_CLASS_TEXT |
				android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
		input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2048)});
		input.setImeOptions(EditorInfo.IME_ACTION_GO);
		join = page.primary(advanced ? "Join District Signal"
				: "Create account and join", () -> start(false));
		progress = new ProgressBar(page);
		progress.setContentDescription("Enrollment in progress");
		progress.setVisibility(View.GONE);
		page.content.addView(progress);
		// Removing and re-adding the note moves it below the progress bar.
		page.content.removeView(page.note);
		page.content.addView(page.note);
		page.note.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
		friend = advanced ? page.button("Ask for a friend invitation",
				() -> start(true)) : null;
		input.setOnEditorActionListener((view, id, event) -> {
			if (id != EditorInfo.IME_ACTION_GO) return false;
			start(false);
			return true;
		});
	}

	void populate(String value) {
		input.setText(value);
		if (name != null) name.requestFocus();
		show("Invitation filled in. Choose your display name to join.");
	}

	String value() {
		String trimmed = input.getText().toString().trim();
		// A non-null result from the invitation link parser replaces the raw text; anything else
		// is used trimmed as typed.
		String invite = FriendInvites.fromLink(Uri.parse(trimmed));
		return invite != null ? invite : trimmed;
	}

	boolean active() { return busy; }

	private void show(String message) {
		page.say(message);
		page.note.post(() -> page.note.requestRectangleOnScreen(
				new Rect(0, 0, page.note.getWidth(), page.note.getHeight())));
	}

	void close() {
		generation++;
		ui.removeCallbacks(timeout);
	}

	private void finishBusy() {
		busy = false;
		join.setEnabled(true);
		if (friend != null) friend.setEnabled(true);
		if (name != null) name.setEnabled(true);
		input.setEnabled(true);
		join.setText(advanced ? "Join District Signal"
				: "Create account and join");
		progress.setVisibility(View.GONE);
	}

	/**
	 * Checks run in order: busy, empty code (skipped for a friend request), display name in basic
	 * mode, code format in basic mode, then username.
	 */
	private void start(boolean friendRequest) {
		if (busy) return;
		String value = value();
		InputMethodManager keyboard =
				(InputMethodManager)page.getSystemService(Context.INPUT_METHOD_SERVICE);
		keyboard.hideSoftInputFromWindow(input.getWindowToken(), 0);
		if (!friendRequest && value.isEmpty()) {
			show("Enter an invitation first.");
			return;
		}
		String profileName = name == null ? ""
				: name.getText().toString().trim();
		if (!advanced && profileName.isEmpty()) {
			name.requestFocus();
			show("Enter the name you want to use in District Signal.");
			return;
		}
		// Basic mode accepts only K- followed by 24 hex digits or six hyphen-joined groups of
		// four, case-insensitive; K-0123-4567-89ab-cdef-0123-4567 passes.
		if (!advanced && !value.matches(
				 "(?i)K-(?:[0-9a-f]{24}|(?:[0-9a-f]{4}-){5}[0-9a-f]{4})")) {
			show("Paste the invitation link or complete K- code from your friend.");
			return;
		}
		String requestedUsername = username == null ? ""
			: username.getText().toString().trim();
		// An optional @, a letter, then 2 to 23 letters, digits or underscores: abc passes, @ab
		// fails.
		if (!requestedUsername.isEmpty() && !requestedUsername.matches(
				"@?[a-zA-Z][a-zA-Z0-9_]{2,23}")) {
			show("Use 3–24 letters, digits or underscores for your username.");
			return;
		}
		busy = true;
		int attempt = ++generation;
		input.setEnabled(false); join.setEnabled(false);
		if (friend != null) friend.setEnabled(false);
		if (name != null) name.setEnabled(false);
		progress.setVisibility(View.VISIBLE);
		join.setText(friendRequest ? "Preparing request…" : "Joining…");
		show(friendRequest ? "Preparing your device request…"
				: value.startsWith("KIN1.") ? "Verifying signed invitation…" :
				value.regionMatches(true, 0, "K-", 0, 2)
				? "Contacting the enrollment server online…" :
				"Contacting the enrollment server on Wi-Fi…");
		// Runs if no result arrives within 12 seconds; each result path removes it first.
		ui.postDelayed(timeout, 12_000);
		new Thread(() -> {
			try {
				// A friend request ignores the code; KIN1. text is unpacked locally; anything else
				// goes to enroll, with no profile name in advanced mode.
				String result = friendRequest ? page.identity.friendRequest() :
						value.startsWith("KIN1.") ? page.identity.unpackInvitation(value) :
						page.identity.enroll(value, advanced ? null : profileName,
								requestedUsername);
				ui.post(() -> {
					if (attempt != generation) return;
					ui.removeCallbacks(timeout);
					finishBusy();
					if (friendRequest) {
						show("Send your device request privately to your inviter. " +
								"Paste their KIN1 reply here and tap Join District Signal.");
						// The request text goes to the system share chooser instead of being
						// installed.
						Intent share = new Intent(Intent.ACTION_SEND)
									.setType("text/plain")
									.putExtra(Intent.EXTRA_TEXT, result);
							page.startActivity(Intent.createChooser(share,
									"Send device request"));
					} else {
						try {
							// A KIN1. result is installed as a string; an enroll result is parsed
							// as JSON first.
							if (value.startsWith("KIN1.")) page.identity.install(result);
							else page.identity.install(new JSONObject(result));
							// Only basic mode saves the chosen name and marks privacy setup as
							// pending.
							if (!advanced)
								 page.settings.edit()
									 .putString("profileName", profileName)
									 .putBoolean("privacySetupPending", true).apply();
							if (advanced) page.diagnostics();
							else page.home();
							page.say("Joined District Signal successfully.");
						} catch (Exception installFailure) {
							show(explain(installFailure));
						}
					}
				});
			} catch (Exception failure) {
				ui.post(() -> {
					if (attempt != generation) return;
					ui.removeCallbacks(timeout);
					finishBusy();
					show(explain(failure));
				});
			}
		}, "Zennero-enrollment").start();
	}

	/**
	 * The specific certificate exceptions come before CertificateException, their superclass, or
	 * their messages would never show; SocketException already covers ConnectException and
	 * NoRouteToHostException.
	 */
	static String explain(Exception failure) {
		if (failure instanceof SocketTimeoutException ||
				failure instanceof ConnectException ||
				failure instanceof NoRouteToHostException ||
				failure instanceof SocketException)
			return "Could not reach District Signal. Check your connection and try again.";
		if (failure instanceof CertificateExpiredException)
			return "Membership or issuer certificate expired. " +
					"Check the phone clock and ask for a fresh invitation.";
		if (failure instanceof CertificateNotYetValidException)
			return "Certificate is not yet valid. Check the phone’s date and time.";
		if (failure instanceof SSLException)
			return "Could not verify the enrollment server. " +
					"Check the phone clock and use the inviter’s current APK.";
		if (failure instanceof CertificateException ||
				failure instanceof SignatureException)
			return "Invalid membership signature or certificate. Ask your inviter to resend the signed invitation.";
		// Other failures show their own message, or a generic line when it is null.
		return failure.getMessage() == null
				? "Enrollment failed. Retry or ask your inviter for a new invitation."
				: failure.getMessage();
	}
}
