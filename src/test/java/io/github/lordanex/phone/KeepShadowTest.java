package io.github.lordanex.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** KeepShadow's jobs as a user runs them: stubs/phone with its arguments, one line back. */
public class KeepShadowTest {

  @Rule public TemporaryFolder notes = new TemporaryFolder();

  /** Runs stubs/phone with these arguments and the given setting; returns what it printed. */
  private String phone(String setting, String... args) throws Exception {
    String[] command = new String[args.length + 1];
    command[0] = "stubs/phone";
    System.arraycopy(args, 0, command, 1, args.length);
    ProcessBuilder run = new ProcessBuilder(command);
    run.environment().put("KEEP_NOTES", notes.getRoot().getPath());
    if (setting != null) run.environment().put(setting, "1");
    Process p = run.start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    p.waitFor();
    return out;
  }

  private static String b64(String s) {
    return Base64.getUrlEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
  }

  private Properties note(String id) throws Exception {
    Properties note = new Properties();
    try (FileReader r = new FileReader(new File(notes.getRoot(), id + ".properties"))) {
      note.load(r);
    }
    return note;
  }

  private void write(String id, String title, String body) throws Exception {
    try (FileWriter w = new FileWriter(new File(notes.getRoot(), id + ".properties"))) {
      w.write("title=" + title + "\nbody=" + body + "\n");
    }
  }

  @Test
  public void createStoresTheNoteWithItsAccount() throws Exception {
    assertEquals("OK created\n",
        phone(null, "create", b64("Shopping"), b64("milk"), b64("me@example.org")));
    File[] made = notes.getRoot().listFiles();
    assertEquals(1, made.length);
    Properties note = note(made[0].getName().replace(".properties", ""));
    assertEquals("Shopping", note.getProperty("title"));
    assertEquals("milk", note.getProperty("body"));
    assertEquals("me@example.org", note.getProperty("account"));
  }

  @Test
  public void updateTypesTheBodyAndReadsItBack() throws Exception {
    write("n1", "Shopping", "milk");
    assertEquals("OK updated (type, read back)\n",
        phone(null, "update", "n1", b64("Shopping"), b64("milk and bread")));
    assertEquals("milk and bread", note("n1").getProperty("body"));
    assertEquals("OK updated (already the same)\n",
        phone(null, "update", "n1", b64("Shopping"), b64("milk and bread")));
  }

  @Test
  public void dumpListsTheNotesItems() throws Exception {
    write("n2", "Shopping", "eggs");
    String out = phone(null, "dump", "n2", b64("Shopping"));
    assertTrue(out, out.startsWith("OK dump\n"));
    assertTrue(out, out.contains("wm help: set-display-ime-policy"));
    assertTrue(out, out.contains("android.widget.EditText | null | edit=true"));
    assertTrue(out, out.contains("| eggs\n"));
  }

  @Test
  public void sharedErrors() throws Exception {
    write("n3", "Shopping", "milk");
    assertEquals("ERR usage\n", phone(null, "create", b64("Shopping")));
    assertEquals("ERR Keep is open on the phone's screen; this note waits until it isn't\n",
        phone("KEEP_ON_PHONE", "update", "n3", b64("Shopping"), b64("bread")));
    assertTrue(phone(null, "update", "none", b64("Shopping"), b64("bread"))
        .startsWith("ERR the note didn't open on the hidden screen"));
    assertEquals("milk", note("n3").getProperty("body"));
  }
}
