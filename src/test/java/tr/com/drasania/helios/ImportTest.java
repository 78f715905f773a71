/*
 * Robolectric tests of importing picked documents into the app's user folder and of handing a file
 * to a viewer. Each test registers FolderDocuments over a temporary docs folder, then builds the
 * activity, so pickFile and pickFolder read through that provider. After each bridge call the test
 * answers the picker intent that the activity started, and awaitCb reads the JSON result that the
 * bridge sends back to the page. The copied files are then read straight from filesDir/user.
 */
package tr.com.drasania.helios;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static tr.com.drasania.helios.Launch.*;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tr.com.drasania.helios.stubs.FolderDocuments;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FolderDocuments.Query.class)
public class ImportTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  MainActivity a;
  MainActivity.Bridge b;
  File docs, user;

  @Before public void start() throws Exception {
    docs = tmp.newFolder("docs");
    FolderDocuments.register(docs);
    a = Robolectric.buildActivity(MainActivity.class).setup().get();
    b = bridge(a);
    // Bridge paths starting with /user map to this folder. For example, /user/Secilen/Şarkı.txt is
    // read back from user/Secilen/Şarkı.txt.
    user = new File(a.getFilesDir(), "user");
  }
  void put(String path, String text) throws Exception {
    File f = new File(docs, path); f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }
  /**
   * Ids take the provider's form, "vol:" plus the path under docs. For example, vol:a/Şarkı.txt
   * stands for docs/a/Şarkı.txt.
   */
  static Uri doc(String id) { return DocumentsContract.buildDocumentUri(FolderDocuments.AUTHORITY, id); }
  static String read(File f) throws Exception { return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8); }
  /** Answers the picker that the activity started last with data, or cancels it when data is null. */
  Intent answer(String action, Intent data) {
    // Runs the tasks queued on the main looper, so a picker started from one of them is recorded
    // before it is fetched. The result then goes back with RESULT_OK and data, or with
    // RESULT_CANCELED and null.
    shadowOf(Looper.getMainLooper()).idle();
    Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
    assertEquals(action, started.getAction());
    shadowOf(a).receiveResult(started, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
    return started;
  }

  @Test public void openPathHandsTheFileToAViewer() throws Exception {
    // The bridge takes file contents as Base64, hence b64.
    b.writeFile("/user/Belge.pdf", MainActivityTest.b64("%PDF-1.4 deneme"));
    b.openPath("/user/Belge.pdf");
    shadowOf(Looper.getMainLooper()).idle();
    Intent i = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, i.getAction());
    // The viewer gets a content URI under PdfProvider's authority that carries only the file name,
    // along with the read grant flag. Reading it back through the resolver shows the copy reached
    // the provider's folder.
    assertEquals("content://tr.com.drasania.helios.pdf/Belge.pdf", i.getDataString());
    assertEquals("application/pdf", i.getType());
    assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    assertEquals("application/pdf", a.getContentResolver().getType(i.getData()));
    assertEquals("%PDF-1.4 deneme", new String(a.getContentResolver().openInputStream(i.getData()).readAllBytes(), StandardCharsets.UTF_8));
  }

  @Test public void pickFileImportsOneOrMany() throws Exception {
    put("a/Şarkı.txt", "bir"); put("b.mid", "iki");
    b.pickFile("tek", false);
    Intent started = answer(Intent.ACTION_OPEN_DOCUMENT, new Intent().setData(doc("vol:a/Şarkı.txt")));
    assertEquals("*/*", started.getType());
    // Results are JSON with slashes written as \/. A single pick gives a string, and the file
    // lands in /user/Secilen under its display name.
    assertEquals("\"\\/user\\/Secilen\\/Şarkı.txt\"", awaitCb(a, "tek"));
    assertEquals("bir", read(new File(user, "Secilen/Şarkı.txt")));

    b.pickFile("cok", true);
    Intent data = new Intent();
    // Multiple picks arrive as ClipData items, not as the intent's data. The result array keeps
    // their order: b.mid, then Şarkı.txt.
    data.setClipData(ClipData.newRawUri("", doc("vol:b.mid")));
    data.getClipData().addItem(new ClipData.Item(doc("vol:a/Şarkı.txt")));
    started = answer(Intent.ACTION_OPEN_DOCUMENT, data);
    assertTrue(started.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    assertEquals("[\"\\/user\\/Secilen\\/b.mid\",\"\\/user\\/Secilen\\/Şarkı.txt\"]", awaitCb(a, "cok"));
    assertEquals("iki", read(new File(user, "Secilen/b.mid")));

    // A cancelled single pick answers null, and a cancelled multiple pick answers an empty array.
    b.pickFile("iptal1", false);
    answer(Intent.ACTION_OPEN_DOCUMENT, null);
    assertEquals("null", awaitCb(a, "iptal1"));
    b.pickFile("iptal2", true);
    answer(Intent.ACTION_OPEN_DOCUMENT, null);
    assertEquals("[]", awaitCb(a, "iptal2"));
  }

  @Test public void pickFolderCopiesOnlyStyles() throws Exception {
    // Only files with the sty extension are copied, in any letter case and in subfolders too.
    // oku.txt and the dot file .gizli.sty stay behind, so dest ends up holding just Pop.sty and
    // Latin.
    put("Ritim/Pop.sty", "p"); put("Ritim/Latin/Salsa.STY", "s"); put("Ritim/oku.txt", "x"); put("Ritim/.gizli.sty", "x");
    put("Bos/oku.txt", "x");
    b.pickFolder("k", "[\"sty\"]");
    answer(Intent.ACTION_OPEN_DOCUMENT_TREE, new Intent().setData(DocumentsContract.buildTreeDocumentUri(FolderDocuments.AUTHORITY, "vol:Ritim")));
    // The result names the copied folder under /user/Stiller, with a trailing slash.
    assertEquals("\"\\/user\\/Stiller\\/Ritim\\/\"", awaitCb(a, "k"));
    File dest = new File(user, "Stiller/Ritim");
    assertEquals("p", read(new File(dest, "Pop.sty")));
    assertEquals("s", read(new File(dest, "Latin/Salsa.STY")));
    assertEquals(2, dest.list().length);

    // A tree with no matching file answers null and leaves no folder behind.
    b.pickFolder("bos", "[\"sty\"]");
    answer(Intent.ACTION_OPEN_DOCUMENT_TREE, new Intent().setData(DocumentsContract.buildTreeDocumentUri(FolderDocuments.AUTHORITY, "vol:Bos")));
    assertEquals("null", awaitCb(a, "bos"));
    assertFalse(new File(user, "Stiller/Bos").exists());
  }
}
