// Stand-in for React Native's ReactHost (com.facebook.react); Expo's host stand-in implements it.
package com.facebook.react

interface ReactHost
