package io.github.lordanex.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** KeepType's answers, as the stand-in phone binds it and hands it the focused body field. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneShadows.TypedInput.class)
public class KeepTypeTest {

  private static String phone(String... command) throws Exception {
    CompletableFuture<String> out = Phone.command(command);
    while (!out.isDone()) Phone.pump();
    return out.get();
  }

  private static String type(String... extras) throws Exception {
    String[] c = new String[6 + extras.length];
    String[] head = {"am", "broadcast", "-a", KeepType.ACTION, "-p", "io.github.lordanex.phone"};
    System.arraycopy(head, 0, c, 0, 6);
    System.arraycopy(extras, 0, c, 6, extras.length);
    String out = phone(c);
    return out.substring(out.indexOf("data=\"") + 6, out.lastIndexOf('"'));
  }

  private static String b64(String s) {
    return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP | Base64.URL_SAFE);
  }

  @Test
  public void writesTheFocusedFieldOnlyOverWhatWasRead() throws Exception {
    System.setProperty("robolectric.useRealAni", "true");
    File note = Keep.note("typetest");
    note.getParentFile().mkdirs();
    try (FileWriter w = new FileWriter(note)) { w.write("title=List\nbody=milk\n"); }
    phone("settings", "put", "secure", Phone.SERVICES,
        "io.github.lordanex.phone/io.github.lordanex.phone.KeepType");
    assertEquals("ready", type());
    assertEquals("no field yet", type("--es", "text", b64("bread"), "--es", "was", b64("milk")));

    phone("am", "start", "--display", "1", "-a", "android.intent.action.VIEW",
        "-d", "https://keep.google.com/#NOTE/typetest", Keep.PACKAGE);
    Keep keep = Keep.screens.get(1).get();
    keep.body.requestFocus();
    assertTrue(type("--es", "text", b64("bread"), "--es", "was", b64("eggs"))
        .startsWith("another"));
    assertEquals("typed", type("--es", "text", b64("bread"), "--es", "was", b64("milk")));
    assertEquals("bread", keep.body.getText().toString());
    note.delete();
  }
}
