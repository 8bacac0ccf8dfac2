// Stands in for androidx.lifecycle.AndroidViewModel (the Android-only part of AndroidX lifecycle; the
// desktop ViewModel in the build lacks it): a ViewModel made with the Application.
package androidx.lifecycle

import android.app.Application

open class AndroidViewModel(application: Application) : ViewModel()
