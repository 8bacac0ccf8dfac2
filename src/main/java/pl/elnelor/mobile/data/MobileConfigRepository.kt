/*
 * Keeps the last server-provided MobileConfig as JSON in private shared preferences so it can be
 * read without a network call.
 */
package pl.elnelor.mobile.data

import android.content.Context

class MobileConfigRepository(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * With nothing stored, this yields MobileConfig.DEFAULT.
     */
    fun getCached(): MobileConfig {
        return MobileConfig.fromJson(preferences.getString(KEY_CONFIG_JSON, null))
    }

    /**
     * Fetches, stores, then returns the config. If the fetch throws, the cached value stays
     * unchanged. apply() writes to disk asynchronously.
     */
    suspend fun refreshFromServer(backendRepository: BackendRepository): MobileConfig {
        val config = backendRepository.getMobileConfig()
        preferences.edit().putString(KEY_CONFIG_JSON, config.toJson()).apply()
        return config
    }

    companion object {
        private const val PREFERENCES_NAME = "mobile_config_cache"
        private const val KEY_CONFIG_JSON = "config_json"
    }
}
