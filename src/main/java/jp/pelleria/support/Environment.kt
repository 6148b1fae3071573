/*
 * Reports the running environment. Because env is fixed to Prod, mustBasicAuth and isDebug return
 * false and isProd returns true.
 */
package jp.pelleria.support

import kotlin.jvm.JvmStatic

class Environment {
    companion object {
        @JvmField val BUILD_TYPE_DEBUG = "debug"
        @JvmField val BUILD_TYPE_DEVELOPMENT = "development"
        @JvmField val BUILD_TYPE_STAGING = "staging"

        /**
         * Changing this getter changes the result of all three checks below.
         */
        val env: UrlManager.Env
            get() = UrlManager.Env.Prod

        @JvmStatic fun mustBasicAuth(): Boolean {
            return env != UrlManager.Env.Prod
        }

        @JvmStatic fun isDebug(): Boolean {
            return env == UrlManager.Env.Debug
        }

        @JvmStatic fun isProd(): Boolean {
            return env == UrlManager.Env.Prod
        }
    }
}
