// Stands in for the phone's SMS store (the system's content://sms provider that Telephony.Sms names): an inbox
// table the provider answers from, sorted as asked. The start registers it for the authority sms.
package pl.elnelor.mobile.start

import android.content.ContentProvider
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

class SmsInbox : ContentProvider() {
    val db: SQLiteDatabase = SQLiteDatabase.create(null).apply { execSQL("CREATE TABLE inbox (_id INTEGER PRIMARY KEY, address TEXT, body TEXT, date INTEGER)") }
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        db.query("inbox", projection, selection, args, null, null, sort)
    override fun insert(uri: Uri, values: ContentValues?) = uri.buildUpon().appendPath(db.insert("inbox", null, values).toString()).build()
    override fun getType(uri: Uri) = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}
