/*
 * Creates, diagnoses or rewrites a Keep note from a command-line process, running Keep on a
 * private virtual display while an automation connection reads that display's accessibility nodes.
 * main calls run, which builds the display and connection, refuses to act while Keep has a window
 * on another display, and then takes one of three paths: create (share intent plus a Save click),
 * dump (diagnostic listing) or update. Update opens the note by id, finds the body field, and
 * tries each write method in turn, reopening the note after each one to confirm the text stayed.
 * The static fields ui, display, servicesWere and keyboardModeWas are shared state across these
 * helpers. run's finally block restores changed settings and releases the display and connection.
 */
package io.github.lordanex.phone;

import android.app.UiAutomation;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.util.Base64;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates, dumps or updates a Keep note on a hidden virtual display, so the phone's own
 * screen stays free the whole time.
 */
public final class KeepShadow {

  /**
   * Package name matched against window roots in keepInUse and used as the target of the am start
   * commands.
   */
  private static final String KEEP = "com.google.android.keep";
  /**
   * Returned as-is by run and open whenever keepInUse reports Keep on another display.
   */
  private static final String BUSY = "ERR Keep is open on the phone's screen; this note waits until it isn't";
  /** The typing service's component, and the setting that enables it. */
  private static final String TYPIST =
      "io.github.lordanex.phone/io.github.lordanex.phone.KeepType";
  /**
   * Secure setting holding a colon-separated list of enabled accessibility service components.
   */
  private static final String SERVICES = "enabled_accessibility_services";

  /**
   * Set once in run and then read by keepInUse and nodes; it stays null if run fails before the
   * connection is built.
   */
  private static UiAutomation ui;
  /**
   * Id of the hidden display, or -1 until run creates it; every input, am start and node lookup
   * targets this id.
   */
  private static int display = -1;
  /**
   * Holds the enabled-services list as it was before typing(true); non-null also means the typing
   * service was switched on by this process and still needs turning off.
   */
  private static String servicesWere;   // null = not ours to give back

  /**
   * Prints exactly one result line, starting with "OK" or "ERR", and always exits with status 0,
   * so callers must read the text to learn the outcome.
   */
  public static void main(String[] args) {
    String result;
    try {
      result = run(args);
    } catch (Throwable t) {
      // Reflection wraps failures in another exception, so the cause is reported when one exists,
      // along with its top stack frame or "?".
      Throwable c = t.getCause() != null ? t.getCause() : t;
      result = "ERR " + c + " at " + (c.getStackTrace().length > 0 ? c.getStackTrace()[0] : "?");
    }
    System.out.println(result);
    System.out.flush();
    // Ends the process even though the automation HandlerThread's looper is still running.
    System.exit(0);
  }

  /**
   * Decodes URL-safe base64 without line breaks into UTF-8 text; b64 uses the same flags in the
   * other direction.
   */
  static String text(String b64) {
    return new String(Base64.decode(b64, Base64.NO_WRAP | Base64.URL_SAFE), StandardCharsets.UTF_8);
  }

  /**
   * Runs a command with stderr merged into stdout and returns all of that text; the exit code is
   * ignored, so callers look for "Error" or "Exception" in the output.
   */
  private static String sh(String... cmd) throws Exception {
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    InputStream in = p.getInputStream();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    int n;
    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    // Output is read to end-of-stream before waiting, so a child that writes a lot cannot block on
    // a full pipe.
    p.waitFor();
    return out.toString("UTF-8");
  }

  /**
   * Returns the single result line that main prints; every path after the display exists goes
   * through the finally block.
   */
  private static String run(String[] args) throws Exception {
    boolean create = args.length > 0 && "create".equals(args[0]);
    boolean dump = args.length > 0 && "dump".equals(args[0]);
    // Example: ["create", t, b] passes this check, and so does ["update", id, t]; any first word
    // other than create or dump takes the update path.
    if (args.length < 3) return "ERR usage";
    // "create <title> <body> [account]"; otherwise "<command> <note id> <title> [body]".
    // Title, body and account come in base64.
    String title = text(create ? args[1] : args[2]);
    // Dump never writes, so its body is empty; an update without a fourth argument treats the
    // target body as empty.
    String body = dump ? "" : (create ? text(args[2]) : (args.length > 3 ? text(args[3]) : ""));
    // The account only applies to create, where it is the optional fourth argument.
    String account = create && args.length > 3 ? text(args[3]) : "";

    // Keep opens on a display of its own, so it never has to be on the phone's screen.
    android.os.Looper.prepareMainLooper();
    // systemMain and getSystemContext supply a system Context to a process that has no
    // application.
    Class<?> atClass = Class.forName("android.app.ActivityThread");
    Object at = atClass.getMethod("systemMain").invoke(null);
    Context sys = (Context) atClass.getMethod("getSystemContext").invoke(at);
    // The context claims root's or shell's package, whichever this process runs as.
    final String who = android.os.Process.myUid() == 0 ? "root" : "com.android.shell";
    // Calls that check the caller's package see the name that matches this process's uid.
    Context ctx = new ContextWrapper(sys) {
      public String getPackageName() { return who; }
      public String getOpPackageName() { return who; }
      public Context getApplicationContext() { return this; }
    };
    // The virtual display renders into this reader's surface; its size and the display's size must
    // match.
    ImageReader reader = ImageReader.newInstance(1080, 2340, PixelFormat.RGBA_8888, 2);
    // DisplayManager is built directly on the wrapped context rather than fetched as a system
    // service.
    DisplayManager dm = DisplayManager.class
        .getDeclaredConstructor(Context.class).newInstance(ctx);
    // Which flags this build accepts changes with the release, so try the rich set
    // first and fall back to the plain one.
    VirtualDisplay vd;
    try {
      vd = dm.createVirtualDisplay("phone-keep", 1080, 2340, 420, reader.getSurface(),
          23881);
    } catch (Throwable t) {
      vd = dm.createVirtualDisplay("phone-keep", 1080, 2340, 420, reader.getSurface(),
          5449);
    }
    // Stored in the static field so keepInUse, nodes, back, open and write all target this
    // display.
    display = vd.getDisplay().getDisplayId();

    // Keep the keyboard of this display on it (policy 0 = local), through the platform
    // call and through the shell command; either may be missing on a build.
    try {
      Class<?> wmgClass = Class.forName("android.view.WindowManagerGlobal");
      Object wm = wmgClass.getMethod("getWindowManagerService").invoke(null);
      wm.getClass().getMethod("setDisplayImePolicy", int.class, int.class)
          .invoke(wm, display, 0);
    } catch (Throwable ignored) {
      // Not available on this build.
    }
    // The shell route is tried even when the reflective call succeeded; its output is ignored.
    try { sh("wm", "set-display-ime-policy", "-d", String.valueOf(display), "LOCAL"); }
    catch (Throwable ignored) {}

    try {
      // An automation connection to read the hidden screen's windows.
      // FLAG_DONT_SUPPRESS_ACCESSIBILITY_SERVICES keeps the other accessibility services running;
      // older builds only have connect().
      HandlerThread thread = new HandlerThread("phone-keep-ui");
      // The UiAutomation gets this thread's looper because the prepared main looper is never run.
      thread.start();
      Class<?> iuac = Class.forName("android.app.IUiAutomationConnection");
      Object conn = Class.forName("android.app.UiAutomationConnection")
          .getDeclaredConstructor().newInstance();
      java.lang.reflect.Constructor<UiAutomation> uc = UiAutomation.class
          .getDeclaredConstructor(android.os.Looper.class, iuac);
      uc.setAccessible(true);
      // The constructor is not public, hence setAccessible and reflection.
      ui = uc.newInstance(thread.getLooper(), conn);
      try { UiAutomation.class.getMethod("connect", int.class)
          .invoke(ui, UiAutomation.FLAG_DONT_SUPPRESS_ACCESSIBILITY_SERVICES); }
      catch (NoSuchMethodException e) { UiAutomation.class.getMethod("connect").invoke(ui); }

      // Include unimportant views and the windows of every display.
      android.accessibilityservice.AccessibilityServiceInfo asi = ui.getServiceInfo();
      asi.flags |= android.accessibilityservice.AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS
          | android.accessibilityservice.AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
      ui.setServiceInfo(asi);

      // If Keep is already open on the phone's own screen, the note waits. Windows on
      // the hidden display don't count.
      if (keepInUse()) return BUSY;

      // Create path: nothing is reopened or read back, and "OK created" only means Save was
      // clicked or tapped.
      if (create) {
        // Create through Keep's own share flow. Flags: NEW_TASK | MULTIPLE_TASK | CLEAR_TASK.
        ArrayList<String> cmd = new ArrayList<>(java.util.Arrays.asList(
            "am", "start", "--display", String.valueOf(display), "-f", "0x18008000"));
        cmd.addAll(java.util.Arrays.asList("-a", "android.intent.action.SEND",
            "-t", "text/plain",
            "-n", KEEP + "/.activities.ShareReceiverActivity",
            "--es", "android.intent.extra.SUBJECT", title,
            "--es", "android.intent.extra.TEXT", body));
        // Account extras are added only when an account was given; otherwise Keep picks its own.
        if (account.length() > 0)
          cmd.addAll(java.util.Arrays.asList("--es", "authAccount", account,
              "--es", "accountType", "com.google"));
        String start = sh(cmd.toArray(new String[0]));
        // am start output is text, so failure is detected by searching it for error words.
        if (start.contains("Error") || start.contains("Exception"))
          return "ERR start: " + start.replace('\n', ' ');

        // The share opens a screen with a Save button: click it, or tap it when the
        // click is refused.
        AccessibilityNodeInfo save = null;
        // Polls up to 20 times at 300 ms intervals, about 6 s, matching trimmed text "Save"
        // case-insensitively.
        for (int i = 0; i < 20 && save == null; i++) {
          Thread.sleep(300);
          for (AccessibilityNodeInfo n : nodes())
            if (n.getText() != null && "Save".equalsIgnoreCase(n.getText().toString().trim())) {
              save = n;
              break;
            }
        }
        if (save == null)
          return "ERR no Save button on the hidden screen (" + nodes().size() + " items there)";
        AccessibilityNodeInfo t = save;
        // Climbs at most four ancestors to reach a clickable node; if none is clickable, t ends on
        // whatever node the climb stopped at.
        for (int up = 0; up < 4 && t != null && !t.isClickable(); up++) t = t.getParent();
        // When the climb ran off the top (t null), the Save node itself is clicked; a refused
        // click falls back to a tap at its centre on the hidden display.
        if (!(t == null ? save : t).performAction(AccessibilityNodeInfo.ACTION_CLICK)) {
          Rect r = new Rect(); save.getBoundsInScreen(r);
          sh("input", "-d", String.valueOf(display), "tap",
              String.valueOf(r.centerX()), String.valueOf(r.centerY()));
        }
        // Waits 1.5 s so the save can finish before the finally block releases the display.
        Thread.sleep(1500);
        return "OK created";
      }

      // Opening is shared by dump and update; it returns null on success and an ERR string
      // otherwise.
      String err = open(args[1]);
      if (err != null) return err;

      // The find call only waits for the note to load; its result is discarded.
      if ("dump".equals(args[0])) {
        // Lists the window manager's ime methods, what "wm help" says about ime, and the
        // items on the hidden screen.
        find(title);
        StringBuilder sb = new StringBuilder("OK dump");
        try {
          Object wm = Class.forName("android.view.WindowManagerGlobal")
              .getMethod("getWindowManagerService").invoke(null);
          for (java.lang.reflect.Method m : wm.getClass().getMethods())
            if (m.getName().contains("Ime")) sb.append("\nwm method: ").append(m.toString()
                .replace("android.view.IWindowManager$Stub$Proxy.", ""));
        } catch (Throwable t) { sb.append("\nwm methods: ").append(t); }
        // Only lines of "wm help" that mention ime, in any case, are kept.
        for (String ln : sh("wm", "help").split("\n"))
          if (ln.toLowerCase().contains("ime")) sb.append("\nwm help: ").append(ln.trim());
        // count++ > 120 breaks on the 122nd node, so at most 121 nodes are listed, each text cut
        // to 30 characters.
        int count = 0;
        for (AccessibilityNodeInfo n : nodes()) {
          if (count++ > 120) break;
          String t = n.getText() == null ? "" : n.getText().toString().replace('\n', ' ');
          if (t.length() > 30) t = t.substring(0, 30);
          Rect r = new Rect(); n.getBoundsInScreen(r);
          sb.append("\n").append(n.getClassName()).append(" | ")
            .append(n.getViewIdResourceName()).append(" | edit=").append(n.isEditable())
            .append(" focus=").append(n.isFocused()).append(" hint=").append(hint(n))
            .append(" h=").append(r.height()).append(" | ").append(t);
        }
        return sb.toString();
      }

      // Null means the title and a body candidate never appeared together within find's wait.
      AccessibilityNodeInfo field = find(title);
      if (field == null)
        return "ERR the note didn't open on the hidden screen ("
            + nodes().size() + " items there)";
      // An unchanged body skips the typing service and all writes.
      if (same(read(field), body)) return "OK updated (already the same)";

      // Turn the typing service on and wait until it answers "ready".
      typing(true);
      String said = "";
      // Polls the service with an empty broadcast up to 32 times, 250 ms apart, about 8 s, until
      // it replies "ready".
      for (int i = 0; i < 32 && !"ready".equals(said); i++) {
        Thread.sleep(250);
        said = typist();
      }
      // Stops before writing anything if the service never became ready.
      if (!"ready".equals(said)) return "ERR the keyboard couldn't be held back, so nothing was written "
          + "(typing service said: " + (said.isEmpty() ? "nothing" : said) + ")";
      Thread.sleep(400);

      // The ways to write, in order; paste is only tried when not running as root.
      String[] tries = android.os.Process.myUid() == 0
          ? new String[] {"type", "nudge"}
          : new String[] {"type", "nudge", "paste"};
      // Collects "how=status" for each failed attempt for the final error message.
      StringBuilder log = new StringBuilder();
      // The field's current text is passed to write, which hands it to the typing service with the
      // new body.
      String was = read(field);
      for (String how : tries) {
        // A write only counts after the reopen below; the status text is used only in the error
        // log.
        String status = write(how, field, body, was);
        Thread.sleep(600);
        // Close the note and open it again; only text that survives that counts as kept.
        back(); Thread.sleep(900);
        // Reopening also re-checks keepInUse, so the phone's own screen opening Keep mid-update
        // ends the run with BUSY.
        String err2 = open(args[1]);
        if (err2 != null) return err2;
        field = find(title);
        if (field == null) return "ERR the note didn't open again after writing (" + how + ")";
        was = read(field);
        // Success returns at the first method whose text survives the close and reopen.
        if (same(was, body)) return "OK updated (" + how + ", read back)";
        // Example log after two failures: "type=typed, not kept (focus true); nudge=refused (focus
        // false); ".
        log.append(how).append('=').append(status).append("; ");
      }
      // Closes the note once more before reporting that no method stuck.
      back();
      return "ERR Keep didn't keep the text. " + log + "note still starts: "
          + (was.length() > 40 ? was.substring(0, 40) : was).replace('\n', ' ');
    } finally {
      // Tell the typing service it is done, give the settings back, and drop the hidden
      // display and the automation connection.
      try { if (servicesWere != null) typist("--es", "done", "1"); } catch (Throwable ignored) {}
      // Must follow the "done" broadcast, because it clears servicesWere, which that broadcast
      // depends on.
      typing(false);
      // vd is always assigned before the try, so only release itself can fail here.
      try { vd.release(); } catch (Throwable ignored) {}
      // If ui was never assigned, the reflective call fails and the failure is ignored.
      try { UiAutomation.class.getMethod("disconnect").invoke(ui); } catch (Throwable ignored) {}
    }
  }

  /** True while Keep has a window on any display other than the hidden one. */
  private static boolean keepInUse() {
    // getWindowsOnAllDisplays is looked up reflectively; on builds without it this method falls to
    // the catch and returns false.
    try {
      SparseArray<?> per = (SparseArray<?>) UiAutomation.class
          .getMethod("getWindowsOnAllDisplays").invoke(ui);
      for (int i = 0; per != null && i < per.size(); i++) {
        int did = per.keyAt(i);
        // Keep windows on the hidden display are this process's own and do not count.
        if (did == display) continue;
        for (AccessibilityWindowInfo w : (List<AccessibilityWindowInfo>) per.valueAt(i)) {
          AccessibilityNodeInfo root = w.getRoot();
          if (root == null) continue;
          String pkg = root.getPackageName() == null ? "" : root.getPackageName().toString();
          // Returns at the first root node whose package name equals KEEP.
          if (KEEP.contentEquals(pkg)) return true;
        }
      }
    } catch (Throwable t) { /* unreadable — don't block a write on it */ }
    // Also reached when the window map is null or empty.
    return false;
  }

  /**
   * Opens the note with a VIEW intent for Keep's note address plus the id, on the hidden display,
   * with the same task flags used for create.
   */
  private static String open(String id) throws Exception {
    // Checked on every open, including reopens between write attempts.
    if (keepInUse()) return BUSY;
    String out = sh("am", "start", "--display", String.valueOf(display),
        "-f", "0x18008000", "-a", "android.intent.action.VIEW",
        "-d", "https://keep.google.com/#NOTE/" + id, KEEP);
    // Null means am reported no error, not that the note is already on screen; find does that
    // wait.
    if (out.contains("Error") || out.contains("Exception"))
      return "ERR start: " + out.replace('\n', ' ');
    return null;
  }

  /**
   * Presses BACK twice, 300 ms apart, on the hidden display.
   */
  private static void back() throws Exception {
    String d = String.valueOf(display);
    // With no nodes on the hidden display, nothing is showing, so no key is sent.
    if (nodes().isEmpty()) return;
    sh("input", "-d", d, "keyevent", String.valueOf(KeyEvent.KEYCODE_BACK));
    Thread.sleep(300);
    sh("input", "-d", d, "keyevent", String.valueOf(KeyEvent.KEYCODE_BACK));
  }

  /**
   * Waits until the note with this title is showing and returns its body field, or null after 24
   * passes of 300 ms, about 7.2 s.
   */
  private static AccessibilityNodeInfo find(String title) throws Exception {
    // Each pass rescans the whole display, because nodes from an earlier pass can be stale.
    for (int i = 0; i < 24; i++) {
      Thread.sleep(300);
      AccessibilityNodeInfo field = null;
      boolean hasTitle = false;
      int bestHeight = -1;
      for (AccessibilityNodeInfo n : nodes()) {
        String t = n.getText() == null ? "" : n.getText().toString();
        // A node counts as editable if it says so or if its class name ends in EditText.
        boolean edit = n.isEditable() ||
            (n.getClassName() != null && n.getClassName().toString().endsWith("EditText"));
        // A node showing the title marks the note as open; the tallest other editable
        // node is taken as the body.
        if (t.trim().equals(title.trim())) hasTitle = true;
        else if (edit) {
          Rect r = new Rect(); n.getBoundsInScreen(r);
          // The title field itself is never a candidate because its text matched the title branch;
          // ties keep the first node seen.
          if (r.height() > bestHeight) { bestHeight = r.height(); field = n; }
        }
      }
      // Example: title "Shopping" shown plus edit nodes 120 and 900 px tall; the 900 px node is
      // returned after a 500 ms settle.
      if (field != null && hasTitle) { Thread.sleep(500); return field; }
    }
    return null;
  }

  /**
   * Uses isShowingHintText by reflection; any failure, including builds without the method, yields
   * false.
   */
  private static boolean hint(AccessibilityNodeInfo n) {
    try { return (Boolean) AccessibilityNodeInfo.class
        .getMethod("isShowingHintText").invoke(n); }
    catch (Throwable t) { return false; }
  }

  /**
   * Returns the field's live text, or "" when it has none.
   */
  private static String read(AccessibilityNodeInfo field) {
    // Refreshes the node first so text changed since the node was fetched is seen.
    try { field.refresh(); } catch (Throwable ignored) {}
    // A field showing placeholder hint text is treated as empty, so the hint is never taken for
    // note content.
    if (hint(field)) return "";
    return field.getText() == null ? "" : field.getText().toString();
  }

  /** Compares the two texts, ignoring carriage returns and whitespace at the ends. */
  private static boolean same(String a, String b) {
    // Example: "a\r\nb \n" and "a\nb" compare equal, while "a  b" and "a b" do not.
    return a.replace("\r", "").trim().equals(b.replace("\r", "").trim());
  }

  /**
   * Turn the typing service on, remembering the settings it changes, or give those
   * settings back.
   */
  private static void typing(boolean on) {
    try {
      if (on) {
        if (servicesWere != null) return;                 // already on, and ours
        // settings get prints the word null for an unset key, mapped here to an empty list.
        String list = sh("settings", "get", "secure", SERVICES).trim();
        if ("null".equals(list)) list = "";
        // Recorded before the change so typing(false) can write back exactly this list.
        servicesWere = list;
        // Saved here only so the off path can restore it.
        keyboardModeWas = sh("settings", "get", "secure", "accessibility_soft_keyboard_mode").trim();
        // Example: "x/.A" becomes "x/.A:" plus TYPIST; an empty list becomes TYPIST alone; a list
        // already holding it is left as it is.
        if (!list.contains(TYPIST))
          sh("settings", "put", "secure", SERVICES, list.isEmpty() ? TYPIST : list + ":" + TYPIST);
      } else if (servicesWere != null) {
        // Restores the saved list verbatim, which turns the typing service off unless it was
        // already enabled.
        sh("settings", "put", "secure", SERVICES, servicesWere);
        // Cleared right away so a second call with false does nothing.
        servicesWere = null;
        // Waits 300 ms before touching the keyboard mode setting.
        Thread.sleep(300);
        // Put the soft keyboard mode back as it was.
        if (keyboardModeWas == null || keyboardModeWas.isEmpty() || "null".equals(keyboardModeWas))
          sh("settings", "delete", "secure", "accessibility_soft_keyboard_mode");
        else
          sh("settings", "put", "secure", "accessibility_soft_keyboard_mode", keyboardModeWas);
      }
    } catch (Throwable t) { /* the keyboard can always be dealt with by hand */ }
  }
  /**
   * Raw settings output saved by typing(true); empty or the word null means the key was unset and
   * gets deleted on restore.
   */
  private static String keyboardModeWas;

  /** Broadcast to the typing service and return the data of its reply, or blank
   *  without one. */
  private static String typist(String... extra) throws Exception {
    // Restricted to the app's own package with -p; extra arguments are appended as given.
    ArrayList<String> cmd = new ArrayList<>(java.util.Arrays.asList(
        "am", "broadcast", "-a", "io.github.lordanex.phone.KEEP_TYPE", "-p",
        "io.github.lordanex.phone"));
    cmd.addAll(java.util.Arrays.asList(extra));
    String out = sh(cmd.toArray(new String[0]));
    // Parses the data="..." part of am broadcast's output; a broadcast without reply data gives
    // "".
    int i = out.indexOf("data=\"");
    if (i < 0) return "";
    // Takes text up to the last quote; Math.max avoids a negative-length substring when no quote
    // follows, giving "" instead.
    return out.substring(i + 6, Math.max(i + 6, out.lastIndexOf('"')));
  }

  /**
   * Encodes with the same flags that text decodes, so the service receives the same form this
   * program accepts.
   */
  private static String b64(String s) {
    return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP | Base64.URL_SAFE);
  }

  /**
   * Put the body into the field one way or another. Returns what the way came to.
   */
  private static String write(String how, AccessibilityNodeInfo field,
                              String body, String was) throws Exception {
    // Set-text arguments used only by the nudge method.
    Bundle args = new Bundle();
    args.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, body);
    // Every method starts by focusing the field; the result is reported, not required.
    boolean focused = field.performAction(AccessibilityNodeInfo.ACTION_FOCUS);
    Thread.sleep(400);

    if ("type".equals(how)) {
      // Hand the body, and what the note held, to the typing service.
      String reply = "";
      // Up to six broadcasts 400 ms apart; "typed" or any reply starting with "another" ends the
      // retries.
      for (int i = 0; i < 6; i++) {
        reply = typist("--es", "text", b64(body), "--es", "was", b64(was));
        // A reply starting with "another" stops the retries just as "typed" does.
        if ("typed".equals(reply) || reply.startsWith("another")) break;
        Thread.sleep(400);
      }
      Thread.sleep(500);
      return ("typed".equals(reply) ? "typed, not kept" : "not typed: " + reply)
          + " (focus " + focused + ")";
    }

    // The existing text is replaced by ACTION_SET_TEXT, then KEYCODE_SPACE and KEYCODE_DEL add
    // and remove a space on the hidden display.
    if ("nudge".equals(how)) {
      // Set the text, then type a space and delete it again on the hidden display.
      boolean shown = field.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args);
      Thread.sleep(300);
      sh("input", "-d", String.valueOf(display), "keyevent",
          String.valueOf(KeyEvent.KEYCODE_SPACE));
      Thread.sleep(150);
      sh("input", "-d", String.valueOf(display), "keyevent",
          String.valueOf(KeyEvent.KEYCODE_DEL));
      // "refused" means the set-text action returned false; the keys are sent either way.
      return (shown ? "shown and nudged, not kept" : "refused") + " (focus " + focused + ")";
    }

    // Paste through the clipboard: select what's there, put the body on the clipboard,
    // paste, then put back the old clip and the access-notification setting.
    int length = read(field).length();
    Bundle all = new Bundle();
    all.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, 0);
    all.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, length);
    // A refused selection is only reported; the paste is still attempted.
    boolean picked = field.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, all);
    // An empty body cannot go through the clipboard, so the selection is deleted with one DEL, and
    // only if there was text.
    if (body.isEmpty()) {
      // An empty body: delete the selected text.
      if (length > 0) sh("input", "-d", String.valueOf(display), "keyevent",
          String.valueOf(KeyEvent.KEYCODE_DEL));
      return "cleared (select " + picked + ")";
    }

    // Saved raw so the finally block can restore it or delete it if it was unset.
    String seen = sh("settings", "get", "secure", "clipboard_show_access_notifications").trim();
    ClipData kept = null;
    boolean had = false, pasted = false;
    String clipErrors = "";
    try {
      // Access notifications stay off only between here and the finally block.
      sh("settings", "put", "secure", "clipboard_show_access_notifications", "0");
      // had records that reading succeeded, so the old clip is only put back when it was actually
      // read.
      try { kept = (ClipData) clip("getPrimaryClip", null); had = true; }
      catch (Throwable t) { clipErrors += " clip read: " + t; }

      // The body is staged as plain text with an empty label.
      ClipData staged = ClipData.newPlainText("", body);
      try {
        // Ask SystemUI not to show its clipboard overlay, where the build has the call.
        PersistableBundle flags = new PersistableBundle();
        flags.putBoolean("com.android.systemui.SUPPRESS_CLIPBOARD_OVERLAY", true);
        ClipDescription.class
            .getMethod("setExtras", PersistableBundle.class)
            .invoke(staged.getDescription(), flags);
      } catch (Throwable t) { /* older build, fine */ }
      // Throws if no setPrimaryClip overload accepts the arguments; the catch below records that
      // in clipErrors.
      clip("setPrimaryClip", staged);
      Thread.sleep(200);
      // Paste acts on the selection made above.
      pasted = field.performAction(AccessibilityNodeInfo.ACTION_PASTE);
      Thread.sleep(500);    // let the paste settle before the old clip goes back
    } catch (Throwable t) {
      clipErrors += " clip: " + (t.getCause() != null ? t.getCause() : t);
    } finally {
      // A null old clip means the clipboard was empty, so it is cleared rather than set.
      if (had) try {
        if (kept != null) clip("setPrimaryClip", kept);
        else clip("clearPrimaryClip", null);
      } catch (Throwable ignored) {}
      // An unset value, read as empty or the word null, is deleted rather than stored back.
      if (seen.length() == 0 || "null".equals(seen))
        sh("settings", "delete", "secure", "clipboard_show_access_notifications");
      else
        sh("settings", "put", "secure", "clipboard_show_access_notifications", seen);
    }
    // clipErrors carries any clipboard read or write errors after the status.
    return (pasted ? "pasted, not kept" : "paste refused")
        + " (focus " + focused + ", select " + picked + ")" + clipErrors;
  }

  /**
   * Calls an IClipboard method by name on the clipboard binder, filling parameters by type because
   * their number differs between builds.
   */
  private static Object clip(String method, ClipData cd) throws Exception {
    Class<?> sm = Class.forName("android.os.ServiceManager");
    IBinder b = (IBinder) sm.getMethod("getService", String.class).invoke(null, "clipboard");
    Class<?> iface = Class.forName("android.content.IClipboard$Stub");
    Object svc = iface.getMethod("asInterface", IBinder.class).invoke(null, b);
    // Root tries three package names, the shell uid only its own.
    String[] pkgs = android.os.Process.myUid() == 0
        ? new String[] {"root", "com.android.shell", "android"}
        : new String[] {"com.android.shell"};
    // Each package name is tried in turn: the first String parameter gets it, later
    // ones get null, and the other parameters get zero values.
    Throwable last = null;
    // Returns the first overload and package name that does not throw; the outer loop moves on
    // only after every overload has failed with the current name.
    for (String claimed : pkgs) {
      for (java.lang.reflect.Method m : svc.getClass().getMethods()) {
        if (!m.getName().equals(method)) continue;
        Class<?>[] p = m.getParameterTypes();
        Object[] a = new Object[p.length];
        boolean sawPackage = false;
        for (int i = 0; i < p.length; i++) {
          if (p[i] == ClipData.class) a[i] = cd;
          else if (p[i] == String.class) { a[i] = sawPackage ? null : claimed; sawPackage = true; }
          else if (p[i] == int.class) a[i] = 0;
          else if (p[i] == boolean.class) a[i] = false;
          else if (p[i] == long.class) a[i] = 0L;
        }
        // Example: a (ClipData, String, String, int) overload gets (cd, claimed, null, 0);
        // parameters of other types stay null.
        try { return m.invoke(svc, a); }
        catch (Throwable t) { last = t; if (last.getCause() != null) last = last.getCause(); }
      }
    }
    // If no method had this name, last is still null and the message ends in "null".
    throw new Exception(method + ": " + last);
  }

  /**
   * Returns the hidden display's nodes in depth-first order, window by window; empty when the
   * display has no windows.
   */
  private static List<AccessibilityNodeInfo> nodes() throws Exception {
    ArrayList<AccessibilityNodeInfo> out = new ArrayList<>();
    // Every node in the windows of the hidden display.
    SparseArray<?> per = (SparseArray<?>) UiAutomation.class
        .getMethod("getWindowsOnAllDisplays").invoke(ui);
    // Only the entry for the hidden display's id is read; the windows of other displays are
    // ignored.
    List<?> windows = per == null ? null : (List<?>) per.get(display);
    if (windows == null) return out;
    for (AccessibilityWindowInfo w : (List<AccessibilityWindowInfo>) windows) {
      AccessibilityNodeInfo root = w.getRoot();
      if (root != null) walk(root, out, 0);
    }
    return out;
  }

  /**
   * Adds n, then its children, in pre-order; d is the depth below the window root.
   */
  private static void walk(AccessibilityNodeInfo n, List<AccessibilityNodeInfo> out, int d) {
    // Skips nodes deeper than 60 levels and stops adding once the list holds more than 4000 nodes,
    // so a huge or cyclic tree still ends.
    if (n == null || d > 60 || out.size() > 4000) return;
    out.add(n);
    // Null children from getChild are dropped by the null check at the top.
    for (int i = 0; i < n.getChildCount(); i++) walk(n.getChild(i), out, d + 1);
  }
}
