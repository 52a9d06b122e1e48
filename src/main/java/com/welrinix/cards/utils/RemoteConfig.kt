/*
 * Lazily sets up Firebase Remote Config on the first flag query and reads two boolean feature
 * flags from it. Each getter calls init while config is null, then reads its key, falling back to
 * false if config is still null. Because fetchAndActivate runs asynchronously, reads made before
 * it completes return the previously activated values.
 */
package com.welrinix.cards.utils

import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import timber.log.Timber

class RemoteConfig {
	companion object {
		
		private var config: FirebaseRemoteConfig? = null
		
		private const val KEY_LONG_CONNECT_CODE = "connect_code_long_version_enabled"
		private const val KEY_MIN_VERSION_CHECK = "min_version_check_enabled"
		
		private fun init() {
			config = Firebase.remoteConfig
			
			val configSettings = remoteConfigSettings {
				// Within one hour of a successful fetch, later fetch requests are served from the
				// cached values.
				minimumFetchIntervalInSeconds = 3600
			}
			
			config?.setConfigSettingsAsync(configSettings)
			config?.fetchAndActivate()?.addOnCompleteListener {
				Timber.d("Remote config fetch ready")
				Timber.d("Remote config useLongCode: ${useLongConnectCode()}")
				Timber.d("Remote config useMinVersionCheck: ${useMinVersionCheck()}")
			}
		}
		
		fun useLongConnectCode(): Boolean {
			if (config == null)
				init()
			return config?.getBoolean(KEY_LONG_CONNECT_CODE) ?: false
		}
		
		fun useMinVersionCheck(): Boolean {
			if (config == null)
				init()
			return config?.getBoolean(KEY_MIN_VERSION_CHECK) ?: false
		}
	}
}
