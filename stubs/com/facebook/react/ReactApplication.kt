// Stand-in for React Native's ReactApplication (com.facebook.react).
package com.facebook.react

interface ReactApplication {
  val reactHost: ReactHost
}
