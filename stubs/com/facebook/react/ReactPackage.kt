// Stand-in for React Native's ReactPackage (com.facebook.react).
package com.facebook.react

interface ReactPackage
