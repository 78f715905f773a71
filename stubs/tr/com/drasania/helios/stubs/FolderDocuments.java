// Stand-in for the phone's document storage: a small DocumentsProvider over one folder on disk.
package tr.com.drasania.helios.stubs;

import android.Manifest;
import android.content.ContentResolver;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/** Document ids are "vol:" for the folder itself and "vol:A/b.sty" for what lies below it. */
public class FolderDocuments extends DocumentsProvider {
  public static final String AUTHORITY = "tr.com.drasania.helios.stubs.documents";
  private File dir;

  /** Registers a provider over dir in Robolectric under AUTHORITY, as the system's storage would be. */
  public static FolderDocuments register(File dir) {
    ProviderInfo info = new ProviderInfo();
    info.authority = AUTHORITY; info.exported = true; info.grantUriPermissions = true;
    info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
    FolderDocuments d = Robolectric.buildContentProvider(FolderDocuments.class).create(info).get();
    d.dir = dir;
    return d;
  }

  /**
   * Robolectric hands a DocumentsProvider the query form that it refuses since Android O; this shadow
   * (@Config(shadows = FolderDocuments.Query.class)) passes it on as Android's ContentResolver does.
   */
  @Implements(DocumentsProvider.class)
  public static class Query {
    @RealObject DocumentsProvider provider;
    @Implementation public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
      return provider.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, args, sortOrder), null);
    }
  }

  private File file(String id) { return new File(dir, id.substring(id.indexOf(':') + 1)); }
  private String id(File f) { return "vol:" + dir.toPath().relativize(f.toPath()); }
  private Cursor rows(String[] projection, File... files) {
    MatrixCursor c = new MatrixCursor(projection);
    // Every file gets the MIME type application/octet-stream here, where Android's storage
    // provider derives the type from the file's extension.
    for (File f : files) c.newRow().add(Document.COLUMN_DOCUMENT_ID, id(f)).add(Document.COLUMN_DISPLAY_NAME, f.getName())
      .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
    return c;
  }

  @Override public boolean onCreate() { return true; }
  /**
   * No roots are listed (null), while a real provider returns a cursor with one row per root.
   */
  @Override public Cursor queryRoots(String[] projection) { return null; }
  @Override public Cursor queryDocument(String id, String[] projection) { return rows(projection, file(id)); }
  @Override public Cursor queryChildDocuments(String id, String[] projection, String sortOrder) {
    File[] kids = file(id).listFiles();
    return rows(projection, kids == null ? new File[0] : kids);
  }
  @Override public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal) throws FileNotFoundException {
    // The mode is ignored and every document opens read-only, where Android's storage provider
    // opens it in the mode asked for.
    return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.MODE_READ_ONLY);
  }
  @Override public boolean isChildDocument(String parent, String id) {
    return id.startsWith(parent.endsWith(":") ? parent : parent + "/");
  }
}
