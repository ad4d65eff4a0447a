/*
 * Content provider exposing one SQLite table, glshare, through a single URI pattern, the
 * KeyProvider authority with path key. Each operation first matches the URI and throws
 * IllegalArgumentException for anything else, then runs the SQL through the DatabaseHelper created
 * in onCreate. Delete, insert and update notify observers of the given URI, and query registers
 * its cursor on that URI, so readers are told of later changes.
 */
package com.solsatra.android.GAND.GloftGATP;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class KeyProvider extends ContentProvider
{

public int delete(Uri uri, String s, String as[])
{
    int i = uriMatcher.match(uri);
    SQLiteDatabase sqlitedatabase = databaseHelper.getWritableDatabase();
    // Only match code 1 passes; an unknown URI yields -1 and throws before the delete runs.
    switch(i)
    {
    default:
        throw new IllegalArgumentException((new StringBuilder()).append("Unknown or Invalid URI ").append(uri).toString());

    case GLSHARE:
        break;
    }
    // A null selection deletes every row; the result is the count of rows removed.
    int j = sqlitedatabase.delete("glshare", s, as);
    getContext().getContentResolver().notifyChange(uri, null);
    return j;
}

public String getType(Uri uri)
{
    // URIs that do not match fall through, so the method returns null for them.
    String s = null;
    switch(uriMatcher.match(uri))
    {
    default:
        break;

    case GLSHARE:
        s = "vnd.android.cursor.dir/mt-key";
        break;
    }
    return s;
}

public Uri insert(Uri uri, ContentValues contentvalues)
{
    if(uriMatcher.match(uri) != GLSHARE)
        throw new IllegalArgumentException("Invalid URI for insert");
    long l = databaseHelper.getWritableDatabase().insert("glshare", null, contentvalues);
    // SQLiteDatabase.insert returns -1 on failure, so a non-positive id becomes an SQLException;
    // for example id 5 yields the given URI with /5 appended.
    if(l > 0L)
    {
        Uri uri1 = ContentUris.withAppendedId(uri, l);
        getContext().getContentResolver().notifyChange(uri, null);
        return uri1;
    } else
    {
        throw new SQLException((new StringBuilder()).append("Failed to insert row into ").append(uri).toString());
    }
}

public boolean onCreate()
{
    databaseHelper = new DatabaseHelper(getContext());
    return true;
}

public Cursor query(Uri uri, String as[], String s, String as1[], String s1)
{
    SQLiteQueryBuilder sqlitequerybuilder = new SQLiteQueryBuilder();
    sqlitequerybuilder.setTables("glshare");
    if(GLSHARE != uriMatcher.match(uri))
        throw new IllegalArgumentException("Unknown URI");
    // No group-by or having clause is applied; s1 is passed as the sort order.
    Cursor cursor = sqlitequerybuilder.query(databaseHelper.getReadableDatabase(), as, s, as1, null, null, s1);
    cursor.setNotificationUri(getContext().getContentResolver(), uri);
    return cursor;
}

public int update(Uri uri, ContentValues contentvalues, String s, String as[])
{
    int i = uriMatcher.match(uri);
    SQLiteDatabase sqlitedatabase = databaseHelper.getWritableDatabase();
    switch(i)
    {
 
    default:
        throw new IllegalArgumentException("Unknown URI");

    case GLSHARE:
        break;
    }
    int j = sqlitedatabase.update("glshare", contentvalues, s, as);
    getContext().getContentResolver().notifyChange(uri, null);
    return j;
}

private static final int GLSHARE = 1;
private static final UriMatcher uriMatcher;
private DatabaseHelper databaseHelper;

static 
{
    // -1 is the code match returns for any URI not added here, which every method treats as
    // invalid.
    uriMatcher = new UriMatcher(-1);
    uriMatcher.addURI("com.solsatra.android.GAND.GloftGATP.KeyProvider", "key", 1);
    Uri.parse("content://com.solsatra.android.GAND.GloftGATP.KeyProvider/key");
}
}
