/*
 * Lends files from the "pdf" folder in the app cache to other apps, read-only. openFile and
 * getType both use only the last segment of the content URI as the file name, so a URI ending in
 * Belge.pdf opens cache/pdf/Belge.pdf, and getType asks MainActivity.mime for the type. Query,
 * insert, update and delete do nothing and answer null or 0.
 */
package tr.com.drasania.helios;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * openPath'in önbellekteki "pdf" kopyalarını görüntüleyiciye salt okunur verir.
 */
public class PdfProvider extends ContentProvider {
  @Override public boolean onCreate() { return true; }
  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // Any folders in the URI path are dropped here. A name with no file behind it makes open throw
    // FileNotFoundException.
    File f = new File(new File(getContext().getCacheDir(), "pdf"), uri.getLastPathSegment());
    return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
  }
  @Override public String getType(Uri uri) { return MainActivity.mime(uri.getLastPathSegment()); }
  @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
  @Override public Uri insert(Uri u, ContentValues v) { return null; }
  @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
  @Override public int delete(Uri u, String s, String[] a) { return 0; }
}
