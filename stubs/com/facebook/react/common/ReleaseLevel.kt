// Stand-in for React Native's ReleaseLevel (com.facebook.react.common).
package com.facebook.react.common

enum class ReleaseLevel {
  STABLE,
}
