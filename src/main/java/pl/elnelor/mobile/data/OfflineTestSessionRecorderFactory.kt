package pl.elnelor.mobile.data

import android.content.Context

// No recorder is available in this build; callers always receive null.
fun createOfflineTestSessionRecorder(context: Context): OfflineTestSessionRecorder? = null
