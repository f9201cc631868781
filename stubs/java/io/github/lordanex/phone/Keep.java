/*
 * Stand-in for Keep (com.google.android.keep) on the stand-in phone: its share screen and its note
 * screen, on the display that am start names. Notes are plain files, <id>.properties holding
 * title, body and account, in the folder that the setting KEEP_NOTES names (target/keep-notes by
 * default); the setting KEEP_ON_PHONE shows a Keep window on the phone's own screen (display 0).
 */
package io.github.lordanex.phone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class Keep extends Activity {

  static final String PACKAGE = "com.google.android.keep";
  /** Where am start's VIEW of a note points. */
  private static final String NOTE = "https://keep.google.com/#NOTE/";
  /** The Keep screen on each display. */
  static final SparseArray<ActivityController<Keep>> screens = new SparseArray<>();

  /** The note this screen shows; null on the share screen. */
  private String id;
  private EditText title;
  EditText body;

  /** Opens the share screen or a note on this display, as am start does; prints am's answer. */
  static String start(Intent intent, int display) throws Exception {
    String says = "Starting: " + intent + "\n";
    boolean share = Intent.ACTION_SEND.equals(intent.getAction()) && intent.getComponent() != null
        && intent.getComponent().getClassName().endsWith(".activities.ShareReceiverActivity");
    String data = intent.getDataString();
    boolean view = data != null && data.startsWith(NOTE);
    if (!share && !view && !PACKAGE.equals(intent.getPackage()))
      return says + "Error: Activity not started, unable to resolve " + intent + "\n";
    // A new task clears what Keep showed on that display.
    close(display, false);
    // An unknown note opens nothing.
    if (view && !note(data.substring(NOTE.length())).exists()) return says;
    ActivityController<Keep> screen = Robolectric.buildActivity(Keep.class, intent).setup();
    // Shown on its display, as the window manager tells a window that comes up, and read as Keep's.
    View decor = screen.get().getWindow().getDecorView();
    decor.getViewRootImpl().dispatchAppVisibility(true);
    decor.setAccessibilityDelegate(new View.AccessibilityDelegate() {
      @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        info.setPackageName(PACKAGE);
      }
    });
    screens.put(display, screen);
    return says;
  }

  /** input -d D keyevent K and input -d D tap X Y on that display's screen. */
  static String input(String[] c, int display) throws Exception {
    ActivityController<Keep> screen = screens.get(display);
    int at = java.util.Arrays.asList(c).indexOf("keyevent");
    if (screen == null) return "";
    if (at > 0 && Integer.parseInt(c[at + 1]) == KeyEvent.KEYCODE_BACK) {
      close(display, true);
    } else if (at > 0) {
      int code = Integer.parseInt(c[at + 1]);
      screen.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
      screen.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    } else {
      int tap = java.util.Arrays.asList(c).indexOf("tap");
      float x = Float.parseFloat(c[tap + 1]), y = Float.parseFloat(c[tap + 2]);
      long now = SystemClock.uptimeMillis();
      View root = screen.get().getWindow().getDecorView();
      root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
      root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
    return "";
  }

  /** Closes the screen on this display; a note keeps its body field's text when kept is true. */
  private static void close(int display, boolean kept) throws Exception {
    ActivityController<Keep> screen = screens.get(display);
    if (screen == null) return;
    screens.remove(display);
    Keep keep = screen.get();
    if (kept && keep.id != null) {
      Properties note = load(keep.id);
      note.setProperty("body", keep.body.getText().toString());
      save(keep.id, note);
    }
    screen.pause().stop().destroy();
  }

  /** Each display's Keep window, whose nodes are read from the views themselves. */
  static SparseArray<List<AccessibilityWindowInfo>> windows() {
    SparseArray<List<AccessibilityWindowInfo>> out = new SparseArray<>();
    for (int i = 0; i < screens.size(); i++) {
      View decor = screens.valueAt(i).get().getWindow().getDecorView();
      AccessibilityWindowInfo window = AccessibilityWindowInfo.obtain();
      window.setConnectionId(decor.getViewRootImpl().getDirectAccessibilityConnectionId());
      window.setId(decor.getAccessibilityWindowId());
      window.setDisplayId(screens.keyAt(i));
      List<AccessibilityWindowInfo> list = new ArrayList<>();
      list.add(window);
      out.put(screens.keyAt(i), list);
    }
    return out;
  }

  @Override
  public String getPackageName() {
    return PACKAGE;
  }

  @Override
  protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    Intent intent = getIntent();
    LinearLayout page = new LinearLayout(this);
    page.setOrientation(LinearLayout.VERTICAL);
    if (Intent.ACTION_SEND.equals(intent.getAction())) {
      // The share screen: title, body and a Save text inside a clickable button.
      page.addView(label(intent.getStringExtra(Intent.EXTRA_SUBJECT)));
      page.addView(label(intent.getStringExtra(Intent.EXTRA_TEXT)));
      FrameLayout save = new FrameLayout(this);
      save.addView(label("Save"));
      save.setOnClickListener(v -> store(intent));
      page.addView(save);
    } else {
      // The note screen: the title field and a taller body field.
      String data = intent.getDataString();
      id = data == null ? "" : data.substring(NOTE.length());
      Properties note = data == null ? new Properties() : load(id);
      title = new EditText(this);
      title.setText(note.getProperty("title", ""));
      body = new EditText(this);
      body.setHint("Note");
      body.setMinLines(8);
      body.setText(note.getProperty("body", ""));
      body.setOnFocusChangeListener((v, has) -> {
        try { if (has) Phone.startInput(body); } catch (Exception e) { throw new RuntimeException(e); }
      });
      page.addView(title);
      page.addView(body);
    }
    setContentView(page);
  }

  private TextView label(String text) {
    TextView view = new TextView(this);
    view.setText(text);
    return view;
  }

  /** Save on the share screen: a new note, with the account when one came; then it closes. */
  private void store(Intent intent) {
    Properties note = new Properties();
    note.setProperty("title", String.valueOf(intent.getStringExtra(Intent.EXTRA_SUBJECT)));
    note.setProperty("body", String.valueOf(intent.getStringExtra(Intent.EXTRA_TEXT)));
    if (intent.hasExtra("authAccount")) note.setProperty("account", intent.getStringExtra("authAccount"));
    try {
      save(Long.toString(System.currentTimeMillis(), 36), note);
      for (int i = 0; i < screens.size(); i++)
        if (screens.valueAt(i).get() == this) close(screens.keyAt(i), false);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  static File note(String id) {
    String dir = System.getenv("KEEP_NOTES");
    return new File(dir == null ? "target/keep-notes" : dir, id + ".properties");
  }

  private static Properties load(String id) {
    Properties note = new Properties();
    try (Reader in = new FileReader(note(id))) {
      note.load(in);
    } catch (Exception e) {
      // An unknown note is an empty one.
    }
    return note;
  }

  private static void save(String id, Properties note) throws Exception {
    note(id).getParentFile().mkdirs();
    try (Writer out = new FileWriter(note(id))) {
      note.store(out, null);
    }
  }
}
