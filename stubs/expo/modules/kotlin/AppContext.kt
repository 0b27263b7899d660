// Stand-in for Expo's AppContext (expo-modules-core), which needs React Native's native code:
// only the Android context that the host hands to a module.
package expo.modules.kotlin

import android.content.Context

class AppContext(val reactContext: Context?)
