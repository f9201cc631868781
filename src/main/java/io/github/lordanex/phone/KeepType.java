/*
 * The typing service that KeepShadow's update turns on. It is an accessibility service that acts
 * as the accessibility input method, so it writes into the focused field while the soft keyboard
 * is held back. KeepShadow talks to it only through the ordered broadcast KEEP_TYPE and reads the
 * reply's result data: no extras asks for "ready", text and was ask for the field to be written,
 * and done gives the keyboard back.
 */
package io.github.lordanex.phone;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.InputMethod;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.SurroundingText;

/** Writes a note's body into the focused field as the accessibility input method. */
public final class KeepType extends AccessibilityService {

  /** The broadcast that KeepShadow's typist sends, restricted to this package. */
  static final String ACTION = "io.github.lordanex.phone.KEEP_TYPE";
  /** How much text on each side of the cursor is asked for, enough for a whole note. */
  private static final int ALL = 100_000;

  /**
   * The keyboard's show mode before this service held it back, or -1 while it isn't held back.
   */
  private int modeWas = -1;
  /** Answers KEEP_TYPE; registered while the service is connected. */
  private BroadcastReceiver receiver;
  /**
   * Runs the receiver, so that it can wait for the field's text while the field's own thread
   * answers.
   */
  private HandlerThread thread;

  @Override
  protected void onServiceConnected() {
    // Become the accessibility input method, which hands this service the focused field.
    AccessibilityServiceInfo info = getServiceInfo();
    info.flags |= AccessibilityServiceInfo.FLAG_INPUT_METHOD_EDITOR;
    setServiceInfo(info);
    thread = new HandlerThread("keep-type");
    thread.start();
    receiver = new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        setResultData(answer(intent));
      }
    };
    // Exported, so that the shell's am broadcast reaches it.
    registerReceiver(receiver, new IntentFilter(ACTION), null, new Handler(thread.getLooper()),
        Context.RECEIVER_EXPORTED);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    if (receiver != null) unregisterReceiver(receiver);
    receiver = null;
    if (thread != null) thread.quitSafely();
    return super.onUnbind(intent);
  }

  /** Returns the reply that KeepShadow reads for one KEEP_TYPE broadcast. */
  String answer(Intent intent) {
    SoftKeyboardController keyboard = getSoftKeyboardController();
    if (intent.hasExtra("done")) {
      // Give the keyboard its show mode back.
      if (modeWas >= 0 && keyboard.setShowMode(modeWas)) modeWas = -1;
      return "done";
    }
    InputMethod im = getInputMethod();
    if (!intent.hasExtra("text")) {
      // Hold the soft keyboard back, once, remembering how it was.
      if (modeWas < 0) {
        int mode = keyboard.getShowMode();
        if (!keyboard.setShowMode(SHOW_MODE_HIDDEN)) return "the keyboard wasn't held back";
        modeWas = mode;
      }
      return im == null ? "no input method (flagInputMethodEditor)" : "ready";
    }
    InputMethod.AccessibilityInputConnection ic = im == null ? null : im.getCurrentInputConnection();
    // KeepShadow asks again while no field has started input.
    if (ic == null) return "no field yet";
    SurroundingText around = ic.getSurroundingText(ALL, ALL, 0);
    if (around == null) return "the field didn't answer";
    String now = around.getText().toString();
    // Only the text KeepShadow last read is replaced; anything else stays as it is.
    if (!now.equals(KeepShadow.text(intent.getStringExtra("was"))))
      return "another text is there: " + (now.length() > 40 ? now.substring(0, 40) : now);
    ic.setSelection(around.getOffset(), around.getOffset() + now.length());
    ic.commitText(KeepShadow.text(intent.getStringExtra("text")), 1, null);
    return "typed";
  }

  @Override
  public void onAccessibilityEvent(AccessibilityEvent event) {}

  @Override
  public void onInterrupt() {}
}
