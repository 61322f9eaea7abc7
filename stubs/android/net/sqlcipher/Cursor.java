// Stand-in for SQLCipher's net.sqlcipher.Cursor (the served AAR's native library loads only on a device):
// the platform's cursor under SQLCipher's name.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
