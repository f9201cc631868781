/*
 * Stand-ins, as Robolectric shadows, for the device parts that KeepShadow reaches beyond what the
 * sandbox has: the main looper that a process prepares (in the runner), the automation connection (its windows are
 * the Keep stand-in's, by display), the typing service's input connection and the system
 * ActivityThread with its context.
 */
package io.github.lordanex.phone;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.ActivityThread;
import android.app.UiAutomation;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.accessibility.AccessibilityWindowInfo;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.FutureTask;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.shadows.ShadowActivityThread;
import org.robolectric.util.Function;

public final class PhoneShadows {

  private PhoneShadows() {}

  /**
   * Runs Phone in a sandbox where KeepShadow's call of Looper.prepareMainLooper keeps the main
   * looper that the sandbox has already, since the Looper's own shadow can't be replaced.
   */
  public static class Runner extends RobolectricTestRunner {
    public Runner(Class<?> test) throws InitializationError {
      super(test);
    }

    @Override protected Collection<Interceptor> findInterceptors() {
      List<Interceptor> all = new ArrayList<>(super.findInterceptors());
      all.add(new MainLooper());
      return all;
    }

    /** Looper.prepareMainLooper where the sandbox has its main looper already: keeps that one. */
    public static class MainLooper extends Interceptor {
      public MainLooper() {
        super(new MethodRef(Looper.class, "prepareMainLooper"));
      }

      @Override public Function<Object, Object> handle(MethodSignature signature) {
        return (type, self, params) -> null;
      }

      @Override public MethodHandle getMethodHandle(String name, MethodType type) {
        return MethodHandles.empty(type);
      }
    }

    @Override protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod m) {
      return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(m))
          .addInstrumentedClass(KeepShadow.class.getName()).build();
    }
  }

  /** The automation connection: always connects, and sees the Keep stand-in's windows. */
  @Implements(UiAutomation.class)
  public static class Automation {
    private AccessibilityServiceInfo info = new AccessibilityServiceInfo();

    @Implementation protected void connect(int flags) {}

    @Implementation protected void disconnect() {}

    @Implementation protected AccessibilityServiceInfo getServiceInfo() {
      return info;
    }

    @Implementation protected void setServiceInfo(AccessibilityServiceInfo info) {
      this.info = info;
    }

    @Implementation
    protected SparseArray<List<AccessibilityWindowInfo>> getWindowsOnAllDisplays() throws Exception {
      FutureTask<SparseArray<List<AccessibilityWindowInfo>>> task = new FutureTask<>(Keep::windows);
      new Handler(Looper.getMainLooper()).post(task);
      return task.get();
    }
  }

  /** The system ActivityThread of a process without an app: here the sandbox's own. */
  /**
   * The typing service's end of its input connection as the phone has it, reaching the field,
   * in place of Robolectric's, which only records the calls.
   */
  @Implements(
      className = "com.android.internal.inputmethod.RemoteAccessibilityInputConnection",
      isInAndroidSdk = false)
  public static class TypedInput {}

  @Implements(value = ActivityThread.class, isInAndroidSdk = false)
  public static class System extends ShadowActivityThread {
    @Implementation protected static ActivityThread systemMain() {
      return (ActivityThread) currentActivityThread();
    }

    @Implementation protected Context getSystemContext() {
      return RuntimeEnvironment.getApplication().getBaseContext();
    }
  }
}
