/*
 * Stand-in for the phone that KeepShadow runs on, for stubs/phone: a Robolectric sandbox (SDK 35)
 * with KeepShadow.main on a thread of its own while the sandbox's main thread serves the shell
 * commands (am, input, settings, wm: stubs/bin/am under four names, over loopback), the typing
 * service's accessibility connection and the clipboard, and runs the main looper. Keep itself is
 * the stand-in in Keep.java. KeepShadow's System.exit ends the run.
 */
package io.github.lordanex.phone;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.IAccessibilityServiceClient;
import android.accessibilityservice.IAccessibilityServiceConnection;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.IClipboard;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import com.android.internal.inputmethod.IRemoteAccessibilityInputConnection;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(PhoneShadows.Runner.class)
@Config(shadows = {PhoneShadows.Automation.class, PhoneShadows.System.class,
    PhoneShadows.TypedInput.class})
public class Phone {

  /** The setting that KeepShadow's typing puts KeepType into. */
  static final String SERVICES = "enabled_accessibility_services";
  /** The setting that the keyboard's show mode is kept in. */
  static final String KEYBOARD = "accessibility_soft_keyboard_mode";
  /** What wm help says; KeepShadow's dump keeps its ime lines. */
  private static final String WM_HELP = "Window manager (window) commands:\n"
      + "  set-display-ime-policy [-d DISPLAY_ID] [LOCAL|FALLBACK_DISPLAY|HIDE]\n"
      + "    Where the IME of a display is shown: on it, on the default display, or nowhere.\n"
      + "  get-display-ime-policy [-d DISPLAY_ID]\n"
      + "    Prints the IME policy of a display.\n";

  /** The typing service while it is bound, its client binder and what it says of itself. */
  private static ServiceController<? extends AccessibilityService> typist;
  private static IAccessibilityServiceClient client;
  private static AccessibilityServiceInfo typistInfo;
  private static int connections;

  /** Runs KeepShadow with these arguments on the stand-in phone; KeepShadow ends the JVM. */
  public static void main(String[] args) {
    System.setProperty("phone.args", String.join("\n", args));
    for (Failure f : new JUnitCore().run(Phone.class).getFailures())
      System.err.println(f.getTrace());
    System.exit(1);
  }

  @Test
  public void run() throws Exception {
    String joined = System.getProperty("phone.args", "");
    String[] args = joined.isEmpty() ? new String[0] : joined.split("\n", -1);
    boot();
    new Thread(() -> KeepShadow.main(args), "keep-shadow").start();
    while (true) pump();
  }

  /** Starts what the phone has before KeepShadow runs: its shell, clipboard and Keep. */
  static void boot() throws Exception {
    // Node queries go to the views themselves, as an app's own do.
    java.lang.System.setProperty("robolectric.useRealAni", "true");
    ShadowServiceManager.addBinderService("clipboard", IClipboard.class, clipboard());
    ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    Files.write(Paths.get(java.lang.System.getenv("PHONE_PORT_FILE")),
        String.valueOf(server.getLocalPort()).getBytes(StandardCharsets.UTF_8));
    Thread shell = new Thread(() -> {
      while (true) {
        try (Socket s = server.accept()) {
          String answer = command(read(s.getInputStream())).get(60, TimeUnit.SECONDS);
          s.getOutputStream().write(answer.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }, "phone-shell");
    shell.setDaemon(true);
    shell.start();
    if (java.lang.System.getenv("KEEP_ON_PHONE") != null)
      Keep.start(new Intent(Intent.ACTION_MAIN).setPackage(Keep.PACKAGE), 0);
  }

  /** Runs what is due on the main looper, keeping its clock with the real one. */
  static void pump() throws InterruptedException {
    Thread.sleep(5);
    ShadowLooper.idleMainLooper(5, TimeUnit.MILLISECONDS);
  }

  /** Reads a command as stubs/bin/am sends it: the field count, then name and arguments, NUL-ended. */
  private static String[] read(InputStream raw) throws Exception {
    InputStream in = new BufferedInputStream(raw);
    String[] fields = null;
    ByteArrayOutputStream field = new ByteArrayOutputStream();
    for (int i = -1, b; fields == null || i < fields.length; ) {
      if ((b = in.read()) < 0) throw new Exception("command cut short");
      if (b != 0) { field.write(b); continue; }
      String f = field.toString("UTF-8");
      field.reset();
      if (fields == null) fields = new String[Integer.parseInt(f)];
      else fields[i] = f;
      i++;
    }
    return fields;
  }

  /** Runs one shell command on the main thread; the future holds what it prints. */
  static CompletableFuture<String> command(String... c) {
    CompletableFuture<String> out = new CompletableFuture<>();
    new Handler(Looper.getMainLooper()).post(() -> {
      try {
        if ("am".equals(c[0]) && "broadcast".equals(c[1])) broadcast(intent(c), out);
        else if ("am".equals(c[0])) out.complete(Keep.start(intent(c), option(c, "--display", 0)));
        else if ("input".equals(c[0])) out.complete(Keep.input(c, option(c, "-d", 0)));
        else if ("settings".equals(c[0])) out.complete(settings(c));
        else if ("wm".equals(c[0])) out.complete("help".equals(c[1]) ? WM_HELP : "");
        else out.complete(c[0] + ": not found\n");
      } catch (Throwable t) {
        out.complete("Exception: " + t + "\n");
      }
    });
    return out;
  }

  /** The number after this option, or the given one without it. */
  private static int option(String[] c, String name, int otherwise) {
    for (int i = 1; i + 1 < c.length; i++)
      if (name.equals(c[i])) return Integer.parseInt(c[i + 1]);
    return otherwise;
  }

  /** The intent of am start or am broadcast: -a -t -n -d -f -p, --es pairs, and a package. */
  private static Intent intent(String[] c) {
    Intent intent = new Intent();
    String type = null;
    Uri data = null;
    for (int i = 2; i < c.length; i++) {
      String o = c[i];
      if ("--es".equals(o)) { intent.putExtra(c[i + 1], c[i + 2]); i += 2; continue; }
      if (!o.startsWith("-")) { intent.setPackage(o); continue; }
      String v = c[++i];
      if ("-a".equals(o)) intent.setAction(v);
      else if ("-t".equals(o)) type = v;
      else if ("-d".equals(o)) data = Uri.parse(v);
      else if ("-f".equals(o)) intent.setFlags(Integer.decode(v));
      else if ("-p".equals(o)) intent.setPackage(v);
      else if ("-n".equals(o)) intent.setComponent(ComponentName.unflattenFromString(v));
    }
    return intent.setDataAndType(data, type);
  }

  /** Sends an ordered broadcast and prints its end the way the phone's am does. */
  private static void broadcast(Intent intent, CompletableFuture<String> out) {
    app().sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent i) {
        String data = getResultData();
        out.complete("Broadcasting: " + intent + "\nBroadcast completed: result=" + getResultCode()
            + (data == null ? "" : ", data=\"" + data + "\"") + "\n");
      }
    }, new Handler(Looper.getMainLooper()), 0, null, null);
  }

  /** settings get|put|delete secure KEY [VALUE] on the sandbox's Settings.Secure. */
  private static String settings(String[] c) throws Exception {
    String verb = c[1], key = c[3];
    if ("get".equals(verb)) {
      String v = Settings.Secure.getString(app().getContentResolver(), key);
      return (v == null ? "null" : v) + "\n";
    }
    Settings.Secure.putString(app().getContentResolver(), key, "put".equals(verb) ? c[4] : null);
    if (SERVICES.equals(key)) bindTypist("put".equals(verb) ? c[4] : "");
    return "delete".equals(verb) ? "Deleted 1 rows\n" : "";
  }

  /** Binds and connects the typing service when the list names it, and unbinds it when not. */
  private static void bindTypist(String list) throws Exception {
    ComponentName mine = new ComponentName(app(), KeepType.class);
    boolean named = false;
    for (String each : list.split(":"))
      named |= mine.equals(ComponentName.unflattenFromString(each));
    if (named && typist == null) {
      Intent bind = new Intent(AccessibilityService.SERVICE_INTERFACE).setComponent(mine);
      typistInfo = new AccessibilityServiceInfo(
          app().getPackageManager().resolveService(bind, PackageManager.GET_META_DATA), app());
      typist = Robolectric.buildService(KeepType.class, bind).create();
      client = IAccessibilityServiceClient.Stub.asInterface(typist.get().onBind(bind));
      client.init(connection(), ++connections, new Binder());
    } else if (!named && typist != null) {
      client.init(null, -1, null);
      typist.unbind().destroy();
      typist = null;
      client = null;
    }
  }

  /** The system's side of the typing service's connection, as far as the service uses it. */
  private static IAccessibilityServiceConnection connection() {
    Binder binder = new Binder();
    return (IAccessibilityServiceConnection) Proxy.newProxyInstance(
        Phone.class.getClassLoader(), new Class<?>[] {IAccessibilityServiceConnection.class},
        (proxy, m, a) -> {
          switch (m.getName()) {
            case "asBinder": return binder;
            case "getServiceInfo": return typistInfo;
            case "setServiceInfo": typistInfo = (AccessibilityServiceInfo) a[0]; return null;
            case "getSoftKeyboardShowMode":
              return Settings.Secure.getInt(app().getContentResolver(), KEYBOARD, 0);
            case "setSoftKeyboardShowMode":
              return Settings.Secure.putInt(app().getContentResolver(), KEYBOARD, (Integer) a[0]);
            default:
              return m.getReturnType().isPrimitive() && m.getReturnType() != void.class
                  ? Array.get(Array.newInstance(m.getReturnType(), 1), 0) : null;
          }
        });
  }

  /** Hands a focused field to the typing service when it is the accessibility input method. */
  static void startInput(EditText field) throws Exception {
    if (client == null
        || (typistInfo.flags & AccessibilityServiceInfo.FLAG_INPUT_METHOD_EDITOR) == 0) return;
    EditorInfo editor = new EditorInfo();
    InputConnection ic = field.onCreateInputConnection(editor);
    Constructor<?> remote = Class.forName("android.view.inputmethod.RemoteInputConnectionImpl")
        .getDeclaredConstructor(Looper.class, InputConnection.class, InputMethodManager.class,
            View.class);
    remote.setAccessible(true);
    Object served = remote.newInstance(Looper.getMainLooper(), ic,
        field.getContext().getSystemService(InputMethodManager.class), field);
    client.bindInput();
    client.startInput((IRemoteAccessibilityInputConnection) served.getClass()
        .getMethod("asIRemoteAccessibilityInputConnection").invoke(served), editor, false);
  }

  /** The clipboard binder that KeepShadow's clip reaches: the sandbox's own clipboard. */
  private static IClipboard clipboard() {
    return (IClipboard) Proxy.newProxyInstance(Phone.class.getClassLoader(),
        new Class<?>[] {IClipboard.class}, (proxy, m, a) -> {
          ClipboardManager cm = app().getSystemService(ClipboardManager.class);
          switch (m.getName()) {
            case "getPrimaryClip": return cm.getPrimaryClip();
            case "setPrimaryClip": cm.setPrimaryClip((android.content.ClipData) a[0]); return null;
            case "clearPrimaryClip": cm.clearPrimaryClip(); return null;
            case "asBinder": return null;
            default: throw new UnsupportedOperationException(m.getName());
          }
        });
  }

  static Application app() {
    return RuntimeEnvironment.getApplication();
  }
}
