// Stand-in for React Native's OkHttpClientProvider (com.facebook.react.modules.network): hands on
// to real OkHttp.
package com.facebook.react.modules.network

import okhttp3.OkHttpClient

object OkHttpClientProvider {
  @JvmStatic
  fun createClient(): OkHttpClient = OkHttpClient.Builder().build()
}
